package com.telrator.cdms.services.parser;

import com.telrator.data.Value;

/**
 * A INTERVAL literal, written INTERVAL '...'.
 */
public class IntervalLiteral extends Literal {

    public IntervalLiteral(Value value) {
        super(value);
    }

    public String toString() {
        if (value == null || value.isNull()) {
            return "NULL";
        }
        return "INTERVAL '" + value.toString() + "'";
    }
}
