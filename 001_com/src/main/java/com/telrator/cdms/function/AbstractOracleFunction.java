package com.telrator.cdms.function;

import com.telrator.data.Value;

/**
 * This is a base class for Oracle functions.
 * 
 */
public abstract class AbstractOracleFunction extends AbstractFunction
{
    public AbstractOracleFunction(int identifier)
    {
        super(identifier);
    }

    /**
     * Oracle treats the empty string as null. This function takes a string
     * parameter list and converts any parameters that are empty strings into
     * null.
     * 
     * @param values
     */
    protected void nullifyEmptyString(Value[] values)
    {
        // Mutates the given values in place. A null array or a null element throws when it is
        // dereferenced.
        for (Value v : values) {
            if (v.isNull()) {
                continue;
            }
            int baseType = v.getBaseType();
            // Only values of base type 267 are checked; empty values of any other base type keep
            // their content.
            if (baseType == 267) {
                if (v.toString().length() == 0) {
                    v.setNull();
                }
            }
        }
    }
}
