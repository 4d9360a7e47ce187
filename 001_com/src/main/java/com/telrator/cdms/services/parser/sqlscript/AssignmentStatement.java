package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.Selectable;

/**
 * SET target = source. The target is written as a column and resolved to the variable.
 */
public class AssignmentStatement extends ProcedureStatement {

    private Selectable target;
    private Selectable source;

    public AssignmentStatement(Selectable target, Selectable source) {
        this.target = target;
        this.source = source;
    }

    public Selectable getTarget() {
        return target;
    }

    public void setTarget(Selectable target) {
        this.target = target;
    }

    public Selectable getSource() {
        return source;
    }

    public void setSource(Selectable source) {
        this.source = source;
    }
}
