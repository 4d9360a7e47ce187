/*
 * Pairs a parsed single-row SELECT with the array of targets its row is written into. Single
 * targets can later be swapped for variables, and a cursor index starts at -1.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.Select;
import com.telrator.cdms.services.parser.Selectable;
import com.telrator.cdms.services.parser.VariableSelectable;

/**
 * SELECT list INTO targets FROM ...: the one row of the query goes into the targets.
 */
public class SelectSingleRowStatement extends ProcedureStatement {

    private final Select query;
    /**
     * The array reference is final but its elements are not: setTarget writes into this same
     * array, and getTargets returns it, so both see the change.
     */
    private final Selectable[] targets;
    private int cursorIndex = -1;

    public SelectSingleRowStatement(Select query, Selectable[] targets) {
        this.query = query;
        this.targets = targets;
    }

    public Select getQuery() {
        return query;
    }

    public Selectable[] getTargets() {
        return targets;
    }

    /**
     * j must lie from 0 to targets.length - 1, or the array store throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setTarget(int j, VariableSelectable target) {
        targets[j] = target;
    }

    public int getCursorIndex() {
        return cursorIndex;
    }

    public void setCursorIndex(int cursorIndex) {
        this.cursorIndex = cursorIndex;
    }
}
