/*
 * Compiles a single-row SELECT ... INTO statement into a SelectIntoStep. The query becomes the
 * step's SQL expression, and the INTO targets become a list of variable indexes, one entry per
 * target in the order they were written.
 */
package com.telrator.server.script.compiler;

import com.telrator.cdms.services.parser.Selectable;
import com.telrator.cdms.services.parser.VariableSelectable;
import com.telrator.cdms.services.parser.sqlscript.ScriptResolutionContext;
import com.telrator.cdms.services.parser.sqlscript.ScriptStatement;
import com.telrator.cdms.services.parser.sqlscript.SelectSingleRowStatement;
import com.telrator.cdms.services.parser.sqlscript.SqlScriptProcedure;
import com.telrator.server.script.ScriptProcedure;
import com.telrator.server.script.steps.ScriptStep;
import com.telrator.server.script.steps.SelectIntoStep;
import com.telrator.server.script.util.SQLExpression;

import java.util.ArrayList;
import java.util.List;

public class SelectIntoStepCompiler extends StepCompiler {

	public  ScriptStep compileStep(ScriptProcedure procedure, SqlScriptProcedure parsedScript, ScriptResolutionContext context, ScriptStatement statement) {
		SelectSingleRowStatement st = (SelectSingleRowStatement)statement;

		SelectIntoStep step = new SelectIntoStep();
		step.setRootProcedure(procedure);
		step.setLineNumber(statement.getParsedLineNumber());
		SQLExpression sqlExpression = new SQLExpression();
		sqlExpression.setCommand(st.getQuery());
		step.setSQLExpression(sqlExpression);

		// Every target must be a VariableSelectable; the cast throws ClassCastException for
		// anything else.
		Selectable[] targets = st.getTargets();
		List indexes = new ArrayList();
		for (int i = 0; i < targets.length; i++) {
			VariableSelectable v = (VariableSelectable)targets[i];
			// Each list entry is whatever getIndexes returns for that target, so with INTO a, b
			// the list holds a's indexes at position 0 and b's at position 1.
			indexes.add(v.getIndexes());
		}

		step.setTargetVarIndexes(indexes);
		step.setCursorIndex(st.getCursorIndex());
		
		return step;
	}

}
