/*
 * Compiles a WHILE loop into a WhileStep that holds the loop's optional label, its block index,
 * its condition and the first step of its body. The body statements are compiled in order and
 * chained with setNextStep. An empty body gets a NoOpStep, so the loop always has a first step.
 */
package com.telrator.server.script.compiler;

import com.telrator.cdms.services.parser.sqlscript.ScriptResolutionContext;
import com.telrator.cdms.services.parser.sqlscript.ScriptStatement;
import com.telrator.cdms.services.parser.sqlscript.SqlScriptProcedure;
import com.telrator.cdms.services.parser.sqlscript.WhileStatement;
import com.telrator.server.script.ScriptProcedure;
import com.telrator.server.script.steps.NoOpStep;
import com.telrator.server.script.steps.ScriptStep;
import com.telrator.server.script.steps.WhileStep;
import com.telrator.server.script.util.ConditionExpression;

public class WhileStepCompiler extends StepCompiler {

	@Override
	public ScriptStep compileStep(ScriptProcedure procedure, SqlScriptProcedure parsedScript, ScriptResolutionContext context, ScriptStatement statement) {
		WhileStatement whileSt = (WhileStatement)statement;

		WhileStep step = new WhileStep();
		step.setRootProcedure(procedure);
		step.setLineNumber(statement.getParsedLineNumber());
		// A block name is set only for labelled loops, while the block index is set for every
		// loop.
		if (whileSt.hasLabel()) {
			step.setBlockName(whileSt.getLabel());
		}
		step.setBlockIndex(whileSt.getIndex());
		// The WHERE node is converted once, here at compile time.
		ConditionExpression condition = createConditionExpression(whileSt.getWhere());
		step.setCondition(condition);

		if (whileSt.hasStatements()) {
			ScriptStep firstStep = null;
			ScriptStep currentStep = null;
			ScriptStatement[] array = whileSt.getStatements();
			StepCompiler compiler = StepCompiler.getCompiler(array[0]);
			ScriptStep scriptStep = compiler.compileStep(procedure, parsedScript, context, array[0]);
			// The body's head is stored with setFirstStep, and later body statements hang off it
			// through setNextStep.
			step.setFirstStep(scriptStep);
			currentStep = scriptStep;
			for (int i = 1; i < array.length; i++) {
				compiler = StepCompiler.getCompiler(array[i]);
				scriptStep = compiler.compileStep(procedure, parsedScript, context, array[i]);
				currentStep.setNextStep(scriptStep);
				currentStep = scriptStep;
			}
		} else {
			NoOpStep noOpStep = new NoOpStep();
			noOpStep.setRootProcedure(procedure);
			// The placeholder takes the WHILE statement's own line number because it has no source
			// line of its own.
			noOpStep.setLineNumber(statement.getParsedLineNumber());
			step.setFirstStep(noOpStep);			
		}

		return step;
	}

}
