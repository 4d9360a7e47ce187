package com.telrator.cdms.datasource.meta;

import com.telrator.server.repository.Metadata;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The base of the light metadata nodes: the minimum that reflects a native metadata object is
 * its native name, with the native attributes an introspector found for it.
 * @see LightContainer
 */
public class LightNode {

    /** The native name of the object */
    public String name;

    /** Native attributes, by name, to be set on the object's repository metadata */
    public Map<String, Object> attributes = new LinkedHashMap<String, Object>();

    /**
     * Constructs an object without a name.
     */
    public LightNode() {
    }

    /**
     * Constructs an object with the specified name.
     *
     * @param name the name to set
     */
    public LightNode(String name) {
        this.name = name;
    }

    /**
     * Sets the native attributes on the repository metadata of the object.
     */
    public void assignAttributesTo(Metadata target) {
        for (Map.Entry<String, Object> e : attributes.entrySet()) {
            target.setAttribute(e.getKey(), e.getValue());
        }
    }
}
