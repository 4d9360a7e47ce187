/*
 * Resolves a single-row SELECT INTO. The query is resolved, each INTO target is bound to a
 * writable variable whose type can take the value selected at the same position, and a hidden
 * cursor is registered in the context. That cursor's row type lists the selected value types, and
 * its index is stored on the statement.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.CollectionColumn;
import com.telrator.cdms.services.parser.Column;
import com.telrator.cdms.services.parser.Resolver;
import com.telrator.cdms.services.parser.Select;
import com.telrator.cdms.services.parser.Selectable;
import com.telrator.cdms.services.parser.VariableSelectable;
import com.telrator.common.CompositeException;
import com.telrator.common.script.ScriptException;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.server.script.util.ScriptDataType;
import com.telrator.server.script.util.ScriptDataTypeFactory;

public class SelectSingleRowStatementResolver extends StatementResolver {

	@Override
	public void resolve(SqlScriptProcedure proc, ScriptResolutionContext context, ScriptStatement st, ScriptStatement parent, ScriptStatement nextSt) throws CompositeException {

		SelectSingleRowStatement selectStatement = (SelectSingleRowStatement)st;

		Resolver r = context.getResolver();
		Select select = selectStatement.getQuery();
		// While dependencies are being collected, the query is resolved with procedure expansion
		// turned off and its view-expansion setting changed before select.resolve runs.
		if (context.isCollectDependencies()) {
            select.setExpandProcedures(false);
            select.setExpandViewSetting(-1);
        }
		select.resolve(r);

		Selectable [] targets = selectStatement.getTargets();
		// Selected values and targets pair up by position, so their counts must match. For
		// example, two selected columns into one variable gives 2 against 1 and fails with
		// 1910002.
		if (select.selectableSize() != targets.length) {
			// 1910002 The number of selection expressions is incompatible with the number of target variables.
			throw new ScriptException(1910002, proc.getName(), new Integer(st.getParsedLineNumber()), new Integer(st.getParsedColumnNumber()), "");
		}

		RecordDataType rdt = DataTypeFactory.createTableDataType(null);
		for(int j = 0; j < targets.length; j++) {

			// Each target is handled as a Column. A collection column goes through the shared
			// selectable resolution, and any other target is looked up as a scoped variable, with
			// the schema part used only when one was written.
			Column c = (Column)targets[j];

			VariableSelectable v = null;
			if (c instanceof CollectionColumn) {
				v = (VariableSelectable)super.resolveSelectable((Selectable)c, context);
			}
			else {
				v = (c.hasSchemaString()) ? context.getScopedVariable(c.getSchema(), c.getTable(), c.getName(), c) : context.getScopedVariable(c.getTable(), c.getName(), c);
			}
			if (v == null) {
				//  1910003 Cannot find variable or column
				throw new ScriptException(1910003, c.getName(), proc.getName(), new Integer(c.getParsedLineNumber()), new Integer(c.getParsedColumnNumber()), "");
			}

			if (v.isConstant()) {
				// 1910077 Assignment to a constant is not allowed.
				throw new ScriptException(1910077, c.getName(), new Integer(c.getParsedLineNumber()), new Integer(c.getParsedColumnNumber()), proc.getName(), "");
			}

			if (v.isInParameter()) {
				// 1910078 Assignment to an IN parameter is not allowed.
				throw new ScriptException(1910078, v.getName(), new Integer(st.getParsedLineNumber()), new Integer(st.getParsedColumnNumber()), proc.getName(), "");
			}

			// The resolved variable replaces the parsed target before the type check, so it is
			// already stored when a type error is thrown.
			selectStatement.setTarget(j, v);

			Selectable selectable = select.getSelectable(j);
			// Compatibility is checked as the target variable's type receiving the type of the
			// selectable at the same index j.
			boolean bool = DataTypeComparator.canAssignInto(v.getDataType(), selectable.getDataType());
			if (!bool) {
				//  1910004 Cannot assign value of this type to the variable or column
				String type = ScriptDataType.getBestScriptDataTypeName(selectable.getDataType());
				throw new ScriptException(1910004, type, v.getName(), proc.getName(), new Integer(c.getParsedLineNumber()), new Integer(c.getParsedColumnNumber()), "");
			}

			// Each selected value type becomes one row element, in select-list order, so the
			// cursor row has exactly as many elements as there are targets.
			rdt.addElement("foo" + j, selectable.getDataType(), (byte) 1);
		}

		ScriptDataType sdt = ScriptDataTypeFactory.createCursorDataType(null, rdt);

		// The cursor is added without a name and is also marked as hidden in the context, and its
		// index is kept on the statement.
		int cursorIndex = context.addCursor(null, sdt, st.getParsedLineNumber(), false, 1);
		selectStatement.setCursorIndex(cursorIndex);
		context.addHiddenCursorIndex(cursorIndex);

	}

}
