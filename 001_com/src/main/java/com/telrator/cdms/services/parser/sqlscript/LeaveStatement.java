package com.telrator.cdms.services.parser.sqlscript;

/**
 * LEAVE label; the index is that of the labeled statement, given when resolved.
 */
public class LeaveStatement extends ProcedureStatement {

    private final String label;
    private int index = -1;

    public LeaveStatement(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
