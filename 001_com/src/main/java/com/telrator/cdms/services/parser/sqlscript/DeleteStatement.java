package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.Delete;

/**
 * An SQL DELETE run by the procedure.
 */
public class DeleteStatement extends ProcedureStatement {

    private final Delete delete;
    private int cursorIndex = -1;

    public DeleteStatement(Delete delete) {
        this.delete = delete;
    }

    public Delete getDelete() {
        return delete;
    }

    /**
     * The index of the cursor the statement runs through.
     */
    public int getCursorIndex() {
        return cursorIndex;
    }

    public void setCursorIndex(int cursorIndex) {
        this.cursorIndex = cursorIndex;
    }
}
