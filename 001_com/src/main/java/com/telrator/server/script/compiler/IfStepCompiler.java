/*
 * Compiles an IF / ELSEIF / ELSE statement into one IfStep that holds a list of branches. Each
 * branch pairs a condition with the step that the inherited compileSteps builds for its body.
 * Branches are added in source order: the IF first, then each ELSEIF by index, then the ELSE with
 * a null condition. Every empty body is replaced by a NoOpStep carrying the IF statement's line
 * number, so each added branch has a step.
 */
package com.telrator.server.script.compiler;

import com.telrator.cdms.services.parser.sqlscript.IfStatement;
import com.telrator.cdms.services.parser.sqlscript.ProcedureStatement;
import com.telrator.cdms.services.parser.sqlscript.ScriptResolutionContext;
import com.telrator.cdms.services.parser.sqlscript.ScriptStatement;
import com.telrator.cdms.services.parser.sqlscript.SqlScriptProcedure;
import com.telrator.server.script.ScriptProcedure;
import com.telrator.server.script.steps.IfStep;
import com.telrator.server.script.steps.NoOpStep;
import com.telrator.server.script.steps.ScriptStep;
import com.telrator.server.script.util.ConditionExpression;

public class IfStepCompiler extends StepCompiler {

    /**
     * If -- ElseIf -- Else is identical to:
     *    switch(true) {
     *        case condition1: //if
     *        case condition2: //elseif
     *        ...
     *        default:          //else
     *    }
     */
    @Override
    public ScriptStep compileStep(
            final ScriptProcedure procedure,
            final SqlScriptProcedure parsedScript,
            final ScriptResolutionContext context,
            final ScriptStatement statement)
    {
        IfStatement ifSt = (IfStatement) statement;
        IfStep step = new IfStep();
        step.setRootProcedure(procedure);
        step.setLineNumber(statement.getParsedLineNumber());
        ScriptStep tempStep = null;
        //Calculate the "if" block
        ConditionExpression condition = createConditionExpression(ifSt.getSearchCondition());
        ProcedureStatement [] array = ifSt.getThenStatements();
        // THEN and ELSEIF bodies are treated as empty when the array is null as well as when it
        // has zero length.
        if(array == null || array.length == 0) {
            //We have a if without statements -> add a No-Op if
            NoOpStep noOpStep = new NoOpStep();
            noOpStep.setRootProcedure(procedure);
            noOpStep.setLineNumber(statement.getParsedLineNumber());
            step.addBranch(condition, noOpStep);
        } else {
            tempStep = compileSteps(array, procedure, parsedScript, context);
            step.addBranch(condition, tempStep);
        }

        //Calculate all the intermediate blocks
        int count = ifSt.getElseIfCount();
        // ELSEIF branches are added for indexes 0 to count-1, after the THEN branch. When count is
        // 0, nothing is added.
        for(int j = 0;j < count;j++) {
            condition = createConditionExpression(ifSt.getElseIfSearchCondition(j));
            array = ifSt.getElseIfStatements(j);
            if(array == null || array.length == 0) {
                NoOpStep noOpStep = new NoOpStep();
                noOpStep.setRootProcedure(procedure);
                // Empty ELSEIF bodies use the IF statement's line number, not a line of the ELSEIF
                // itself.
                noOpStep.setLineNumber(statement.getParsedLineNumber());
                step.addBranch(condition, noOpStep);
            } else {
                tempStep = compileSteps(array, procedure, parsedScript, context);
                step.addBranch(condition, tempStep);
            }
        }

        //Calculate the else block
        if(ifSt.hasElseStatements()) {
            array = ifSt.getElseStatements();
            // Only a zero length is checked here, not null, so this relies on hasElseStatements to
            // rule out a null array.
            if(array.length == 0) {
                //We have an else without statements->add a No-Op
                NoOpStep noOpStep = new NoOpStep();
                noOpStep.setRootProcedure(procedure);
                noOpStep.setLineNumber(statement.getParsedLineNumber());
                // A null condition marks the else branch, also when the ELSE body is empty.
                step.addBranch(null, noOpStep);
            } else {
                tempStep = compileSteps(array, procedure, parsedScript, context);
                //When no condition, we assume the "else"
                step.addBranch(null, tempStep);
            }
        }
        return step;
    }

}
