package com.telrator.cdms.services.parser;

/**
 * A procedure call passed as an argument of a procedure; its result is the argument.
 */
public class ProcedureSelectable extends Selectable {

    private final StoredProcedure procedure;

    public ProcedureSelectable(StoredProcedure procedure) {
        this.procedure = procedure;
    }

    public StoredProcedure getProcudure() {
        return procedure;
    }

    public String getName() {
        return procedure.getName();
    }

    public void accept(SelectableVisitor visitor) {
        visitor.visitOther(this);
    }

    public String toString() {
        return procedure.toString();
    }
}
