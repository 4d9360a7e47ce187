/*
 * Walks a condition tree and resolves each operand of its predicates through the Resolver, writing
 * the resolved expression back into the node. Subqueries of IN, EXISTS and quantified predicates
 * are resolved with the current tables pushed as their correlated tables. Errors are stored
 * instead of thrown, so callers must check hasError after the walk. reset clears the stored error
 * so the visitor can be used again.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

/**
 * Resolves the names in a condition against the tables in scope; subqueries are resolved with
 * those tables as their correlated tables. The first error stops the walk and is kept.
 */
public class ResolveWhereNodeVisitor extends WhereNodeVisitor {

    private final Resolver resolver;
    private TableRef[] tables;
    private int expandViewSetting;
    private CompositeException exception;

    public ResolveWhereNodeVisitor(Resolver resolver) {
        // Starting with no tables, a column can bind only through correlated tables, declarations
        // or the resolver's fallback.
        this(resolver, new TableRef[0]);
    }

    public ResolveWhereNodeVisitor(Resolver resolver, TableRef[] tables) {
        this.resolver = resolver;
        this.tables = tables;
    }

    public void setTableRefArray(TableRef[] tables) {
        this.tables = tables;
    }

    public void setExpandViewSetting(int expandViewSetting) {
        this.expandViewSetting = expandViewSetting;
    }

    public boolean hasError() {
        return exception != null;
    }

    public CompositeException getException() {
        return exception;
    }

    public void reset() {
        exception = null;
    }

    public void visit(WhereNode node) {
        if (!hasError()) {
            super.visit(node);
        }
    }

    /**
     * Keeps the first element of the resolver's result. A null operand passes through unchanged.
     * On failure the exception is stored and the original operand is returned, so the node is
     * never given null for a value it had.
     */
    private Selectable resolve(Selectable s) {
        if (s == null || hasError()) {
            return s;
        }
        try {
            return resolver.resolve(s, tables, expandViewSetting)[0];
        } catch (CompositeException e) {
            exception = e;
        }
        return s;
    }

    private void resolve(QueryExpression query, ParsedObject owner) {
        if (hasError()) {
            return;
        }
        // The subquery takes this visitor's view expansion setting. The tables are pushed before
        // it resolves and popped in finally, so a failing subquery does not leave them on the
        // resolver's correlated stack.
        query.setExpandViewSetting(expandViewSetting);
        resolver.addCorrelatedTables(owner, tables);
        try {
            query.resolve(resolver);
        } catch (CompositeException e) {
            exception = e;
        } finally {
            resolver.removeCorrelatedTables(tables);
        }
    }

    protected void visitLeafWhereNode(LeafWhereNode node) {
        // Left is resolved before right; once left fails, right is returned unchanged.
        node.setLeft(resolve(node.getLeft()));
        node.setRight(resolve(node.getRight()));
    }

    protected void visitNullPredicate(NullPredicate node) {
        node.setValue(resolve(node.getValue()));
    }

    protected void visitLikePredicate(LikePredicate node) {
        node.setMatchValue(resolve(node.getMatchValue()));
        node.setPattern(resolve(node.getPattern()));
        if (node.hasEscapeCharacter()) {
            node.setEscapeCharacter(resolve(node.getEscapeCharacter()));
        }
    }

    protected void visitInPredicate(InPredicate node) {
        node.setValue(resolve(node.getValue()));
        // An IN has either a subquery or a value list, and the list is rewritten in place, one
        // element at a time.
        if (node.hasSubquery()) {
            resolve(node.getSubquery(), node);
        } else {
            Selectable[] list = node.getValueList();
            for (int j = 0; j < list.length; j++) {
                node.setValueListAt(j, resolve(list[j]));
            }
        }
    }

    protected void visitExistsPredicate(ExistsPredicate node) {
        resolve(node.getSubquery(), node);
    }

    protected void visitBetweenPredicate(BetweenPredicate node) {
        node.setValue(resolve(node.getValue()));
        node.setLower(resolve(node.getLower()));
        node.setUpper(resolve(node.getUpper()));
    }

    protected void visitQuantifiedPredicate(QuantifiedPredicate node) {
        node.setValue(resolve(node.getValue()));
        resolve(node.getSubquery(), node);
    }
}
