/*
 * Keeps the WHEN branches of a CASE statement as two parallel lists, conditions and statement
 * arrays, added and replaced together so index j always pairs a condition with its statements; the
 * ELSE arm is held separately and is null when absent.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.WhereNode;

import java.util.ArrayList;
import java.util.List;

/**
 * CASE WHEN condition THEN statements ... [ELSE statements] END CASE. A simple CASE (CASE x
 * WHEN v ...) is kept with each WHEN as the condition x = v.
 */
public class CaseStatement extends ProcedureStatement {

    /**
     * whenNodes and whenStatements must stay the same length; only addWhenClause and setWhenClause
     * change them, and each touches both.
     */
    private final List<WhereNode> whenNodes = new ArrayList<WhereNode>();
    private final List<ProcedureStatement[]> whenStatements = new ArrayList<ProcedureStatement[]>();
    private ProcedureStatement[] elseStatements;

    public void addWhenClause(WhereNode when, ProcedureStatement[] statements) {
        whenNodes.add(when);
        whenStatements.add(statements);
    }

    public int whenClauseSize() {
        return whenNodes.size();
    }

    public WhereNode getWhenClauseWhereNode(int j) {
        return whenNodes.get(j);
    }

    public ProcedureStatement[] getWhenClauseStatements(int j) {
        return whenStatements.get(j);
    }

    /**
     * Replaces both halves of branch j; j must already exist, or List.set throws
     * IndexOutOfBoundsException.
     */
    public void setWhenClause(int j, WhereNode when, ProcedureStatement[] statements) {
        whenNodes.set(j, when);
        whenStatements.set(j, statements);
    }

    public ProcedureStatement[] getElse() {
        return elseStatements;
    }

    public void setElse(ProcedureStatement[] elseStatements) {
        this.elseStatements = elseStatements;
    }

    /**
     * An empty ELSE array still counts as present; only null means there is no ELSE.
     */
    public boolean hasElse() {
        return elseStatements != null;
    }
}
