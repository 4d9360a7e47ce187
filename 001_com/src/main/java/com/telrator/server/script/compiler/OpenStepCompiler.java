/*
 * Compiles an OPEN statement into an OpenStep. The step records whether the cursor scrolls, a
 * context snapshot, the cursor variable's root index and the source of rows: either a query
 * wrapped in an SQLExpression or a value expression. When both are present, the query is used.
 * When neither is present, the step gets no expression.
 */
package com.telrator.server.script.compiler;

import com.telrator.cdms.services.parser.VariableSelectable;
import com.telrator.cdms.services.parser.sqlscript.OpenStatement;
import com.telrator.cdms.services.parser.sqlscript.ScriptResolutionContext;
import com.telrator.cdms.services.parser.sqlscript.ScriptStatement;
import com.telrator.cdms.services.parser.sqlscript.SqlScriptProcedure;
import com.telrator.server.script.ScriptProcedure;
import com.telrator.server.script.steps.OpenStep;
import com.telrator.server.script.steps.ScriptStep;
import com.telrator.server.script.util.SQLExpression;
import com.telrator.server.script.util.ValueExpression;

public class OpenStepCompiler extends StepCompiler {

    @Override
    public ScriptStep compileStep(
            final ScriptProcedure procedure,
            final SqlScriptProcedure parsedScript,
            final ScriptResolutionContext context,
            final ScriptStatement statement)
    {
        OpenStatement openSt = (OpenStatement) statement;
        OpenStep step = new OpenStep();
        // A snapshot taken for this statement is stored, not the shared context object.
        step.setScriptContext(context.getSnapshot(openSt));
        step.setScrollingCursor(openSt.isScrolling());
        step.setRootProcedure(procedure);
        step.setLineNumber(statement.getParsedLineNumber());
        // The query form is checked first, so a statement that has both forms gets only the SQL
        // expression.
        if(openSt.hasQueryExpression()) {
            SQLExpression expression = new SQLExpression();
            expression.setCommand(openSt.getQueryExpression());
            step.setSQLExpression(expression);
        } else if(openSt.hasValueExpression()) {
            // The value expression is only wrapped here. Nothing is evaluated at compile time.
            ValueExpression value = new ValueExpression(openSt.getValueExpression());
            step.setValueExpression(value);
        }

        // The cursor variable is read on every path, unlike the two expressions, so
        // getCursorVariable must return a value.
        VariableSelectable cursorVar = openSt.getCursorVariable();
        step.setCursorIndex(cursorVar.getRootIndex());
        return step;
    }

}
