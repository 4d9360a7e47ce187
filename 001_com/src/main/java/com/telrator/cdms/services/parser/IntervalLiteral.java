package com.telrator.cdms.services.parser;

import com.telrator.data.DataType;
import com.telrator.data.Value;

/**
 * An INTERVAL literal, written INTERVAL '...' field [TO field]; the fields are those of its type.
 */
public class IntervalLiteral extends Literal {

    public IntervalLiteral(Value value) {
        super(value);
    }

    public String toString() {
        if (value == null || value.isNull()) {
            return "NULL";
        }
        DataType dt = getDataType();
        String type = dt == null ? "INTERVAL" : dt.getName();
        String qualifier = type.startsWith("INTERVAL ") ? type.substring("INTERVAL ".length()) : "";
        return "INTERVAL '" + value.toString() + "' " + qualifier;
    }
}
