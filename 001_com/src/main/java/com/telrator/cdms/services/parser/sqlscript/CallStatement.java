/*
 * Wraps a parsed stored-procedure call and forwards the name, metadata ID and argument access to
 * it, while holding data set later through setters: a direction per argument, the expected data
 * types and a request index that starts at -1.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.Selectable;
import com.telrator.cdms.services.parser.StoredProcedure;
import com.telrator.data.DataType;

/**
 * CALL procedure(arguments).
 */
public class CallStatement extends ProcedureStatement {

    private final StoredProcedure storedProcedure;
    private int[] argumentDirections;
    private DataType[] exepctedDatatypes;
    /**
     * Stays -1 until setProcedureRequestIndex is called.
     */
    private int procedureRequestIndex = -1;

    public CallStatement(StoredProcedure storedProcedure) {
        this.storedProcedure = storedProcedure;
    }

    public StoredProcedure getStoredProcedure() {
        return storedProcedure;
    }

    public int getMetadataId() {
        return storedProcedure.getMetadataId();
    }

    public String[] getProcedureSlashName() {
        return storedProcedure.getSlashedName();
    }

    public boolean hasArguments() {
        return storedProcedure.hasArguments();
    }

    public Selectable[] getArguments() {
        // Builds a new array from the procedure's argument list, so replacing an entry of the
        // result does not change the call; setArgument is the way to change one.
        return storedProcedure.getArguments().toArray(new Selectable[storedProcedure.argSize()]);
    }

    public void setArgument(int j, Selectable s) {
        // Writes through to the wrapped procedure, so the new argument shows in later getArguments
        // results.
        storedProcedure.setArg(j, s);
    }

    /**
     * The direction (IN, OUT, INOUT) of each argument's parameter.
     */
    public int[] getArgumentDirections() {
        return argumentDirections;
    }

    public void setArgumentDirections(int[] argumentDirections) {
        this.argumentDirections = argumentDirections;
    }

    public DataType[] getExepctedDatatypes() {
        return exepctedDatatypes;
    }

    public void setExepctedDatatypes(DataType[] exepctedDatatypes) {
        this.exepctedDatatypes = exepctedDatatypes;
    }

    public int getProcedureRequestIndex() {
        return procedureRequestIndex;
    }

    public void setProcedureRequestIndex(int procedureRequestIndex) {
        this.procedureRequestIndex = procedureRequestIndex;
    }
}
