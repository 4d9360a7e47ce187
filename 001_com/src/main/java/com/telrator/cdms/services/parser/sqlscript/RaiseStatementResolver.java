/*
 * Checks a RAISE statement during script resolution and replaces its exception reference with the
 * resolved one. A RAISE with a path is matched against this procedure's own public exceptions,
 * another procedure's public exceptions, or a definition set. A RAISE without a path is matched
 * against the exceptions visible in enclosing scopes. A bare RAISE is tied to the exception index
 * of the innermost exception block. Any statement that follows the RAISE is rejected, the raised
 * value is resolved last, and dependencies are recorded in the context whenever it is collecting
 * them.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.ParserUtil;
import com.telrator.cdms.services.parser.Selectable;
import com.telrator.cdms.services.parser.VariableException;
import com.telrator.common.CompositeException;
import com.telrator.common.repository.Path;
import com.telrator.common.script.ScriptException;
import com.telrator.server.repository.Definition;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.Procedure;
import com.telrator.server.script.ScriptProcedure;

public class RaiseStatementResolver extends StatementResolver {

    @Override
    public void resolve(SqlScriptProcedure proc, ScriptResolutionContext context, ScriptStatement st, ScriptStatement parent, ScriptStatement nextSt) throws CompositeException {

        RaiseStatement raise = (RaiseStatement)st;
        VariableException variable = raise.getException();
        if (variable != null) {
            if (variable.hasPath()) {
                // A path naming this same procedure is checked only against its own public
                // exceptions. The declared exception then replaces the parsed reference on the
                // statement, taking the context's path, so the full path becomes that path, a dot,
                // and the exception name.
                if (context.isSelfReference(variable.getPath())) {
                    if (!context.hasPublicException(variable.getName())) {
                        //  1910018 No declared exception found
                        throw throwNosuchException(variable, proc.getName());
                    }
                    variable = context.getLocalPublicException(variable.getName());
                    raise.setExceptionName(variable);
                    variable.setPath(context.getPath());
                    variable.setFullPath(ParserUtil.toPath(context.getPath()) + "." + variable.getName());
                    if (context.isCollectDependencies()) {
                        context.collectProcedure(context.getPath());
                    }
                }
                else {

                    // A path to any other object is looked up first as a procedure and, only when
                    // no procedure exists, as a definition set. Either way the variable's path is
                    // rewritten to the path the repository object reports, not the path as
                    // written.
                    Path p = new Path(Path.ROOT, variable.getPath());
                    Procedure procedure = (Procedure) context.getRepoConn().getResource(p, (short) 3, false); // get procedure to check the path
                    if (procedure == null) {
                        DefinitionSet defset = (DefinitionSet) context.getRepoConn().getResource(p, (short) 10, false);
                        if (defset == null) {
                            throw throwNosuchException(variable, proc.getName());
                        }

                        Definition def = defset.getDefinition(variable.getName(), (short) -3910);
                        if (def == null) {
                            throw throwNosuchException(variable, proc.getName());
                        }

                        Path path = defset.getPath();

                        // Update variable so its property path is exactly the path of the definition_set
                        variable.setPath(ParserUtil.toPathArray(path.getParts()));
                        variable.setFullPath(ParserUtil.toPath(variable.getPath()) + "." + variable.getName());

                        if (context.isCollectDependencies()) {
                            // The dependency is recorded under the path as written, p, while the
                            // variable takes the definition set's own path.
                            context.collectDefinitionSetOrProcedure(ParserUtil.toPathArray(p.getParts())); // we have definition_set
                        }
                    }
                    else {
                        // For a procedure, its script must be found and the exception must be
                        // public in it. A missing script and a non-public exception both produce
                        // the same 1910018 error.
                        ScriptProcedure script = context.getExternalScriptProcedure(procedure, variable.getName(), variable.getParsedLineNumber(), variable.getParsedColumnNumber());
                        if (script == null) {
                            throw throwNosuchException(variable, proc.getName());
                        }

                        if (!script.hasPublicException(variable.getName())) {
                            throw throwNosuchException(variable, proc.getName());
                        }

                        Path path = procedure.getPath();

                        // Update variable so its property path is exactly the path of the procedure
                        variable.setPath(ParserUtil.toPathArray(path.getParts()));
                        variable.setFullPath(ParserUtil.toPath(variable.getPath()) + "." + variable.getName());

                        if (context.isCollectDependencies()) {
                            context.collectDefinitionSetOrProcedure(ParserUtil.toPathArray(p.getParts())); 
                        }
                    }
                }
            }
            else {
                // With no path, the exception is looked up through the enclosing scopes by its
                // label and name.
                variable = context.getScopedException(variable.getLabel(), variable.getName());
                if (variable == null) {
                    variable = raise.getException();
                    if (variable.hasLabel()) {
                        // If no scoped match exists, a labeled reference may still name an
                        // exception elsewhere. The context returns that location as a path, or
                        // null when it cannot resolve it, which leads to 1910018.
                        String [] resolved = context.resolveUnresolvedExceptions(variable);
                        if (resolved != null) {
                            // The path is copied, so the variable does not hold the same array the
                            // context returned.
                            String [] copy = new String[resolved.length];
                            System.arraycopy(resolved, 0, copy, 0, resolved.length);
                            variable.setPath(copy);
                            variable.setFullPath(ParserUtil.toPath(copy) + "." + variable.getName());
                            // Setting the path and clearing the label turn the reference into the
                            // path form. As a result, the recursive call below takes the path
                            // branch, which checks that the exception exists and is public there.
                            variable.setLabel(null);

                            // The value is removed for the recursive call and restored afterwards.
                            // That way it is resolved only once, by this outer call's final step.
                            Selectable value = raise.getValue();
                            raise.setValue(null); // to avoid collecting the value again

                            if (context.isCollectDependencies()) {
                                context.collectDefinitionSetOrProcedure(copy);
                            }

                            // Collection is switched off during the recursive call because the
                            // dependency for copy has just been recorded. Restoring the saved
                            // state, instead of forcing it on, keeps a caller's non-collecting run
                            // unchanged.
                            boolean wasCollecting = context.isCollectDependencies(); // save current collecting state
                            context.setCollectDependencies(false);

                            this.resolve(proc, context, st, parent, nextSt); // verify it is public

                            context.setCollectDependencies(wasCollecting); // restore original collecting state

                            raise.setValue(value);
                        }
                        else {
                            throw throwNosuchException(raise.getException(), proc.getName());
                        }
                    }
                    else {
                        //  1910018 No declared exception found
                        throw throwNosuchException(raise.getException(), proc.getName());
                    }
                }
                else {
                    // NOTE:
                    // We found exception, but if we have unresolved exceptions/labels that possibly make this
                    // one ambiguous then we have to raise an error
                    if (raise.getException().hasLabel()) {
                        // A labeled reference that has both a scoped match and an
                        // unresolved-exception match is reported as ambiguous (1910085) rather
                        // than quietly taking the scoped one.
                        String[] res = context.resolveUnresolvedExceptions(raise.getException());
                        if (res != null) {
                            //  1910085 Ambiguous declared exception
                            variable = raise.getException();
                            throw new ScriptException(1910085, variable.getName(), new Integer(variable.getParsedLineNumber()), new Integer(variable.getParsedColumnNumber()), proc.getName(), "");
                        }
                        else {
                            // We have labeled exception and should let user know which one we found.
                            raise.setExceptionName(variable);
                        }
                    }
                    else {
                        raise.setExceptionName(variable);
                    }
                }
            }
        }
        else {
            // Re-raise of the exception currently being handled
            CompoundStatement cs = context.getLastCompoundStatementExceptionBlock();
            if (cs == null) {
                //  1910022 No handlers are available for this exception.
                int code = 1910022; 
                throw new ScriptException(code, new Integer(st.getParsedLineNumber()), proc.getName(), "");
            }

            // The index is taken from the innermost compound statement that has an exception
            // block, so the re-raise refers to the exception that block is currently handling.
            int index = cs.getCurrentExceptionIndex();
            raise.setExceptionIndex(index);
        }

        // nextSt is the following sibling in the enclosing statement list, so a RAISE must be the
        // last statement there. A RAISE followed by any statement fails with 1910008, reported at
        // that next statement's line.
        if (nextSt != null) {
            //  1910008 Statement after a RAISE statement is not reachable
            throw new ScriptException(1910008, new Integer(nextSt.getParsedLineNumber()), proc.getName(), "");
        }

        // The value is resolved only after every exception check has passed, using the shared
        // selectable resolution, and the returned selectable is stored back because it can differ
        // from the parsed one.
        if (raise.hasValue()) {
            Selectable s = super.resolveSelectable(raise.getValue(), context);
            raise.setValue(s);
        }

    }

    /**
     * Returns the exception instead of throwing it, so callers write throw
     * throwNosuchException(...) and the compiler sees that the branch ends there.
     */
    private static ScriptException throwNosuchException(final VariableException exception, final String procName) {
        //  1910018 No declared exception found
        return new ScriptException(1910018, exception.getName(), new Integer(exception.getParsedLineNumber()), new Integer(exception.getParsedColumnNumber()), procName, "");
    }

} // RaiseStatementResolver
