/*
 * Resolves the subqueries in an UPDATE's assigned values and WHERE clause, then continues the
 * filter chain. A CommandVisitor hands nested Select and set queries to the resolver and wraps
 * CompositeException as an unchecked CompositeRuntimeException. Unlike the Select version, it adds
 * no correlated tables.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;
import com.telrator.common.CompositeRuntimeException;

public class PreparedStatementUpdateSubqueryFilter implements CommandFilter
{

    public void doFilter(Command command, final Resolver resolver, CommandChain chain)
        throws CompositeException
    {
        Update update = (Update)command;
        // No visit methods are overridden, so the default selectable walk applies.
        SelectableVisitor visitor = new SelectableVisitor()
        {
        };
        // Delete, Update and Insert reached through the visitor are ignored; only queries are
        // resolved.
        visitor.setDefaultWhereNodeVisitor(new CommandVisitor()
        {
            public void visitDelete(Delete delete)
            {
            }


            public void visitUpdate(Update update)
            {
            }


            public void visitSelect(Select select)
            {
                try
                {
                    resolver.resolve(select);
                }
                catch (CompositeException ce)
                {
                    throw new CompositeRuntimeException(ce);
                }
            }


            public void visitInsert(Insert insert)
            {
            }


            public void visitNonJoinQueryExpression(NonJoinQueryExpression expression)
            {
                try
                {
                    resolver.resolve(expression);
                }
                catch (CompositeException ce)
                {
                    throw new CompositeRuntimeException(ce);
                }
            }
        });

        int size = update.getColumnSize();
        // Each SET value is visited in column order before the WHERE clause.
        for (int j = 0; j < size; j++)
        {
            Selectable s = update.getValue(j);
            visitor.visit(s);
        }
        if (update.hasWhereNode())
        {
            WhereNodeVisitor whereVisitor = visitor.getWhereVisitor();
            whereVisitor.visit(update.getWherenode());
        }
        chain.doFilter(command); //invoke remainder of chain
    }
}
