/*
 * Replaces each script variable reference in a parsed expression with its current value: when a
 * literal turns out to be a VariableSelectable, its index path is resolved against the variable
 * array and the result is stored on that node.
 */
package com.telrator.server.script.util;

import com.telrator.cdms.services.parser.Literal;
import com.telrator.cdms.services.parser.SelectableVisitor;
import com.telrator.cdms.services.parser.VariableSelectable;
import com.telrator.data.Value;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

public class SetVariableSelectableVisitor extends SelectableVisitor {

	/**
     * Values of the script variables.
     */
    Value[] array;

    /** The request. */
    Request request;
    /**
     * These three fields have no setters; the owning visitor assigns them directly before any
     * visit.
     */
    TransactionContext tcontext;

    /**
     * Constructs the visitor.
     */
    public SetVariableSelectableVisitor () {
    }


    //
    // Protected Methods
    //
    protected void visitLiteral(Literal literal) {
        if((Object) literal instanceof VariableSelectable) {
            VariableSelectable v = (VariableSelectable) (Object) literal;
                // initializeNulls is false, so a null or empty value along the index path throws
                // instead of being created.
                Value value = VariableIndexer.getValue(v.getIndexes(), request, tcontext, array, false);
                v.setValue(value); // set the value of the variable
        }
    }


}
