/*
 * Array value constructor built on RowSelectable under the name VECTOR; it takes an ArrayDataType
 * as its type and prints its arguments inside square brackets.
 */
package com.telrator.cdms.services.parser;

import com.telrator.data.ArrayDataType;

/**
 * A vector (array) value constructor: VECTOR[a, b, ...].
 */
public class VectorSelectable extends RowSelectable {

    public VectorSelectable() {
        super("VECTOR");
    }

    public void setArrayDataType(ArrayDataType dataType) {
        setDataType(dataType);
    }

    public String toString() {
        return "VECTOR[" + argumentsToString() + "]";
    }
}
