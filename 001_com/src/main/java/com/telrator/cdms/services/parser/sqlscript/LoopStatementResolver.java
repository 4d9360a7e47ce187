/*
 * Resolves a LOOP statement by resolving its body statements in order, each with its successor as
 * lookahead. When the loop is labeled, the label is entered before the body and exited after it,
 * so scoped label lookups made while the body is resolved can find it.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.common.CompositeException;

public class LoopStatementResolver extends StatementResolver
{

  @Override
  public void resolve(SqlScriptProcedure proc, ScriptResolutionContext context, ScriptStatement st,
                      ScriptStatement parent, ScriptStatement nextSt) throws CompositeException {
    LoopStatement loop = (LoopStatement)st;

    // create context
    if (loop.hasLabel())
      context.enterLabeledStatement(loop);

    if (loop.hasStatements()) {
      ProcedureStatement[] statements = loop.getStatements();
      for (int z=0; z<statements.length; ++z) {
        ProcedureStatement statement = statements[z];
        StatementResolver declaresResolver = StatementResolver.getStatementResolver(statement);
        declaresResolver.resolve(proc, context, statement, loop, (z+1 < statements.length) ? statements[z+1] : null);
      }
    }

    // destroy label context
    if (loop.hasLabel())
      context.exitCurrentLabeledStatement();

  }

}
