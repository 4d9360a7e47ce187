/*
 * Collects, in annotation order, the services, references and properties read from an XQuery
 * implementation's annotations.
 */
package com.telrator.server.soa.runtime.implementation.xquery.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * The services, references and properties that the annotations of an XQuery implementation
 * declare.
 */
public class CisComponentType {

    /**
     * Final lists returned as they are; callers such as the annotation parser add to them
     * directly.
     */
    private final List<CisService> services = new ArrayList<CisService>();
    private final List<CisReference> references = new ArrayList<CisReference>();
    private final List<CisProperty> properties = new ArrayList<CisProperty>();

    public List<CisService> getServices() {
        return services;
    }

    public List<CisReference> getReferences() {
        return references;
    }

    public List<CisProperty> getProperties() {
        return properties;
    }
}
