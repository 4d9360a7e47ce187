package com.telrator.cdms.datasource.meta;

/**
 * This class represents the minimum information needed to reflect a schema.
 * @see LightNode
 */
public class LightSchema extends LightContainer {

    /**
     * Constructs an empty object.
     */
    public LightSchema() {
    }
    
    /**
     * Constructs an object with the specified name.
     * 
     * @param name the name to set
     */
    public LightSchema(String name) {
        // Holds its children through LightContainer, keyed by each child's class.
        super(name);
    }
}
