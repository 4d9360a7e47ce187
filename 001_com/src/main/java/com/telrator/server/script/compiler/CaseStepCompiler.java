/*
 * Compiles a parsed CASE statement into a case step with one branch per WHEN clause, in clause
 * order. Each branch pairs a condition with the first step of that clause's compiled chain. A
 * final branch with a null condition is added for ELSE when one exists, and empty bodies get a
 * no-op step so every branch has a step to run.
 */
package com.telrator.server.script.compiler;

import com.telrator.cdms.services.parser.sqlscript.CaseStatement;
import com.telrator.cdms.services.parser.sqlscript.ProcedureStatement;
import com.telrator.cdms.services.parser.sqlscript.ScriptResolutionContext;
import com.telrator.cdms.services.parser.sqlscript.ScriptStatement;
import com.telrator.cdms.services.parser.sqlscript.SqlScriptProcedure;
import com.telrator.server.script.ScriptProcedure;
import com.telrator.server.script.steps.CaseStep;
import com.telrator.server.script.steps.NoOpStep;
import com.telrator.server.script.steps.ScriptStep;
import com.telrator.server.script.util.ConditionExpression;

/**
 * Creates a CaseStep from a Case Statement.
 *
 */
public class CaseStepCompiler extends StepCompiler {

	/* (non-Javadoc)
	 * @see com.telrator.server.script.compiler.StepCompiler#compileStep(com.telrator.server.script.ScriptProcedure, com.telrator.cdms.services.parser.sqlscript.SqlScriptProcedure, com.telrator.cdms.services.parser.sqlscript.ScriptResolutionContext, com.telrator.cdms.services.parser.sqlscript.ScriptStatement)
	 */
	@Override
	public ScriptStep compileStep(ScriptProcedure procedure, SqlScriptProcedure parsedScript, ScriptResolutionContext context, ScriptStatement statement) {
		CaseStatement ifSt= (CaseStatement)statement;
		
		CaseStep step= new CaseStep();
		
		step.setRootProcedure(procedure);
		step.setLineNumber(ifSt.getParsedLineNumber());
		
		int count= ifSt.whenClauseSize();
		
		for(int j=0; j<count; j++) {
			// The condition is built from the clause's where node by the base-class helper.
			ConditionExpression condition= createConditionExpression(ifSt.getWhenClauseWhereNode(j));	
			ProcedureStatement[] array= ifSt.getWhenClauseStatements(j);
			
			// A null or empty body gets a no-op step placed at the CASE statement's own line,
			// since the clause has no statement of its own to take a line from.
			if(array==null || array.length==0) {
				NoOpStep	noOpStep= new NoOpStep();
				noOpStep.setRootProcedure(procedure);
				noOpStep.setLineNumber(statement.getParsedLineNumber());
				
				step.addBranch(condition, noOpStep);
				
			} else {
				// compileSteps compiles the body into linked steps and returns the head; the
				// branch holds only that head.
				ScriptStep firstStep= compileSteps(array, procedure, parsedScript, context);			
				step.addBranch(condition, firstStep);
			}
		}
		
		if(ifSt.hasElse()) {
			ProcedureStatement[] array= ifSt.getElse();
			
			if(array.length==0) {
				NoOpStep	noOpStep= new NoOpStep();
				noOpStep.setRootProcedure(procedure);
				noOpStep.setLineNumber(statement.getParsedLineNumber());
				
				// A null condition marks the ELSE branch, which is added after all WHEN branches.
				step.addBranch(null, noOpStep);
			
			} else {
				ScriptStep firstStep= compileSteps(array, procedure, parsedScript, context);			
				step.addBranch(null, firstStep);
			}
		}
		
		return step;
	}
}
