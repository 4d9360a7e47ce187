/*
 * Stamps alias ids on each part of a SELECT in turn: select list, FROM table refs, WHERE, ORDER
 * BY, GROUP BY and HAVING. It uses the visitors from AbstractAliasFilter, then continues the
 * chain.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

public class AliasSelectFilter extends AbstractAliasFilter {
    public void doFilter(Command command, Resolver resolver, CommandChain chain)
            throws CompositeException {

        // Built in this order because each visitor is passed into the next factory.
        SelectableVisitor selectableVisitor = getSelectableVisitor(resolver);
        WhereNodeVisitor whereVisitor = getWhereNodeVisitor(resolver, selectableVisitor);
        TableRefVisitor tableVisitor = getTableRefVisitor(resolver, whereVisitor);

        // Only Select commands may reach this filter; anything else fails the cast.
        Select select = (Select)command;

        int size = select.selectableSize();
        for (int j = 0; j < size; j++) {
            Selectable selectable = select.getSelectable(j);
            selectableVisitor.visit(selectable);
        }

        int tablesize = select.tableSize();
        for (int x = 0; x < tablesize; x++) {
            TableRef tableRef = select.getTableRef(x);
            tableVisitor.visit(tableRef);
        }

        // WHERE and HAVING are optional; HAVING goes through the same where visitor, so its
        // operands are stamped like WHERE operands.
        if (select.getWherenode() != null) {
            whereVisitor.visit(select.getWherenode());
        }

        size = select.getOrderBySize();
        for (int k = 0; k < size; k++) {
            Selectable selectable = select.getOrderBySelectable(k);
            selectableVisitor.visit(selectable);
        }

        size = select.getGroupBySize();
        for (int k = 0; k < size; k++) {
            Selectable selectable = select.getGroupBySelectable(k);
            selectableVisitor.visit(selectable);
        }

        if (select.getHavingnode() != null) {
            whereVisitor.visit(select.getHavingnode());
        }
        chain.doFilter(command);
    }


}
