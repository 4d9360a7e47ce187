/*
 * Resolves a DELETE statement with the context's resolver and reserves a hidden cursor for it,
 * storing that cursor's index on the statement.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.Delete;
import com.telrator.cdms.services.parser.Resolver;
import com.telrator.common.CompositeException;

public class DeleteStatementResolver extends StatementResolver {
	
    @Override
    public void resolve(final SqlScriptProcedure proc, final ScriptResolutionContext context,
    		final ScriptStatement st, final ScriptStatement parent, 
    		final ScriptStatement nextSt)	throws CompositeException {
    	final DeleteStatement deleteSt = (DeleteStatement)st;

    	final Resolver r = context.getResolver();
        final Delete delete = deleteSt.getDelete();

        delete.resolve(r);
        
    	// Reserved only after the delete resolves, so a resolution error allocates no cursor.
    	final int index = context.addHiddenCursor();
        deleteSt.setCursorIndex(index);
    }
    
}
