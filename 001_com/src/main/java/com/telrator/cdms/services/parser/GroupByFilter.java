/*
 * Checks how a select uses group by and prunes its group by and order by lists before passing the
 * command on. With a group by, it drops duplicate and literal group items, rejects aggregates,
 * subqueries and analytical functions inside them, then requires each column in the select list
 * and order by to match a group item or sit inside an aggregate, and checks correlated columns in
 * subqueries against the same items. Without a group by, it forbids mixing plain columns and
 * aggregates across the select list, timeseries items and order by. Both paths drop order by
 * entries holding no column, aggregate, subquery or timeseries literal. The nested visitors share
 * state through plain fields that the filter sets and resets between items.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Validates the group by clause and checks that the select list and the order by
 * clause only refer to grouped expressions or aggregates.
 */
public class GroupByFilter implements CommandFilter {
    /**
     * The command is cast to Select, so only select commands can pass through this filter.
     */
    public void doFilter(Command c, Resolver resolver, CommandChain chain) throws CompositeException {
        Select select = (Select)c;
        if (select.hasGroupBy()) {
            QuestionLiteralCollectorCommandVisitor collector = new QuestionLiteralCollectorCommandVisitor();
            c.accept(collector);
            // Bind positions of every question literal are saved in collector order and set to
            // zero while the group items are compared; the loop at the end restores them by index,
            // so the collector's list must keep the same order throughout. If a check throws
            // before that loop, the positions stay zero.
            List<Integer> bindList = new ArrayList<Integer>(collector.getQuestionLiterals().size());
            for (QuestionLiteral q : collector.getQuestionLiterals()) {
                bindList.add(q.getBindPosition());
            }
            for (QuestionLiteral q : collector.getQuestionLiterals()) {
                q.setBindPosition(0);
            }
            
            int groupsize = select.getGroupBySize();
            int originalsize = groupsize;
            Set groupColumnSet = new HashSet(groupsize);
            // Sized for the original count; only the first index2 slots get filled once duplicates
            // and literals are removed.
            Selectable[] groupSelectableArray = new Selectable[groupsize];
            int index2 = 0;
            GroupBySelectableVisitor visitor = new GroupBySelectableVisitor();
            // A subquery reached through a where node inside a group item is rejected with the
            // same code used for an aggregate in a group item.
            visitor.setDefaultWhereNodeVisitor(new CommandVisitorAdapter() {
                public void visitSelect(Select select) {
                    error(select.getParsedLineNumber(), select.getParsedColumnNumber());
                }

                public void visitNonJoinQueryExpression(NonJoinQueryExpression select) {
                    error(select.getParsedLineNumber(), select.getParsedColumnNumber());
                }

                private void error(int line, int col) {
                    throw new ParserRuntimeException(2904510, new Object[] { new Integer(line), new Integer(col) });
                }
            });

            List duplicates = null;
            // if we have group by size more than one, check for duplicate columns and remove them all at once.
            if (groupsize > 1) {
                duplicates = new ArrayList(groupsize) {
                    // Compares by calling equals on the candidate against each kept item.
                    public boolean contains(Object obj) {
                        Selectable s = (Selectable)obj;
                        for (Iterator iterator = iterator(); iterator.hasNext();) {
                            Selectable selectable = (Selectable)iterator.next();
                            if (s.equals(selectable))
                                return true;
                        }
                        return false;
                    }
                };
            }

            for (int j = 0; j < groupsize; j++) {
                Selectable selectable = select.getGroupBySelectable(j);
                if (duplicates != null) {
                    // Example: GROUP BY a, b, a keeps a and b; the third item is removed from the
                    // select, groupsize drops from 3 to 2 and j is moved back so the element now
                    // at that index is not skipped.
                    if (duplicates.contains(selectable)) {
                        select.removeGroupBy(j);
                        // re-initialize variables
                        groupsize--;
                        j--;
                        // go to next element
                        continue;
                    } else {
                        duplicates.add(selectable);
                    }
                }
                // The duplicate check runs first, so a repeated literal is removed as a duplicate;
                // any other literal is removed from the group by with the same index rollback.
                if (selectable instanceof Column) {
                    groupColumnSet.add(selectable);
                    groupSelectableArray[index2++] = selectable;
                } else if (selectable instanceof Literal) {
                    // remove this group-by
                    select.removeGroupBy(j);
                    // re-initialize variables
                    groupsize--;
                    j--;
                    // go to next element
                    continue;
                } else {
                    // make a call to the group by selectable visitor.
                    visitor.visit(selectable);
                    // The visitor fails through its status on an aggregate and throws at once on a
                    // scalar subquery or analytical function; reset clears its flags before the
                    // next item.
                    if (!visitor.getStatus())
                        throw visitor.getException(); // an exception will be thrown up
                    groupSelectableArray[index2++] = selectable;
                    visitor.reset();
                }
            }
            // if index2 == 0, create an empty group by array
            if (index2 != 0) {
                // Example: three items with one duplicate give index2 = 2, so the array is trimmed
                // to length 2; if every item was a literal, index2 is 0 and an empty array is
                // used.
                if (index2 != originalsize) {
                    Selectable[] array = new Selectable[index2];
                    System.arraycopy(groupSelectableArray, 0, array, 0, index2);
                    groupSelectableArray = array;
                }
            } else {
                groupSelectableArray = new Selectable[0];
            }
            visitor = null;
            GroupBySelectableVisitor2 visitor2 = new GroupBySelectableVisitor2();
            // Subqueries met inside select items are walked by the correlated visitor, which
            // checks their outer references against the trimmed group items and this select's own
            // table references.
            visitor2.setDefaultWhereNodeVisitor(new CorrelatedSubqueryCommandVisitor(groupSelectableArray, select.getNonJoinTableRefs()));
            // A nonzero errorcode puts visitor2 in match mode: each column must equal a group item
            // or raise errorcode, and aggregate arguments are checked for nested aggregates by the
            // inner visitor with errorcode2.
            visitor2.errorcode = 2904520;
            visitor2.errorcode2 = 2904660;
            visitor2.groups = groupSelectableArray;
            // iterate over selectables of select clause
            for (int j = 0, size = select.selectableSize(); j < size; j++) {
                Selectable selectable = select.getSelectable(j);                
                // Reset runs after every item, so flags and collected columns from one select item
                // never carry into the next.
                try {
                	visitor2.visit(selectable);
                } finally {
                	visitor2.reset();
                }
            }
            // now validate the order by clause against the group by items
            visitor2.errorcode = 2904525;
            visitor2.errorcode2 = 2904660;
            // order by entries without columns, aggregates, subqueries or timeseries items are removed
            GroupBySelectableVisitor4 visitor4 = new GroupBySelectableVisitor4();
            ListIterator i = select.getOrderByListIterator();
            // Each step consumes two list elements, the selectable and the element after it: a
            // kept entry skips the second, a dropped one removes both. Example: ORDER BY 'x' has
            // no column, aggregate, subquery or timeseries literal, so both of its elements are
            // removed.
            while (i.hasNext()) {
                Selectable selectable = (Selectable)i.next();
                try {
                	visitor2.visit(selectable);
                    visitor4.visit(selectable);
                    if (visitor4.hasColumns || visitor4.hasAggregate || visitor4.hasSubquery || visitor4.hasTimeseriesSelectable) {
                        i.next();
                        continue;
                    } else {
                        i.remove(); // we are pointing to the next element now
                        i.next();
                        i.remove(); // we are pointing to the next element now
                        if (i.hasNext())
                            continue;
                        // Fall-through to break out of the while loop
                    }
                } finally {
                    visitor2.reset();
                    visitor4.reset();
                }
                // Reached only when a dropped entry was the last one, which ends the loop.
                break;
            }
            
            int j=0;
            // Puts each saved position back onto the literal at the same index in the collector's
            // list.
            for(int position: bindList){
                QuestionLiteral q = collector.getQuestionLiterals().get(j);
                q.setBindPosition(position);
                j++;
            }
            
        } else {
            // same group by visitor for selectables (we have no group by elements to match with)
            int size = select.selectableSize();

            // Here errorcode stays zero, so visitor2 runs in collect mode and is not reset between
            // items: columns seen before any aggregate are gathered, an aggregate after them
            // raises errorcode3 naming the first gathered column, and a column after an aggregate
            // raises errorcode3 at once. Example: SELECT a, COUNT(*) fails at COUNT naming a;
            // SELECT COUNT(*), a fails at a.
            GroupBySelectableVisitor2 visitor2 = new GroupBySelectableVisitor2();
            visitor2.setDefaultWhereNodeVisitor();
            visitor2.errorcode3 = 2904520;
            visitor2.errorcode2 = 2904660;

            for (int j = 0; j < size; j++) {
                Selectable selectable = select.getSelectable(j);
                visitor2.visit(selectable);
            }
            // Timeseries partition and order items are visited with the same unreset state, so
            // they count towards the mix of columns and aggregates.
            if(select.hasTimeseriesClause()){
                if(select.hasTimeseriesPartition()){
                    for (int j = 0, titemsize = select.getTimeseriesPartitionSize(); j < titemsize; j++) {
                        Selectable s = select.getTimeseriesPartition(j);
                        s.accept(visitor2);
                    }
                }
                select.getTimeseriesOrder().accept(visitor2);
            }
            // iterate over selectables of order by clause
            size = select.getOrderBySize();
            // Order by items get their own message code but keep the state built from the select
            // list, so a plain order by column next to an aggregated select list is rejected.
            visitor2.errorcode3 = 2904525;
            GroupBySelectableVisitor4 visitor4 = new GroupBySelectableVisitor4();
            for (int j = 0; j < size; j++) {
                Selectable selectable = select.getOrderBySelectable(j);                
                visitor2.visit(selectable);
            }
            if (select.hasOrderBy()) {
                // This pass visits the entries again with visitor2 and prunes them with visitor4,
                // consuming two list elements per entry as in the group by branch.
                ListIterator i = select.getOrderByListIterator();
                while (i.hasNext()) {
                    Selectable selectable = (Selectable)i.next();
                    visitor2.visit(selectable);
                    visitor4.visit(selectable);
                    if (visitor4.hasColumns || visitor4.hasAggregate || visitor4.hasSubquery || visitor4.hasTimeseriesSelectable) {
                        i.next();
                    } else {
                        i.remove(); // we are pointing to the next element now
                        i.next();
                        i.remove(); // we are pointing to the next element now
                        if (!i.hasNext())
                            break;
                    }
                    visitor4.reset();
                }
            }
        }
        chain.doFilter(c);
    }

