/*
 * Checks each assignment in an update against its target column, then passes the command to the
 * next filter. A null literal is rejected only when the column does not accept nulls, and it skips
 * the type check. Any other value's data type must be one the resolver deems compatible with the
 * column's type. The first failing pair throws a ParserException with the column name and parse
 * position.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;
import com.telrator.data.DataType;

public class UpdateCommandColumnFilter implements CommandFilter {

    @Override
    public void doFilter(Command c, Resolver resolver, CommandChain chain) throws CompositeException  {

        Update update = (Update)c;
        int size = update.getColumnSize();
        // Column j and value j form one assignment, so both lists must be the same length.
        for (int j=0; j<size; j++) {

            Column column = update.getColumn(j);
            Selectable value = update.getValue(j);
            DataType datatype = value.getDataType();

            // base type 266 is the null literal; nullable flag 2 means the column does not accept nulls
            if (value instanceof Literal && datatype.getBaseType() == 266) {
                Literal literal = (Literal)value;
                int code = column.getNullable();
                if (code == 2) {
                    Object[] array = {column.getName(), Integer.valueOf(column.getParsedLineNumber()), Integer.valueOf(column.getParsedColumnNumber()) };
                    throw new ParserException(2902060, array);
                }
                continue; // null literals are assumed to have compatible datatypes for obvious reasons
            }

            DataType columnDataType = column.getDataType();
            if (!resolver.compatibleDataType(columnDataType,datatype)) {
                   Object[] array = { columnDataType, column.getName(), datatype,
                                      Integer.valueOf(column.getParsedLineNumber()),
                                      Integer.valueOf(column.getParsedColumnNumber()) };
                   int code = 2902070;
                   throw new ParserException(code, array);
            }
        }

        // This is reached only when every assignment has passed.
        chain.doFilter(c);
    }
}
