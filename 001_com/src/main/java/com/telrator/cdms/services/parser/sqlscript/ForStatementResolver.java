/*
 * Resolves a FOR loop during script resolution. It builds a record type for the loop variable from
 * either an inline cursor query or a named cursor already in scope, then registers a hidden cursor
 * and the loop variable with the context. After that it takes a snapshot and resolves the body
 * statements in order. Entering and exiting the FOR context brackets all of this, so the body is
 * resolved after the loop variable exists. Column names must be non-empty and unique ignoring
 * case, or a ScriptException is thrown.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.Column;
import com.telrator.cdms.services.parser.NonJoinQueryExpression;
import com.telrator.cdms.services.parser.QueryExpression;
import com.telrator.cdms.services.parser.Resolver;
import com.telrator.cdms.services.parser.Selectable;
import com.telrator.cdms.services.parser.VariableSelectable;
import com.telrator.common.CompositeException;
import com.telrator.common.script.ScriptException;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.server.script.util.ScriptDataType;
import com.telrator.server.script.util.ScriptDataTypeFactory;

import java.util.HashSet;
import java.util.Set;

public class ForStatementResolver extends StatementResolver
{

  @Override
  public void resolve(SqlScriptProcedure proc, ScriptResolutionContext context, ScriptStatement st,
                      ScriptStatement parent, ScriptStatement nextSt) throws CompositeException {
    // The cast requires st to be a ForStatement; any other statement type fails with
    // ClassCastException.
    ForStatement forSt = (ForStatement)st;

    // add context info
    context.enterForStatement(forSt);

    // resolve cursor query
    if (forSt.hasCursorSpecification()) {
      QueryExpression expression = forSt.getCursorSpecification();

      Resolver r = context.getResolver();
      // Procedure and view expansion are changed only in dependency-collection mode; otherwise the
      // query resolves with its existing settings.
      if (context.isCollectDependencies()) {
        expression.setExpandProcedures(false); // don't expand procedures
        expression.setExpandViewSetting(-1);
      }
      // The query must be resolved first, because the names and data types of its selectables are
      // read below to build both record types.
      expression.resolve(r);

      // build loop variable datatype
      String loopName = forSt.getLoopVariableName();
      // dt becomes the loop variable's type and rdt the hidden cursor's row type; the loop below
      // gives both the same elements in the same order.
      RecordDataType dt = DataTypeFactory.createTreeDataType(loopName);

      //create base rdt for cursor
      RecordDataType rdt = DataTypeFactory.createTableDataType("forCursor");

      // verify select columns have names and are unique
      Selectable[] array = expression.getSelectables();
      Set uniqueNames = new HashSet();
      for (int j=0; j<array.length; ++j) {
        String name;
        // An alias always wins; otherwise only plain columns and set selectables supply their own
        // name. Any other unaliased expression gets null and fails with 1910043, so in "SELECT x
        // AS A, y, x+1" only x+1 fails.
        if (array[j].hasAlias())
          name = array[j].getAlias();
        else if (array[j] instanceof Column || array[j] instanceof NonJoinQueryExpression.SetSelectable)
          name = array[j].getName();
        else
          name = null;

        if (name == null || name.equals(""))
          throw new ScriptException( 1910043, new Integer(forSt.getParsedLineNumber()),
                                              new Integer(forSt.getParsedColumnNumber()), proc.getName(), "");

        // A duplicate is detected when add leaves the set size unchanged. For columns "Id" then
        // "ID", the size is 1 before the second add and still 1 after it, so 1+1 != 1 throws
        // 1910044.
        int size = uniqueNames.size();
        uniqueNames.add(name.toLowerCase());  // unique names are case-insensitive
        if (size+1 != uniqueNames.size())
          throw new ScriptException( 1910044, name, new Integer(array[j].getParsedLineNumber()),
                                                    new Integer(array[j].getParsedColumnNumber()),
                                                    proc.getName(), "");

        rdt.addElement(name, array[j].getDataType(), (byte) 1);
        dt.addElement(name, array[j].getDataType(), (byte) 1);
      }

      // The cursor is created without a name, and its index is stored both as a hidden index in
      // the context and on the statement.
      ScriptDataType sdt = ScriptDataTypeFactory.createCursorDataType(null,rdt);
      int cursorIndex = context.addCursor(null, sdt, st.getParsedLineNumber(), false, 1);
      context.addHiddenCursorIndex(cursorIndex);
      forSt.setHiddenCursorIndex(cursorIndex);

      // In this branch the loop variable is registered after the hidden cursor.
      int index = context.addVariable(loopName, dt, forSt.getParsedLineNumber(), forSt.getParsedColumnNumber());
      forSt.setLoopVariableIndex(index);
    } else {
      // A named cursor is looked up by label and name in the current scope; if none is found, the
      // result is null and error 1910012 follows.
      VariableSelectable v = context.getScopedCursor(forSt.getCursorLabelName(), forSt.getCursorName(), forSt);
      if (v == null) {
        String name = forSt.getCursorName();
        throw new ScriptException(1910012, name, new Integer(forSt.getParsedLineNumber()), proc.getName(), "");
      }
      forSt.setCursorSelectable(v);

      // build loop variable datatype using column names
      ScriptDataType sdt = (ScriptDataType)v.getDataType();
      // The row record type is element type 3 of the cursor's script data type.
      RecordDataType rdt = (RecordDataType)sdt.getElementType(3);
      RecordDataType dt = DataTypeFactory.createTreeDataType(forSt.getLoopVariableName());
      RecordElement[] elements = rdt.getElements();

      // verify select columns have names and are unique
      Set uniqueNames = new HashSet();
      // The declared cursor's elements are checked with the same name rules, but the errors are
      // 1910045 and 1910046, which also carry the cursor name.
      for (int j=0; j<elements.length; ++j) {
        String name = elements[j].getName();
        if (name == null || name.equals(""))
          throw new ScriptException( 1910045, forSt.getCursorName(),
                                              new Integer(forSt.getParsedLineNumber()),
                                              new Integer(forSt.getParsedColumnNumber()),
                                              proc.getName(), "");

        int size = uniqueNames.size();
        uniqueNames.add(name.toLowerCase());  // unique names are case-insensitive
        if (size+1 != uniqueNames.size())
          throw new ScriptException( 1910046, forSt.getCursorName(), name,
                                              new Integer(forSt.getParsedLineNumber()),
                                              new Integer(forSt.getParsedColumnNumber()),
                                              proc.getName(), "");

        dt.addElement(name, elements[j].getDataType(), (byte) 1);
      }

      // Here the loop variable is added before the hidden cursor, which is built from the cursor's
      // own script data type, the reverse of the query branch.
      int index = context.addVariable(forSt.getLoopVariableName(), dt,
                                      forSt.getParsedLineNumber(), forSt.getParsedColumnNumber());
      forSt.setLoopVariableIndex(index);

      forSt.setHiddenCursorIndex(context.addHiddenCursor(sdt));
    }

    // snapshot
    context.addSnapShot(forSt);

    if (forSt.hasStatements()) {
      ProcedureStatement[] statements = forSt.getStatements();
      for (int z=0; z<statements.length; ++z) {
        ProcedureStatement statement = statements[z];
        // A resolver is chosen per statement type; each gets the FOR as parent and the next
        // statement as lookahead, or null for the last one.
        StatementResolver declaresResolver = StatementResolver.getStatementResolver(statement);
        declaresResolver.resolve(proc, context, statement, forSt, (z+1 < statements.length) ? statements[z+1] : null);
      }
    }

    // clear context info
    context.exitForStatement();

  }

}
