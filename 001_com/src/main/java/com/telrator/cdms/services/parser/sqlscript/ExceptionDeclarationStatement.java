/*
 * Holds the names from one exception declaration; the array given to the constructor is stored and
 * returned as it is.
 */
package com.telrator.cdms.services.parser.sqlscript;

/**
 * DECLARE [PUBLIC] name EXCEPTION.
 */
public class ExceptionDeclarationStatement extends DeclarationStatement {

    private final String[] names;

    public ExceptionDeclarationStatement(String[] names) {
        this.names = names;
    }

    public String[] getNames() {
        return names;
    }
}
