package com.telrator.cdms.services.parser;

/**
 * A command visitor that ignores every command unless a method is overridden.
 */
public class CommandVisitorAdapter extends CommandVisitor {

    public void visitSelect(Select select) {
    }

    public void visitNonJoinQueryExpression(NonJoinQueryExpression query) {
    }

    public void visitInsert(Insert insert) {
    }

    public void visitUpdate(Update update) {
    }

    public void visitDelete(Delete delete) {
    }
}
