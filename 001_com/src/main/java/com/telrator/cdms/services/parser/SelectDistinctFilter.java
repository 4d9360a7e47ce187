package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;

/**
 * As part of the visitor pattern, this resolves the distinct for the select.
 * Specifically, it checks that every selected type supports distinct.
 */
public class SelectDistinctFilter implements CommandFilter {

    public SelectDistinctFilter() {
    }

    /**
     * Resolve SELECT DISTINCT for all columns in the select ...
     * <p> If DISTINCT, check the select datatypes for each column/attribute.
     */
    public void doFilter(Command c, Resolver r, CommandChain chain) throws CompositeException {
        // Any command that is not a Select fails here with a ClassCastException.
        Select select = (Select)c;

        // Without DISTINCT nothing is checked.
        if ( select.getDistinct() ) {
            for (int j=0, sz=select.selectableSize(); j<sz; ++j) {

                // Get the selectable associated with the attribute
                Selectable s = select.getSelectable(j);

                // Let getDataType() of the selectable get the datatype from the underlying attribute ...
                DataType dt = s.getDataType();

                // Error handling ...
                if (!DataTypeComparator.canDistinct(dt)) {
                    // The first selectable whose type cannot be distinct stops resolution. The
                    // chain continues only when every type passes.
                    Object[] objects = new Object[] {
                        ParserUtil.getBestDataTypeName(dt),
                        Integer.toString(s.getParsedLineNumber()), Integer.toString(s.getParsedColumnNumber())
                    };
                    throw new ParserException(2908010, objects);
                }
            }
        }

        chain.doFilter(select);
    }
}
