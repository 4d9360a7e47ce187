package com.telrator.cdms.datasource.meta;

/**
 * This class represents the minimum information needed to reflect a database (or process) signature
 * for an overloaded function.
 * @see LightContainer
 */
public class LightSignature extends LightContainer {
    
    /** The minimum number of parameters allowed by the signature */
    public int minParameters;
    
    /** The maximum number of parameters allowed by the signature */
    public int maxParameters;

    /**
     * Both bounds default to 0, and no check keeps the minimum at or below the maximum.
     */
    public void setMinParameters(final int minParameters) {
        this.minParameters = minParameters;
    }

    public void setMaxParameters(final int maxParameters) {
        this.maxParameters = maxParameters;
    }
}
