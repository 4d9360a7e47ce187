/*
 * Rejects a COMMIT with an error at its parsed line unless the current resolution scope contains
 * an independent transaction; otherwise nothing is changed.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.common.CompositeException;
import com.telrator.common.script.ScriptException;

public class CommitStatementResolver extends StatementResolver {

   @Override
   public void resolve(SqlScriptProcedure proc, ScriptResolutionContext context, ScriptStatement st, ScriptStatement parent, ScriptStatement nextSt) throws CompositeException {
      if( !context.currentScopeContainsIndependentTransaction() ) {
         throw new ScriptException( 1910014, new Integer( st.getParsedLineNumber() ), proc.getName(), "" );
      }
   }
}
