/*
 * Resolves a set query's WITH elements and both branches, then numbers the ? placeholders in its
 * ORDER BY, OFFSET and FETCH clauses. WITH expressions are resolved first, each with the query's
 * expand-view setting. One collector visitor gathers placeholders from whichever of those clauses
 * exist, and it is created only when one of them is present.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

import java.util.Iterator;

public class QueryResolveSetPositionFilter implements CommandFilter 
{

    public void doFilter(Command command, Resolver resolver, CommandChain chain) throws CompositeException
    {
        NonJoinQueryExpression query = (NonJoinQueryExpression)command;
        if (query.hasWith())
        {
            for (Iterator it = query.getWithList().iterator(); it.hasNext();)
            {
                WithElement w = (WithElement)it.next();
                w.getExpression().setExpandViewSetting(query.getExpandViewSetting());
                w.getExpression().resolve(resolver);
            }
        }
        query.getLeft().setExpandViewSetting(query.getExpandViewSetting());
        query.getRight().setExpandViewSetting(query.getExpandViewSetting());
        query.getLeft().resolve(resolver);
        query.getRight().resolve(resolver);
        QuestionLiteralCollectorCommandVisitor visitor = null;
        if (query.hasOrderBy())
        {
            QuestionLiteralBetweenCommandVisitor betweenVisitor = new QuestionLiteralBetweenCommandVisitor();
            visitor = new QuestionLiteralCollectorCommandVisitor();

            int size = query.getOrderBySize();
            for (int j = 0; j < size; j++)
            {
                Selectable s = query.getOrderBySelectable(j);
                // Each ORDER BY item is walked by both the BETWEEN visitor and the collector.
                betweenVisitor.visitor.visit(s);
                visitor.visitor.visit(s);
            }
        }
        
        if (query.hasOffsetPagination())
        {
            if (visitor == null)
            {
                visitor = new QuestionLiteralCollectorCommandVisitor();
            }
            query.getOffsetPagination().accept(visitor.visitor);
        }
        if (query.hasFetchPagination())
        {
            if (visitor == null)
            {
                visitor = new QuestionLiteralCollectorCommandVisitor();
            }
            query.getFetchPagination().accept(visitor.visitor);
        }
        if (visitor != null)
        {
            // Placeholders are numbered in collection order: ORDER BY first, then OFFSET, then
            // FETCH. Only those still at position 0 take a position from the resolver, so ones
            // already numbered keep theirs.
            for (Iterator it = visitor.getQuestionLiterals().iterator(); it.hasNext();)
            {
                QuestionLiteral q = (QuestionLiteral)it.next();
                if (q.getBindPosition() == 0)
                {
                    q.setBindPosition(resolver.getBindVariablePosition());
                }
            }
        }
        chain.doFilter(command);
    }
}
