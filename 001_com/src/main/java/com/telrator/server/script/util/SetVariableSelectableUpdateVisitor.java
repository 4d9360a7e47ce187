package com.telrator.server.script.util;

import com.telrator.cdms.services.parser.Selectable;
import com.telrator.cdms.services.parser.Update;
import com.telrator.cdms.services.parser.UpdateVisitor;
import com.telrator.data.Value;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

/**
 * UpdateVisitor that sets the values of the variables used in an update.
 */
public class SetVariableSelectableUpdateVisitor implements UpdateVisitor {
	private Value[] array;
    private SetVariableSelectableVisitor selectableVisitor;
	private SetVariableSelectableWhereNodeVisitor whereVisitor;

    /**
     * Constructs the visitor.
     *
     * @param array the variable values
     * @param request the request
     * @param tcontext the transaction context
     */
    public SetVariableSelectableUpdateVisitor ( Value[] array, Request request, TransactionContext tcontext ) {
		// The where visitor and selectable visitor point at each other, and both use the same
		// array, request and transaction context. Variables in SET values and in WHERE therefore
		// resolve against one set of values.
		selectableVisitor = new SetVariableSelectableVisitor();
		whereVisitor = new SetVariableSelectableWhereNodeVisitor();
		this.array = array;
        selectableVisitor.array=array;
        selectableVisitor.request=request;
        selectableVisitor.tcontext=tcontext;
        whereVisitor.selectableVisitor = selectableVisitor;
        selectableVisitor.setWhereVisitor(whereVisitor); // bi-directional to visit ValueExpressions

        // The query visitor for subqueries is built from the same array, request and context. Line
        // 111 hands that same instance to the selectable visitor.
        whereVisitor.queryVisitor=new SetVariableSelectableQueryExpressionVisitor(array, request, tcontext);
        selectableVisitor.setQueryVisitor(whereVisitor.queryVisitor);
    }

    /**
     * Visits the update parse tree and sets the values of all the variables.
     *
     * @param update
     */
    public void visit(Update update) {

        // SET values are resolved before the WHERE clause.
        int size = update.getColumnSize();
        for(int j=0;j<size;j++) {
            Selectable s = update.getValue(j);
            selectableVisitor.visit(s);
        }

        // An update without a WHERE clause only needs its SET values resolved.
        if(update.hasWhereNode()){
            whereVisitor.visit(update.getWherenode());
        }
    }
}