    private static boolean test(Selectable s1, Selectable s2) {
        return s1.equals(s2);
    }
    /**
     * Checks select list and order by expressions either against the group items (nonzero
     * errorcode) or, with errorcode zero, against mixing columns and aggregates; groups and the
     * error codes are set by the filter before each use.
     */
    private class GroupBySelectableVisitor2 extends SelectableVisitor {
        private boolean hasAggregate = false;

		private boolean hasColumns;
        private boolean hasCases;
        /**
         * Created lazily as a LinkedHashSet, so insertion order is kept and the error names the
         * first column seen.
         */
        private Set columnidSet = null;
        /**
         * Used only for the arguments of aggregate functions.
         */
        private GroupBySelectableVisitor3 visitor = new GroupBySelectableVisitor3();
        Selectable[] groups;
        int errorcode, errorcode2, errorcode3;
        private GroupBySelectableVisitor2() {
            // A subquery inside an aggregate's argument is rejected with its parse position.
            visitor.setDefaultWhereNodeVisitor(new CommandVisitorAdapter() {
                private void error(ParsedObject po) {
                    Object[] objects = new Object[2];
                    objects[0] = new Integer(po.getParsedLineNumber());
                    objects[1] = new Integer(po.getParsedColumnNumber());
                    throw new ParserRuntimeException(2904665, objects);
                }

                public void visitSelect(Select select) {
                    error(select);
                }

                public void visitNonJoinQueryExpression(NonJoinQueryExpression expression) {
                    error(expression);
                }
            });

        }
        boolean hasColumns() {
            return hasColumns;
        }
        Set getColumns() {
            return columnidSet;
        }
        /**
         * The column set is cleared rather than dropped, so the same set is reused across items.
         */
        void reset() {
			hasAggregate = false;
			if(columnidSet != null){
				columnidSet.clear();
			}
            hasColumns = false;
        }
        public boolean hasAggregate() {
            return hasAggregate;
        }

