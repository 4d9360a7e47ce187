package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.Insert;

/**
 * An SQL INSERT run by the procedure; an INSERT into an output cursor parameter writes a row to
 * that pipe.
 */
public class InsertStatement extends ProcedureStatement {

    private Insert insert;
    private int cursorIndex = -1;
    private boolean pipedInsert;
    private int pipeIndex = -1;
    private int[] pipeFieldColumnIndexes;

    public Insert getInsert() {
        return insert;
    }

    public void setInsert(Insert insert) {
        this.insert = insert;
    }

    public int getCursorIndex() {
        return cursorIndex;
    }

    public void setCursorIndex(int cursorIndex) {
        this.cursorIndex = cursorIndex;
    }

    public boolean isPipedInsert() {
        return pipedInsert;
    }

    public void setPipedInsert(boolean pipedInsert) {
        this.pipedInsert = pipedInsert;
    }

    public int getPipeIndex() {
        return pipeIndex;
    }

    public void setPipeIndex(int pipeIndex) {
        this.pipeIndex = pipeIndex;
    }

    /**
     * For each inserted column, the index of the pipe's field it fills.
     */
    public int[] getPipeFieldColumnIndexes() {
        return pipeFieldColumnIndexes;
    }

    public void setPipeFieldColumnIndexes(int[] pipeFieldColumnIndexes) {
        this.pipeFieldColumnIndexes = pipeFieldColumnIndexes;
    }
}
