package com.telrator.cdms.datasource.meta;

/**
 * This class represents the minimum information needed to reflect a catalog.
 * @see LightNode
 */
public class LightCatalog extends LightContainer {

    /**
     * Constructs an empty object.
     */
    public LightCatalog() {
    }
    
    /**
     * Constructs an object with the specified name.
     * 
     * @param name the name to set
     */
    public LightCatalog(String name) {
        // The name is kept on LightNode, and LightContainer.getChild matches it ignoring case.
        super(name);
    }
}
