/*
 * Allows ROLLBACK only when the current scope contains an independent transaction and raises
 * 1910015 at the statement's line otherwise. Nothing else in the statement is resolved.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.common.CompositeException;
import com.telrator.common.script.ScriptException;

public class RollbackStatementResolver extends StatementResolver {

	@Override
	public void resolve(SqlScriptProcedure proc, ScriptResolutionContext context, ScriptStatement st, ScriptStatement parent, ScriptStatement nextSt) throws CompositeException {
		if (!context.currentScopeContainsIndependentTransaction()) {
			//  1910015 ROLLBACK is only allowed within an independent transaction
			throw new ScriptException(1910015, new Integer(st.getParsedLineNumber()), proc.getName(), "");
		}
	}

}
