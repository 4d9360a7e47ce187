/*
 * Resolves an IF statement in source order. It first resolves the main condition, then the THEN
 * statements, then each ELSEIF condition with its statements, and finally the ELSE statements.
 * Each body statement gets the IF as parent and the next statement in its own branch as lookahead,
 * so the last statement of a branch gets null rather than the first statement of the next branch.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.WhereNode;
import com.telrator.common.CompositeException;

public class IfStatementResolver extends StatementResolver
{

  @Override
  public void resolve(SqlScriptProcedure proc, ScriptResolutionContext context, ScriptStatement st,
                      ScriptStatement parent, ScriptStatement nextSt) throws CompositeException {
    IfStatement ifSt = (IfStatement)st;

    WhereNode where = ifSt.getSearchCondition();
    where = super.resolveWhereNode(where, context);
    // resolveWhereNode may return a different node, so the result is written back.
    ifSt.setSearchCondition(where);

    ProcedureStatement[] statements;
    statements = ifSt.getThenStatements();

    // A null THEN list is skipped. ELSEIF lists are checked for null too, while the ELSE list is
    // guarded by hasElseStatements instead.
    if (statements != null) {
      for (int z=0; z<statements.length; ++z) {
        ProcedureStatement statement = statements[z];
        StatementResolver declaresResolver = StatementResolver.getStatementResolver(statement);
        declaresResolver.resolve(proc, context, statement, ifSt, (z+1 < statements.length) ? statements[z+1] : null);
      }
    }

    int size = ifSt.getElseIfCount();
    for (int j=0; j<size; ++j) {
      where = ifSt.getElseIfSearchCondition(j);
      where = super.resolveWhereNode(where, context);
      statements = ifSt.getElseIfStatements(j);
      // The resolved ELSEIF condition is stored back with the same statements array.
      ifSt.setElseIfStatement(j, where, statements);

      if (statements != null) {
        for (int z=0; z<statements.length; ++z) {
          ProcedureStatement statement = statements[z];
          StatementResolver declaresResolver = StatementResolver.getStatementResolver(statement);
          declaresResolver.resolve(proc, context, statement, ifSt, (z+1 < statements.length) ? statements[z+1] : null);
        }
      }
    }

    if (ifSt.hasElseStatements()) {
      statements = ifSt.getElseStatements();

      for (int z=0; z<statements.length; ++z) {
        ProcedureStatement statement = statements[z];
        StatementResolver declaresResolver = StatementResolver.getStatementResolver(statement);
        declaresResolver.resolve(proc, context, statement, ifSt, (z+1 < statements.length) ? statements[z+1] : null);
      }
    }

  }

}
