package com.telrator.cdms.datasource.meta;

/**
 * The base of the light metadata nodes: the minimum that reflects a native metadata object is
 * its native name.
 * @see LightContainer
 */
public class LightNode {

    /** The native name of the object */
    public String name;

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
}
