/*
 * Compiles a LOOP statement into a LoopStep whose body is a chain of sub-steps. Each sub-step is
 * compiled by the compiler that getCompiler picks and linked with setNextStep in source order. The
 * step carries no condition or cursor, only an optional block name and a block index. An empty
 * body becomes a single NoOpStep with the LOOP statement's line number, so a first step is set on
 * both paths.
 */
package com.telrator.server.script.compiler;

import com.telrator.cdms.services.parser.sqlscript.LoopStatement;
import com.telrator.cdms.services.parser.sqlscript.ScriptResolutionContext;
import com.telrator.cdms.services.parser.sqlscript.ScriptStatement;
import com.telrator.cdms.services.parser.sqlscript.SqlScriptProcedure;
import com.telrator.server.script.ScriptProcedure;
import com.telrator.server.script.steps.LoopStep;
import com.telrator.server.script.steps.NoOpStep;
import com.telrator.server.script.steps.ScriptStep;

public class LoopStepCompiler extends StepCompiler {

    @Override
    public ScriptStep compileStep(
            final ScriptProcedure procedure,
            final SqlScriptProcedure parsedScript,
            final ScriptResolutionContext context,
            final ScriptStatement statement)
    {
        LoopStatement loopSt = (LoopStatement) statement;
        LoopStep step = new LoopStep();
        step.setRootProcedure(procedure);
        step.setLineNumber(statement.getParsedLineNumber());
        // Unlabelled loops get no block name, but they still get the block index below.
        if(loopSt.hasLabel()) {
            step.setBlockName(loopSt.getLabel());
        }
        step.setBlockIndex(loopSt.getIndex());
        //Calculate all the sub steps
        if(loopSt.hasStatements()) {
            ScriptStep firstStep = null;
            ScriptStep currentStep  = null;

            ScriptStatement[] array = loopSt.getStatements();
            // array[0] is read directly, which relies on hasStatements meaning the array is not
            // empty. The result becomes the body's first step.
            StepCompiler compiler = getCompiler(array[0]);
            ScriptStep scriptStep = compiler.compileStep(procedure, parsedScript, context, array[0]);
            step.setFirstStep(scriptStep);
            currentStep = scriptStep;
            // Starting at index 1, each compiled step is linked after the previous one, so a
            // two-statement body gives first.next = second.
            for (int j = 1; j < array.length; j++) {
                compiler = getCompiler(array[j]);
                scriptStep = compiler.compileStep(procedure, parsedScript, context, array[j]);
                currentStep.setNextStep(scriptStep);
                currentStep = scriptStep;
            }

        } else {
            //No statements: the body is a single no-op step
            NoOpStep noOpStep =  new NoOpStep();
            noOpStep.setRootProcedure(procedure);
            // The no-op uses the LOOP statement's line because the body has no line of its own.
            noOpStep.setLineNumber(statement.getParsedLineNumber());
            step.setFirstStep(noOpStep);
        }

        return step;
    }

}
