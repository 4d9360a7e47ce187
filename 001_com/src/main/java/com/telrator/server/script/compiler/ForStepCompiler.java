/*
 * Compiles a parsed FOR statement into a ForStep whose body is a linked chain of sub-steps. Each
 * body statement goes to the compiler that getCompiler returns for it, and the results are joined
 * with setNextStep in source order. An empty body becomes a single NoOpStep. Two forms are
 * handled: with a cursor specification, the query is wrapped in an SQLExpression and the hidden
 * cursor serves as the cursor. Otherwise the loop uses a cursor variable, and the hidden cursor
 * index is stored separately.
 */
package com.telrator.server.script.compiler;

import com.telrator.cdms.services.parser.sqlscript.ForStatement;
import com.telrator.cdms.services.parser.sqlscript.ScriptResolutionContext;
import com.telrator.cdms.services.parser.sqlscript.ScriptStatement;
import com.telrator.cdms.services.parser.sqlscript.SqlScriptProcedure;
import com.telrator.server.script.ScriptProcedure;
import com.telrator.server.script.steps.ForStep;
import com.telrator.server.script.steps.NoOpStep;
import com.telrator.server.script.steps.ScriptStep;
import com.telrator.server.script.util.SQLExpression;

public class ForStepCompiler extends StepCompiler {

    @Override
    public ScriptStep compileStep(
            final ScriptProcedure procedure,
            final SqlScriptProcedure parsedScript,
            final ScriptResolutionContext context,
            final ScriptStatement statement)
    {
        ForStatement forSt = (ForStatement) statement;
        ForStep step = new ForStep();
        step.setScriptContext(context.getSnapshot(forSt));
        step.setRootProcedure(procedure);
        step.setLineNumber(statement.getParsedLineNumber());

        // The block name is set only for labelled loops, while the block index is set in every
        // case.
        if(forSt.hasLabel()) {
            step.setBlockName(forSt.getLabel());
        }
        step.setBlockIndex(forSt.getIndex());
        step.setLoopVarIndex(forSt.getLoopVariableIndex());
        //The cursor variable exist only when there is a cursor for
        if(forSt.hasCursorSpecification()) {
            // Cursor-specification form: the query becomes the step's SQL expression and the
            // hidden cursor index is used as the cursor index, so setHiddenCursorIndex is not
            // called.
            SQLExpression expression = new SQLExpression();
            expression.setCommand(forSt.getCursorSpecification());
            step.setSQLExpresion(expression);
            step.setCursorIndex(forSt.getHiddenCursorIndex() );
        } else {
            // Cursor-variable form: the cursor index is the variable's root index, and the hidden
            // cursor index is stored as a second value.
            step.setCursorIndex(forSt.getCursorSelectable().getRootIndex());
            step.setHiddenCursorIndex(forSt.getHiddenCursorIndex());
        }
        //Calculate all the sub steps
        if(forSt.hasStatements()) {
            ScriptStep firstStep = null;
            ScriptStep currentStep = null;
            ScriptStatement[] array = forSt.getStatements();
            // This reads array[0] directly, so it relies on hasStatements meaning the array has at
            // least one element. The first compiled step becomes the body's entry through
            // setFirstStep.
            StepCompiler compiler = getCompiler(array[0]);
            ScriptStep scriptStep = compiler.compileStep(procedure, parsedScript, context, array[0]);
            step.setFirstStep(scriptStep);
            currentStep = scriptStep;
            // Each later step is appended after the previous one, so statements A, B, C give A ->
            // B -> C. This method does not set a next step on the last one.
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
            // The no-op takes the FOR statement's own line number, since there is no body
            // statement to take one from.
            noOpStep.setLineNumber(statement.getParsedLineNumber());
            step.setFirstStep(noOpStep);
        }
        return step;
    }

}
