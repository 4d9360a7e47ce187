package com.telrator.cdms.services.parser.sqlscript;

/**
 * A block or loop that may carry a label (label: BEGIN ... END label) and holds statements;
 * LEAVE and ITERATE name it by its label. Its index is given when it is resolved.
 */
public abstract class LabeledStatement extends ProcedureStatement {

    private String label;
    private int index = -1;
    private ProcedureStatement[] statements;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean hasLabel() {
        return label != null;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public ProcedureStatement[] getStatements() {
        return statements;
    }

    public void setStatements(ProcedureStatement[] statements) {
        this.statements = statements;
    }

    public boolean hasStatements() {
        return statements != null && statements.length > 0;
    }
}
