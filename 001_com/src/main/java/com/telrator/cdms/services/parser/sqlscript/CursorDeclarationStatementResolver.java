/*
 * Resolves a cursor declaration into a cursor data type, registers it with the context and stores
 * the returned index on the declaration. The row type comes from one of three sources. A query the
 * cursor is declared over supplies its columns and makes the cursor static. A declared record type
 * has its elements validated and resolved. Any other named type must resolve to a record and is
 * copied into a new table type named after the cursor. With none of these the row type stays null.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.Column;
import com.telrator.cdms.services.parser.NonJoinQueryExpression;
import com.telrator.cdms.services.parser.ParserUtil;
import com.telrator.cdms.services.parser.QueryExpression;
import com.telrator.cdms.services.parser.Resolver;
import com.telrator.cdms.services.parser.Selectable;
import com.telrator.common.CompositeException;
import com.telrator.common.script.ScriptException;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.internal.AbstractDataType;
import com.telrator.server.script.util.ScriptDataType;
import com.telrator.server.script.util.ScriptDataTypeFactory;

import java.util.HashSet;
import java.util.Set;

public class CursorDeclarationStatementResolver extends StatementResolver {

    @Override 
    public void resolve(final SqlScriptProcedure proc, final ScriptResolutionContext context,
            final ScriptStatement st, final ScriptStatement parent, 
            final ScriptStatement nextSt) throws CompositeException {
    	final CursorDeclarationStatement cursor = (CursorDeclarationStatement)st;
        RecordDataType rdt = null;

        final boolean isStatic = cursor.hasCursorSpecification();
        if (isStatic) {
            final QueryExpression query = cursor.getCursorSpecification();
            // When collecting dependencies, procedure expansion is turned off and the view
            // expansion setting is set to -1 before the query is resolved.
            if (context.isCollectDependencies()) {
                query.setExpandProcedures(false);
                query.setExpandViewSetting(-1);
            }

            final Resolver r = context.getResolver();
            query.resolve(r);
            // A column's name is its alias if present, else the own name of a plain column or set
            // selectable, else null. For example SELECT a, b AS x, a+1 yields elements a, x and
            // one unnamed element.
            rdt = DataTypeFactory.createTableDataType(cursor.getName());
            final Selectable [] array = query.getSelectables();
            for (int j=0; j<array.length; ++j) {
                final String name;
                if (array[j].hasAlias())
                	name = array[j].getAlias();
                else if (array[j] instanceof Column || array[j] instanceof NonJoinQueryExpression.SetSelectable)
                    name = array[j].getName();
                else
                	name = null;
                rdt.addElement(name, array[j].getDataType(), (byte) 1);
            }
        }
        else if (cursor.hasDataType()) {
            DataType dt = cursor.getDatatype();
            if (dt instanceof RecordDataType) {
                rdt = (RecordDataType)dt;
                final RecordElement [] array = rdt.getElements();
                final Set set = new HashSet();
                // Element names must be unique regardless of case, so fields Id and ID raise
                // 1910056; an add that leaves the set's size unchanged marks the repeat.
                for (int k=0; k<array.length; ++k) {
                    final int size = set.size();
                    set.add(array[k].getName().toLowerCase());
                    if (size == set.size())
                    	throw new ScriptException(1910056,
                    			cursor.getName(), array[k].getName(), proc.getName(),
                    			new Integer(st.getParsedLineNumber()), 
                    			new Integer(st.getParsedColumnNumber()), "");
    
                    // Each element type is resolved through the context with true. An unresolved
                    // type raises the unknown-type error, and a resolved one replaces the
                    // element's declared type.
                    final DataType d = context.filterDataType(array[k].getDataType(), true);
                    if (d == null)
                    	throw ScriptResolutionContext.throwUnknownUDT(array[k].getDataType(), proc);
                    // these element base types are rejected for cursor columns
                    if (d.getBaseType() == 4098 ||
                            d.getBaseType() == 4097 ||
                            d.getBaseType() == 4100) {
                        // The default arm cannot be reached because the enclosing test admits only
                        // these three base types; each one maps to its own error, placed at the
                        // element type's own position.
                        int error = -1;
                        switch (d.getBaseType()) {
                        case 4097: error = 1910088; break;
                        case 4098: error = 1910089; break;
                        case 4100: error = 1910097; break;
                        default: throw new IllegalArgumentException();
                        }
                        final AbstractDataType adt = (AbstractDataType)array[k].getDataType();
                        throw new ScriptException(error, array[k].getName(),
                        		dt.getName(), new Integer(adt.getParsedLineNumber()),
                        		new Integer(adt.getParsedColumnNumber()), proc.getName(), "");
                    }
                    array[k].setDataType(d);
                }
            }
            else {
                // A named type is resolved with false, must have base type 4098 and contain no
                // array type, and only then is cast to RecordDataType.
                dt = context.filterDataType(dt, false);
                if (dt == null)
                	throw ScriptResolutionContext.throwUnknownUDT(cursor.getDatatype(), proc);
                if (dt.getBaseType() != 4098) {
                    throw new ScriptException(1910053,
                    			cursor.getName(), cursor.getDatatype().getName(),
                    			proc.getName(), new Integer(st.getParsedLineNumber()), 
                    			new Integer(st.getParsedColumnNumber()), "");
                }
                if (ParserUtil.containsArrayDataType(dt)) {
                	throw new ScriptException(1910096,
                			new Integer(st.getParsedLineNumber()), 
                			new Integer(st.getParsedColumnNumber()), proc.getName(), "");
                }

                rdt = (RecordDataType)dt;
                // Elements are copied by name and type into a new table type, so the cursor's row
                // type carries the cursor's name.
                final RecordDataType out = DataTypeFactory.createTableDataType(cursor.getName());
                final int size = rdt.getNumElements();
                for (int j=0; j<size; ++j) {
                    final RecordElement element = rdt.getElement(j);
                    out.addElement(element.getName(), element.getDataType(), (byte) 1);
                }
                
                rdt = out;
            }
        }

        final ScriptDataType sdt = ScriptDataTypeFactory.createCursorDataType(cursor.getName(), rdt);

        // The index returned by addCursor is kept on the declaration for the statements that use
        // the cursor.
        final int index = context.addCursor(cursor.getName(), sdt,
            cursor.getParsedLineNumber(), isStatic, cursor.getParsedColumnNumber());
        cursor.setIndex(index);
    }
}
