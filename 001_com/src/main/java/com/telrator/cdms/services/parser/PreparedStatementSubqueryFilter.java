/*
 * Resolves the subqueries nested in a Select before the rest of the filter chain runs. A
 * SelectableVisitor walks value expressions, a WhereNodeVisitor set on it walks predicates, and a
 * CommandVisitor set on it hands each nested Select or set query to the resolver. The three call
 * back into one another, so a subquery at any depth is reached. A shared flag decides whether the
 * outer FROM tables are registered as correlated tables around each subquery: it is on for the
 * select list and WHERE clause, and off for join conditions, HAVING, GROUP BY and ORDER BY.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;
import com.telrator.common.CompositeRuntimeException;

import java.util.concurrent.atomic.AtomicBoolean;

public class PreparedStatementSubqueryFilter implements CommandFilter
{
    public void doFilter(Command command, final Resolver resolver, CommandChain chain)
        throws CompositeException
    {
        Select select = (Select)command;
        TableRef[] tables = TableRefFilter.getTables(select);

        // Mutable flag read by the anonymous visitors, since a captured local boolean could not be
        // changed later. While it is true, each subquery is resolved with the outer tables added
        // as correlated tables, and they are removed again afterwards.
        final AtomicBoolean correlatedOk = new AtomicBoolean(false);

        final SelectableVisitor visitor = new SelectableVisitor()
        {
            protected void visitScalarSubquery(SubquerySelectable sub)
            {
                // Scalar subqueries are resolved through this visitor's own command visitor, with
                // the outer tables added before and removed after when correlation is on.
                if (correlatedOk.get())
                {
                    resolver.addCorrelatedTables(sub, tables);
                }
                // getCommandVisitor returns the visitor installed below, so a Select goes to
                // resolver.resolve(select) and a set query to resolver.resolve(expression);
                // Delete, Update and Insert are ignored.
                sub.getQuery().accept(getCommandVisitor());
                if (correlatedOk.get())
                {
                    resolver.removeCorrelatedTables(tables);
                }
            }
        };

        // Predicate walker that sends its operands back to the selectable visitor, so scalar
        // subqueries inside comparisons, LIKE and IS NULL are still found.
        visitor.setWhereVisitor(new WhereNodeVisitor()
        {
            protected void visitExistsPredicate(ExistsPredicate existsPredicate)
            {
                try
                {
                    if (correlatedOk.get())
                    {
                        resolver.addCorrelatedTables(existsPredicate, tables);
                    }
                    resolver.resolve(existsPredicate.getSubquery());
                    if (correlatedOk.get())
                    {
                        resolver.removeCorrelatedTables(tables);
                    }
                }
                catch (CompositeException ce) 
                {
                    // Visitor callbacks cannot throw the checked CompositeException, so it is
                    // wrapped and rethrown unchecked; every callback here follows the same
                    // pattern.
                    throw new CompositeRuntimeException(ce);
                }
            }


            protected void visitInPredicate(InPredicate inPredicate)
            {
                visitor.visit(inPredicate.getValue());
                // For a plain list such as x IN (1, ?, y), every list element is visited; for x IN
                // (SELECT ...), the subquery is resolved directly, with correlation applied as for
                // EXISTS.
                if (!inPredicate.hasSubquery())
                {
                    Selectable[] array = inPredicate.getValueList();
                    for (int j = 0; j < array.length; j++)
                    {
                        visitor.visit(array[j]);
                    }
                }
                else
                {
                    try
                    {
                        if (correlatedOk.get())
                        {
                            resolver.addCorrelatedTables(inPredicate, tables);
                        }
                        resolver.resolve(inPredicate.getSubquery());
                        if (correlatedOk.get())
                        {
                            resolver.removeCorrelatedTables(tables);
                        }
                    }
                    catch (CompositeException ce) 
                    {
                        throw new CompositeRuntimeException(ce);
                    }
                }
            }


            protected void visitLeafWhereNode(LeafWhereNode node)
            {
                visitor.visit(node.getLeft());
                visitor.visit(node.getRight());
            }


            protected void visitLikePredicate(LikePredicate likePredicate)
            {
                visitor.visit(likePredicate.getMatchValue());
                visitor.visit(likePredicate.getPattern());
                Selectable escape = likePredicate.getEscapeCharacter();
                // The ESCAPE clause is optional, so it is visited only when present.
                if (escape != null)
                {
                    visitor.visit(escape);
                }
            }


            protected void visitNullPredicate(NullPredicate nullPredicate)
            {
                visitor.visit(nullPredicate.getValue());
            }
        });

        // Only queries hold subqueries to resolve here; DML commands reached through the visitor
        // are left untouched.
        visitor.setCommandVisitor(new CommandVisitor()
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

        WhereNodeVisitor whereVisitor = visitor.getWhereVisitor();

        // Select-list items may refer to the outer FROM tables, so correlation is on while they
        // are visited.
        correlatedOk.set(true);

        for (int j = 0; j < select.selectableSize(); j++)
        {
            Selectable selectable = select.getSelectable(j);
            visitor.visit(selectable);
        }
        // Join search conditions are visited without correlated tables. Only the direct kids
        // returned by getJoinedTableKids are checked, and only those that carry a search
        // condition.
        correlatedOk.set(false);
        for (int k = 0; k < select.tableSize(); k++)
        {
            TableRef tr = select.getTableRef(k);
            if (tr instanceof JoinedTable)
            {
                JoinedTable jt = (JoinedTable)tr;

                JoinedTable[] jts = jt.getJoinedTableKids();
                for (int p = 0; p < jts.length; p++)
                {
                    if (jts[p].hasSearchCondition())
                    {
                        whereVisitor.visit(jts[p].getSearchCondition());
                    }
                }
            }
        }
        if (select.hasWherenode())
        {
            // Correlation is switched on only around the WHERE clause; HAVING, GROUP BY and ORDER
            // BY below run with it off.
            correlatedOk.set(true);
            whereVisitor.visit(select.getWherenode());
            correlatedOk.set(false);
        }
        if (select.hasHavingnode())
        {
            whereVisitor.visit(select.getHavingnode());
        }
        if (select.hasGroupBy())
        {
            int size = select.getGroupBySize();
            for (int j = 0; j < size; j++)
            {
                Selectable selectable = select.getGroupBySelectable(j);
                visitor.visit(selectable);
            }
        }
        if (select.hasOrderBy())
        {
            for (int p = 0; p < select.getOrderBySize(); p++)
            {
                Selectable s = select.getOrderBySelectable(p);
                visitor.visit(s);
            }
        }
        // Later filters see the command with its subqueries already resolved.
        chain.doFilter(command); //invoke remainder of chain
    }
}
