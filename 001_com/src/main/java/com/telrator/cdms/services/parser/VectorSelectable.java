package com.telrator.cdms.services.parser;

/**
 * A vector (array) value constructor: VECTOR[a, b, ...]. Its elements are also its arguments.
 */
public class VectorSelectable extends RowSelectable {

    public int argSize() {
        return getValueCount();
    }

    public Selectable getArgument(int j) {
        return getValue(j);
    }

    public void accept(SelectableVisitor visitor) {
        visitor.visitVectorSelectable(this);
    }

    public String toString() {
        return "VECTOR[" + super.toString().substring(1, super.toString().length() - 1) + "]";
    }
}
