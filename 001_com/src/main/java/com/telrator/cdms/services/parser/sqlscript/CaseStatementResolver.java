/*
 * Resolves a CASE statement in place. Each WHEN condition is resolved through the inherited
 * where-node resolution, and each nested statement is then handed to the resolver matched to its
 * own kind, with this CASE as its parent. The optional ELSE branch is walked the same way after
 * all WHEN clauses.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.WhereNode;
import com.telrator.common.CompositeException;

public class CaseStatementResolver extends StatementResolver {
   @Override
   public void resolve(SqlScriptProcedure proc, ScriptResolutionContext context, ScriptStatement st, ScriptStatement parent, ScriptStatement nextSt) throws CompositeException {
      CaseStatement c = (CaseStatement) st;

      int size = c.whenClauseSize();
      for (int j = 0; j < size; ++j) {
         WhereNode where = c.getWhenClauseWhereNode( j );
         where = super.resolveWhereNode( where, context );
         ProcedureStatement[] statements = c.getWhenClauseStatements( j );
         // Stores the resolved condition back into clause j, keeping that clause's own statement
         // array.
         c.setWhenClause(j, where, statements);

         // A WHEN clause with a null statement array is skipped.
         if (statements != null ) {
            for( int z = 0; z < statements.length; z++ ) {
               ProcedureStatement statement = statements[z];
               StatementResolver declaresResolver = StatementResolver.getStatementResolver(statement);
               // The following sibling is passed as the next statement, or null for the last one.
               declaresResolver.resolve( proc, context, statement, c, z+1<statements.length ? statements[z+1] : null );
            }
         }
      }

      if( c.hasElse() ) {
         ProcedureStatement[] statements = c.getElse();
         for( int z = 0; z < statements.length; z++ ) {
            ProcedureStatement statement = statements[z];
            StatementResolver declaresResolver = StatementResolver.getStatementResolver(statement);
            declaresResolver.resolve( proc, context, statement, c, z+1<statements.length ? statements[z+1] : null );
         }
      }
   }
}
