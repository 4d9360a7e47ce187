/*
 * Turns a parsed UPDATE statement into a SQLStep whose command is the statement's Update, tagged
 * with the statement's source line.
 */
package com.telrator.server.script.compiler;

import com.telrator.cdms.services.parser.sqlscript.ScriptResolutionContext;
import com.telrator.cdms.services.parser.sqlscript.ScriptStatement;
import com.telrator.cdms.services.parser.sqlscript.SqlScriptProcedure;
import com.telrator.cdms.services.parser.sqlscript.UpdateStatement;
import com.telrator.server.script.ScriptProcedure;
import com.telrator.server.script.steps.SQLStep;
import com.telrator.server.script.steps.ScriptStep;
import com.telrator.server.script.util.SQLExpression;

public class SQLStepUpdateCompiler extends StepCompiler {

	@Override
	public ScriptStep compileStep(ScriptProcedure procedure, SqlScriptProcedure parsedScript, ScriptResolutionContext context, ScriptStatement statement) {
		UpdateStatement st = (UpdateStatement)statement;

		SQLStep step = new SQLStep();
		step.setRootProcedure(procedure);
		step.setLineNumber(statement.getParsedLineNumber());
		SQLExpression sqlExpression = new SQLExpression();
		sqlExpression.setCommand(st.getUpdate());
		step.setSQLExpression(sqlExpression);
		// The cursor index is copied from the parsed statement; this compiler does not compute one
		// itself.
		step.setCursorIndex(st.getCursorIndex());

		return step;
	}

}
