/*
 * Resolves an UPDATE statement's embedded Update with the context's resolver, then reserves a
 * hidden cursor in the context and stores its index on the statement.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.Resolver;
import com.telrator.cdms.services.parser.Update;
import com.telrator.common.CompositeException;

public class UpdateStatementResolver extends StatementResolver {

	@Override
	public void resolve(SqlScriptProcedure proc, ScriptResolutionContext context, ScriptStatement st, ScriptStatement parent, ScriptStatement nextSt) throws CompositeException {

	    UpdateStatement updateSt = (UpdateStatement)st;
		Resolver r = context.getResolver();

		Update update = updateSt.getUpdate();
		update.resolve(r);
		// Hidden cursor
		int index = context.addHiddenCursor();
		updateSt.setCursorIndex(index);

	}

}
