package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.ParsedObject;

/**
 * A statement of a procedure written in SQL script.
 */
public abstract class ScriptStatement extends ParsedObject {

    private boolean rootStatement;

    /**
     * True for the outermost block of the procedure.
     */
    public boolean isRootStatement() {
        return rootStatement;
    }

    public void setRootStatement(boolean rootStatement) {
        this.rootStatement = rootStatement;
    }
}
