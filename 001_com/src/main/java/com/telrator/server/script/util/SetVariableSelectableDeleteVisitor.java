/*
 * Walks the WHERE clause of a DELETE statement with the SetVariableSelectable visitor family, all
 * sharing one value array, request and transaction context. The constructor links the selectable,
 * where-node and query-expression visitors to each other, so nested selectables and subqueries are
 * handled by the same set.
 */
package com.telrator.server.script.util;

import com.telrator.cdms.services.parser.Delete;
import com.telrator.cdms.services.parser.DeleteVisitor;
import com.telrator.data.Value;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

public class SetVariableSelectableDeleteVisitor implements DeleteVisitor
{
    private Value[] array;
    private SetVariableSelectableVisitor selectableVisitor = 
        new SetVariableSelectableVisitor();
    private SetVariableSelectableWhereNodeVisitor whereVisitor = 
        new SetVariableSelectableWhereNodeVisitor();
    Request request;
    TransactionContext tcontext;
    
    /**
     * Every cross-link between the helper visitors is set here, so each is ready before visit
     * runs; the query visitor is given to both the where visitor and the selectable visitor.
     */
    public SetVariableSelectableDeleteVisitor(Value[] array, 
                                              Request request, 
                                              TransactionContext tcontext)
    {
        super();
        this.array = array;
        this.selectableVisitor.array = array;
        this.selectableVisitor.request = request;
        this.selectableVisitor.tcontext = tcontext;
        this.selectableVisitor.setWhereVisitor(this.whereVisitor);
        this.whereVisitor.selectableVisitor = this.selectableVisitor;
        this.whereVisitor.queryVisitor = 
                new SetVariableSelectableQueryExpressionVisitor(array, request, tcontext);
        this.selectableVisitor.setQueryVisitor(this.whereVisitor.queryVisitor);

    }


    /**
     * A DELETE without a WHERE clause visits nothing.
     */
    public void visit(Delete delete)
    {
        if (delete.hasWhereNode()) {
            whereVisitor.visit(delete.getWherenode());
        }
        
    }

}
