package com.telrator.cdms.function.json;

/**
 * The interface with JSON metadata and implemented function classes 
 *
 */
public interface JsonFunctions extends JsonMetadata 
{
    /**Defines array of function classes*/
    Class[] functions = {
        /**JSON Path*/
        JsonPathFunction.class,
    };
}
