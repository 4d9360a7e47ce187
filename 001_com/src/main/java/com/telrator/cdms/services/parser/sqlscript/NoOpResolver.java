/*
 * Resolver for statements that need no resolution work; it changes nothing.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.common.CompositeException;

public class NoOpResolver extends StatementResolver
{

  @Override
  public void resolve(SqlScriptProcedure proc, ScriptResolutionContext context, ScriptStatement st,
                      ScriptStatement parent, ScriptStatement nextSt) throws CompositeException {
    // no op
  }

}
