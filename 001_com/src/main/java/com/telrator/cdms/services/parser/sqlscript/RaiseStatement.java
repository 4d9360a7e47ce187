/*
 * Holds a parsed RAISE. The exception and the message value come from the constructor and can both
 * be replaced through setters, while an exception index is stored apart and starts at -1.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.Selectable;
import com.telrator.cdms.services.parser.VariableException;

/**
 * RAISE [exception [VALUE message]]: without an exception it raises again the one being
 * handled.
 */
public class RaiseStatement extends ProcedureStatement {

    private VariableException exception;
    private Selectable value;
    /**
     * Stays -1 until setExceptionIndex is called, so -1 marks an index not yet given.
     */
    private int exceptionIndex = -1;

    public RaiseStatement(VariableException exception, Selectable value) {
        this.exception = exception;
        this.value = value;
    }

    public VariableException getException() {
        return exception;
    }

    /**
     * False for a bare RAISE; setExceptionName replaces the same field, so the answer can change
     * after construction.
     */
    public boolean hasException() {
        return exception != null;
    }

    public void setExceptionName(VariableException exception) {
        this.exception = exception;
    }

    public Selectable getValue() {
        return value;
    }

    public void setValue(Selectable value) {
        this.value = value;
    }

    public boolean hasValue() {
        return value != null;
    }

    public int getExceptionIndex() {
        return exceptionIndex;
    }

    public void setExceptionIndex(int exceptionIndex) {
        this.exceptionIndex = exceptionIndex;
    }
}
