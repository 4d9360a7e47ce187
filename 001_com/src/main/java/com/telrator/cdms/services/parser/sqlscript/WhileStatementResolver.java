/*
 * Resolves a WHILE loop by first resolving its condition. It then hands each body statement to the
 * resolver for its kind, passing the loop as parent and the following statement as next, which is
 * null for the last one. A labeled loop is entered in the context before its body and exited
 * after.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.WhereNode;
import com.telrator.common.CompositeException;

public class WhileStatementResolver extends StatementResolver {

	@Override
	public void resolve(SqlScriptProcedure proc, ScriptResolutionContext context, ScriptStatement st, ScriptStatement parent, ScriptStatement nextSt) throws CompositeException {
		WhileStatement whileSt=(WhileStatement) st;
		if (whileSt.hasLabel()){
			context.enterLabeledStatement(whileSt);
		}
		WhereNode where=whileSt.getWhere();
		where=super.resolveWhereNode(where, context);
		whileSt.setWhere(where);
		if (whileSt.hasStatements()){
			ProcedureStatement[] statements=whileSt.getStatements();
			for (int z=0;z<statements.length;z++) {
				ProcedureStatement statement=statements[z];
				StatementResolver declaresResolver=StatementResolver.getStatementResolver(statement);
				declaresResolver.resolve(proc, context, statement, whileSt , (((z+1)<statements.length)?statements[z+1]:null));
			}
		}
		if (whileSt.hasLabel()){
			context.exitCurrentLabeledStatement();
		}
	}

}
