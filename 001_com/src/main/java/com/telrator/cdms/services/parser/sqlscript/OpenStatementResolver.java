/*
 * Resolves an OPEN cursor statement. It takes a context snapshot, finds the named cursor in scope
 * (optionally label-qualified) and attaches it to the statement. It then resolves whichever source
 * the OPEN supplies: a query expression, checked against the cursor's declared row type, or a
 * value expression. A cursor that can't be found gives error 1910012.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.QueryExpression;
import com.telrator.cdms.services.parser.Resolver;
import com.telrator.cdms.services.parser.Selectable;
import com.telrator.cdms.services.parser.VariableSelectable;
import com.telrator.common.CompositeException;
import com.telrator.common.script.ScriptException;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.server.script.util.ScriptDataType;

public class OpenStatementResolver extends StatementResolver
{

  @Override
  public void resolve(SqlScriptProcedure proc, ScriptResolutionContext context, ScriptStatement st,
                      ScriptStatement parent, ScriptStatement nextSt) throws CompositeException {
    OpenStatement openSt = (OpenStatement)st;

    // add snapshot
    context.addSnapShot(openSt);

    // verify cursor exists
    VariableSelectable variable;
    variable = context.getScopedCursor(openSt.getLabelName(), openSt.getCursorName(), openSt);

    if (variable == null) {
      String name = openSt.getCursorName();
      String label = openSt.getLabelName();
      // The error name is label-qualified, so label L1 with cursor c is reported as "L1.c".
      if (label != null)
        name = label + "." + name;
      throw new ScriptException( 1910012, name,
                                          new Integer(openSt.getParsedLineNumber()),
                                          proc.getName(), "");
    }

    // set variable
    openSt.setCursorVariable(variable);

    if (openSt.hasQueryExpression()) {
      QueryExpression query = openSt.getQueryExpression();

      // Procedure and view expansion are changed only in dependency-collection mode.
      if (context.isCollectDependencies()) {
        query.setExpandProcedures(false); // don't expand procedures
        query.setExpandViewSetting(-1);
      }
      Resolver r  = context.getResolver();
      query.resolve(r);

      // verify datatype is compatible with query (optional)
      RecordDataType dt = (RecordDataType)variable.getDataType();
      // The declared row type is element type 3 of the cursor variable's record type.
      dt = (RecordDataType)dt.getElementType(3);
      // A row type with no elements skips checking, so any query shape is accepted.
      if (dt.getNumElements() > 0) {
        int size = dt.getNumElements();
        // A count mismatch, such as a cursor declared with 2 columns opened on a query selecting
        // 3, throws 1910050.
        if (size != query.selectableSize())
          throw new ScriptException(1910050, variable.getName(), proc.getName(),
                                             new Integer(st.getParsedLineNumber()),
                                             new Integer(st.getParsedColumnNumber()), "");

        // check types match select but don't change anything
        RecordElement[] elements = dt.getElements();
        Selectable[] selectables = query.getSelectables();
        for (int j=0; j<elements.length; ++j) {
          // Columns are compared by position using isAssignableFrom; this only verifies types and
          // leaves the selectables unchanged.
          boolean bool = DataTypeComparator.isAssignableFrom(elements[j].getDataType(),selectables[j].getDataType());
          if (!bool) {
            throw new ScriptException(1910051,
                                       ScriptDataType.getBestScriptDataTypeName(selectables[j].getDataType()),
                                       variable.getName(), elements[j].getName(), proc.getName(),
                                       new Integer(st.getParsedLineNumber()),
                                       new Integer(st.getParsedColumnNumber()), "");
          }
        }
      }
    } else if (openSt.hasValueExpression()) {
      Selectable s = openSt.getValueExpression();
      // Resolution may return a different selectable, so it is stored back on the statement.
      s = super.resolveSelectable(s, context);
      openSt.setValueExpression(s);
    }

  }

}
