package com.telrator.cdms.services.parser;

/**
 * Visits a command by its kind.
 */
public abstract class CommandVisitor {

    public abstract void visitSelect(Select select);

    public abstract void visitNonJoinQueryExpression(NonJoinQueryExpression query);

    public abstract void visitInsert(Insert insert);

    public abstract void visitUpdate(Update update);

    public abstract void visitDelete(Delete delete);

    /**
     * DDL and other commands carry no expressions to walk.
     */
    public void visitOther(Command command) {
    }
}
