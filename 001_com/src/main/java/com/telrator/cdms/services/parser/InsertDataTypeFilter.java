/*
 * Checks that each value an Insert supplies can be stored in its target column, and lets DEFAULT
 * VALUES inserts through unchecked. Target column types are gathered in column order. Literal
 * VALUES rows get their functions resolved with aggregates disallowed and are compared value by
 * value. An insert from a query is resolved if needed and its selectables are compared by
 * position. DataTypeComparator.canInsertInto decides each pair, and a mismatch raises a
 * ParserException with both types and the value's position.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;

import java.util.Iterator;
import java.util.List;

public class InsertDataTypeFilter implements CommandFilter {

    public void doFilter(Command command, Resolver resolver,
                         CommandChain chain) throws CompositeException {
        Insert insert = (Insert)command;
        if(insert.isHasDefaultValuesClause() == true) {
           chain.doFilter(command);
           return;
        }
        // first get all the column data types
        List<Column> columnList = insert.getColumns();
        // Entry z pairs with the z-th value of each row or the z-th selectable of the query.
        DataType[] dtArray = new DataType[columnList.size()];

        int index = 0;
        for(Iterator<Column> iterator = columnList.iterator(); iterator.hasNext();) {
           Column column = iterator.next();
           dtArray[index++] = column.getDataType();
        }

        if(insert.hasQueryExpression() == false) {
           ResolveFunctionSelectableVisitor functionVisitor = new ResolveFunctionSelectableVisitor(resolver);
           functionVisitor.setAggregateOk(false); // cannot have aggregates in insert

           List valueList = insert.getValues();
           for(Iterator it = valueList.iterator(); it.hasNext();) {
              List list = (List)it.next();
              // z restarts at zero for every row, so each row is matched against the columns from
              // the first.
              int z = 0;
              for(Iterator iterator = list.iterator(); iterator.hasNext();) {
                 Selectable selectable = (Selectable)iterator.next();
                 functionVisitor.visit(selectable);
                 if(functionVisitor.getStatus() == false) {
                    throw functionVisitor.getException();
                 }
                 // values without a data type are not checked
                 DataType dt1 = selectable.getDataType();
                 if(dt1 == null) {
                    // z still advances past an untyped value so that later values stay aligned
                    // with their columns.
                    z++;
                    continue;
                 } else {
                    /* cannot insert a NULL value into a column that does not accept NULL values */
                    if(selectable.getDataType().getBaseType() == 266 && columnList.get(z).getNullable() == 2){
                       Column co = columnList.get(z);
                       throw new ParserRuntimeException(2909860,
                            new Object[] {new Integer(selectable.getParsedLineNumber()), 
                        			  new Integer(selectable.getParsedColumnNumber()), 
                        			  co.getName(),
                        			  new Integer(co.getParsedLineNumber()), 
                        			  new Integer(co.getParsedColumnNumber())});
                    }
                 }
                 // Reads the type before z moves on. For example, with columns (a, b) and the row
                 // (1, 'x'), value 1 is checked against a's type and 'x' against b's.
                 DataType dt2 = dtArray[z++];
                 // Argument order is the target column type first, then the value type.
                 boolean status = DataTypeComparator.canInsertInto(dt2, dt1);
                 if(!status) {
                    Object[] args = { dt1, dt2, new Integer(selectable.getParsedLineNumber()),
                                      new Integer(selectable.getParsedColumnNumber()) };
                    throw new ParserException(2902130, args);
                 }
              }   
           }
        } else {
            QueryExpression query = insert.getQueryExpression();
            // Resolves the query here only if no earlier step has already done so.
            if(query.isResolved() == false) {
               query.resolve(resolver);
            }
            // The loop count comes from the query, and selectable z is compared with column z.
            int size = query.selectableSize();
            Selectable[] selectables = query.getSelectables();
            for(int z = 0; z < size; ++z) {
               DataType dt1 = selectables[z].getDataType();
               DataType dt2 = dtArray[z];
               boolean status = DataTypeComparator.canInsertInto(dt2, dt1);
               if(!status) {
                  Object[] args = { dt1, dt2, new Integer(selectables[z].getParsedLineNumber()),
                                    new Integer(selectables[z].getParsedColumnNumber()) };
                  throw new ParserException(2902130, args);
               }
            }
        }
        chain.doFilter(command);
    }
}
