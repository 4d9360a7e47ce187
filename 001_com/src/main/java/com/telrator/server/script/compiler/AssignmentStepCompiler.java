/*
 * Compiles a parsed assignment statement into an executable assignment step. The target's variable
 * index path comes from the parsed target, and the source expression is wrapped for evaluation
 * when the step runs.
 */
package com.telrator.server.script.compiler;

import com.telrator.cdms.services.parser.VariableSelectable;
import com.telrator.cdms.services.parser.sqlscript.AssignmentStatement;
import com.telrator.cdms.services.parser.sqlscript.ScriptResolutionContext;
import com.telrator.cdms.services.parser.sqlscript.ScriptStatement;
import com.telrator.cdms.services.parser.sqlscript.SqlScriptProcedure;
import com.telrator.server.script.ScriptProcedure;
import com.telrator.server.script.steps.AssignmentStep;
import com.telrator.server.script.steps.ScriptStep;
import com.telrator.server.script.util.ValueExpression;

/**
 * Creates an AssignmentStep from an Assignment Statement.
 *
 */
public class AssignmentStepCompiler extends StepCompiler {

	/* (non-Javadoc)
	 * @see com.telrator.server.script.compiler.StepCompiler#compileStep(com.telrator.server.script.ScriptProcedure, com.telrator.cdms.services.parser.sqlscript.SqlScriptProcedure, com.telrator.cdms.services.parser.sqlscript.ScriptResolutionContext, com.telrator.cdms.services.parser.sqlscript.ScriptStatement)
	 */
	@Override
	public ScriptStep compileStep(ScriptProcedure procedure, SqlScriptProcedure parsedScript, ScriptResolutionContext context, ScriptStatement statement) {
		AssignmentStatement as= (AssignmentStatement)statement;
		
		AssignmentStep step= new AssignmentStep();
		
		step.setRootProcedure(procedure);
		step.setLineNumber(as.getParsedLineNumber());
		
		// The target is cast to a variable selectable, so a statement whose target is anything
		// else fails here with a ClassCastException; getIndexes supplies the index path the step
		// writes to.
		VariableSelectable vs= (VariableSelectable)as.getTarget();
		step.setTargetVariable(vs.getIndexes());
		// The source is wrapped directly, unlike the default-value expressions in compound blocks,
		// which are cloned before wrapping.
		ValueExpression valueExpression= new ValueExpression(as.getSource());
		step.setValueExpression(valueExpression);
		
		return step;
	}
}
