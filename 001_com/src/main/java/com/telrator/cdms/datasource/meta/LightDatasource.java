package com.telrator.cdms.datasource.meta;

/**
 * This class represents the minimum information needed to reflect a datasource.
 * @see LightNode
 */
public class LightDatasource extends LightContainer {

    /**
     * Constructs an empty object.
     */
    public LightDatasource() {
    }
    
    /**
     * Constructs an object with the specified name.
     * 
     * @param name the name to set
     */
    public LightDatasource(String name) {
        // Holds its children through LightContainer, keyed by each child's class.
        super(name);
    }
}
