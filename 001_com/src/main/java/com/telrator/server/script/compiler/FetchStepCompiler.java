/*
 * Builds a FetchStep from a parsed FETCH statement. The step records the fetch orientation, the
 * root index of the cursor variable, and the index data of each target variable, kept in the same
 * order as the targets.
 */
package com.telrator.server.script.compiler;

import com.telrator.cdms.services.parser.Selectable;
import com.telrator.cdms.services.parser.VariableSelectable;
import com.telrator.cdms.services.parser.sqlscript.FetchStatement;
import com.telrator.cdms.services.parser.sqlscript.ScriptResolutionContext;
import com.telrator.cdms.services.parser.sqlscript.ScriptStatement;
import com.telrator.cdms.services.parser.sqlscript.SqlScriptProcedure;
import com.telrator.server.script.ScriptProcedure;
import com.telrator.server.script.steps.FetchStep;
import com.telrator.server.script.steps.ScriptStep;

import java.util.ArrayList;
import java.util.List;

public class FetchStepCompiler extends StepCompiler {

    @Override
    public ScriptStep compileStep(
            final ScriptProcedure procedure,
            final SqlScriptProcedure parsedScript,
            final ScriptResolutionContext context,
            final ScriptStatement statement)
    {
        FetchStatement fetch = (FetchStatement) statement;

        FetchStep step = new FetchStep();
        step.setRootProcedure(procedure);
        step.setLineNumber(statement.getParsedLineNumber());
        step.setFetchOrientation(fetch.getOrientation());
        VariableSelectable cursorVar = fetch.getCursorVariable();
        // Only the cursor variable's root index is stored on the step, not its full index data.
        step.setCursorIndex(cursorVar.getRootIndex());

        //Get the targets
        Selectable[] array = fetch.getTargets();
        int size = array.length;
        // Raw list in which position j holds whatever getIndexes returns for target j, so the
        // order matches the order of the targets.
        List indexes = new ArrayList<>();
        for(int j = 0;j < size;j++) {
            // Every target must be a VariableSelectable, or this cast throws ClassCastException.
            // An empty target array leaves the list empty.
            VariableSelectable targetVar = (VariableSelectable) array[j];
            indexes.add(targetVar.getIndexes());
        }
        step.setTargetVarIndexes(indexes);
        return step;
    }

}
