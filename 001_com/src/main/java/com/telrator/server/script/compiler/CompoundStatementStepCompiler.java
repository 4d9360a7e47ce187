/*
 * Compiles a parsed block into a compound step, setting transaction settings, label and block
 * index, then local declarations, exception handlers and finally the body. Variables with default
 * values become assignment steps linked ahead of the body, so defaults run first in declaration
 * order. Declared cursors, cursor-typed variables and hidden cursors that the resolution context
 * reports for the block are recorded as local cursors with query expressions aligned by position.
 * Handler and body statements are compiled one at a time through the compiler getCompiler picks
 * for each, then chained with setNextStep.
 */
package com.telrator.server.script.compiler;

import com.telrator.cdms.services.parser.ParserUtil;
import com.telrator.cdms.services.parser.QueryExpression;
import com.telrator.cdms.services.parser.VariableException;
import com.telrator.cdms.services.parser.sqlscript.CompoundStatement;
import com.telrator.cdms.services.parser.sqlscript.CursorDeclarationStatement;
import com.telrator.cdms.services.parser.sqlscript.DeclarationStatement;
import com.telrator.cdms.services.parser.sqlscript.ScriptResolutionContext;
import com.telrator.cdms.services.parser.sqlscript.ScriptStatement;
import com.telrator.cdms.services.parser.sqlscript.SqlScriptProcedure;
import com.telrator.cdms.services.parser.sqlscript.VariableDeclarationStatement;
import com.telrator.data.DataType;
import com.telrator.server.script.ScriptProcedure;
import com.telrator.server.script.steps.AssignmentStep;
import com.telrator.server.script.steps.CompoundStep;
import com.telrator.server.script.steps.NoOpStep;
import com.telrator.server.script.steps.ScriptStep;
import com.telrator.server.script.util.SQLExpression;
import com.telrator.server.script.util.ValueExpression;
import com.telrator.server.script.util.VariableIndexer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Creates a CompoundStep from a CompoundStatement.
 *
 */
public class CompoundStatementStepCompiler extends StepCompiler {


