package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.ParsedObject;
import com.telrator.data.DataType;

/**
 * A parameter of a procedure: IN, OUT or INOUT name type; a PIPE is an output cursor filled
 * row by row.
 */
public class ScriptParameter extends ParsedObject {

    private final String name;
    private final int direction;
    private DataType dt;
    private final boolean pipe;
    private final boolean cursor;

    public ScriptParameter(String name, int direction, DataType dt, boolean pipe, boolean cursor) {
        this.name = name;
        this.direction = direction;
        this.dt = dt;
        this.pipe = pipe;
        this.cursor = cursor;
    }

    public String getName() {
        return name;
    }

    /**
     * 1 IN, 2 INOUT, 4 OUT.
     */
    public int getDirection() {
        return direction;
    }

    public DataType getDt() {
        return dt;
    }

    public void setDt(DataType dt) {
        this.dt = dt;
    }

    public boolean isPipe() {
        return pipe;
    }

    public boolean isCursor() {
        return cursor;
    }

    public int getLinenumber() {
        return getParsedLineNumber();
    }

    public int getColumn() {
        return getParsedColumnNumber();
    }
}
