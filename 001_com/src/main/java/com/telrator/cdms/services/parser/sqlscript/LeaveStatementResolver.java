/*
 * Resolves a LEAVE statement by looking up its label in scope and storing that statement's index.
 * Unlike ITERATE, any kind of labeled statement is accepted.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.common.CompositeException;
import com.telrator.common.script.ScriptException;

public class LeaveStatementResolver extends StatementResolver
{

  @Override
  public void resolve(SqlScriptProcedure proc, ScriptResolutionContext context, ScriptStatement st,
                      ScriptStatement parent, ScriptStatement nextSt) throws CompositeException {

    LeaveStatement leave = (LeaveStatement)st;

    // get label statement
    String label = leave.getLabel();
    LabeledStatement ls = context.getScopedLabeledStatement(label, leave.getParsedLineNumber());
    leave.setIndex(ls.getIndex());

    // Any statement after the LEAVE in the same list is rejected with 1910008 at that statement's
    // line.
    if (nextSt != null)
      throw new ScriptException( 1910008, new Integer(nextSt.getParsedLineNumber()),
                                          proc.getName(), "");

  }

}
