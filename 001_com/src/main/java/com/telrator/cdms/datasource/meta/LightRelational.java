package com.telrator.cdms.datasource.meta;

/**
 * This class represents the minimum information needed to reflect a relational data source
 * @see LightNode
 */
public class LightRelational extends LightDatasource {

    /**
     * Constructs an empty object.
     */
    public LightRelational() {
    }
    
    /**
     * Constructs an object with the specified name.
     * 
     * @param name the name to set
     */
    public LightRelational(String name) {
        // A relational source is a LightDatasource and holds children through LightContainer.
        super(name);
    }
}
