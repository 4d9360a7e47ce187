/*
 * Turns a parsed INSERT statement into an executable step. A piped insert becomes an
 * InsertIntoPipeStep whose rows come either from a query expression or from literal VALUES rows.
 * Any other insert becomes a plain SQLStep that carries the whole Insert as its command.
 */
package com.telrator.server.script.compiler;

import com.telrator.cdms.services.parser.Insert;
import com.telrator.cdms.services.parser.Selectable;
import com.telrator.cdms.services.parser.sqlscript.InsertStatement;
import com.telrator.cdms.services.parser.sqlscript.ScriptResolutionContext;
import com.telrator.cdms.services.parser.sqlscript.ScriptStatement;
import com.telrator.cdms.services.parser.sqlscript.SqlScriptProcedure;
import com.telrator.server.script.ScriptProcedure;
import com.telrator.server.script.steps.InsertIntoPipeStep;
import com.telrator.server.script.steps.SQLStep;
import com.telrator.server.script.steps.ScriptStep;
import com.telrator.server.script.util.SQLExpression;
import com.telrator.server.script.util.ValueExpression;

import java.util.Iterator;
import java.util.List;

public class SQLStepInsertCompiler extends StepCompiler {

	@Override
	public ScriptStep compileStep(ScriptProcedure procedure, SqlScriptProcedure parsedScript, ScriptResolutionContext context, ScriptStatement statement) {
		InsertStatement st = (InsertStatement)statement;
		// Piped inserts need a pipe index and target column indexes, so they are built on a
		// different step type from ordinary inserts.
		if (st.isPipedInsert()) {
			InsertIntoPipeStep step = new InsertIntoPipeStep();
			step.setRootProcedure(procedure);
			step.setLineNumber(statement.getParsedLineNumber());
			step.setPipeIndex(st.getPipeIndex());
			step.setColumnIndexes(st.getPipeFieldColumnIndexes());
			Insert insert = st.getInsert();
			// With a query source the rows come from running the query through a cursor, so only
			// the expression and the cursor index are set and no value array is built.
			if (insert.hasQueryExpression()) {
				SQLExpression sqlExpression = new SQLExpression();
				sqlExpression.setCommand(insert.getQueryExpression());
				step.setSqlExpr(sqlExpression);
				step.setCursorIndex(st.getCursorIndex());
			} else {
				ValueExpression[][] array = null;
				List values = insert.getValues();
				// One outer slot per VALUES row, so VALUES (1,2),(3,4) gives array[2][2], with
				// each cell wrapping one Selectable.
				array = new ValueExpression[values.size()][];
				int i = 0;
				for (Iterator iter = values.iterator(); iter.hasNext();) {
					List list = (List) iter.next();
					int size = list.size();
					// i is advanced here, so array[i-1] in the inner loop refers to the row just
					// allocated.
					array[i++] = new ValueExpression[size];
					for (int k=0; k<size; k++) {
						array[i-1][k] = new ValueExpression((Selectable)list.get(k));
					}
				}
				step.setValueExpressions(array);
			}
			return step;
		}

		SQLStep step = new SQLStep();
		step.setRootProcedure(procedure);
		step.setLineNumber(statement.getParsedLineNumber());
		SQLExpression sqlExpression = new SQLExpression();
		sqlExpression.setCommand(st.getInsert());
		step.setSQLExpression(sqlExpression);
		step.setCursorIndex(st.getPipeIndex());

		return step;
	}

}
