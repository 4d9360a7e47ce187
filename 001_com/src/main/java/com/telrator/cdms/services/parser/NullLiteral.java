package com.telrator.cdms.services.parser;

import com.telrator.data.DataType;

/**
 * The NULL literal: of the NULL type as parsed, until the context it is used in sets its type.
 */
public class NullLiteral extends Literal {

    public NullLiteral() {
    }

    public NullLiteral(DataType dataType) {
        super(dataType);
    }

    public String toString() {
        return "NULL";
    }
}
