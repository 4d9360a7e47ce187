package com.telrator.cdms.services.parser;

import java.util.Iterator;

/**
 * Base of the query-expression visitors: walks the WITH elements of a query with this visitor.
 */
public abstract class AbstractQueryExpressionVisitor implements QueryExpressionVisitor {

    protected void visitWith(QueryExpression query) {
        if (!query.hasWith()) {
            return;
        }
        for (Iterator it = query.getWithList().iterator(); it.hasNext();) {
            ((WithElement) it.next()).getExpression().accept(this);
        }
    }
}
