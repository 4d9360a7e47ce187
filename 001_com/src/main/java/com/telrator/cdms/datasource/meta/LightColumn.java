package com.telrator.cdms.datasource.meta;

import com.telrator.data.DataType;
import com.telrator.data.Value;

/**
 * This class represents the minimum information needed to reflect a native metadata column.
 * @see LightContainer
 */
public class LightColumn extends LightNode {

    /** The fully qualified native data type name (includes length/precision and scale, if applicable) */
    public DataType dataType;

    /** Flag indicating null is allowed, no-null or null not allowed */
    public byte nullable = 1;

    /**
     * Left null unless set, and kept apart from the string defaultValue.
     */
    public Value fixedValue;

    /** The column default value */
    public String defaultValue;

    /**  The column category (LOGICAL, PHYSICAL, ...) */
    public int category;

    /**
     * Both occurrence bounds start at 0 when not set.
     */
    public int minOccurs;

    public int maxOccurs;

    /** Column direction.  By default this is set to 0 */
    public int direction = 0;

}
