package com.telrator.server.script.compiler;

import com.telrator.cdms.services.parser.ParserUtil;
import com.telrator.cdms.services.parser.VariableException;
import com.telrator.cdms.services.parser.sqlscript.RaiseStatement;
import com.telrator.cdms.services.parser.sqlscript.ScriptResolutionContext;
import com.telrator.cdms.services.parser.sqlscript.ScriptStatement;
import com.telrator.cdms.services.parser.sqlscript.SqlScriptProcedure;
import com.telrator.server.script.ScriptProcedure;
import com.telrator.server.script.steps.RaiseStep;
import com.telrator.server.script.steps.ScriptStep;
import com.telrator.server.script.util.ValueExpression;

/**
 * Compiles RAISE into a RaiseStep that identifies the exception either by qualified name or by
 * index.
 */
public class RaiseStepCompiler extends StepCompiler {

    @Override
    public ScriptStep compileStep(
            final ScriptProcedure procedure,
            final SqlScriptProcedure parsedScript,
            final ScriptResolutionContext context,
            final ScriptStatement statement)
    {
        RaiseStatement raiseSt = (RaiseStatement) statement;
        RaiseStep step = new RaiseStep();
        step.setRootProcedure(procedure);
        step.setLineNumber(statement.getParsedLineNumber());
        if(raiseSt.hasException()) {
            VariableException ve = raiseSt.getException();
            int index = ve.getRootIndex();
            // If publicly accessible and the context has a path, the local index is 0.
            step.setLocalExceptionIndex(ve.isPublic() && context.hasPath() ? 0 : index);

            // Get the path from the exception if available, else try the context path.
            final String[] path = ve.hasPath() ? ve.getPath() : (context.hasPath() ? context.getPath() : null);

            // Without any path, the exception name is prefixed with the anonymous procedure name.
            String name = null;
            if (path != null) {
                // The name is the path string and the exception name joined by a dot.
                final String pathString = ParserUtil.toPath(path);
                name = pathString + "." + ve.getName();
            } else { // Use the anonymous procedure name.
                name = "AnonymousProcedure" + "." + ve.getName();
            }
            step.setExceptionName(name);
        } else {
            //We have either the index of the local variable that holds the exception or the index of the procedure
            //that rules it
            step.setExceptionIndex(raiseSt.getExceptionIndex());
        }
        // The value expression is optional, and no expression is set when it is absent.
        if(raiseSt.hasValue()) {
            ValueExpression expr = new ValueExpression(raiseSt.getValue());
            step.setValueExpression(expr);
        }
        return step;
    }

}