        /**
         * Aggregate arguments are checked only for nested aggregates, so any column may appear
         * inside them; example: GROUP BY a with SELECT SUM(b) passes.
         */
        protected void traverseFunction(Function function) {
            if (function.isAggregate()) {
                visitor.errorcode = errorcode2;
                for (int index = 0, size = function.argSize(); index < size; index++) {
                    Selectable selectable = function.getArgument(index);
                    visitor.visit(selectable);
                }
                hasAggregate = true;
                // In collect mode an aggregate found after plain columns fails, naming the first
                // collected column.
                if (errorcode == 0 && columnidSet != null && columnidSet.size() != 0) {
                    Column column = (Column)columnidSet.iterator().next();
                    Object[] array = new Object[3];
                    array[0] = column;
                    array[1] = new Integer(column.getParsedLineNumber());
                    array[2] = new Integer(column.getParsedColumnNumber());
                    throw new ParserRuntimeException(errorcode3, array);
                }
            } else {
                if (errorcode == 0) {
                    super.traverseFunction(function);
                } else {

                    // In match mode a function equal to a whole group item is accepted as is;
                    // otherwise each argument equal to a group item is skipped and the rest are
                    // visited. Example: GROUP BY UPPER(b) and GROUP BY b both let SELECT UPPER(b)
                    // pass, the first by the whole match and the second because argument b
                    // matches.
                    for (int j = 0; j < groups.length; j++) {
                        if (groups[j].equals(function))
                            return;
                    }

                    args:
                    for (int size = function.argSize(), k = 0; k < size; k++) {
                        Selectable s = function.getArgument(k);


                        for (int j = 0; j < groups.length; j++) {
                            if (groups[j].equals(s))
                                continue args;
                        }
                        visit(s);
                    }
                }
            }
        }

