/*
 * Resolves every function in a select statement to its definition and rejects expressions whose
 * resolved data type cannot be used where they appear, then passes the command down the chain. One
 * selectable visitor is shared by the select list, order by, group by and timeseries items, while
 * table references, where and having each get their own visitor. Each visitor records a failure
 * instead of throwing, so its status is checked right after every visit and its stored exception
 * is rethrown, which stops at the first failing item. Type checks come after resolution because a
 * function's data type is known only once it is bound.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;

/**
 * This is the "canonicalization" pass for
 * functions. Find all functions, bind them to their
 * definition and validate the data-types of the resolved expressions.
 */
public final class FunctionFilter implements CommandFilter {
    
    
    /**
     * The command is cast to Select, so any other command type fails here with a
     * ClassCastException.
     */
    public final void doFilter(final Command c, final Resolver resolver, final CommandChain chain)
        throws CompositeException {
        // resolve the functions of the select list, the from clause, the where clause, order by, group by,
        // having and the timeseries clause, checking the resulting data-types where needed.
        Select select = (Select)c;
        ResolveFunctionSelectableVisitor selectableVisitor = new ResolveFunctionSelectableVisitor(resolver);
        // The flag is set once on the shared visitor, so it also stays in force for the order by,
        // group by and timeseries items visited later.
        if (select.hasTimeseriesClause()) {
            selectableVisitor.setTimeseriesClause(true);
        }
        int size = select.selectableSize();
        
        for (int j = 0; j < size; j++) {
            Selectable selectable = select.getSelectable(j);
            selectableVisitor.visit(selectable);
            if (!selectableVisitor.getStatus())
                throw selectableVisitor.getException();
            DataType dt = selectable.getDataType();
            if (!DataTypeComparator.isSelectable(dt)) {
                // Message arguments are the best type name, the item text, and its parse line and
                // column.
                Object[] arg = new Object[4];
                arg[0] = ParserUtil.getBestDataTypeName(dt);
                arg[1] = selectable.toString();
                arg[2] = new Integer(selectable.getParsedLineNumber());
                arg[3] = new Integer(selectable.getParsedColumnNumber());
                throw new ParserException(2908100, arg);
            }
        }
        // now resolve functions inside the table references
        ResolveFunctionTableRefVisitor tableRefVisitor = new ResolveFunctionTableRefVisitor(resolver);
        int tablesize = select.tableSize();
        for (int tableIndex = 0; tableIndex < tablesize; tableIndex++) {
            TableRef tr = select.getTableRef(tableIndex);
            tableRefVisitor.visit(tr);
            if (!tableRefVisitor.getStatus())
                throw tableRefVisitor.getException();
        }
        WhereNode where = select.getWherenode();
        if (where != null) {
            ResolveFunctionWhereNodeVisitor whereNodeVisitor = new ResolveFunctionWhereNodeVisitor(resolver);
            whereNodeVisitor.visit(where);
            if (!whereNodeVisitor.getStatus())
                throw whereNodeVisitor.getException();
        }
        // resolve orderby selectables
        size = select.getOrderBySize();
        for (int k = 0; k < size; k++) {
            Selectable selectable = select.getOrderBySelectable(k);
            selectableVisitor.visit(selectable);
            if (!selectableVisitor.getStatus())
                throw selectableVisitor.getException();
            // While the resolver is guessing data types for question-mark literals the types may
            // not be final, so the orderable check is skipped; the functions are still resolved.
            if (!resolver.guessingQuestionLiteralDataTypes()) {
                DataType dt = selectable.getDataType();
                if (!DataTypeComparator.isOrderable(dt)) {
                    String s = ParserUtil.getBestDataTypeName(dt);
                    Object[] array = new Object[3];
                    array[0] = s;
                    array[1] = new Integer(selectable.getParsedLineNumber());
                    array[2] = new Integer(selectable.getParsedColumnNumber());
                    throw new ParserException(2904650, array);
                }
            }
        }
        // resolve group by selectables
        for (int i = 0, groupsize = select.getGroupBySize(); i < groupsize; i++) {
            Selectable selectable = select.getGroupBySelectable(i);
            selectableVisitor.visit(selectable);
            if (!selectableVisitor.getStatus())
                throw selectableVisitor.getException();

            // Skipped while question-mark literal types are being guessed, for the same reason as
            // the order by check.
            if (!resolver.guessingQuestionLiteralDataTypes()) {
                DataType dt = selectable.getDataType();
                // check if data-type is comparable to itself using '='
                if (!(DataTypeComparator.isComparableToWithEquals(dt, dt)
                    && DataTypeComparator.canGroupBy(dt))) {
                    Object[] array = new Object[4];
                    array[0] = selectable.toString();
                    array[1] = ParserUtil.getBestDataTypeName(dt);
                    array[2] = new Integer(selectable.getParsedLineNumber());
                    array[3] = new Integer(selectable.getParsedColumnNumber());
                    throw new ParserException(2904600, array);
                }
            }
        }
        // find the having node
        where = select.getHavingnode();
        if (where != null) {
            // Unlike the where visitor, the having visitor is built with a true flag and the
            // timeseries flag as well as the resolver.
            ResolveFunctionWhereNodeVisitor whereNodeVisitor = new ResolveFunctionWhereNodeVisitor(resolver, true, select.hasTimeseriesClause());
            whereNodeVisitor.visit(where);
            if (!whereNodeVisitor.getStatus())
                throw whereNodeVisitor.getException();
        }
        
        if (select.hasTimeseriesClause()) {
            for (int j = 0; j < select.getTimeseriesPartitionSize(); j++) {
                Selectable selectable = select.getTimeseriesPartition(j);
                selectableVisitor.visit(selectable);
                if (!selectableVisitor.getStatus())
                    throw selectableVisitor.getException();
            }
            // The timeseries order is visited through accept rather than visit, and its status is
            // checked the same way.
            select.getTimeseriesOrder().accept(selectableVisitor);
            if (!selectableVisitor.getStatus())
                throw selectableVisitor.getException();
        }

        // Reached only when every clause resolved and passed its type checks.
        chain.doFilter(c);
    }

}
