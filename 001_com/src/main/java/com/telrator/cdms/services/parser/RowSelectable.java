package com.telrator.cdms.services.parser;

import com.telrator.data.RecordDataType;

/**
 * A row value constructor: ROW(a, b, ...) or (a, b, ...); its values are its arguments.
 */
public class RowSelectable extends Function {

    public RowSelectable() {
        super("ROW");
    }

    protected RowSelectable(String name) {
        super(name);
    }

    public void setRecordDataType(RecordDataType dataType) {
        setDataType(dataType);
    }

    public void addValue(Selectable s) {
        addArgument(s);
    }

    public int getValueCount() {
        return argSize();
    }

    public Selectable getValue(int j) {
        return getArgument(j);
    }

    public String toString() {
        return "(" + argumentsToString() + ")";
    }
}