        protected void traverseKeepSpecificationFunction(KeepSpecificationFunction function) {
            // Treated like an aggregate: its main arguments go through the inner visitor and then
            // the same collect-mode check runs.
            visitor.errorcode = errorcode2;
            for (int index = 0, size = function.getMainArgumentsSize(); index < size; index++) {
                Selectable selectable = function.getArgument(index);
                selectable.accept(visitor);
            }
            hasAggregate = true;
            if (errorcode == 0 && columnidSet != null && columnidSet.size() != 0) {
                Column column = (Column)columnidSet.iterator().next();
                throw new ParserRuntimeException(errorcode3, new Object []{column, Integer.valueOf(column.getParsedLineNumber()), Integer.valueOf(column.getParsedColumnNumber())});
            }
        }
        protected void visitColumn(Column column) {
            // skip correlated values, these are taken care of by the correlated visitor
            if (column.isCorrelated()) {
                return;
            }
            hasColumns = true;
            if (errorcode == 0) {
                if (!hasAggregate) {
                    if (columnidSet == null)
                        columnidSet = new LinkedHashSet();
                    columnidSet.add(column);
                } else {
                    Object[] array = new Object[3];
                    array[0] = column;
                    array[1] = new Integer(column.getParsedLineNumber());
                    array[2] = new Integer(column.getParsedColumnNumber());
                    throw new ParserRuntimeException(errorcode3, array);
                }
            } else {				
                // In match mode the column must equal some group item, else errorcode is raised
                // with the column and its position.
                for (int j = 0; j < groups.length; j++)
                    if (groups[j].equals(column))
                        return;
                throw new ParserRuntimeException(errorcode, new Object []{column, Integer.valueOf(column.getParsedLineNumber()), Integer.valueOf(column.getParsedColumnNumber())});
            }
        }

        protected void visitCase(CaseExpression caseExpression) {
            // A case expression equal to a whole group item is accepted without looking inside;
            // otherwise its parts are visited as usual.
            hasCases = true;
            if (errorcode == 0)
                super.visitCase(caseExpression);
            else {
                for (int j = 0; j < groups.length; j++) {
                    if (groups[j].equals(caseExpression))
                        return;
                }
                super.visitCase(caseExpression);
            }
        }
    }
    /**
     * Rejects any aggregate or keep specification function within an aggregate's arguments, using
     * the code the outer visitor sets before each use.
     */
    private class GroupBySelectableVisitor3 extends SelectableVisitor {
        int errorcode;

