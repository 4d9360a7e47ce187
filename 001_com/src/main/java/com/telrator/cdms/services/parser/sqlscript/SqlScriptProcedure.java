/*
 * Holds a parsed procedure: its name and parameter array, the statement that forms its body and
 * its source text. ScriptImpl.parse builds it from the parser and then stores the script text with
 * setSourceCode.
 */
package com.telrator.cdms.services.parser.sqlscript;

/**
 * PROCEDURE name(parameters) statement: a parsed SQL script procedure with its text.
 */
public class SqlScriptProcedure extends ScriptStatement {

    private final String name;
    private final ScriptParameter[] parameters;
    /**
     * This field is separate from the private boolean of the same name in ScriptStatement, which
     * isRootStatement reads.
     */
    private ScriptStatement rootStatement;
    private String sourceCode;

    public SqlScriptProcedure(String name, ScriptParameter[] parameters, ScriptStatement rootStatement) {
        this.name = name;
        this.parameters = parameters;
        this.rootStatement = rootStatement;
    }

    public String getName() {
        return name;
    }

    public ScriptParameter[] getParameters() {
        return parameters;
    }

    /**
     * False both for a null array and for one of length 0.
     */
    public boolean hasParameters() {
        return parameters != null && parameters.length > 0;
    }

    public ScriptStatement getRootStatement() {
        return rootStatement;
    }

    /**
     * Takes a CompoundStatement and overloads the inherited setRootStatement(boolean), so a call
     * with true or false sets the inherited flag, not this field.
     */
    public void setRootStatement(CompoundStatement rootStatement) {
        this.rootStatement = rootStatement;
    }

    public String getSourceCode() {
        return sourceCode;
    }

    public void setSourceCode(String sourceCode) {
        this.sourceCode = sourceCode;
    }

    public int getLineNumber() {
        return getParsedLineNumber();
    }

    public int getColumnNumber() {
        return getParsedColumnNumber();
    }
}