	/* (non-Javadoc)
	 * @see com.telrator.server.script.compiler.StepCompiler#compileStep(com.telrator.server.script.ScriptProcedure, com.telrator.cdms.services.parser.sqlscript.SqlScriptProcedure, com.telrator.cdms.services.parser.sqlscript.ScriptResolutionContext, com.telrator.cdms.services.parser.sqlscript.ScriptStatement)
	 */
	@Override
	public ScriptStep compileStep(ScriptProcedure procedure, SqlScriptProcedure parsedScript, ScriptResolutionContext context, ScriptStatement statement) {	
		CompoundStatement compoundSt= (CompoundStatement)statement;
		
		CompoundStep step= new CompoundStep();
		
		step.setRootProcedure(procedure);
		step.setLineNumber(statement.getParsedLineNumber());
		step.setCurrentExceptionIndex(compoundSt.getCurrentExceptionIndex());
		
		if(compoundSt.isTransaction()) {
			// Options are summed into one integer; for example, options 1 and 4 give 5.
			int transactionSettings= 0;
			
			if(compoundSt.hasTransactionOptions()) {				
				Iterator i= compoundSt.getTransactionOptions().iterator();
				while(i.hasNext()) {
					Integer n= (Integer)i.next();
					transactionSettings+= n.intValue();
				}
			}
			
			step.setTransactionSettings(compoundSt.getTransactionIndex(), transactionSettings);
		}
		
		if(compoundSt.hasLabel()) {
			step.setBlockName(compoundSt.getLabel());
		}
		
		step.setBlockIndex(compoundSt.getIndex());
		// firstStep and currentStep track the head and tail of the default-assignment chain, which
		// the body is later appended to.
		ScriptStep firstStep= null;
		ScriptStep currentStep= null;
		
		if(compoundSt.hasDeclares()) {
			DeclarationStatement[] declares= compoundSt.getDeclares();
			List variableIndexList= new ArrayList();
			List cursorIndexList= new ArrayList();
			List cursorQueryExpressions= new ArrayList();
			List cursorDataTypes= new ArrayList();
			
			for(int j=0; j<declares.length; j++) {
				DeclarationStatement temp= declares[j];
				
				if(temp instanceof VariableDeclarationStatement) {
					VariableDeclarationStatement vds= (VariableDeclarationStatement)temp;
					// One declaration can name several variables; each gets its own global index
					// and, when a default exists, its own assignment step.
					int[] indexes= vds.getGlobalIndexes();
					boolean	hasDefault= vds.hasDefaultExpression();
					
					for(int k=0; k<indexes.length; k++) {
						// Cursor-typed variables go into the cursor lists with a null query
						// instead of the plain variable list.
						if(vds.isCursor()) {							
							cursorIndexList.add(new Integer(indexes[k]));
							cursorDataTypes.add(vds.getDatatype());
							cursorQueryExpressions.add(null);

						} else {							
							variableIndexList.add(new Integer(indexes[k]));
							
							if(hasDefault) {
								AssignmentStep as= new AssignmentStep();
								as.setLineNumber(vds.getParsedLineNumber());
								as.setRootProcedure(procedure);
								// The default expression is cloned for every variable, so each
								// assignment step gets its own copy.
								as.setValueExpression(new ValueExpression(vds.getDefaultExpression().cloneSelectable()));
								as.setTargetVariable(VariableIndexer.createIndex(vds.getDatatype(), indexes[k]));
								
								// The first default assignment becomes the block's first step;
								// later ones are appended to the tail.
								if(firstStep==null) {
									firstStep= as;
									step.setFirstStep(firstStep);
									currentStep= firstStep;
									
								} else {
									currentStep.setNextStep(as);
									currentStep= as;
								}
							}
						}						
					}
					
				} else if(temp instanceof CursorDeclarationStatement) {
					CursorDeclarationStatement cursor= (CursorDeclarationStatement)temp;
					
					int index= cursor.getIndex();					
					cursorIndexList.add(new Integer(index));
					
					// A cursor without a specification still adds a null entry, so the query list
					// stays aligned by position with the cursor index list.
					if(cursor.hasCursorSpecification()) {
						SQLExpression expression= new SQLExpression();
						QueryExpression query= cursor.getCursorSpecification();
						expression.setCommand(query);
						cursorQueryExpressions.add(expression);
					} else {
						cursorQueryExpressions.add(null);
					}
					
					cursorDataTypes.add(cursor.getDatatype());
				}
			}
			
			// The Integer list is unboxed into the int array the step expects; the cursor indexes
			// are unboxed the same way below.
			int[] indexes= new int[variableIndexList.size()];
			Iterator i= variableIndexList.iterator();
			int k= 0;
			while(i.hasNext()) {
				indexes[k++]= ((Integer)i.next()).intValue();
			}
			step.setLocalVarIndexes(indexes);
			
			// Hidden cursors reported by the context for this block are appended after the
			// declared cursors.
			Set set= context.getHiddenCursorIndexes(compoundSt);
			if(set!=null) {
				cursorIndexList.addAll(set);
			}
			
			indexes= new int[cursorIndexList.size()];
			i= cursorIndexList.iterator();
			k= 0;
			while(i.hasNext()) {
				indexes[k++]= ((Integer)i.next()).intValue();
			}
			step.setLocalCursorIndexes(indexes);
			
			// The array is sized to cover the hidden cursors too; toArray fills the declared
			// cursors' entries first and the trailing slots for hidden cursors stay null.
			SQLExpression[] expressions= new SQLExpression[cursorQueryExpressions.size() + (set!=null ? set.size() : 0)];
			cursorQueryExpressions.toArray(expressions);						
			step.setLocalCursorExpressions(expressions);
			
			// Types are collected only for declared cursors and cursor-typed variables.
			DataType[] types= new DataType[cursorDataTypes.size()];
			cursorDataTypes.toArray(types);
			step.setLocalCursorTypes(types);			
			
		} else {
			// With no declarations, only hidden cursors are recorded, each with a null query
			// expression; when there are none, no cursor data is set.
			Set set= context.getHiddenCursorIndexes(compoundSt);
			
			if(set!=null) {
				int[] array= new int[set.size()];
				int j= 0;
				Iterator it= set.iterator();
				while(it.hasNext()) {
					array[j++]= ((Integer)it.next()).intValue();
				}
				step.setLocalCursorIndexes(array);
				SQLExpression[] expressions= new SQLExpression[set.size()];
				step.setLocalCursorExpressions(expressions);
			}
		}
		
		if(compoundSt.hasExceptionBlocks()) {
			int count= compoundSt.exceptionBlockCount();
			
			for(int j=0; j<count; j++) {
				VariableException[] names= compoundSt.getExceptionBlockNames(j);
				ScriptStatement[] array= compoundSt.getExceptionBlockStatements(j);
				
				// A handler with no statements still registers each of its names, each with its
				// own no-op step at the block's line.
				if(array==null || array.length==0) {					
					for(int k=0; k<names.length; k++) {
						// A path-qualified name uses its full path, ROLLBACK and COMPENSATE stay
						// bare, and any other name is prefixed with the context's path, or with
						// AnonymousProcedure when the context has none; for example, name E in a
						// context without a path becomes AnonymousProcedure.E.
						String name= names[k].hasPath() ? names[k].getFullPath() :
							names[k].getName().equals("ROLLBACK") || names[k].getName().equals("COMPENSATE") 
							? names[k].getName() :
								(context.hasPath() ? ParserUtil.toPath(context.getPath()) + "." + names[k].getName() 
										: "AnonymousProcedure." + names[k].getName());
						// Path-qualified names get index 0; other names use their root index.
						int index= names[k].hasPath() ? 0 : names[k].getRootIndex();
						
						NoOpStep noOpStep= new NoOpStep();
						noOpStep.setRootProcedure(procedure);
						noOpStep.setLineNumber(statement.getParsedLineNumber());
						step.addException(name, noOpStep, index);
					}				
					
				} else {
					ScriptStep current= null;
					// The first handler statement is compiled once and registered under every name
					// in the clause, so all those names share one step chain.
					StepCompiler compiler= getCompiler(array[0]);					
					ScriptStep scriptStep= compiler.compileStep(procedure, parsedScript, context, array[0]);
					
					for(int k=0; k<names.length; k++) {
						String name= names[k].hasPath() ? names[k].getFullPath() :
							names[k].getName().equals("ROLLBACK") || names[k].getName().equals("COMPENSATE") 
							? names[k].getName() :
								(context.hasPath() ? ParserUtil.toPath(context.getPath()) + "." + names[k].getName() 
										: "AnonymousProcedure." + names[k].getName());
						int index= names[k].hasPath() ? 0 : names[k].getRootIndex();		

						step.addException(name, scriptStep, index);
					}
					
					current= scriptStep;
					
					// The remaining statements are linked after the first, forming the handler's
					// chain.
					for(int k=1; k<array.length; k++) {
						compiler= getCompiler(array[k]);					
						scriptStep= compiler.compileStep(procedure, parsedScript, context, array[k]);	
						current.setNextStep(scriptStep);
						current= scriptStep;
					}
				}
			}
			
			// The exception ELSE handler is registered with a null name and index 0.
			if(compoundSt.hasExceptionElseStatements()) {			
				ScriptStep current= null;
				ScriptStatement[] array= compoundSt.getExceptionElseStatements();
				
				if(array==null || array.length==0) {
					NoOpStep	noOpStep= new NoOpStep();
					noOpStep.setRootProcedure(procedure);
					noOpStep.setLineNumber(statement.getParsedLineNumber());
					
					step.addException(null, noOpStep, 0);					
					
				} else {					
					StepCompiler compiler= getCompiler(array[0]);					
					ScriptStep scriptStep= compiler.compileStep(procedure, parsedScript, context, array[0]);
					current= scriptStep;
					step.addException(null, scriptStep, 0);
					
					for(int j=1; j<array.length; j++) {
						compiler= getCompiler(array[j]);					
						scriptStep= compiler.compileStep(procedure, parsedScript, context, array[j]);	
						current.setNextStep(scriptStep);
						current= scriptStep;
					}
				}
			}
		}
		
		// The body's first step becomes the block's first step when there were no default
		// assignments; otherwise it follows the last assignment.
		if(compoundSt.hasStatements()) {
			ScriptStatement[] array= compoundSt.getStatements();				
			StepCompiler compiler= getCompiler(array[0]);
			ScriptStep scriptStep= compiler.compileStep(procedure, parsedScript, context, array[0]);
				
			if(firstStep==null) {
				step.setFirstStep(scriptStep);
				currentStep= scriptStep;
			} else {					
				currentStep.setNextStep(scriptStep);
				currentStep= scriptStep;
			}	
			
			for(int j=1; j<array.length; j++) {
				compiler= getCompiler(array[j]);
				scriptStep= compiler.compileStep(procedure, parsedScript, context, array[j]);		
				currentStep.setNextStep(scriptStep);
				currentStep= scriptStep;
			}
			
		} else {
			// An empty body still gets a no-op step, so the block always has a step after any
			// default assignments.
			NoOpStep	noOpStep= new NoOpStep();
			noOpStep.setRootProcedure(procedure);
			noOpStep.setLineNumber(statement.getParsedLineNumber());
			
			if(firstStep==null) {
				step.setFirstStep(noOpStep);
			} else {					
				currentStep.setNextStep(noOpStep);
			}
		}
		
		return step;
	}
}
