/*
 * Compiles a ROLLBACK statement into a RollbackStep that carries only the root procedure and the
 * source line number. The statement is not cast, and the parsed script and context are not used.
 */
package com.telrator.server.script.compiler;

import com.telrator.cdms.services.parser.sqlscript.ScriptResolutionContext;
import com.telrator.cdms.services.parser.sqlscript.ScriptStatement;
import com.telrator.cdms.services.parser.sqlscript.SqlScriptProcedure;
import com.telrator.server.script.ScriptProcedure;
import com.telrator.server.script.steps.RollbackStep;
import com.telrator.server.script.steps.ScriptStep;

public class RollbackStepCompiler extends StepCompiler {

    @Override
    public ScriptStep compileStep(
            final ScriptProcedure procedure,
            final SqlScriptProcedure parsedScript,
            final ScriptResolutionContext context,
            final ScriptStatement statement)
    {
        // Because the statement is never cast, any ScriptStatement passed here yields a
        // RollbackStep without error.
        RollbackStep rollbackStep = new RollbackStep();
        rollbackStep.setRootProcedure(procedure);
        rollbackStep.setLineNumber(statement.getParsedLineNumber());
        return rollbackStep;
    }

}
