/*
 * Holds a parsed declaration of one or more variables that share one DataType. The names and the
 * type are fixed at construction. The default expression, the constant and cursor flags and the
 * global indexes start unset and are filled in through setters.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.Selectable;
import com.telrator.data.DataType;

/**
 * DECLARE [PUBLIC] [CONSTANT] name, ... type [DEFAULT value].
 */
public class VariableDeclarationStatement extends DeclarationStatement {

    /**
     * One declaration can name several variables, and all of them share the single datatype and
     * default expression below.
     */
    private final String[] names;
    private final DataType datatype;
    /**
     * Null until setDefaultExpression is called; hasDefaultExpression tests this field.
     */
    private Selectable defaultExpression;
    private boolean constant;
    private boolean cursor;
    private int[] globalIndexes;

    public VariableDeclarationStatement(String[] names, DataType datatype) {
        this.names = names;
        this.datatype = datatype;
    }

    public String[] getNames() {
        return names;
    }

    public DataType getDatatype() {
        return datatype;
    }

    public Selectable getDefaultExpression() {
        return defaultExpression;
    }

    public void setDefaultExpression(Selectable defaultExpression) {
        this.defaultExpression = defaultExpression;
    }

    public boolean hasDefaultExpression() {
        return defaultExpression != null;
    }

    public boolean isConstant() {
        return constant;
    }

    public void setConstant(boolean constant) {
        this.constant = constant;
    }

    /**
     * True when the type is a cursor type.
     */
    public boolean isCursor() {
        // This class does not derive the flag from datatype. It is false until setCursor stores
        // it.
        return cursor;
    }

    public void setCursor(boolean cursor) {
        this.cursor = cursor;
    }

    /**
     * The indexes of the declared variables among the procedure's variables.
     */
    public int[] getGlobalIndexes() {
        // Null until setGlobalIndexes is called; the array is returned as stored, not copied.
        return globalIndexes;
    }

    public void setGlobalIndexes(int[] globalIndexes) {
        this.globalIndexes = globalIndexes;
    }
}
