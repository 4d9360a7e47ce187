/*
 * Holds an IF statement as a first condition with its THEN statements, any number of ELSEIF
 * branches in two parallel lists, and an optional ELSE. addElseIf appends a condition and its
 * statements together, and setElseIfStatement replaces both at one index, so index j of each list
 * always describes the same branch.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.WhereNode;

import java.util.ArrayList;
import java.util.List;

/**
 * IF condition THEN statements [ELSEIF condition THEN statements]* [ELSE statements] END IF.
 */
public class IfStatement extends ProcedureStatement {

    private WhereNode searchCondition;
    /**
     * Final, so after construction only the condition, through setSearchCondition, can change, not
     * the THEN statements.
     */
    private final ProcedureStatement[] thenStatements;
    private final List<WhereNode> elseIfConditions = new ArrayList<WhereNode>();
    private final List<ProcedureStatement[]> elseIfStatements = new ArrayList<ProcedureStatement[]>();
    private ProcedureStatement[] elseStatements;

    public IfStatement(WhereNode searchCondition, ProcedureStatement[] thenStatements) {
        this.searchCondition = searchCondition;
        this.thenStatements = thenStatements;
    }

    public WhereNode getSearchCondition() {
        return searchCondition;
    }

    public void setSearchCondition(WhereNode searchCondition) {
        this.searchCondition = searchCondition;
    }

    public ProcedureStatement[] getThenStatements() {
        return thenStatements;
    }

    public void addElseIf(WhereNode condition, ProcedureStatement[] statements) {
        elseIfConditions.add(condition);
        elseIfStatements.add(statements);
    }

    public int getElseIfCount() {
        return elseIfConditions.size();
    }

    public WhereNode getElseIfSearchCondition(int j) {
        return elseIfConditions.get(j);
    }

    public ProcedureStatement[] getElseIfStatements(int j) {
        return elseIfStatements.get(j);
    }

    /**
     * Index j must already exist, as added by addElseIf, or List.set throws
     * IndexOutOfBoundsException.
     */
    public void setElseIfStatement(int j, WhereNode condition, ProcedureStatement[] statements) {
        elseIfConditions.set(j, condition);
        elseIfStatements.set(j, statements);
    }

    public ProcedureStatement[] getElseStatements() {
        return elseStatements;
    }

    public void setElseStatements(ProcedureStatement[] elseStatements) {
        this.elseStatements = elseStatements;
    }

    /**
     * An empty ELSE array still counts as present; only null means there is no ELSE.
     */
    public boolean hasElseStatements() {
        return elseStatements != null;
    }
}
