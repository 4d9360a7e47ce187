/*
 * Compiles an ITERATE statement into an IterateStep that records the label it names and that
 * label's index. It has no body or expression, and the context is not used.
 */
package com.telrator.server.script.compiler;

import com.telrator.cdms.services.parser.sqlscript.IterateStatement;
import com.telrator.cdms.services.parser.sqlscript.ScriptResolutionContext;
import com.telrator.cdms.services.parser.sqlscript.ScriptStatement;
import com.telrator.cdms.services.parser.sqlscript.SqlScriptProcedure;
import com.telrator.server.script.ScriptProcedure;
import com.telrator.server.script.steps.IterateStep;
import com.telrator.server.script.steps.ScriptStep;

public class IterateStepCompiler extends StepCompiler {

    @Override
    public ScriptStep compileStep(
            final ScriptProcedure procedure,
            final SqlScriptProcedure parsedScript,
            final ScriptResolutionContext context,
            final ScriptStatement statement)
    {
        IterateStep step = new IterateStep();
        step.setRootProcedure(procedure);
        step.setLineNumber(statement.getParsedLineNumber());
        // The cast comes after the step is created, but a statement of the wrong type still throws
        // ClassCastException before anything is returned.
        IterateStatement iterateSt = (IterateStatement) statement;
        step.setLabel(iterateSt.getLabel());
        // The index is copied from the parsed statement unchanged, next to the label text.
        step.setLabelIndex(iterateSt.getIndex());
        return step;
    }

}
