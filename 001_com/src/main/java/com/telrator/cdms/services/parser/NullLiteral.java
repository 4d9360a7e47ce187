package com.telrator.cdms.services.parser;

import com.telrator.data.DataType;

/**
 * The NULL literal; its type is set from the context it is used in.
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
