/*
 * Produces the metadata documents for a composite web service's port binding at a URI path.
 * WSFactory supplies one only for SOAP styles.
 */
package com.telrator.server.ws;

import com.telrator.common.ws.binding.WSPortBinding;
import com.telrator.server.repository.CompositeWebService;

import java.util.List;

import javax.xml.transform.Source;

public interface WSMetadataProvider<PB extends WSPortBinding> {
    List<Source> getMetadata(CompositeWebService webService, PB portBinding, String uriPath);
}
