/*
 * Compiles a DELETE statement into a general SQLStep. The delete command is wrapped in an
 * SQLExpression, and the statement's cursor index is copied onto the step.
 */
package com.telrator.server.script.compiler;

import com.telrator.cdms.services.parser.sqlscript.DeleteStatement;
import com.telrator.cdms.services.parser.sqlscript.ScriptResolutionContext;
import com.telrator.cdms.services.parser.sqlscript.ScriptStatement;
import com.telrator.cdms.services.parser.sqlscript.SqlScriptProcedure;
import com.telrator.server.script.ScriptProcedure;
import com.telrator.server.script.steps.SQLStep;
import com.telrator.server.script.steps.ScriptStep;
import com.telrator.server.script.util.SQLExpression;

public class SQLStepDeleteCompiler extends StepCompiler {

    @Override
    public ScriptStep compileStep(
            final ScriptProcedure procedure,
            final SqlScriptProcedure parsedScript,
            final ScriptResolutionContext context,
            final ScriptStatement statement)
    {
        DeleteStatement deleteSt = (DeleteStatement) statement;
        // DELETE uses the general SQLStep type rather than a step type of its own.
        SQLStep step = new SQLStep();
        step.setRootProcedure(procedure);
        step.setLineNumber(statement.getParsedLineNumber());

        SQLExpression sqlExpression = new SQLExpression();
        // The command is taken from getDelete and stored as given, without being checked here.
        sqlExpression.setCommand(deleteSt.getDelete());
        step.setSQLExpression(sqlExpression);
        // The cursor index is copied from the DeleteStatement on every call, whatever its value.
        step.setCursorIndex(deleteSt.getCursorIndex() );

        return step;
    }

}
