/*
 * Compiles a LEAVE statement into a LeaveStep carrying the root procedure, the source line, the
 * label the statement names and that label's index from the parser.
 */
package com.telrator.server.script.compiler;

import com.telrator.cdms.services.parser.sqlscript.LeaveStatement;
import com.telrator.cdms.services.parser.sqlscript.ScriptResolutionContext;
import com.telrator.cdms.services.parser.sqlscript.ScriptStatement;
import com.telrator.cdms.services.parser.sqlscript.SqlScriptProcedure;
import com.telrator.server.script.ScriptProcedure;
import com.telrator.server.script.steps.LeaveStep;
import com.telrator.server.script.steps.ScriptStep;

public class LeaveStepCompiler extends StepCompiler {

    @Override
    public ScriptStep compileStep(
            final ScriptProcedure procedure,
            final SqlScriptProcedure parsedScript,
            final ScriptResolutionContext context,
            final ScriptStatement statement)
    {
        // A statement that is not a LeaveStatement throws ClassCastException here.
        LeaveStatement leaveSt = (LeaveStatement) statement;
        LeaveStep step = new LeaveStep();
        step.setRootProcedure(procedure);
        step.setLineNumber(statement.getParsedLineNumber());
        step.setLabel(leaveSt.getLabel());
        // The label index comes from getIndex on the parsed statement, the same source
        // IterateStepCompiler uses.
        step.setLabelIndex(leaveSt.getIndex());
        return step;
    }

}
