package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.Column;
import com.telrator.cdms.services.parser.Insert;
import com.telrator.cdms.services.parser.Literal;
import com.telrator.cdms.services.parser.ParserException;
import com.telrator.cdms.services.parser.QueryExpression;
import com.telrator.cdms.services.parser.Resolver;
import com.telrator.cdms.services.parser.Selectable;
import com.telrator.cdms.services.parser.Table;
import com.telrator.cdms.services.parser.VariableSelectable;
import com.telrator.common.CompositeException;
import com.telrator.common.script.ScriptException;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.Value;
import com.telrator.data.ValueFactory;
import com.telrator.data.internal.TreeValue;
import com.telrator.server.script.util.ScriptDataType;
import com.telrator.server.script.util.ScriptDataTypeFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Resolves INSERT in a script. A target with a path or schema, or a plain name that resolves to a
 * view, procedure or table, is a regular insert. A plain name bound to a local variable of the
 * pipe type becomes a piped insert into that variable.
 */
public class InsertStatementResolver extends StatementResolver
{

  @Override
  public void resolve(SqlScriptProcedure proc, ScriptResolutionContext context,
                      ScriptStatement st, ScriptStatement parent, ScriptStatement nextSt)
                      throws CompositeException {
    InsertStatement insertSt = (InsertStatement)st;
    Insert insert = insertSt.getInsert();

    // Check whether the target is a plain name that may be a local variable.
    final Table t = insert.getTable();
    // A slashed or schema-qualified name can never be a local variable, so no variable lookup is
    // done.
    if (t.hasSlashedName() || t.hasSchemaString()) {
      // Not piped
      Resolver r  = context.getResolver();

      // Attempt to resolve single values insert, but it's okay to fail.
      try {
        // Any failure here is swallowed, and resolution continues with insert.resolve below.
        resolveSingleRow(insert, context);
      } catch (CompositeException e)  {
        // We can't resolve the query or resolve the values, so don't bother.
      }
      insert.resolve(r);

      int index = context.addHiddenCursor();
      insertSt.setPipeIndex(index);
      return;
    }

    // See if we have a local variable or maybe a view/procedure/table
    String name = t.getName();
    // Both lookups always run, so a name that is both a variable and a view, procedure or table is
    // rejected rather than one being chosen.
    VariableSelectable v = context.getScopedVariable(null, name, t);   // variable?
    String[] array = context.resolveUnresolvedTable(name, t);          // view, proc, table?
    if (v == null) {
      if (array != null) {  // no local variable
        // Convert to an unresolved table
        String[] newArray = new String[array.length+1];
        // The bare name is appended to the resolved path. For example, {"a","b"} with name "t"
        // becomes {"a","b","t"}.
        newArray[array.length] = t.getName();
        System.arraycopy(array, 0, newArray, 0, array.length);
        t.setSlashedName(newArray);

        Resolver r  = context.getResolver();

        // Attempt to resolve single values insert, but it's okay to fail.
        try {
          resolveSingleRow(insert, context);
        } catch (CompositeException e)  {
          // We can't resolve the query or resolve the values, so don't bother.
        }
        insert.resolve(r);

        int index = context.addHiddenCursor();
        insertSt.setPipeIndex(index);
        return;
      }
      throw new ScriptException( 1910034, name,
                                          new Integer(st.getParsedLineNumber()),
                                          proc.getName(), "");
    } else {
      if (array != null) {
        ScriptException se = new ScriptException( 1910082, t.getName() ,
                                                           new Integer(t.getParsedLineNumber()),
                                                           new Integer(t.getParsedColumnNumber()),
                                                           proc.getName(), "");
        throw se;
      }
    }

    // verify datatype is pipe/table (only source supported)
    int baseType = v.getDataType().getBaseType();
    int subType = v.getDataType().getSubType();
    // Only base type 4098 with sub type 4229 is accepted. Any other variable type gets the same
    // error as an unknown name.
    if (! (baseType == 4098 && subType == 4229)) {
      ScriptException se = new ScriptException( 1910034, name,
                                                new Integer(st.getParsedLineNumber()),
                                                proc.getName(), "");
      throw se;
    }
    insertSt.setPipedInsert(true);
    insertSt.setPipeIndex(v.getRootIndex());

    // resolve insert datatype
    List columnList = insert.getColumns();
    int columnSize = columnList.size();

    // build row element list
    RecordDataType rdt = (RecordDataType)v.getDataType(); // datatype of pipe/table
    // Element 3 of the pipe's datatype is read as the row type, and its elements are the
    // insertable fields.
    RecordDataType rowTypeRDT = (RecordDataType)rdt.getElement(3).getDataType();
    RecordElement[] elements = rowTypeRDT.getElements();  // elements of pipe

    // With no column list, every pipe field is targeted in declaration order. The loop below reads
    // these columns back through columnList, so that list must reflect the added columns.
    if (columnSize == 0) {  // unspecified columns list
      // add columns
      for (RecordElement e : elements)
        insert.addColumn(new Column(e.getName()));

      columnSize = elements.length;
    }

    Column c;
    String fieldName;
    int[] fieldArray = new int[columnSize];
    DataType[] dataTypeArray = new DataType[columnSize];

    // Validate column names used
    Set duplicates = (columnSize > 1) ? new HashSet() : Collections.EMPTY_SET;
    for (int j=0; j<columnSize; ++j) {
      c = (Column)columnList.get(j);

      fieldName = c.getName();
      boolean found = false;
      int index = -1;
      // Column names match pipe fields case-insensitively, and the first match wins.
      for (int k=0; k<elements.length; ++k) {
        if (fieldName.equalsIgnoreCase(elements[k].getName())) {
          found = true;
          index = k;
          break;
        }
      }

      if (!found)
        throw new ScriptException( 1910104, fieldName,
                                                    new Integer(c.getParsedLineNumber()),
                                                    new Integer(c.getParsedColumnNumber()),
                                                    proc.getName(), "");
      // Maps insert position j to a pipe field index. For example, fields (id, name, qty) with
      // columns (qty, id) give {2, 0}.
      fieldArray[j] = index;
      dataTypeArray[j] = elements[index].getDataType();

      // check for duplicates
      if (columnSize > 1) {
        int size = duplicates.size();
        duplicates.add(fieldName.toLowerCase()); // case-insensitive
        if (size == duplicates.size())
          throw new ScriptException( 1910105, fieldName,
                                                     new Integer(c.getParsedLineNumber()),
                                                     new Integer(c.getParsedColumnNumber()),
                                                     proc.getName(), "");
      }
    }
    insertSt.setPipeFieldColumnIndexes(fieldArray);

    // resolve insert query or values
    Resolver r;
    ScriptDataType sdt;
    if (insert.hasQueryExpression()) {  // insert query
      QueryExpression expression = insert.getQueryExpression();

      r = context.getResolver();
      expression.resolve(r);

      // The select list must match the column list in length. Types are then checked position by
      // position against the target fields, and the query is left unchanged.
      Selectable[] selectables = expression.getSelectables();

      // check expression size matches insert column list
      if (columnSize != selectables.length)
        throw new ScriptException( 1910035, Integer.valueOf(columnSize), Integer.valueOf(selectables.length),
                                                                            Integer.valueOf(expression.getParsedLineNumber()),
                                                                            proc.getName(), "");

      // verify datatypes match (type checking)
      for (int j=0; j<selectables.length; ++j) {
        boolean status = DataTypeComparator.canInsertInto(dataTypeArray[j], selectables[j].getDataType());

        if (!status) {
          c = (Column)columnList.get(j);
          throw new ScriptException( 1910004,
                                      ScriptDataType.getBestScriptDataTypeName(selectables[j].getDataType()),
                                      ScriptDataType.getBestScriptDataTypeName(dataTypeArray[j]),
                                      proc.getName(),
                                      new Integer(c.getParsedLineNumber()),
                                      new Integer(c.getParsedColumnNumber()), "");
        }
      }

      // The hidden unnamed cursor gets the pipe's full row type, not only the listed columns. Its
      // index is stored on the statement.
      sdt = ScriptDataTypeFactory.createCursorDataType(null,rowTypeRDT);
      int cursorIndex = context.addCursor(null, sdt, st.getParsedLineNumber(), false, 1);
      context.addHiddenCursorIndex(cursorIndex);
      insertSt.setCursorIndex(cursorIndex);

    } else if (insert.isHasDefaultValuesClause()) { // insert default values - UNSUPPORTED

      throw new UnsupportedOperationException();

    } else {  // insert values

      // Attempt to expand single record-typed values into their columns.
      try {
        // Expansion runs before the count check, so a single record value can stand for a whole
        // row. For example, VALUES(r) where r has three elements matches three columns.
        resolveSingleRow(insert, context);
      } catch (CompositeException e)  {
        // We can't resolve the query or resolve the values, so don't bother.
      }

      // resolve values
      Iterator iterator = insert.getValues().iterator();
      while (iterator.hasNext()) {
        List list = (List)iterator.next();

        // check column count matches insert column list
        if (list.size() != dataTypeArray.length)
          throw new ScriptException( 1910035, new Integer(dataTypeArray.length), new Integer(list.size()),
                                                                      new Integer(st.getParsedLineNumber()), proc.getName(), "");

        ListIterator it2 = list.listIterator();
        // z stays within dataTypeArray because each row's size was just checked against it.
        int z = 0;
        while (it2.hasNext()) {
          Selectable original = (Selectable)it2.next();
          Selectable selectable = super.resolveSelectable(original, context);
          DataType dt1 = selectable.getDataType();
          DataType dt2 = dataTypeArray[z++];

          // type check - shouldn't change literal values
          boolean status = DataTypeComparator.canInsertInto(dt2, dt1);
          if (!status) {
            Object[] params = { ScriptDataType.getBestScriptDataTypeName(dt1),
                                ScriptDataType.getBestScriptDataTypeName(dt2),
                                new Integer(original.getParsedLineNumber()),
                                new Integer(original.getParsedColumnNumber()) };
            throw new ParserException(2902130, params);
          }
          // The resolved value replaces the original in the row list.
          it2.set(selectable);
        }
      }
    }
  }

