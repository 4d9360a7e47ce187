/*
 * Resolves a parsed SQL script procedure. It builds a ScriptResolutionContext from the arguments,
 * hands the root statement to the resolver registered for that statement's class, and returns the
 * context, which holds whatever the statement resolvers recorded during the walk.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.common.CompositeException;
import com.telrator.server.repository.RepositoryConnection;

import java.util.LinkedList;
import java.util.List;

/**
 * Procedure Resolver
 *
 */
public class ProcedureResolver {

    public ProcedureResolver() {}

    public ScriptResolutionContext resolve(SqlScriptProcedure proc, RepositoryConnection repoConn, boolean calcDependencies, String[] path, LinkedList callStack, int id, List conflictingDependencies)
    throws CompositeException {

        ScriptResolutionContext context = new ScriptResolutionContext(proc, repoConn, calcDependencies, path, id, conflictingDependencies);
        context.setCallStack(callStack);

        ScriptStatement st = proc.getRootStatement();
        StatementResolver resolver = StatementResolver.getStatementResolver(st);

        // The root has no parent and no following statement, so a RAISE placed directly at the
        // root never fails the check for unreachable statements that comes after it.
        resolver.resolve(proc, context, st, null /*root statement - no parent*/, null);

        return context;
    }

} // ProcedureResolver
