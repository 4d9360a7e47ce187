/*
 * Walks a query expression and collects every table reference it reaches: FROM items, derived
 * tables, EXISTS and IN subqueries, join conditions and stored-procedure arguments. Functions that
 * resolve to repository metadata are added as stored-procedure entries. Four visitors share this
 * state: this query visitor, the table-ref visitor holding the tables, a where visitor and a
 * selectable visitor. Each calls back into the others, so nesting is followed to any depth. It
 * also records select lists and groups their items by column position.
 */
package com.telrator.cdms.services.parser;

import com.telrator.cdms.function.FunctionDef;
import com.telrator.cdms.function.FunctionDefImpl;
import com.telrator.cdms.function.FunctionEngine;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.repository.Path;
import com.telrator.data.DataType;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectTableRefQueryExpressionVisitor extends AbstractQueryExpressionVisitor {

    /**
     * Holds the collected tables; the selectable visitor also appends function entries straight to
     * its tables list.
     */
    CollectTableTableRefVisitor visitor;

    WhereNodeVisitor whereVisitor;

    SelectableVisitor selectableVisitor;

    RepositoryConnection repoConn;
    
    /**
     * One entry per custom function call found, so a name can repeat.
     */
    List<String> customFunctionNames = new ArrayList<String>();
    
    /**
     * One Selectable array per recorded select list, in visiting order.
     */
    List selectableList;
    
    /**
     * Maps an Integer column position to the items at that position across all recorded select
     * lists.
     */
    Map selectableColumns;
    
    /**
     * Starts true; it is cleared while FROM items are visited so that select lists nested there
     * are not recorded.
     */
    private boolean collectColumns;

    public CollectTableRefQueryExpressionVisitor(RepositoryConnection repoConn) {
        whereVisitor = new WhereNodeVisitor() {

            protected void visitExistsPredicate(ExistsPredicate existsPredicate) {
                existsPredicate.getSubquery().accept(CollectTableRefQueryExpressionVisitor.this);
            }

            protected void visitInPredicate(InPredicate inPredicate) {
                selectableVisitor.visit(inPredicate.getValue());
                if (inPredicate.hasSubquery()) {
                    QueryExpression qe = inPredicate.getSubquery();
                    qe.accept(CollectTableRefQueryExpressionVisitor.this);
                } else {
                    Selectable array[] = inPredicate.getValueList();
                    for (int j = 0; j < array.length; j++) {
                        selectableVisitor.visit(array[j]);
                    }
                }
            }

            /**
             * @param node
             * @see com.telrator.cdms.services.parser.LeafWhereNode#accept(com.telrator.cdms.services.parser.WhereNodeVisitor)
             */
            protected void visitLeafWhereNode(LeafWhereNode node) {
                selectableVisitor.visit(node.getLeft());
                selectableVisitor.visit(node.getRight());
            }

            protected void visitLikePredicate(LikePredicate likePredicate) {
                selectableVisitor.visit(likePredicate.getPattern());
                if (likePredicate.hasEscapeCharacter()) {
                    selectableVisitor.visit(likePredicate.getEscapeCharacter());
                }
                selectableVisitor.visit(likePredicate.getMatchValue());
            }

            protected void visitNullPredicate(NullPredicate nullPredicate) {
                selectableVisitor.visit(nullPredicate.getValue());
            }

        };

        // Created after whereVisitor is assigned because the initializer below reads that field at
        // construction; reversing the two would link a null where visitor.
        selectableVisitor = new SelectableVisitor() {
            {
                setWhereVisitor(CollectTableRefQueryExpressionVisitor.this.whereVisitor);
                setQueryVisitor(CollectTableRefQueryExpressionVisitor.this);
            }

            protected void visitFunction(Function function) {
                // A cast adds no entry and skips both lookups.
                if (function instanceof CastFunction) {
                    return;
                }

                try {
                    DataType[] array = new DataType[function.argSize()];
                    for (int j = 0; j < array.length; j++) {

                        array[j] = function.getArgument(j).getDataType();

                    }
                    // Native functions are found by their slashed name under the repository root
                    // and entered by resource id. Other functions are found by name and argument
                    // types, and only those in category Custom are entered, by their custom
                    // identifier.
                    if (function.isNativeFunction()) {
                        Path path = new Path(Path.ROOT, function.getSlashedName());
                        Resource meta = repoConn.getResource(path, (short) 3, false);

                        FunctionEngine.getInstance().find(Integer.toString(meta.getId()), array);

                        // A StoredProcedure with no name parts serves only to carry the metadata
                        // id into the table list.
                        StoredProcedure p = new StoredProcedure(null, null, null);
                        p.setMetadataId(meta.getId());
                        visitor.tables.add(p);
                    } else {

                        // custom functions are collected as stored procedures
                        FunctionDef def = FunctionEngine.getInstance().find(function.getFunctionName(), array);
                        if (def.getCatagory().equals("Custom")) {
                            int id = ((FunctionDefImpl)def).getCustomIdentifier();
                            StoredProcedure p = new StoredProcedure(null, null, null);
                            p.setMetadataId(id);
                            visitor.tables.add(p);
                            customFunctionNames.add(def.getName());
                        }
                    }

                } catch (FunctionException fe) {
                    // Lookup failures leave the walk as an unchecked CompositeRuntimeException.
                    throw new CompositeRuntimeException(fe);
                }
            }
        };

        visitor = new CollectTableTableRefVisitor() {
            protected void visitDerivedTable(DerivedTable derivedTable) {
                QueryExpression qe = derivedTable.getQueryExpression();
                qe.accept(CollectTableRefQueryExpressionVisitor.this);

            }

            protected void visitJoinedTable(JoinedTable joinedTable) {
                if (joinedTable.hasSearchCondition())
                    whereVisitor.visit(joinedTable.getSearchCondition());
            }

            // The base call collects the procedure itself; its arguments are then walked so that
            // functions and subqueries inside them are collected too.
            protected void visitStoredProcedure(StoredProcedure storedProcedure) {
                super.visitStoredProcedure(storedProcedure);
                // the arguments may reference further functions or procedures
                for (Selectable argument : storedProcedure.getArguments()) {
                    argument.accept(selectableVisitor);
                }
            }
        };
        selectableList = new ArrayList();
        selectableColumns = new HashMap();
        
        collectColumns = true;
        
        this.repoConn = repoConn;
    }

    /**
     * Clears the select-list records and custom function names; tables already gathered by the
     * table-ref visitor are kept.
     */
    public void reset() {
        selectableList.clear();
        selectableColumns.clear();
        customFunctionNames.clear();
    }
    
    /**
     * Bounds come from the first recorded select list. With recorded lists (a, b) and (c, d),
     * index 1 returns [b, d]; index 2, a negative index or no recorded list throws
     * ArrayIndexOutOfBoundsException.
     */
    public List getSelectableColumn(int index)
    {
        if(selectableList.size() == 0)
           throw new ArrayIndexOutOfBoundsException();
        
        Selectable[] array = (Selectable[])selectableList.get(0);
        if(index < array.length && index >= 0)
        {
            Object key = new Integer(index);
            return (List)selectableColumns.get(key);
        }
        
        throw new ArrayIndexOutOfBoundsException();
    }
    
    public List getAllSelectables()
    {
        return selectableList;
    }

    /**
     * Returns a copy, or the shared immutable empty list when none were found.
     */
    public List<String> getCustomFunctionNames() {
        return customFunctionNames.isEmpty() ? Collections.EMPTY_LIST : new ArrayList<String>(customFunctionNames);
    }

    public TableRef[] getTables() {
        return visitor.getTables();
    }

    /**
     * Both branches see the same collectColumns value, so at the top level each branch's select
     * list is recorded.
     */
    public void visit(NonJoinQueryExpression query) {
        visitWith( query);
        query.getLeft().accept(this);
        query.getRight().accept(this);

    }

    public void visit(Select select) {
        visitWith( select);
    	int tableSize = select.tableSize();
        // The saved value is restored after GROUP BY. With an empty FROM list the flag is never
        // cleared, so it keeps its value during the WHERE, HAVING and select-list walks.
        boolean b = collectColumns;
        for (int j = 0; j < tableSize; j++) {
            TableRef tableref = select.getTableRef(j);
            collectColumns = false;
            visitor.visit(tableref);
        }

        if (select.hasWherenode()) {
            whereVisitor.visit(select.getWherenode());
        }
        if (select.hasHavingnode()) {
            whereVisitor.visit(select.getHavingnode());
        }
        
        select.selectableSize();
        
        Selectable array[] = select.getSelectables();
        for (int j = 0; j < array.length; j++) {
            selectableVisitor.visit(array[j]);
        }

        if (select.hasGroupBy()) {
            int groupSize = select.getGroupBySize();
            for (int j = 0; j < groupSize; j++) {
                Selectable selectable = select.getGroupBySelectable(j);
                selectableVisitor.visit(selectable);
            }
        }
        
        collectColumns = b;
        
        // For a NonJoinQueryExpression whose branches select (a, b) and (c, d), the lists become
        // [(a, b), (c, d)], with position 0 mapping to [a, c] and position 1 to [b, d].
        if(collectColumns == false)
            return;
        
        selectableList.add(array);
        for(int j = 0; j < array.length; j++)
        {
            Integer key = new Integer(j);
            List list = (List)selectableColumns.get(key);
            if(list == null)
            {
                list = new ArrayList();
                selectableColumns.put(key, list);
            }
            list.add(array[j]);
        }
    }
}
