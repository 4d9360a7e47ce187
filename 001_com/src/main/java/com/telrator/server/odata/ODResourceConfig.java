/*
 * Registers with Jersey the odata4j resources for entity sets, single entities, metadata and the
 * service document, together with the producer provider and the batch provider, so an OData
 * service can run from this one configuration.
 */
package com.telrator.server.odata;

import com.sun.jersey.api.core.DefaultResourceConfig;

import org.odata4j.producer.resources.EntitiesRequestResource;
import org.odata4j.producer.resources.EntityRequestResource;
import org.odata4j.producer.resources.MetadataResource;
import org.odata4j.producer.resources.ODataBatchProvider;
import org.odata4j.producer.resources.ServiceDocumentResource;

public class ODResourceConfig extends DefaultResourceConfig
{

    public ODResourceConfig()
    {
        super(EntitiesRequestResource.class, EntityRequestResource.class, MetadataResource.class, ServiceDocumentResource.class, ODProducerProvider.class, ODataBatchProvider.class);
    }

}
