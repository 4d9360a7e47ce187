/*
 * Resolves a REPEAT loop. Its condition is resolved and stored back, then each body statement is
 * dispatched to its own resolver with the loop as parent and the next body statement as follower,
 * or null for the last one.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.WhereNode;
import com.telrator.common.CompositeException;

public class RepeatStatementResolver extends StatementResolver {

	@Override
	public void resolve(SqlScriptProcedure proc, ScriptResolutionContext context, ScriptStatement st, ScriptStatement parent, ScriptStatement nextSt) throws CompositeException {

		RepeatStatement repeatSt = (RepeatStatement)st;
		// A labeled loop is entered before its condition and body are resolved and exited after
		// them, so label lookups inside the loop can see it.
		if (repeatSt.hasLabel()) {
			context.enterLabeledStatement(repeatSt);
		}

		WhereNode where = repeatSt.getWhere();
		where = super.resolveWhereNode(where, context);
		repeatSt.setWhere(where);

		// loop statements
		if (repeatSt.hasStatements()) {
			ProcedureStatement [] statements = repeatSt.getStatements();
			for(int z = 0; z < statements.length; z++) {
				ProcedureStatement statement = statements[z];
				StatementResolver declaresResolver = StatementResolver.getStatementResolver(statement);
				// Passing the next sibling lets a resolver such as the RAISE resolver reject a
				// statement that follows it in the body.
				declaresResolver.resolve(proc, context, statement, repeatSt, (z+1 < statements.length) ? statements[z+1] : null);
			}
		}

		if (repeatSt.hasLabel()) {
			context.exitCurrentLabeledStatement();
		}

	}

}