  /**
   * Replaces each single-value row whose value resolves to a record-typed variable or literal with one value
   * per record element: a column on the variable, or a copy of the literal's element value. Does nothing for
   * inserts with a query expression or a default values clause.
   *
   * @param insert The insert statement whose values are expanded.
   * @param context The resolution context.
   * @throws CompositeException If a value can't be resolved.
   */
  private void resolveSingleRow(Insert insert, ScriptResolutionContext context)
    throws CompositeException {
    if (insert.isHasDefaultValuesClause() || insert.hasQueryExpression()) {
      return;
    }

    // Resolve values.
    Iterator it = insert.getValues().iterator();
    while (it.hasNext()) {
      List values = (List)it.next();
      // Only rows with exactly one value, written as a plain column reference, are candidates.
      // Every other row is left as it is.
      if (values.size()!=1) {
        continue;
      }
      Selectable s = (Selectable)values.get(0);
      if (!(s instanceof Column)) {
        continue;
      }
      Selectable selectable = resolveSelectable(s, context);
      VariableSelectable v = null;
      Literal l = null;
      if (selectable instanceof VariableSelectable) {
        v = (VariableSelectable)selectable;
      } else if (selectable instanceof Literal) {
        l = (Literal)selectable;
      }

      // only record-typed values are expanded
      int baseType = selectable.getDataType().getBaseType();
      if (baseType != 4098) {
        continue;
      }

      RecordDataType targetRdt = (RecordDataType)selectable.getDataType();
      RecordElement[] targetElements = targetRdt.getElements();

      // clear previous values
      values.clear();

      // The row list is rebuilt in place. Its single entry is replaced by one entry per element of
      // the value's type, in element order.
      Column c = (Column)s;

      // create slashed columns or literal from record values
      for (int k=0; k<targetElements.length; ++k) {
        Selectable output = null;

        // A literal contributes its k-th element value as a new literal. A variable contributes a
        // column named after the element, with the variable name as its path plus the label when
        // there is one.
        if (l != null) {
          TreeValue tree = (TreeValue)l.getIafValue();
          Value value = ValueFactory.copyValue(tree.getValue(k));
          Literal literal = new Literal(value);

          c.cloneSelectable(literal);
          output = literal;
        } else {
          // var with slash path
          Column column = v.hasLabel()
                        ? new Column(targetElements[k].getName(), null, v.getName(), v.getLabel(), null)
                        : new Column(targetElements[k].getName(), null, v.getName());

          c.cloneSelectable(column);
          output = column;
        }

        values.add(output);
      }
    }
  }

}
