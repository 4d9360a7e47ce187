package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;
import com.telrator.data.DataType;
import com.telrator.data.Value;

import java.util.ListIterator;

/**
 * This class checks all order by columns to ensure the specified column either 
 * exactly matches a projected column, or is an integer that is within the 
 * bounds of the projected columns. This filter will change the order by list 
 * to contain the projected column associated with the integer or name.
 *
 */
public class OrderBySelectFilter implements CommandFilter {

    @Override
    public void doFilter(Command thisCmd, Resolver resolver, CommandChain chain) throws CompositeException {
        Select select = (Select)thisCmd;

        int i;
        
        // Check to see if we even have an order by. Chain filter and return if there are no order by columns.
        int orderBySize = select.getOrderBySize();
        if (orderBySize == 0) {
            chain.doFilter(thisCmd);
            return;
        }

        // Grab the size of the select list
        int selectableSize = select.selectableSize();

        // base tables for select. needed to resolve references
        TableRef[] fromTables = TableRefFilter.getTables(select);
        
        // The list alternates selectable and direction entries. i tracks the parity and restarts
        // at 0 whenever a pair is removed.
        ListIterator orderByIterator = select.getOrderByListIterator();
        i = 0;
        
        // cache timeseries subquery column in resolver only
        if (select.hasTimeseriesClause()) {
            // Set only for the duration of the loop and cleared after it.
            resolver.setTimeseriesIdentifier(select.getTimeseriesIdentifier());
        }
        
        while (orderByIterator.hasNext()) {

            // grab the order by selectable
            Object selObj = orderByIterator.next();
            
            // skip bys
            if (i++ % 2 != 0) continue;
            Selectable olSelectable = (Selectable)selObj;

            if (olSelectable instanceof Literal) {

                Literal originalLiteral = (Literal)olSelectable;
                DataType dt = originalLiteral.getDataType();
                if (dt.getBaseType() == 265) {

                    // Grab the numeric value of the Literal
                    Value v = originalLiteral.getIafValue();
                    if (v.isNull()) {
                        // null is just a noop
                        orderByIterator.remove();
                        // remove by
                        orderByIterator.next();
                        orderByIterator.remove();
                        i = 0;
                        continue;   
                    }
                    
                    // Integer are 1-based
                    if (v.getInteger() <= selectableSize && v.getInteger() > 0) {
                        olSelectable = select.getSelectable(v.getInteger() - 1);
                        // A position that points at a NULL select entry cannot be ordered. The
                        // error cites the ORDER BY literal's position, not the select entry's.
                        if (olSelectable instanceof NullLiteral) {
                            String bestDataTypeName = olSelectable.getDataType().getName();
                            olSelectable = (Selectable)selObj;
                            Object[] msgParams = new Object[] { bestDataTypeName, new Integer(olSelectable.getParsedLineNumber()), new Integer(olSelectable.getParsedColumnNumber()) };
                            ParserException pe = new ParserException(
                                2904650, msgParams);
                            throw pe;
                        }
                        // The entry is replaced by cloneSelectable() of the select item, carrying
                        // the literal's line and column so that later errors point at the ORDER BY
                        // text. Example: ORDER BY 2 over select a, b becomes b's clone.
                        Selectable clone = olSelectable.cloneSelectable();
                        olSelectable = (Selectable)selObj;
                        clone.setParsedLineNumber(olSelectable.getParsedLineNumber());
                        clone.setParsedColumnNumber(olSelectable.getParsedColumnNumber());
                        orderByIterator.set(clone);
                        // Positional references skip the DISTINCT check below, because they come
                        // from the select list.
                        continue;
                    } else {
                        // Unrecognized numeric order by literal. i.e. select a from tab order by 4294967296.
                        Object[] msgParams = new Object[] { v, new Integer(originalLiteral.getParsedLineNumber()), new Integer(originalLiteral.getParsedColumnNumber()) };
                        ParserException pe = new ParserException(
                            2902600, msgParams);
                        throw pe;
                    }
                } else {
                    // A NULL constant is an error, while any other non-positional constant is
                    // dropped with its direction.
                    if (olSelectable instanceof NullLiteral) {
                        Object[] msgParams = new Object[] { dt.getName(), new Integer(olSelectable.getParsedLineNumber()), new Integer(olSelectable.getParsedColumnNumber()) };
                        ParserException pe = new ParserException(
                            2904650, msgParams);
                        throw pe;
                    } else {
                        // remove constant orderby
                        orderByIterator.remove();
                        // remove by
                        orderByIterator.next();
                        orderByIterator.remove();
                        i = 0;
                        continue;
                    }
                }
            } else if (olSelectable instanceof Column) {
                Column c = (Column)olSelectable;

                // An unqualified name is resolved against the FROM tables first. A select list
                // alias is tried only if that fails.
                if (!c.hasTableString()) {
                    try {
                        Selectable[] oldSelectables = resolver.resolve(olSelectable, fromTables, select.getExpandViewSetting());
                        if (oldSelectables[0] instanceof TimeseriesSelectable) {
                            // A timeseries result replaces the entry and a Literal result drops
                            // the pair. Any other result leaves the entry as written.
                            orderByIterator.set(oldSelectables[0]);
                        } else if (oldSelectables[0] instanceof Literal) {
                            orderByIterator.remove();
                            // remove by
                            orderByIterator.next();
                            orderByIterator.remove();
                            i = 0;
                            continue;
                        }
                    } catch (CompositeException mde) {
                        // check to see if alias exists
                        int count = select.selectableSize();
                        boolean foundAlias = false;
                        for (int y = 0; y < count; y++) {
                            Selectable selectListItem = select.getSelectable(y);
                            // Alias matching ignores case and takes the first matching entry.
                            if (selectListItem.hasAlias() && selectListItem.getAlias().equalsIgnoreCase(c.getName())) {
                                foundAlias = true;
                                olSelectable = selectListItem;
                                orderByIterator.set(selectListItem);
                                break;
                            }
                        }
                        if (!foundAlias) {
                            // With no alias either, the original resolution error propagates.
                            throw mde;
                        }
                    }
                } else {
                    // referencing a table, we need to keep it
                    Selectable[] oldSelectables = resolver.resolve(olSelectable, fromTables, select.getExpandViewSetting());
                    // A qualified reference that resolves to a Literal is dropped with its
                    // direction as well.
                    if (oldSelectables[0] instanceof Literal) {
                        orderByIterator.remove();
                        // remove by
                        orderByIterator.next();
                        orderByIterator.remove();
                        i = 0;
                        continue;
                    }
                }
            } else {
                // Other expressions are only resolved here. The entry itself is not replaced.
                resolver.resolve(olSelectable, fromTables, select.getExpandViewSetting());
            }

            // Test to see if DISTINCT operation is in effect.
            if (select.getDistinct()) {
                Selectable[] selectables = select.getSelectables();
                boolean found = false;
                for (int j = 0; j < selectables.length; j++) {
                    if (selectables[j].equals(olSelectable)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // all order by cols must be in the select list
                    throw new ParserException(2908000, 
                        new Object[] { new Integer(olSelectable.getParsedLineNumber()), new Integer(olSelectable.getParsedColumnNumber()) });
                }
            }
        } // while
   
        if (select.hasTimeseriesClause()) {
            resolver.clearTimeseriesIdentifier();
        }

        // Chain filter and return
        chain.doFilter(thisCmd);
    }

}
