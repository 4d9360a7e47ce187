/*
 * Renders a DATE literal as SQL, printing NULL when there is no value or the value is null.
 */
package com.telrator.cdms.services.parser;

import com.telrator.data.Value;

/**
 * A DATE literal, written DATE '...'.
 */
public class DateLiteral extends Literal {

    public DateLiteral(Value value) {
        super(value);
    }

    public String toString() {
        if (value == null || value.isNull()) {
            return "NULL";
        }
        return "DATE '" + value.toString() + "'";
    }
}
