/*
 * Replaces positional group by items with copies of the select list items they point at, before
 * passing the command on. An item counts as a position only when it is a literal whose base type
 * code is 265 and whose value is not null; other group items, null values and positions pointing
 * at a NULL literal in the select list are left as they are.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;
import com.telrator.data.DataType;
import com.telrator.data.Value;

/**
 * This filter remaps the group by literals to select items in the select clause.
 * 
 */
public class GroupByOrdinalPositionFilter implements CommandFilter {
    public void doFilter(Command command, Resolver resolver, CommandChain chain) throws CompositeException {
        Select select = (Select)command;
        if (select.hasGroupBy()) {
            int projectionSize = select.selectableSize();
            int groupBySize = select.getGroupBySize();
            for (int j = 0; j < groupBySize; j++) {
                Selectable selectable = select.getGroupBySelectable(j);
                // integer literals are ordinal positions in the select list
                if (selectable instanceof Literal) {
                    Literal literal = (Literal)selectable;
                    DataType dt = literal.getDataType();
                    if (dt.getBaseType() == 265) {
                        Value value = literal.getIafValue();
                        if (!value.isNull()) {
                            int ordinal = value.getInteger();
                            // Positions are one-based: with SELECT a, b and GROUP BY 2, ordinal 2
                            // passes and the group item becomes a clone of b, while GROUP BY 0 or
                            // GROUP BY 3 raises 2902601 with the value and the literal's position.
                            if (ordinal <= projectionSize && ordinal > 0) {
                                Selectable projected = select.getSelectable(ordinal - 1);
                                if (!(projected instanceof NullLiteral)) {
                                    // The clone keeps the group item a separate object from the
                                    // select item and takes the literal's parse position, so later
                                    // errors point at the group by text.
                                    Selectable clone = projected.cloneSelectable();
                                    clone.setParsedLineNumber(selectable.getParsedLineNumber());
                                    clone.setParsedColumnNumber(selectable.getParsedColumnNumber());
                                    select.setGroupBySelectable(j, clone);                                    
                                }
                            } else { 
                                throw new ParserRuntimeException(2902601, new Object[]{value, Integer.valueOf(literal.getParsedLineNumber()), Integer.valueOf(literal.getParsedColumnNumber())});
                            }
                        }
                    }
                }
            }
        }
        chain.doFilter(command);
    }
}
