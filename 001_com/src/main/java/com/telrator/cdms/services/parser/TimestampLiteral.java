/*
 * Timestamp literal printed as TIMESTAMP followed by the value's text in single quotes; a missing
 * value or a SQL null prints as bare NULL instead.
 */
package com.telrator.cdms.services.parser;

import com.telrator.data.Value;

/**
 * A TIMESTAMP literal, written TIMESTAMP '...'.
 */
public class TimestampLiteral extends Literal {

    public TimestampLiteral(Value value) {
        super(value);
    }

    public String toString() {
        if (value == null || value.isNull()) {
            return "NULL";
        }
        return "TIMESTAMP '" + value.toString() + "'";
    }
}
