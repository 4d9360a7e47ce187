/*
 * Resolves function calls in an update's values and where clause with resolver-backed visitors,
 * and throws the first error a visitor records. In the where clause, functions are resolved before
 * predicates. If the predicate pass builds a replacement tree, that tree becomes the update's
 * where node before the command moves on.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

/**
 * Resolves functions in update command's values and where clause.
 */
public class UpdateCommandFunctionFilter implements CommandFilter {

    @Override
    public void doFilter(Command c, Resolver resolver, CommandChain chain) throws CompositeException {

        Update update = (Update)c;

        int size = update.getColumnSize();
        ResolveFunctionSelectableVisitor selectableVisitor;

        // resolve functions in the values
        selectableVisitor = new ResolveFunctionSelectableVisitor(resolver);
        // One visitor is reused for every value, and the status check after each visit stops at
        // the first value that fails.
        for (int j=0; j<size; j++) {

            Selectable selectable = update.getValue(j);
            selectableVisitor.visit(selectable);
            if (!selectableVisitor.getStatus())
                throw selectableVisitor.getException();
        }

        // resolve functions in the where clause
        WhereNode where = update.getWherenode();
        if (where != null) {
             ResolveFunctionWhereNodeVisitor whereNodeVisitor = new ResolveFunctionWhereNodeVisitor(resolver);
             whereNodeVisitor.visit(where);
             if (!whereNodeVisitor.getStatus())
                throw whereNodeVisitor.getException();


             ResolvePredicateWhereNodeVisitor visitor = new ResolvePredicateWhereNodeVisitor(resolver);
             visitor.visit(where);
             if (!visitor.getStatus())
                throw visitor.getException();

             // The replacement is cleared once installed, so the visitor does not keep a reference
             // to the new tree.
             if (visitor.replacement!= null) {
                 update.setWherenode(visitor.replacement);
                 visitor.replacement = null;
             }
        }

        chain.doFilter(c);
    }
}
