/*
 * Holds an implementation.cis model as plain state: a location string, a message class and a map
 * from id to ResourceLink, which callers fill through addDispathMap and read back by id or as a
 * whole map.
 */
package com.telrator.server.soa.runtime.implementation.cis.impl;

import com.telrator.server.soa.runtime.implementation.cis.CisImplementation;
import com.telrator.server.soa.runtime.implementation.cis.ResourceLink;

import java.util.HashMap;
import java.util.Map;

import org.apache.tuscany.sca.assembly.impl.ImplementationImpl;

/**
 * The model of an implementation.cis: its location, the resource each operation dispatches to and
 * the type of message it takes.
 */
public class CisImplementationImpl extends ImplementationImpl implements CisImplementation {

    private String location;
    /**
     * Keyed by id; getDispatchMap returns this same map, so a caller that changes it changes the
     * model.
     */
    private final Map<String, ResourceLink> dispatchMap = new HashMap<String, ResourceLink>();
    private Class messageType;

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Map<String, ResourceLink> getDispatchMap() {
        return dispatchMap;
    }

    /**
     * A second link under an id already present replaces the first.
     */
    public void addDispathMap(String id, ResourceLink resource) {
        dispatchMap.put(id, resource);
    }

    /**
     * Null when no link was added under the id.
     */
    public ResourceLink getResource(String id) {
        return dispatchMap.get(id);
    }

    public Class getMessageType() {
        return messageType;
    }

    public void setMessageType(Class messageType) {
        this.messageType = messageType;
    }
}
