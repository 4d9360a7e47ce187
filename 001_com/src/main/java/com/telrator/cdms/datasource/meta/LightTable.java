package com.telrator.cdms.datasource.meta;

/**
 * This class represents the minimum information needed to reflect a table
 */
public class LightTable extends LightContainer {

    /**
     * Constructs an empty object.
     */
    public LightTable() {
    }

    /**
     * Constructs an object with the specified name.
     * 
     * @param name the name to set
     */
    public LightTable(String name) {
        // Holds its children through LightContainer, keyed by each child's class.
        super(name);
    }
}
