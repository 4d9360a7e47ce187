/*
 * Resolves an EXECUTE IMMEDIATE statement. It records a context snapshot, replaces the statement's
 * value expression with the resolved selectable, and reserves a hidden cursor whose index it
 * stores.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.Selectable;
import com.telrator.common.CompositeException;

public class ExecuteImmediateStatementResolver extends StatementResolver {
    
    @Override 
    public void resolve(final SqlScriptProcedure proc, final ScriptResolutionContext context,
            final ScriptStatement st, final ScriptStatement parent, 
            final ScriptStatement nextSt) throws CompositeException {
        final ExecuteImmediateStatement statement = (ExecuteImmediateStatement) st;
        // The snapshot is taken before the value expression is resolved.
        context.addSnapShot(statement);

        final Selectable selectable = super.resolveSelectable(statement.getValueExpression(), context);

        statement.setValueExpression(selectable);
        final int index = context.addHiddenCursor();

        statement.setHiddenCursorIndex(index); // hidden cursor used during runtime
    }
}
