package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.VariableSelectable;
import com.telrator.common.CompositeException;
import com.telrator.common.script.ScriptException;

/**
 * Binds CLOSE to a scoped cursor. Without a label it falls back to a pipe variable of the same
 * name.
 */
public class CloseStatementResolver extends StatementResolver {

   @Override
   public void resolve(SqlScriptProcedure proc, ScriptResolutionContext context, ScriptStatement st, ScriptStatement parent, ScriptStatement nextSt) throws CompositeException {
      CloseStatement closeSt = (CloseStatement) st;
      VariableSelectable variable = context.getScopedCursor( closeSt.getLabelName(), closeSt.getCursorName(), closeSt );
      if ( variable == null ) {
         // The variable fallback applies only to unlabeled closes, so a labeled name that matches
         // no cursor is always an error.
         if( !closeSt.hasLabel() ) {
            VariableSelectable v = context.getScopedVariable( null, closeSt.getCursorName(), closeSt );

            if( v != null ) {
               int baseType = v.getDataType().getBaseType();
               int subType  = v.getDataType().getSubType();

               if( baseType == 4098 && subType == 4229 ) {
                  // Pipes may be used in close statements, but they more or less
                  // always a no-op, so just make a note of this.
                  closeSt.setPipe(true);
                  // The pipe's root index is recorded, and the statement returns without a cursor
                  // variable.
                  closeSt.setPipeIndex( v.getRootIndex() );
                  return;
               }
            }
         }

         String name = closeSt.getCursorName();
         String label = closeSt.getLabelName();
         if ( label != null ) {
           // The error shows the qualified name, e.g. label L1 and cursor c1 give "L1.c1".
           name = label + "." + name;
         }
         throw new ScriptException( 1910012, name, new Integer( closeSt.getParsedLineNumber() ), proc.getName(), "" );
      }

      // Cursors and variables can overlap so no point checking if we skipped a variable declaration with a
      // cursor with the same name.
      closeSt.setCursorVariable( variable );
   }
}
