package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.Value;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class checks all order by columns to ensure the specified column either 
 * exactly matches a projected column, or is an integer that is within the 
 * bounds of the projected columns. This filter will change the order by list 
 * to contain the projected column associated with the integer or name.
 *
 * Example one) All the order by columns match the select list.
 *    select a as x, b as y from mytab1 union select c, d from mytab2 order by x, y
 *    In this case the algorithm creates a map of names in the select list and then
 *    check all the order by columns against this map, if everything matches, it
 *    replaces the unbound order by column with the bound select list column.
 * 
 * Example two) All the order by columns are integer.
 *    select a as x, b as y from mytab1 union select c, d from mytab2 order by 2, 1
 *    In this case the algorithm just replaces the unbound integer order by value
 *    with the bound value of the select list at that index.
 */
public class OrderByNonJoinQueryExpressionFilter implements CommandFilter {

    @SuppressWarnings("unchecked")
    public void doFilter(Command thisCmd, Resolver resolver, CommandChain chain) throws CompositeException {
         
        // Throws ClassCastException unless the command is a NonJoinQueryExpression.
        NonJoinQueryExpression nje = (NonJoinQueryExpression)thisCmd;

        // Check to see if we even have an order by. Chain filter and return if there are no order by columns.
        int orderBySize = nje.getOrderBySize();
        if (orderBySize == 0) {
            chain.doFilter(thisCmd);
            return;
        }

        int i;
        
        Iterator liter = nje.selectables.iterator();

        // Grab the size of the select list
        int selectableSize = nje.selectableSize();
        
        // Map of lower-cased select list names to the select list entries.
        Map selectables = new HashMap();
        // Create a hashset to track duplicate column names...
        // this will be used later on to detect duplicate column names.
        Set duplicateSelectables = new HashSet();

        // Collect the names of the select list (aliases or non-qualified columns).
        for (; liter.hasNext();) {
            Selectable s = (Selectable)liter.next();
            // Can not include columns without a name
            String selectableName = s.getName();
            // Names are compared in lower case, so matching ignores case. A null name would throw
            // here.
            selectableName = selectableName.toLowerCase();
            // Entries with an empty name never go into the map, so ORDER BY can reach them only by
            // position.
            if (selectableName.equals("")) continue;
            // If the selectables map already contains an entry for this name, put it in the duplicate set.
            if (selectables.containsKey(selectableName)) {
                // The first entry keeps its place in the map, but the name is marked duplicate, so
                // a lookup by it fails as ambiguous. Example: select a from t1 union select b as a
                // ... order by a is not affected, while select a, x as a ... order by a fails.
                duplicateSelectables.add(selectableName);
            } else {
                selectables.put(selectableName, s);
            }
        }

        // Loop through each column in the order by looking it up in the selectables hashmap.
        for (i = 0; i < orderBySize; i++) {
           
            // Start of loop grab the order by selectable
            Selectable orderBySelectable = nje.getOrderBySelectable(i);

            if (orderBySelectable instanceof Literal) {
                Selectable replaceSelectable;
                Literal orderByLiteral = (Literal)orderBySelectable;
                DataType dt = orderByLiteral.getDataType();
                // Only literals of base type 265 are taken as positions. Any other literal is
                // rejected below.
                if (dt.getBaseType() == 265) {
                    // Grab the numeric value of the Literal
                    Value v = orderByLiteral.getIafValue();

                    // A null position is an error here, whereas OrderBySelectFilter drops such an
                    // entry.
                    if (v.isNull()) {
                        Object[] msgParams = new Object[] { new Integer(orderBySelectable.getParsedLineNumber()), new Integer(orderBySelectable.getParsedColumnNumber()) };
                        ParserException pe = new ParserException(2902605, msgParams);
                        throw pe;
                    }

                    // Integer are 1-based
                    if (v.getInteger() <= selectableSize && v.getInteger() > 0) {
                        // Example: ORDER BY 2 over a three-entry select list picks
                        // getSelectable(1). A value of 0, a negative value or 4 fails with
                        // 2902600.
                        replaceSelectable = nje.getSelectable(v.getInteger() - 1);
                        
                        // Positional references are always checked for orderability. Name
                        // references skip the check while the resolver is guessing ? literal
                        // types.
                        if (!DataTypeComparator.isOrderable(replaceSelectable.getDataType())) {
                            // Get best data type name so can display correct numeric
                            String bestDataTypeName = ParserUtil.getBestDataTypeName(replaceSelectable.getDataType());
    
                            // If the data type can not be ordered then we can not continue.
                            Object[] msgParams = new Object[] { bestDataTypeName, new Integer(replaceSelectable.getParsedLineNumber()), new Integer(replaceSelectable.getParsedColumnNumber()) };
                            ParserException pe = new ParserException(2904650, msgParams);
                            throw pe;
                        }
                        
                        // Replace the unbound column with the selectable specified by the index.
                        nje.setOrderBySelectable(i, replaceSelectable);                         
    
                    } else {
                        // Unrecognized numeric order by literal. i.e. select a from tab order by 4294967296.
                        Object[] msgParams = new Object[] { v, new Integer(orderByLiteral.getParsedLineNumber()), new Integer(orderByLiteral.getParsedColumnNumber()) };
                        ParserException pe = new ParserException(2902600, msgParams);
                        throw pe;
                    }

                } else {
                   // Non-integer literal in the order by is not allowed here.
                   Object[] msgParams = new Object[]{orderByLiteral, new Integer(orderByLiteral.getParsedLineNumber()), new Integer(orderByLiteral.getParsedColumnNumber())};
                   ParserException pe = new ParserException(2902600, msgParams);
                   throw pe;
                }
                        

            } else if (orderBySelectable instanceof Column) { 
                Column c = (Column)orderBySelectable;
                // Any qualified name such as t.a is rejected. Only unqualified select list names
                // can match, and the error code is the same as for an unknown name.
                if (c.hasSchemaString() || c.hasCatalogString() || c.hasDatasourceString() || c.hasTableString()) {
                    Object[] msgParams = new Object[]{c, new Integer(c.getParsedLineNumber()), new Integer(c.getParsedColumnNumber())};
                    ParserException pe = new ParserException(2902620, msgParams);
                    throw pe;
                }
                String orderBySelectableName = c.getName();
                orderBySelectableName = orderBySelectableName.toLowerCase();
                // An unqualified name that matches more than one select list entry is ambiguous.
                if (duplicateSelectables.contains(orderBySelectableName)) {
                    Object[] msgParams = new Object[]{orderBySelectableName, new Integer(c.getParsedLineNumber()), new Integer(c.getParsedColumnNumber())};
                    ParserException pe = new ParserException(2902610, msgParams);
                    throw pe;
                }

                // Try and retrieve the column from the select list.
                Object selectableObject = selectables.get(orderBySelectableName);
                if (selectableObject == null) {
                    // Considered an error of sorts so throw a parser error.
                    Object[] msgParams = new Object[]{orderBySelectableName, new Integer(c.getParsedLineNumber()), new Integer(c.getParsedColumnNumber())};
                    ParserException pe = new ParserException(2902620, msgParams);
                    throw pe;
                }

                // Found it in the selectables, replace the order by column with the new column
                Selectable replaceSelectable = (Selectable)selectableObject;

                // The orderability check is skipped while the resolver reports that it is guessing
                // ? literal data types.
                if (!resolver.guessingQuestionLiteralDataTypes() && !DataTypeComparator.isOrderable(replaceSelectable.getDataType())) {
                    // Get best data type name so can display correct numeric
                    String bestDataTypeName = ParserUtil.getBestDataTypeName(replaceSelectable.getDataType());
                    // If the data type can not be ordered then we can not continue.
                    Object[] msgParams = new Object[] { bestDataTypeName, new Integer(replaceSelectable.getParsedLineNumber()), new Integer(replaceSelectable.getParsedColumnNumber()) };
                    ParserException pe = new ParserException(2904650, msgParams);
                    throw pe;
                }
                
                // Replace the unbound column with the selectable specified by the column name.
                nje.setOrderBySelectable(i, replaceSelectable);                         

            } else {
                // Anything other than a literal or a plain column is rejected.
                Object[] msgParams = new Object[]{orderBySelectable.toString(), new Integer(orderBySelectable.getParsedLineNumber()), new Integer(orderBySelectable.getParsedColumnNumber())};
                ParserException pe = new ParserException(2902600, msgParams);
                throw pe;
            }

        } // NEXT i
        
        // Chain filter and return
        chain.doFilter(thisCmd);
    }

}
