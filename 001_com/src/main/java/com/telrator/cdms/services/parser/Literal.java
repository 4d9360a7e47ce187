package com.telrator.cdms.services.parser;

import com.telrator.data.DataType;
import com.telrator.data.Value;

/**
 * A constant value of the statement. A literal made from a data type alone stands for a value
 * of that type whose content is not known (used to look up function signatures).
 */
public class Literal extends Selectable {

    protected Value value;
    private boolean identifierLiteral;

    public Literal() {
    }

    public Literal(DataType dataType) {
        this.dataType = dataType;
    }

    public Literal(Value value) {
        this.value = value;
        if (value != null) {
            this.dataType = value.getDataType();
        }
    }

    public Literal(DataType dataType, String text) {
        this.dataType = dataType;
        this.value = dataType.createValue();
        this.value.setString(text);
    }

    public Value getIafValue() {
        return value;
    }

    public void setIafValue(Value value) {
        this.value = value;
    }

    public void setValue(Value value) {
        this.value = value;
    }

    public DataType getDataType() {
        if (dataType == null && value != null) {
            return value.getDataType();
        }
        return dataType;
    }

    /**
     * Gives a type-only literal an (empty) value of its type.
     */
    public Value createValue() {
        if (value == null && getDataType() != null) {
            value = getDataType().createValue();
        }
        return value;
    }

    /**
     * True for a string literal that stands for a name (for instance an XML element name).
     */
    public boolean isIdentifierLiteral() {
        return identifierLiteral;
    }

    public void setIdentifierLiteral(boolean identifierLiteral) {
        this.identifierLiteral = identifierLiteral;
    }

    public String getName() {
        return toString();
    }

    public void accept(SelectableVisitor visitor) {
        visitor.visitLiteral(this);
    }

    public void accept(AbstractASTVisitor visitor) {
        visitor.visit(this);
    }

    protected boolean equals(Literal literal) {
        if (value == null || literal.value == null) {
            return value == literal.value && dataType == literal.dataType;
        }
        return value.equals(literal.value);
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Literal) || o.getClass() != getClass()) {
            return false;
        }
        return equals((Literal) o);
    }

    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    /**
     * The SQL text of the literal: strings quoted, NULL for a null value.
     */
    public String toString() {
        if (value == null || value.isNull()) {
            return "NULL";
        }
        String s = value.toString();
        DataType dt = getDataType();
        if (dt != null && dt.getBaseType() == 267) {
            return "'" + s.replace("'", "''") + "'";
        }
        return s;
    }
}
