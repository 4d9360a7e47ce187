/*
 * Wraps the expression whose value gives the SQL text to run, which setValueExpression can
 * replace, and a hidden cursor index that starts at -1.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.Selectable;

/**
 * EXECUTE IMMEDIATE value: runs the SQL text that the value gives.
 */
public class ExecuteImmediateStatement extends ProcedureStatement {

    private Selectable valueExpression;
    /**
     * Stays -1 until setHiddenCursorIndex assigns a cursor.
     */
    private int hiddenCursorIndex = -1;

    public ExecuteImmediateStatement(Selectable valueExpression) {
        this.valueExpression = valueExpression;
    }

    public Selectable getValueExpression() {
        return valueExpression;
    }

    public void setValueExpression(Selectable valueExpression) {
        this.valueExpression = valueExpression;
    }

    public int getHiddenCursorIndex() {
        return hiddenCursorIndex;
    }

    public void setHiddenCursorIndex(int hiddenCursorIndex) {
        this.hiddenCursorIndex = hiddenCursorIndex;
    }
}
