/*
 * Exposes a built-in procedure with no parameters that removes the session's alternate principal
 * by setting it to null, undoing what SetAlternatePrincipalProcedure installs.
 */
package com.telrator.server.api.procedure.user;

import com.telrator.data.Value;
import com.telrator.server.api.AbstractBuiltInProcedure;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

/**
 * the clearAlternatePrincipal operation.
 */
public class ClearAlternatePrincipalProcedure extends AbstractBuiltInProcedure {

    @Override
    protected String getPath() {
        return "/lib/users/ClearAlternatePrincipal";
    }

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo("ClearAlternatePrincipal", 3);
    }

    @Override
    protected int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) {
        // Neither args nor outValues is read or written.
        tcontext.getSession().setAlternatePrincipal( null );
        return 0;
    }

}
