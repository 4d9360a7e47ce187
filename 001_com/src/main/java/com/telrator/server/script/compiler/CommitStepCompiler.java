/*
 * Compiles a COMMIT statement into a commit step that carries only the root procedure and the
 * source line.
 */
package com.telrator.server.script.compiler;

import com.telrator.cdms.services.parser.sqlscript.ScriptResolutionContext;
import com.telrator.cdms.services.parser.sqlscript.ScriptStatement;
import com.telrator.cdms.services.parser.sqlscript.SqlScriptProcedure;
import com.telrator.server.script.ScriptProcedure;
import com.telrator.server.script.steps.CommitStep;
import com.telrator.server.script.steps.ScriptStep;

/**
 * Creates a CommitStep from a CommitStatement.
 *
 */
public class CommitStepCompiler extends StepCompiler {

	/* (non-Javadoc)
	 * @see com.telrator.server.script.compiler.StepCompiler#compileStep(com.telrator.server.script.ScriptProcedure, com.telrator.cdms.services.parser.sqlscript.SqlScriptProcedure, com.telrator.cdms.services.parser.sqlscript.ScriptResolutionContext, com.telrator.cdms.services.parser.sqlscript.ScriptStatement)
	 */
	@Override
	public ScriptStep compileStep(ScriptProcedure procedure, SqlScriptProcedure parsedScript, ScriptResolutionContext context, ScriptStatement statement) {			
		// The statement is used only for its line number, so it is never cast to a specific
		// statement type, and any statement routed here yields the same kind of step.
		CommitStep commitStep= new CommitStep();		
		commitStep.setRootProcedure(procedure);
		commitStep.setLineNumber(statement.getParsedLineNumber());
		
		return commitStep;
	}
}
