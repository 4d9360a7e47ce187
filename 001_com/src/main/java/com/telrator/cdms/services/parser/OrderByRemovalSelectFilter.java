/*
 * Prunes a SELECT's ORDER BY list. Each sort expression is checked for nested aggregates, and any
 * expression that refers to no column is removed together with the entry after it. Subqueries are
 * skipped entirely, and time-series expressions are kept without the column check. The edited
 * command is then passed down the chain.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

import java.util.ListIterator;

/**
 * Removes order by entries that reference no columns and rejects nested aggregates.
 */
public class OrderByRemovalSelectFilter implements CommandFilter {

    @Override
    public void doFilter(Command thisCmd, Resolver resolver, CommandChain chain) throws CompositeException {
        Select select = (Select)thisCmd;
        
        if (!select.hasOrderBy()) {
            chain.doFilter(select);
            return;
        }
        
        CollectColumnsSelectableVisitor collectCol = new CollectColumnsSelectableVisitor();
        collectCol.setDefaultWhereNodeVisitor();
        
        // The flag is set while inside an aggregate's arguments, so an aggregate found there, as
        // in count(sum(a)), throws. It is cleared on leaving, so sibling aggregates such as
        // sum(a)+max(b) pass.
        SelectableVisitor detectNestedAggregates = new SelectableVisitor() {
            boolean hasAggregate = false;
            {
                setDefaultWhereNodeVisitor();
            }
            @Override
            protected void traverseFunction(Function f) {
                if (hasAggregate && f.isAggregate()) {
                    throw new ParserRuntimeException(2904660, 
                        new Object[] { new Integer(f.getParsedLineNumber()), new Integer(f.getParsedColumnNumber()) });
                }
                if (f.isAggregate()) hasAggregate = true;
                super.traverseFunction(f);
                if (f.isAggregate()) hasAggregate = false;
            }
        };
        
        /**
         * @see SelectableVisitor#visitLiteral(com.telrator.cdms.services.parser.Literal)
         */
        class DetectTimeseries extends SelectableVisitor {
            boolean hasTimeseries = false;
            
            {
                setDefaultWhereNodeVisitor();
            }
            
            protected void visitLiteral(Literal lit) {
                if (lit instanceof TimeseriesSelectable) {
                    hasTimeseries = true;
                }
            }
        }
        DetectTimeseries detectTimeseries = new DetectTimeseries();
        
        // The list alternates an expression and the entry following it, so only even positions are
        // examined, and i tracks that parity.
        int i = 0;
        ListIterator orderByIterator = select.getOrderByListIterator();
        while (orderByIterator.hasNext()) {
            Object o = orderByIterator.next();
            // skip bys
            if (i++ % 2 != 0) continue;
            Selectable s = (Selectable)o;
            if (s instanceof SubquerySelectable) continue;
            // disallow nested aggregates (count(sum(a))
            detectNestedAggregates.visit(s);
            // look for time series
            s.accept(detectTimeseries);
            // The flag is reset because the same visitor is reused for every entry.
            if (detectTimeseries.hasTimeseries) {
                detectTimeseries.hasTimeseries = false;
                continue;
            }
            
            collectCol.visit(s);
            Column[] cols = collectCol.getColumns();
            // Removing the expression and the entry after it leaves the iterator just before
            // another expression, so i restarts at 0 to keep the parity right.
            if (cols.length == 0) {
                orderByIterator.remove();
                // remove by
                orderByIterator.next();
                orderByIterator.remove();
                i = 0;
                continue;
            }
            // Clear the collected columns so that the next entry's count starts from zero.
            collectCol.reset();
        }
        
        chain.doFilter(select);
    }
}
