/*
 * Gathers the four array function classes into a single public constant Class array.
 */
package com.telrator.cdms.function.array;

/**
 * All array functions.
 */
public interface ArrayFunctions extends ArrayMetadata
{
    public static final Class[] functions =
    {
        CardinalityFunction.class,
        TruncateFunction.class,
        ExtendFunction.class,
        FindIndexFunction.class
    };
}
