/*
 * Registers a declared exception with the context under its first name, its public flag and its
 * parsed line.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.common.CompositeException;

public class ExceptionDeclarationStatementResolver extends StatementResolver {
	
    @Override
    public void resolve(final SqlScriptProcedure proc, final ScriptResolutionContext context,
            final ScriptStatement st, final ScriptStatement parent, 
            final ScriptStatement nextSt) throws CompositeException {
    	final ExceptionDeclarationStatement exceptionSt = (ExceptionDeclarationStatement)st;
    	final boolean isPublic = exceptionSt.isPublic();

    	final String name = exceptionSt.getNames()[0]; // this is a collection, but only the first name is used
    	final int line = exceptionSt.getParsedLineNumber();

    	// Registered when the declaration is resolved, so the exception is visible to statements
    	// and handlers the enclosing block resolves afterwards.
    	context.addExceptionDeclaration(name, isPublic, line, true);
    }
}
