package com.telrator.cdms.services.parser.sqlscript;

/**
 * A DECLARE of a block: variable, cursor, exception or type; PUBLIC ones are seen by other
 * procedures.
 */
public abstract class DeclarationStatement extends ProcedureStatement {

    private boolean publicDeclaration;

    public boolean isPublic() {
        return publicDeclaration;
    }

    public void setPublic(boolean publicDeclaration) {
        this.publicDeclaration = publicDeclaration;
    }
}
