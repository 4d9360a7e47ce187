/*
 * Resolves one compound statement block of a SQL script procedure against a
 * ScriptResolutionContext, handing each child statement to the StatementResolver chosen for it.
 * The block is made the current compound statement and its declarations are resolved first, so
 * later statements can see them. Transaction options are then checked for conflicting pairs,
 * followed by the body statements, then the exception handlers and their ELSE branch inside an
 * exception-block scope. Each handler name is bound to an exception in scope, to a public
 * exception of this procedure, or to an exception published by another procedure or DefinitionSet
 * in the repository, and repeats across the block's handlers are rejected.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.ParserUtil;
import com.telrator.cdms.services.parser.VariableException;
import com.telrator.cdms.services.parser.VariableSelectable;
import com.telrator.common.CompositeException;
import com.telrator.common.repository.Path;
import com.telrator.common.script.ScriptException;
import com.telrator.server.repository.Definition;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.Procedure;
import com.telrator.server.script.ScriptProcedure;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CompoundStatementResolver extends StatementResolver {

	/**
	 * Every child resolved below receives cs as its parent and the next element of the same array
	 * as nextSt, or null for the last element.
	 */
	@Override 
	public void resolve(final SqlScriptProcedure proc, final ScriptResolutionContext context,
			final ScriptStatement st, final ScriptStatement parent, 
			final ScriptStatement nextSt) throws CompositeException {
		final CompoundStatement cs = (CompoundStatement)st;

		// Pairs with exitCurrentCompoundStatement at the end of the method, so everything resolved
		// in between is scoped to cs.
		context.enterCompoundStatement(cs); // cs is now the current compound statement

		// Path statements are only accepted on the root block; a nested block carrying any reports
		// the position of its first path.
		if (cs.hasPaths() && !cs.isRootStatement()) {
			final PathStatement p = (PathStatement)cs.getPaths().get(0);
			throw new ScriptException(1910073,
								new Integer(p.getParsedLineNumber()),
								new Integer(p.getParsedColumnNumber()),
								proc.getName(), "");
		}

		final DeclarationStatement [] declares = cs.getDeclares();
		// Declarations are resolved before the body so the variables, cursors and exceptions they
		// register are in scope for the statements and handlers that follow.
		for (int j=0; j<declares.length; ++j) {
			final DeclarationStatement declare = declares[j];
			final StatementResolver declaresResolver = StatementResolver.getStatementResolver(declare);
			declaresResolver.resolve(proc, context, declare, cs,
					(j+1 < declares.length) ? declares[j+1] : null);
		}

			// add global declarations (compensate/rollback)
			// regardless if transaction is in play or not
		context.addCompensateException();
		context.addRollbackException();

		// Only pairs are rejected: 1 with 2, 2 with 4, 4 with 8, and any two of 16, 32 and 64;
		// other values are ignored. Each conflict is tested from both members, so the iterator's
		// order decides which code is raised: for options {1, 2}, 1910032 if 1 comes first,
		// 1910026 if 2 does.
		if (cs.hasTransactionOptions()) {
			final Set set = cs.getTransactionOptions(); // check for conflicting options
			for (final Iterator i=set.iterator(); i.hasNext(); ) {
				final Integer integer = (Integer)i.next();
				switch (integer.intValue()) {
				case 1:
					if (set.contains(new Integer(2)))
						throw new ScriptException(1910032, new Integer(st.getParsedLineNumber()), proc.getName(), "");
					break;
				case 2:
					if (set.contains(new Integer(1)))
						throw new ScriptException(1910026, new Integer(st.getParsedLineNumber()), proc.getName(), "");
					if (set.contains(new Integer(4)))
						throw new ScriptException(1910060, new Integer(st.getParsedLineNumber()), proc.getName(), "");
					break;
				case 4:
					if (set.contains(new Integer(8)))
						throw new ScriptException(1910027, new Integer(st.getParsedLineNumber()), proc.getName(), "");
					if (set.contains(new Integer(2)))
						throw new ScriptException(1910061, new Integer(st.getParsedLineNumber()), proc.getName(), "");
					break;
				case 8:
					if (set.contains(new Integer(4)))
						throw new ScriptException(1910031, new Integer(st.getParsedLineNumber()), proc.getName(), "");
					break;
				case 16:
					if (set.contains(new Integer(32)) ||
							set.contains(new Integer(64)))
						throw new ScriptException(1910029, new Integer(st.getParsedLineNumber()), proc.getName(), "");
					break;
				case 32:
					if (set.contains(new Integer(16)) ||
							set.contains(new Integer(64)))
						throw new ScriptException(1910030, new Integer(st.getParsedLineNumber()), proc.getName(), "");
					break;
				case 64:
					if (set.contains(new Integer(32)) ||
							set.contains(new Integer(16)))
						throw new ScriptException(1910028, new Integer(st.getParsedLineNumber()), proc.getName(), "");
					break;
				}
			}
		}

		if (cs.hasStatements()) {
			final ProcedureStatement [] statements = cs.getStatements();

			for (int z=0; z<statements.length; ++z) {
				final ProcedureStatement statement = statements[z];
				final StatementResolver statementResolver = StatementResolver.getStatementResolver(statement);
				statementResolver.resolve(proc, context, statement, cs,
								(z +1 < statements.length) ? statements[z+1] : null);
			}
		}

		// Entered before handler names are bound and exited after the ELSE statements, so both
		// name lookups and handler bodies see the exception-block scope.
		if (cs.hasExceptionBlocks()) {
			context.enterCompoundStatementExceptionBlock(cs);

			// Shared by all handlers of this block, so an exception listed twice in one handler or
			// in two handlers raises 1910019. It holds Integer root indexes for names found in
			// scope and String keys of the form id + "." + name for path references.
			final Set exceptionSet = new HashSet();
			final int count = cs.exceptionBlockCount();
			for (int j=0; j<count; ++j) {
				final VariableException [] names = cs.getExceptionBlockNames(j);
				
				for (int k=0; k<names.length; k++) {
					final VariableException ve = names[k];
					// A name without a path is looked up in scope by its optional label and its
					// name.
					if (!ve.hasPath()) {
					    // no path given to the exceptionName in the Exception Block
    					if (!names[k].hasLabel()) {
	    					int code = 0;
		    				if (names[k].getName().equalsIgnoreCase("ROLLBACK"))
			    					code = 1910071;
			    				else if (names[k].getName().equalsIgnoreCase("COMPENSATE"))
				    					code = 1910070;
	    					if (code != 0 && cs.isTransaction())
		    						throw new ScriptException(code, new Integer(names[k].getParsedLineNumber()), 
			    				    		new Integer(names[k].getParsedColumnNumber()), proc.getName(), "");
		    				}
                        // if there is a label on the Exception Name in the Exception Block
                        // see if it references an external Script Procedure

    					VariableException v = context.getScopedException(names[k].getLabel(), names[k].getName());
	    				// On a scope miss, a labelled name may still resolve externally. When
	    				// resolveUnresolvedExceptions returns a path, the path is copied onto the
	    				// name, the label is dropped and the same index is revisited. Because the
	    				// name now has a path, the retry takes the path branch. An unlabelled
	    				// name, or one with no returned path, raises 1910018.
	    				if (v == null) {
		    				if (ve.hasLabel()) {               // has unresolved exception
			    				final String [] array = context.resolveUnresolvedExceptions(ve);
				    			if (array != null) {
					    			// ve is now found
    	    						final String[] array1 = new String[array.length];
	    		    				System.arraycopy(array, 0, array1, 0, array.length);
		    			    			ve.setPath(array1);
			    				    	ve.setFullPath(ParserUtil.toPath(array1) + "." + ve.getName());
				    					// change Label element(0) to not have label
					    				ve.setLabel(null);
						    			k--;                       // decrement counter and start again
							    		continue;
								    }
            				}
    		    			throw new ScriptException(1910018, names[k].getName(),
	    	    				new Integer(names[k].getParsedLineNumber()), new Integer(names[k].getParsedColumnNumber()), proc.getName(), "");
		    			}
			    		// A public exception found while the context has a path is rewritten as a
			    		// path reference and retried, so it is checked and keyed like any other
			    		// path reference rather than by root index.
			    		if (context.hasPath() && v.isPublic()) {
				    		// a public exception is referenced through its declaring path
					    			names[k].setPath(v.getPath());
						    		names[k].setFullPath(ParserUtil.toPath(v.getPath()) + "." + ve.getName());
							    	// change Label element(0) to not have label
                            names[k].setLabel(null);
                            k--;                       // decrement counter and start again
                            continue;
    					}
	    				else {
		    				// A labelled name found in scope is still rejected with 1910085 when
		    				// resolveUnresolvedExceptions also returns a path for it.
		    				if (names[k].hasLabel()) {               // has unresolved exception
			    				final String [] array =
									context.resolveUnresolvedExceptions(ve);
				    			if (array != null) {
					    			// error exception is an unknown external procedure
						    		throw new ScriptException(
											   1910085,
											   ve.getName(),
											   new Integer(ve.getParsedLineNumber()),
											   new Integer(ve.getParsedColumnNumber()),
											   proc.getName(), "");
                            }
							}
                            // The root index records the binding on the name and also serves as
                            // its duplicate key; an add that leaves the set's size unchanged means
                            // the index was already present.
                            names[k].setRootIndex(v.getRootIndex());
                            final int size = exceptionSet.size();
                            exceptionSet.add(new Integer(v.getRootIndex()));
                            if (size == exceptionSet.size())
                            	throw new ScriptException(1910019,
                            			v.getName(), new Integer(names[k].getParsedLineNumber()),
                            			new Integer(names[k].getParsedColumnNumber()),
                            			proc.getName(), "");
                        }
 						
 					}
					else {           // ve has a path
                        // Stays -1 if the name resolves to a DefinitionSet, so such a key looks
                        // like "-1.path.name".
                        int scriptId = -1;
                        final String [] path = ve.getPath();
                        if (!context.isSelfReference(path)) {
                            // ------------------------------------------------------------------------------------------------------------
                            // not referencing self, called script procedure could be a Procedure or DefinitionSet resource
                            // ------------------------------------------------------------------------------------------------------------
                            Path p = new Path(Path.ROOT, path);
                            // The path is first looked up as resource kind 3, cast to Procedure. A
                            // null result falls back to kind 10, cast to DefinitionSet.
                            final Procedure metaProcedure = (Procedure)
                                    context.getRepoConn().getResource(
                        				p, (short) 3, false);
                            if (metaProcedure == null) { // not a procedure, try DefinitionSet
                                	// ---------------------------
                                	// check DefinitionSet
                                	// ---------------------------
                            	final DefinitionSet defset = (DefinitionSet) context.getRepoConn().getResource(p, (short) 10, false);
                                // A DefinitionSet must hold a definition of the exception name
                                // under kind -3910. On success the name takes the set's own path
                                // and continue skips the procedure checks and the shared key test
                                // below, so this branch makes its own duplicate test. Any miss,
                                // including neither resource existing, raises 1910039 naming the
                                // path.
                                if (defset != null) { // was a DefinitionSet
                                	final Definition def = defset.getDefinition(ve.getName(), (short) -3910);
                                    if (def != null) {
                                    	p = defset.getPath();
                                        ve.setPath(ParserUtil.toPathArray(p.getParts()));
                                        ve.setFullPath(ParserUtil.toPath(ve.getPath()) + "." + ve.getName());

                                        final String key = scriptId + "." + ve.getFullPath();
                                        final int size = exceptionSet.size();
                                        exceptionSet.add(key); // make sure ids are not duplicated
                                        if (size == exceptionSet.size())
                                        	throw new ScriptException(1910019,
                                        			ve.getName(), new Integer(names[k].getParsedLineNumber()),
                                        			new Integer(names[k].getParsedColumnNumber()),
                                        			proc.getName(), "");
                                        else {
                                        	if (context.isCollectDependencies())
                                        		context.collectDefinitionSetOrProcedure(path);
                                        	continue;
                                        }
                                    }
                                }
                                throw createUnknownScriptException(path, st, proc.getName());
                            }

                            	// Procedure found
                            scriptId = metaProcedure.getId();
                            // The external procedure must load and must list the name among its
                            // public exceptions, matched case-sensitively; otherwise 1910039 or
                            // 1910018 is raised.
                            final ScriptProcedure script = context.getExternalScriptProcedure(
                            	metaProcedure, ve.getName(), ve.getParsedLineNumber(), ve.getParsedColumnNumber());
                            if (script == null) {
                            	throw createUnknownScriptException(path, st, proc.getName());
                            }
                            if (!script.hasPublicExceptions())
                            	throw createUnknownExceptionName(ve, proc.getName());
                            else {
                            	final String [] publicExceptions = script.getPublicExceptions();
                                boolean found = false;
                                for (int x=0; x<publicExceptions.length; ++x) {
                                	if (publicExceptions[x].equals(ve.getName())) {
                                		found= true;
                                        break;
                                    }
                                }
                                if (!found)
                                	throw createUnknownExceptionName(ve, proc.getName());
                            }

                            // Dependencies are recorded with the path as written, before it is
                            // replaced below by the procedure's repository path.
                            if (context.isCollectDependencies())
                            	context.collectDefinitionSetOrProcedure(path);
                                
                            p = metaProcedure.getPath();
                            ve.setPath(ParserUtil.toPathArray(p.getParts()));
                            ve.setFullPath(ParserUtil.toPath(ve.getPath()) + "." + ve.getName());

                        }
                        else {
                            // ---------------------------------------------------------------------------------
                            // A self reference is resolved against this procedure's own public exceptions.
                            // ---------------------------------------------------------------------------------
                            if (!context.hasPublicException(ve.getName()))
                            	throw createUnknownExceptionName(ve, proc.getName());
                            // A self reference uses this procedure's id and path, so it is keyed
                            // apart from a same-named exception of another procedure.
                            scriptId = context.getSelfId();

                            ve.setPath(context.getPath());
                            ve.setFullPath(ParserUtil.toPath(context.getPath()) + "." + ve.getName());
                        }

                        // For example, procedure id 42 and exception E give "42.E". Because the
                        // key uses the id, naming E twice for the same procedure is a duplicate
                        // even through differently written paths.
                        final String key = scriptId + "." + ve.getName();
                        final int size = exceptionSet.size();
                        exceptionSet.add(key); // make sure ids are not duplicated
                        if (size == exceptionSet.size()) {
                        	throw new ScriptException(1910019, ve.getName(),
                        			new Integer(names[k].getParsedLineNumber()),
                        			new Integer(names[k].getParsedColumnNumber()),
                        			proc.getName(), "");
                        }
                    }
                }

                // Each handler body is resolved only after all of that handler's names are bound,
                // still inside the exception-block scope.
                final ProcedureStatement [] statements = cs.getExceptionBlockStatements(j);
              if (statements != null) {
                     for (int z=0; z<statements.length; ++z) {
                            final ProcedureStatement statement = statements[z];
                            final StatementResolver statementResolver =
                                       StatementResolver.getStatementResolver(statement);
                            statementResolver.resolve(proc, context, statement, cs,
                                              (z +1 < statements.length) ? statements[z+1] : null);
                     }
                }
            }

            // The ELSE statements are resolved once, after every handler.
            if (cs.hasExceptionElseStatements()) {
                final ProcedureStatement [] statements = cs.getExceptionElseStatements();
                if (statements != null) {
                     for (int z=0; z<statements.length; ++z) {
                            final ProcedureStatement statement = statements[z];
                            final StatementResolver statementResolver =
                                       StatementResolver.getStatementResolver(statement);
                            statementResolver.resolve(proc, context, statement, cs,
                                             (z +1 < statements.length) ? statements[z+1] : null);
                     }
                }
            }

		// Reached only when the exception block was entered above, keeping enter and exit paired.
		context.exitCompoundStatementExceptionBlock();
        }

        context.exitCurrentCompoundStatement();
    }

    /**
     * Builds the 1910018 error for a name an external or self-referenced procedure does not
     * publish, placed at the name's own line and column.
     */
    private static ScriptException createUnknownExceptionName(final VariableSelectable ve, final String procName) {
        return new ScriptException(1910018, ve.getName(), 
        			new Integer(ve.getParsedLineNumber()), 
        			new Integer(ve.getParsedColumnNumber()), 
        			procName, "");
    }

    /**
     * Builds the 1910039 error showing the path in SQL form from the root, placed at the
     * statement's line only.
     */
    private static ScriptException createUnknownScriptException(final String [] path,
							 final ScriptStatement st,
							 final String procName)
    {
        return new ScriptException(1910039,
        		new Path(Path.ROOT, path).toSqlString(), 
        		new Integer(st.getParsedLineNumber()), 
                procName, "");
    }
}
