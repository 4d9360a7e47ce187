/*
 * Resolves columns whose source is a WITH element in a Select, then continues the chain. When the
 * resolver has no WITH elements, the command goes straight down the chain untouched. Otherwise a
 * SelectableVisitor resolves each still-untyped column taken from a WITH-expression table, and its
 * where visitor carries the same walk into predicates. The clauses are walked in this order:
 * select list, join conditions, WHERE, HAVING, GROUP BY, ORDER BY.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;
import com.telrator.common.CompositeRuntimeException;

public class PreparedStatementWithFilter implements CommandFilter
{
    public void doFilter(Command command, final Resolver resolver, CommandChain chain)
        throws CompositeException
    {
        // With no WITH elements nothing here can refer to one, so the walk is skipped.
        if (!resolver.hasWithElements())
        {
            chain.doFilter(command);
            return;
        }

        Select select = (Select)command;

        SelectableVisitor visitor = new SelectableVisitor()
        {
            protected void visitColumn(Column column)
            {
                // A column that already has a data type is left alone; an untyped one is resolved
                // only when its table is a Table marked as a WITH expression, and only against
                // that single table.
                if (column.getDataType() == null)
                {
                    if (column.getTableRef() instanceof Table)
                    {
                        Table table = (Table)column.getTableRef();
                        if (table.isWithExpression())
                        {
                            try
                            {
                                resolver.resolveColumn(column, new TableRef[]{column.getTableRef()});
                            }
                            catch (CompositeException ce) 
                            {
                                // The checked exception is wrapped because the visitor method
                                // cannot declare it.
                                throw new CompositeRuntimeException(ce);
                            }
                        }                        
                    }
                }
            }
        };
        visitor.setDefaultWhereNodeVisitor();

        // Fetched after setDefaultWhereNodeVisitor, so it is the visitor left by that call.
        WhereNodeVisitor whereVisitor = visitor.getWhereVisitor();


        for (int j = 0; j < select.selectableSize(); j++)
        {
            Selectable selectable = select.getSelectable(j);
            visitor.visit(selectable);
        }

        for (int k = 0; k < select.tableSize(); k++)
        {
            TableRef tr = select.getTableRef(k);
            if (tr instanceof JoinedTable)
            {
                JoinedTable jt = (JoinedTable)tr;

                // Only the kids of a top-level JoinedTable are examined for ON conditions.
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
            whereVisitor.visit(select.getWherenode());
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
        chain.doFilter(command); //invoke remainder of chain
    }
}
