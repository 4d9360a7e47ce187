package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

/**
 * This class checks all order by columns to ensure the specified column
 * is within the select list. 
 *
 */
public class OrderBySelectDistinctFilter implements CommandFilter {

    @Override
    public void doFilter(Command thisCmd, Resolver resolver, CommandChain chain) throws CompositeException {
        Select select = (Select)thisCmd;
        // With DISTINCT, each order by entry must equal() some select list entry. No position or
        // alias lookup is done here.
        if (select.hasOrderBy() && select.getDistinct()) {
            int orderBySize = select.getOrderBySize();
            Selectable[] selectables = select.getSelectables();
            for (int i = 0; i < orderBySize; i++) {
                Selectable orderBySelectable = select.getOrderBySelectable(i);
                boolean found = false;
                for (int j = 0; j < selectables.length; j++) {
                    if (orderBySelectable.equals(selectables[j])) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // all order by cols must be in the select list
                    throw new ParserException(2908000, 
                        new Object[] { new Integer(orderBySelectable.getParsedLineNumber()), new Integer(orderBySelectable.getParsedColumnNumber()) });
                }
            }
        }
        chain.doFilter(thisCmd);
    }
}
