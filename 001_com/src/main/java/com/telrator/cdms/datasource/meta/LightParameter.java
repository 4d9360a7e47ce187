package com.telrator.cdms.datasource.meta;

import com.telrator.data.DataType;

/**
 * This class represents the minimum information needed to reflect a native metadata parameter
 * - for stored procedures, service operations, or functions.
 * @see LightContainer
 */
public class LightParameter extends LightNode {

    /** The parameter category (INPUT, OUTPUT...) */
    public int parameterType = 0;
    
    /** The parameter data type information (type, length/precision, and scale)  Parameters must
     *  have their data types fully qualified */
    public DataType dataType;

    /** Flag indicating null is allowed, no-null or null not allowed */
    public byte nullable = 1;

    /** Direction information [input, input/output, output, resp: or RET] */
    public byte direction = 0;
    
}
