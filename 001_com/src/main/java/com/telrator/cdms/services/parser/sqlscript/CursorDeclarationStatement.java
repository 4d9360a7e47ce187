/*
 * Records a cursor declaration: its name, an optional data type and an optional query, each fixed
 * at construction and possibly null, plus an index that stays -1 until setIndex is called.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.QueryExpression;
import com.telrator.data.DataType;

/**
 * DECLARE [PUBLIC] name CURSOR [type] [FOR query].
 */
public class CursorDeclarationStatement extends DeclarationStatement {

    private final String name;
    private final DataType datatype;
    private final QueryExpression cursorSpecification;
    private int index = -1;

    public CursorDeclarationStatement(String name, DataType datatype, QueryExpression cursorSpecification) {
        this.name = name;
        this.datatype = datatype;
        this.cursorSpecification = cursorSpecification;
    }

    public String getName() {
        return name;
    }

    public DataType getDatatype() {
        return datatype;
    }

    /**
     * A null type means none was given for the cursor.
     */
    public boolean hasDataType() {
        return datatype != null;
    }

    public QueryExpression getCursorSpecification() {
        return cursorSpecification;
    }

    /**
     * False when the declaration has no FOR query, so the cursor has no query of its own.
     */
    public boolean hasCursorSpecification() {
        return cursorSpecification != null;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