        protected void traverseFunction(Function function) {
            if (function.isAggregate()) {
                throw new ParserRuntimeException(errorcode, new Object[]{Integer.valueOf(function.getParsedLineNumber()), Integer.valueOf(function.getParsedColumnNumber())});
            }
            super.traverseFunction(function);
        }

        protected void traverseKeepSpecificationFunction(KeepSpecificationFunction k) {
            throw new ParserRuntimeException(errorcode, new Object[]{Integer.valueOf(k.getParsedLineNumber()), Integer.valueOf(k.getParsedColumnNumber())});
        }
    }

    /**
     * Walks subqueries found in select items: their selectables, the search conditions of joined
     * tables, and further scalar subqueries, while plain tables, stored procedures and derived
     * tables are skipped.
     */
    private class CorrelatedSubqueryCommandVisitor extends DefaultCommandVisitor {
        public CorrelatedSubqueryCommandVisitor(Selectable[] groups, TableRef[] tablerefs) {
            tableVisitor = new TableRefVisitor() {
                protected void visitJoinedTable(JoinedTable joinedTable) {
                    if (joinedTable.hasSearchCondition())
                        CorrelatedSubqueryCommandVisitor.this.visitor.getWhereVisitor().visit(joinedTable.getSearchCondition());
                }
                protected void visitStoredProcedure(StoredProcedure storedProcedure) {
                }
                protected void visitTable(Table table) {
                }
                protected void visitDerivedTable(DerivedTable dt) {
                    // skip from our subquery visitor
                }
            };
            visitor = new SelectableVisitor() {
                boolean insideAggregate = false;

                // Non-aggregate functions are traversed; for an aggregate the collected columns
                // are looped over but nothing is raised and its arguments are not descended into,
                // so correlated columns inside an aggregate are not checked against the group
                // items.
                protected void traverseFunction(Function function) {
                    if (!function.isAggregate()) {
                        super.traverseFunction(function);
                    } else {
                        CollectColumnsSelectableVisitor collector = new CollectColumnsSelectableVisitor();
                        collector.visit(function);
                        boolean hasReferencetoCurrent = false, hasOtherReference = false;
                        for (int j = 0; j < collector.getColumns().length; j++) {
                            Column c = collector.getColumns()[j];
                            for (int k = 0; k < tablerefs.length; k++) {
                                if (c.getTableRef() == tablerefs[k]) {
                                    hasReferencetoCurrent = true;
                                    break;
                                }
                            }
                            hasOtherReference = true;
                        }
                    }
                }

                protected void traverseKeepSpecificationFunction(KeepSpecificationFunction function) {
                    CollectColumnsSelectableVisitor collector = new CollectColumnsSelectableVisitor();
                    function.accept(collector);
                    boolean hasReferencetoCurrent = false, hasOtherReference = false;
                    for (int j = 0; j < collector.getColumns().length; j++) {
                        Column c = collector.getColumns()[j];
                        for (int k = 0; k < tablerefs.length; k++) {
                            if (c.getTableRef() == tablerefs[k]) {
                                hasReferencetoCurrent = true;
                                break;
                            }
                        }
                        hasOtherReference = true;
                    }
                }


                protected void visitScalarSubquery(SubquerySelectable sub) {
                    // visit the tree recursively
                    sub.getQuery().accept(CorrelatedSubqueryCommandVisitor.this);
                }

                // A correlated column is checked only when its table reference is the very same
                // object as one of the outer select's table references; such a column must equal a
                // group item or 2904535 is raised. Other columns are ignored.
                protected void visitColumn(Column column) {
                    if (column.isCorrelated()) {
                        boolean found = false;
                        // check if column has a reference to the current query
                        for (int j = 0; j < tablerefs.length; j++) {
                            if (column.getTableRef() == tablerefs[j]) {
                                found  = true;
                                break;
                            }
                        }
                        if (!found) {
                            // do nothing
                            return;
                        } else {
                            for (int j = 0; j < groups.length; j++) {
                                if ((groups[j]).equals(column))
                                    return;
                            }
                            throw new ParserRuntimeException(2904535, new Object[]{column, new Integer(column.getParsedLineNumber()), new Integer(column.getParsedColumnNumber())});
                        }
                    }
                }
            };
            // Setting this visitor as the default where-node visitor lets nested queries found in
            // selectables be walked by the same visitor.
            visitor.setDefaultWhereNodeVisitor(this);
        }
    }

