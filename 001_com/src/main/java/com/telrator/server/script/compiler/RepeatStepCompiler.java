/*
 * Compiles a REPEAT statement into a RepeatStep. The step holds an optional block name, a block
 * index, a condition built from the statement and a body chain. The body is compiled statement by
 * statement through getCompiler and linked in source order, and an empty body becomes one
 * NoOpStep. The condition is set independently of the body, so an empty body still keeps its
 * condition.
 */
package com.telrator.server.script.compiler;

import com.telrator.cdms.services.parser.sqlscript.RepeatStatement;
import com.telrator.cdms.services.parser.sqlscript.ScriptResolutionContext;
import com.telrator.cdms.services.parser.sqlscript.ScriptStatement;
import com.telrator.cdms.services.parser.sqlscript.SqlScriptProcedure;
import com.telrator.server.script.ScriptProcedure;
import com.telrator.server.script.steps.NoOpStep;
import com.telrator.server.script.steps.RepeatStep;
import com.telrator.server.script.steps.ScriptStep;
import com.telrator.server.script.util.ConditionExpression;

public class RepeatStepCompiler extends StepCompiler {

    @Override
    public ScriptStep compileStep(
            final ScriptProcedure procedure,
            final SqlScriptProcedure parsedScript,
            final ScriptResolutionContext context,
            final ScriptStatement statement)
    {
        RepeatStatement repeatSt = (RepeatStatement) statement;
        RepeatStep step = new RepeatStep();
        step.setRootProcedure(procedure);
        step.setLineNumber(statement.getParsedLineNumber());
        if(repeatSt.hasLabel()) {
            step.setBlockName(repeatSt.getLabel());
        }
        step.setBlockIndex(repeatSt.getIndex());

        // The condition comes from getWhere and goes through the inherited
        // createConditionExpression, the same helper IfStepCompiler uses for its branch
        // conditions.
        ConditionExpression condition = createConditionExpression(repeatSt.getWhere());
        step.setCondition(condition);

        //Calculate all the sub steps
        if(repeatSt.hasStatements()) {
            ScriptStep firstStep = null;
            ScriptStep currentStep = null;
            ScriptStatement[] array = repeatSt.getStatements();
            // This relies on hasStatements meaning there is at least one element. The first
            // compiled step becomes the body's entry.
            StepCompiler compiler = getCompiler(array[0]);
            ScriptStep scriptStep = compiler.compileStep(procedure, parsedScript, context, array[0]);
            step.setFirstStep(scriptStep);
            currentStep = scriptStep;
            // Later steps are chained with setNextStep, so statements A, B, C give A -> B -> C.
            for (int j = 1; j < array.length; j++) {
                compiler = getCompiler(array[j]);
                scriptStep = compiler.compileStep(procedure, parsedScript, context, array[j]);
                currentStep.setNextStep(scriptStep);
                currentStep = scriptStep;
            }

        } else {
            //No statements: the body is a single no-op step
            NoOpStep noOpStep =  new NoOpStep();
            // The no-op takes the REPEAT statement's own line number.
            noOpStep.setRootProcedure(procedure);
            noOpStep.setLineNumber(statement.getParsedLineNumber());
            step.setFirstStep(noOpStep);
        }

        return step;
    }

}
