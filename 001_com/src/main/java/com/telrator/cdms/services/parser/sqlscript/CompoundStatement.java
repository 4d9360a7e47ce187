/*
 * Holds the parts of a BEGIN ... END block beyond the label and statements kept by
 * LabeledStatement: PATH entries, declarations, the transaction flag and options, and exception
 * handlers. Handlers sit in two parallel lists, names and statements, that addExceptionBlock grows
 * together, so index j of each describes the same WHEN clause; the ELSE handler is held
 * separately. The transaction index and the current-exception index start at -1 and are filled by
 * setters.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.VariableException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * [label:] BEGIN [INDEPENDENT] [TRANSACTION (options)] PATH ...; declarations; statements;
 * [EXCEPTION WHEN name [OR name] THEN statements ... [ELSE statements]] END.
 */
public class CompoundStatement extends LabeledStatement {

    /**
     * Starts as an empty list so hasPaths is false by default; setPaths may replace it with null,
     * which hasPaths also treats as no paths.
     */
    private List paths = new ArrayList();
    /**
     * Starts as an empty array rather than null, so getDeclares can be looped over until something
     * replaces it.
     */
    private DeclarationStatement[] declares = new DeclarationStatement[0];
    private boolean transaction;
    /**
     * Null until set; hasTransactionOptions treats null and an empty set alike.
     */
    private Set transactionOptions;
    private int transactionIndex = -1;
    private int currentExceptionIndex = -1;
    /**
     * exceptionBlockNames and exceptionBlockStatements must stay the same length; only
     * addExceptionBlock changes them.
     */
    private final List<VariableException[]> exceptionBlockNames = new ArrayList<VariableException[]>();
    private final List<ProcedureStatement[]> exceptionBlockStatements = new ArrayList<ProcedureStatement[]>();
    private ProcedureStatement[] exceptionElseStatements;

    /**
     * The PATH statements of the block.
     */
    public List getPaths() {
        return paths;
    }

    public void setPaths(List paths) {
        this.paths = paths;
    }

    public boolean hasPaths() {
        return paths != null && !paths.isEmpty();
    }

    public DeclarationStatement[] getDeclares() {
        return declares;
    }

    public void setDeclares(DeclarationStatement[] declares) {
        this.declares = declares;
    }

    public boolean hasDeclares() {
        return declares != null && declares.length > 0;
    }

    public boolean isTransaction() {
        return transaction;
    }

    public void setTransaction(boolean transaction) {
        this.transaction = transaction;
    }

    /**
     * The options of the transaction, as Integer flags.
     */
    public Set getTransactionOptions() {
        return transactionOptions;
    }

    public void setTransactionOptions(Set transactionOptions) {
        this.transactionOptions = transactionOptions;
    }

    public boolean hasTransactionOptions() {
        return transactionOptions != null && !transactionOptions.isEmpty();
    }

    public int getTransactionIndex() {
        return transactionIndex;
    }

    public void setTransactionIndex(int transactionIndex) {
        this.transactionIndex = transactionIndex;
    }

    /**
     * The index of the variable that holds the exception being handled in this block.
     */
    public int getCurrentExceptionIndex() {
        return currentExceptionIndex;
    }

    public void setCurrentExceptionIndex(int currentExceptionIndex) {
        this.currentExceptionIndex = currentExceptionIndex;
    }

    /**
     * Appends both lists in one step so their indexes stay paired; this class offers no way to
     * remove or replace a handler.
     */
    public void addExceptionBlock(VariableException[] names, ProcedureStatement[] statements) {
        exceptionBlockNames.add(names);
        exceptionBlockStatements.add(statements);
    }

    public boolean hasExceptionBlocks() {
        return !exceptionBlockNames.isEmpty();
    }

    public int exceptionBlockCount() {
        return exceptionBlockNames.size();
    }

    public VariableException[] getExceptionBlockNames(int j) {
        return exceptionBlockNames.get(j);
    }

    public ProcedureStatement[] getExceptionBlockStatements(int j) {
        return exceptionBlockStatements.get(j);
    }

    public ProcedureStatement[] getExceptionElseStatements() {
        return exceptionElseStatements;
    }

    public void setExceptionElseStatements(ProcedureStatement[] exceptionElseStatements) {
        this.exceptionElseStatements = exceptionElseStatements;
    }

    /**
     * An empty ELSE array still counts as present; only null means there is no ELSE handler.
     */
    public boolean hasExceptionElseStatements() {
        return exceptionElseStatements != null;
    }
}