    /**
     * Validates one group item: it records columns and question-mark literals, fails through
     * status on aggregates, and throws at once on scalar subqueries and analytical functions.
     */
    private class GroupBySelectableVisitor extends SelectableVisitor {
        // no columns found
        private boolean hasColumns = false;
        private boolean status = true;
        private boolean hasQuestionPlaceHolder = false;
        private CompositeException ex;
        GroupBySelectableVisitor() {
            super();
        }
        boolean getStatus() {
            return status;
        }
        boolean hasColumns() {
            return hasColumns;
        }
        CompositeException getException() {
            return ex;
        }
        void reset() {
            hasColumns = false;
            status = true;
            ex = null;
            hasQuestionPlaceHolder = false;
        }
        protected void visitColumn(Column column) {
            hasColumns = true;
        }

        protected void visitScalarSubquery(SubquerySelectable sub) {
            throw new ParserRuntimeException(2910200, new Object[]{new Integer(sub.getParsedLineNumber()), new Integer(sub.getParsedColumnNumber())});
        }

        protected void visitFunction(Function function) {
            if (function.isAggregate()) {
                status = false;
                ex = new ParserException(2904510, new Object[]{new Integer(function.getParsedLineNumber()), new Integer(function.getParsedColumnNumber())});
            }
        }

        /**
         * visitFunction runs before the arguments and the walk stops at the first failure, so ex
         * holds the first aggregate found.
         */
        protected void traverseFunction(Function function) {
            visitFunction(function);
            if (!status)
                return;
            for (int size = function.argSize(), index = 0; index < size; index++) {
                Selectable selectable = function.getArgument(index);
                visit(selectable);
                if (!status)
                    return;
            }
        }


        protected void traverseAnalyticalFunction(AnalyticalFunction function) {
             throw new ParserRuntimeException(2930570, new Object[]{function.getFunctionName(), Integer.valueOf(function.getParsedLineNumber()), Integer.valueOf(function.getParsedColumnNumber())});
        }

        protected void visitLiteral(Literal l) {
            // Overwritten on every literal, so the flag reflects only the last literal visited.
            hasQuestionPlaceHolder = l instanceof QuestionLiteral;
        }

        public boolean hasQuestionPlaceHolder() {
            return hasQuestionPlaceHolder;
        }
    }

    /**
     * Records what an order by entry holds; the filter drops an entry when none of these flags is
     * set. Any nested query reached through a where node counts as a subquery, and insert, update
     * and delete visits do nothing.
     */
    private class GroupBySelectableVisitor4 extends SelectableVisitor {
        private boolean hasColumns, hasAggregate;
        private boolean hasSubquery, hasTimeseriesSelectable;
        private GroupBySelectableVisitor4() {
            super();
            setDefaultWhereNodeVisitor(new CommandVisitor() {
                public void visitDelete(Delete delete) {
                }
                public void visitInsert(Insert insert) {
                }
                public void visitUpdate(Update update) {
			 	} 
                public void visitSelect(Select select) {
                    hasSubquery = true;
                }
                public void visitNonJoinQueryExpression(NonJoinQueryExpression expression) {
                    hasSubquery = true;
                }
            });
        }
        void reset() {
            hasColumns = false;
            hasAggregate = false;
            hasSubquery = false;
            hasTimeseriesSelectable = false;
        }
        protected void visitFunction(Function function) {
            if (function.isAggregate()) {
                hasAggregate = true;
            }
        }
        protected void visitColumn(Column c) {
            hasColumns = true;
        }
        protected void visitLiteral(Literal lit) {
            // Only literals that are timeseries selectables count.
            if (lit instanceof TimeseriesSelectable)
                this.hasTimeseriesSelectable = true;
        }
    }

}
