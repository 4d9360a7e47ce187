/*
 * Resolves an ITERATE statement by binding it to the index of the labeled statement named by its
 * label. A label on a compound block is rejected, and so is any statement that follows the ITERATE
 * in the same list.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.common.CompositeException;
import com.telrator.common.script.ScriptException;

public class IterateStatementResolver extends StatementResolver
{

  @Override
  public void resolve(SqlScriptProcedure proc, ScriptResolutionContext context, ScriptStatement st,
                      ScriptStatement parent, ScriptStatement nextSt) throws CompositeException {
    IterateStatement iterateSt = (IterateStatement)st;

    // get label statement and verify "beginning label" not "block label"
    String label = iterateSt.getLabel();
    LabeledStatement labeledSt = context.getScopedLabeledStatement(label, iterateSt.getParsedLineNumber());

    // A label that belongs to a CompoundStatement gives error 1910007, reported at that
    // statement's line.
    if (labeledSt instanceof CompoundStatement)
      throw new ScriptException( 1910007, new Integer(labeledSt.getParsedLineNumber()),
                                          proc.getName(), "");

    iterateSt.setIndex(labeledSt.getIndex());

    // nextSt is non-null whenever another statement follows in the same list, and that statement
    // is reported with 1910008.
    if (nextSt != null)
      throw new ScriptException( 1910008, new Integer(nextSt.getParsedLineNumber()),
                                          proc.getName(), "");

  }

}
