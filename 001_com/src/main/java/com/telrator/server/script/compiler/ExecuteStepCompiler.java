/*
 * Turns a parsed EXECUTE IMMEDIATE statement into an ExecuteStep. The step carries the root
 * procedure, the source line, a context snapshot taken for this statement, the wrapped value
 * expression and the statement's hidden cursor index.
 */
package com.telrator.server.script.compiler;

import com.telrator.cdms.services.parser.sqlscript.ExecuteImmediateStatement;
import com.telrator.cdms.services.parser.sqlscript.ScriptResolutionContext;
import com.telrator.cdms.services.parser.sqlscript.ScriptStatement;
import com.telrator.cdms.services.parser.sqlscript.SqlScriptProcedure;
import com.telrator.server.script.ScriptProcedure;
import com.telrator.server.script.steps.ExecuteStep;
import com.telrator.server.script.steps.ScriptStep;
import com.telrator.server.script.util.ValueExpression;

public class ExecuteStepCompiler extends StepCompiler {

    @Override
    public ScriptStep compileStep(
            final ScriptProcedure procedure,
            final SqlScriptProcedure parsedScript,
            final ScriptResolutionContext context,
            final ScriptStatement statement)
    {
        // Any statement that is not an ExecuteImmediateStatement fails here with
        // ClassCastException.
        ExecuteImmediateStatement executeSt = (ExecuteImmediateStatement) statement;
        ExecuteStep step = new ExecuteStep();
        step.setRootProcedure(procedure);
        step.setLineNumber(statement.getParsedLineNumber());
        // The step stores a snapshot taken for this statement, not the context object itself,
        // which the caller keeps passing to other compilers.
        step.setScriptContext(context.getSnapshot(executeSt));
        ValueExpression expression = new ValueExpression(executeSt.getValueExpression());
        step.setValueExpression(expression);
        // The cursor index comes from the statement's hidden cursor, not from a variable named in
        // the script.
        step.setCursorIndex(executeSt.getHiddenCursorIndex());
        return step;
    }

}
