/*
 * Visits query expressions, handing every selectable, WHERE and HAVING node and table reference to
 * helper visitors that share one value array, request and transaction context. The constructor
 * makes this object the query visitor of its selectable and where visitors and the select visitor
 * of its table-ref visitor, so subqueries found anywhere come back here recursively. Set
 * operations visit both sides and then their ORDER BY items.
 */
package com.telrator.server.script.util;

import com.telrator.cdms.services.parser.AbstractQueryExpressionVisitor;
import com.telrator.cdms.services.parser.NonJoinQueryExpression;
import com.telrator.cdms.services.parser.Select;
import com.telrator.cdms.services.parser.Selectable;
import com.telrator.cdms.services.parser.TableRef;
import com.telrator.data.Value;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

import java.util.Iterator;

public class SetVariableSelectableQueryExpressionVisitor extends AbstractQueryExpressionVisitor
{
    private Value[] array;
    private SetVariableSelectableVisitor selectableVisitor = new SetVariableSelectableVisitor();
    private SetVariableSelectableWhereNodeVisitor whereVisitor = new SetVariableSelectableWhereNodeVisitor();
    private SetVariableSelectableTableRefVisitor tableRefVisitor = new SetVariableSelectableTableRefVisitor();
    private Request request;
    private TransactionContext tcontext;
    
    
    /**
     * The request and transaction context are handed to the selectable visitor, which is the
     * helper that receives them.
     */
    public SetVariableSelectableQueryExpressionVisitor(Value[] array,
                                                       Request request,
                                                       TransactionContext tcontext)
    {
        super();
        this.array = array;
        this.selectableVisitor.array = array;
        this.selectableVisitor.setWhereVisitor(this.whereVisitor);
        this.selectableVisitor.setQueryVisitor(this);
        this.selectableVisitor.request = request;
        this.selectableVisitor.tcontext = tcontext;
        this.whereVisitor.selectableVisitor = this.selectableVisitor;
        this.whereVisitor.queryVisitor = this;
        this.tableRefVisitor.selectVisitor = this;
        this.tableRefVisitor.whereVisitor = this.whereVisitor;
    }
        
    /**
     * visitWith runs first, then the left and right branches each dispatch to the matching visit
     * overload, and the combined ORDER BY items are visited after both sides.
     */
    public void visit(NonJoinQueryExpression query)
    {
        visitWith(query);
        query.getLeft().accept(this);
        query.getRight().accept(this);
        if (query.hasOrderBy()) {
            int size = query.getOrderBySize();
            for (int j = 0; j < size; j++){
                Selectable s = query.getOrderBySelectable(j);
                selectableVisitor.visit(s);
            }
        }        
    }

    /**
     * Traversal order is select list, WHERE, HAVING, GROUP BY, ORDER BY, then FROM table
     * references; HAVING goes through the same where visitor as WHERE.
     */
    public void visit(Select query)
    {
        visitWith(query);
        
        Selectable [] selectables = query.getSelectables();        
        for (int k = 0; k < selectables.length; k++){
            selectableVisitor.visit(selectables[k]);
        }

        
        if (query.hasWherenode()){
            whereVisitor.visit(query.getWherenode());
        }

        if (query.hasHavingnode()){
            whereVisitor.visit(query.getHavingnode());
        }            

        if (query.hasGroupBy()) {
            int size = query.getGroupBySize();
            for (int j = 0; j < size; j++){
                selectableVisitor.visit(query.getGroupBySelectable(j));
            }
        }
        if (query.hasOrderBy()) {
            int size = query.getOrderBySize();
            for (int j = 0; j < size; j++){
                Selectable s = query.getOrderBySelectable(j);
                selectableVisitor.visit(s);
            }
        }
        // Table references are visited last, so subqueries in the FROM list reach this visitor
        // through tableRefVisitor after the rest of the query.
        Iterator iterator = query.getTableRefList().iterator();
        while (iterator.hasNext()) {
            TableRef ref = (TableRef )iterator.next();
            tableRefVisitor.visit(ref);
        }
    }
    
}
