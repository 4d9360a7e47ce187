package com.telrator.cdms.services.parser;

/**
 * A where-node visitor whose predicates do nothing unless overridden; BETWEEN is walked as the
 * two comparisons it stands for.
 */
public class WhereNodeVisitorAdapter extends WhereNodeVisitor {

    protected void visitBetweenPredicate(BetweenPredicate between) {
        visit(between.getLowerNode());
        visit(between.getUpperNode());
    }
}
