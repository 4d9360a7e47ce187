/*
 * Compiles a parsed CLOSE statement into one of two step kinds: a pipe close addressed by pipe
 * index, or a cursor close addressed by the cursor's global index. Both kinds carry the root
 * procedure and the source line.
 */
package com.telrator.server.script.compiler;

import com.telrator.cdms.services.parser.sqlscript.CloseStatement;
import com.telrator.cdms.services.parser.sqlscript.ScriptResolutionContext;
import com.telrator.cdms.services.parser.sqlscript.ScriptStatement;
import com.telrator.cdms.services.parser.sqlscript.SqlScriptProcedure;
import com.telrator.server.script.ScriptProcedure;
import com.telrator.server.script.steps.ClosePipeStep;
import com.telrator.server.script.steps.CloseStep;
import com.telrator.server.script.steps.ScriptStep;

/**
 * Creates a CloseStep or ClosePipeStep from a Close Statement.
 *
 */
public class CloseStepCompiler extends StepCompiler {

	/* (non-Javadoc)
	 * @see com.telrator.server.script.compiler.StepCompiler#compileStep(com.telrator.server.script.ScriptProcedure, com.telrator.cdms.services.parser.sqlscript.SqlScriptProcedure, com.telrator.cdms.services.parser.sqlscript.ScriptResolutionContext, com.telrator.cdms.services.parser.sqlscript.ScriptStatement)
	 */
	@Override
	public ScriptStep compileStep(ScriptProcedure procedure, SqlScriptProcedure parsedScript, ScriptResolutionContext context, ScriptStatement statement) {
		CloseStatement closeSt= (CloseStatement)statement;
		
		// A pipe target returns early, so the cursor step below is built only when the statement
		// does not name a pipe.
		if(closeSt.isPipe()) {
			ClosePipeStep closeStep= new ClosePipeStep();
			
			closeStep.setRootProcedure(procedure);
			closeStep.setLineNumber(closeSt.getParsedLineNumber());
			closeStep.setPipeIndex(closeSt.getPipeIndex());
			
			return closeStep;
		}
		
		CloseStep closeStep= new CloseStep();
		
		closeStep.setRootProcedure(procedure);
		closeStep.setLineNumber(closeSt.getParsedLineNumber());
		// The step keeps the cursor's global index, not a block-local one.
		closeStep.setCursorIndex(closeSt.getCursorGlobalIndex());
		
		return closeStep;
	}
	
}
