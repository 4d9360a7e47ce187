/*
 * Visits an INSERT statement: INSERT with a query expression goes to the query-expression visitor,
 * while VALUES rows are walked cell by cell with the selectable visitor. The constructor wires the
 * selectable, where-node and query-expression visitors together, all sharing the same value array,
 * request and transaction context.
 */
package com.telrator.server.script.util;

import com.telrator.cdms.services.parser.Insert;
import com.telrator.cdms.services.parser.InsertVisitor;
import com.telrator.cdms.services.parser.Selectable;
import com.telrator.data.Value;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

import java.util.Iterator;
import java.util.List;

public class SetVariableSelectableInsertVisitor implements InsertVisitor
{
    private Value[] array;
    private SetVariableSelectableVisitor selectableVisitor = 
        new SetVariableSelectableVisitor();
    private SetVariableSelectableWhereNodeVisitor whereVisitor = 
        new SetVariableSelectableWhereNodeVisitor();
    
    public SetVariableSelectableInsertVisitor(Value[] array, Request request, TransactionContext tcontext)
    {
        super();
        this.array = array;
        this.selectableVisitor.array = array;
        this.selectableVisitor.tcontext = tcontext;
        this.selectableVisitor.request = request;
        this.whereVisitor.selectableVisitor = this.selectableVisitor;
        this.selectableVisitor.setWhereVisitor(this.whereVisitor);
        this.whereVisitor.queryVisitor = 
                new SetVariableSelectableQueryExpressionVisitor(array, request, tcontext);
        this.selectableVisitor.setQueryVisitor(this.whereVisitor.queryVisitor);
    }

    /**
     * The query visitor is reached through the where visitor, the same instance the selectable
     * visitor received. Each element of getValues() must be a List of Selectables, or the casts
     * throw ClassCastException.
     */
    public void visit(Insert insert)
    {
        if (insert.hasQueryExpression()) {
            insert.getQueryExpression().accept(this.whereVisitor.queryVisitor);
        } else {
            Iterator rowIterator = insert.getValues().iterator();
            while (rowIterator.hasNext()) {
                Iterator valueIterator = ((List )rowIterator.next()).iterator();
                while (valueIterator.hasNext()) {
                    Selectable selectable = (Selectable )valueIterator.next();
                    selectableVisitor.visit(selectable);
                }
            }
        }
    }
}
