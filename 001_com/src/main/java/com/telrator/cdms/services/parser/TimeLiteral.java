/*
 * Time literal printed as TIME followed by the value's text in single quotes, or as bare NULL when
 * the value is missing or null.
 */
package com.telrator.cdms.services.parser;

import com.telrator.data.Value;

/**
 * A TIME literal, written TIME '...'.
 */
public class TimeLiteral extends Literal {

    public TimeLiteral(Value value) {
        super(value);
    }

    public String toString() {
        if (value == null || value.isNull()) {
            return "NULL";
        }
        return "TIME '" + value.toString() + "'";
    }
}
