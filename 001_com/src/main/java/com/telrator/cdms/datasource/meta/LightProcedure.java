package com.telrator.cdms.datasource.meta;

/**
 * This class represents the minimum information needed to reflect a database (or process) procedure
 * or function.
 * @see LightContainer
 */
public class LightProcedure extends LightContainer {
    
    /**
     * Constructs an object with the specified name.
     * 
     * @param name the name to set
     */
    public LightProcedure(String name) {
        // Only a named constructor exists, so every procedure is created with a name.
        super(name);
    }
}
