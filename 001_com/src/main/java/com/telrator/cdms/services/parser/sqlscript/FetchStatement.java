/*
 * Records a FETCH: its orientation code, optional label, cursor name and target expressions, all
 * fixed at construction, and the cursor's variable, which stays null until setCursorVariable is
 * called.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.Selectable;
import com.telrator.cdms.services.parser.VariableSelectable;

/**
 * FETCH [orientation] [FROM] [label.]cursor INTO targets.
 */
public class FetchStatement extends ProcedureStatement {

    private final int orientation;
    /**
     * Null when the cursor is named without a label.
     */
    private final String labelName;
    private final String cursorName;
    /**
     * The array passed in is stored and returned without copying, so changes to its entries show
     * through getTargets.
     */
    private final Selectable[] targets;
    private VariableSelectable cursorVariable;

    public FetchStatement(int orientation, String labelName, String cursorName, Selectable[] targets) {
        this.orientation = orientation;
        this.labelName = labelName;
        this.cursorName = cursorName;
        this.targets = targets;
    }

    /**
     * NEXT, PRIOR, FIRST, LAST, ... as the fetch step numbers them.
     */
    public int getOrientation() {
        return orientation;
    }

    public String getLabelName() {
        return labelName;
    }

    public String getCursorName() {
        return cursorName;
    }

    public Selectable[] getTargets() {
        return targets;
    }

    /**
     * Null until setCursorVariable runs.
     */
    public VariableSelectable getCursorVariable() {
        return cursorVariable;
    }

    public void setCursorVariable(VariableSelectable cursorVariable) {
        this.cursorVariable = cursorVariable;
    }
}
