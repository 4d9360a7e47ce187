/*
 * Records a CLOSE of a cursor by optional label and name; the cursor's variable, whether the
 * cursor is a pipe, and the pipe index, which starts at -1, are set after construction.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.VariableSelectable;

/**
 * CLOSE [label.]cursor. Closing a pipe (an output cursor parameter) ends the pipe.
 */
public class CloseStatement extends ProcedureStatement {

    private final String labelName;
    private final String cursorName;
    private VariableSelectable cursorVariable;
    private boolean pipe;
    private int pipeIndex = -1;

    public CloseStatement(String labelName, String cursorName) {
        this.labelName = labelName;
        this.cursorName = cursorName;
    }

    public String getLabelName() {
        return labelName;
    }

    public boolean hasLabel() {
        // A null label means the cursor was named without one.
        return labelName != null;
    }

    public String getCursorName() {
        return cursorName;
    }

    public void setCursorVariable(VariableSelectable cursorVariable) {
        this.cursorVariable = cursorVariable;
    }

    /**
     * Reads the root index of the cursor variable, so setCursorVariable must run first or this
     * throws NullPointerException.
     */
    public int getCursorGlobalIndex() {
        return cursorVariable.getRootIndex();
    }

    public boolean isPipe() {
        return pipe;
    }

    public void setPipe(boolean pipe) {
        this.pipe = pipe;
    }

    public int getPipeIndex() {
        return pipeIndex;
    }

    public void setPipeIndex(int pipeIndex) {
        this.pipeIndex = pipeIndex;
    }
}
