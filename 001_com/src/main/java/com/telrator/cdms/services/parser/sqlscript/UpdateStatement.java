package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.Update;

/**
 * An SQL UPDATE run by the procedure.
 */
public class UpdateStatement extends ProcedureStatement {

    private final Update update;
    private int cursorIndex = -1;

    public UpdateStatement(Update update) {
        this.update = update;
    }

    public Update getUpdate() {
        return update;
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
