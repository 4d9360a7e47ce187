/*
 * Stamps alias ids across an INSERT: the target table goes through the table-ref visitor, and when
 * rows are given as values rather than a query, every value of every row goes through the
 * selectable visitor.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

import java.util.Iterator;
import java.util.List;

public class AliasInsertFilter extends AbstractAliasFilter {
    public void doFilter(Command command, Resolver resolver, CommandChain chain)
            throws CompositeException {

        SelectableVisitor selectableVisitor = getSelectableVisitor(resolver);
        WhereNodeVisitor whereVisitor = getWhereNodeVisitor(resolver, selectableVisitor);
        TableRefVisitor tableVisitor = getTableRefVisitor(resolver, whereVisitor);
        
        // The cast requires that this filter is only chained for Insert commands.
        Insert insert = (Insert)command;
        Table table = insert.getTable();
        tableVisitor.visit(table);
        
        if(insert.getQueryExpression() == null)
        {
            // Each element is one row, itself a list of Selectable values.
            List valueList = insert.getValues();
            for(Iterator it = valueList.iterator(); it.hasNext(); )
            {
                List values = (List)it.next();
                for(Iterator iterator = values.iterator(); iterator.hasNext(); )
                {
                    Selectable selectable = (Selectable)iterator.next();
                    selectableVisitor.visit(selectable);
                }
            }
        }
        chain.doFilter(command);
    }


}
