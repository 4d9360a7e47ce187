/*
 * Validates a TYPE declaration and registers it in the context as a user-defined type under its
 * declared name, together with its public flag and source position.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.common.CompositeException;
import com.telrator.common.script.ScriptException;
import com.telrator.data.DataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;

import java.util.HashSet;
import java.util.Set;

public class TypeDeclarationStatementResolver extends StatementResolver {

	@Override
	public void resolve(SqlScriptProcedure proc, ScriptResolutionContext context, ScriptStatement st, ScriptStatement parent, ScriptStatement nextSt) throws CompositeException {

		TypeDeclarationStatement typeSt = (TypeDeclarationStatement)st;
		String name = typeSt.getName();

		DataType dt = typeSt.getDataType();
		// For the two base types treated as RecordDataType, element names must be unique
		// regardless of case, and these records skip filterDataType. Every other type goes through
		// filterDataType instead.
		if ((dt.getBaseType() == 4098) || (dt.getBaseType() == 4097)) {
	        RecordDataType rdt = (RecordDataType)dt;
	        RecordElement [] array = rdt.getElements();
	        Set set = new HashSet();
	        for(int k = 0; k < array.length; k++) {
	            // A duplicate shows up when adding the lower-cased name leaves the set size
	            // unchanged. For example, elements Id then ID leave the size at 1 after both adds,
	            // so the second one raises 1910057.
	            int size = set.size();
	            set.add(array[k].getName().toLowerCase());
	            if (size == set.size()) {
	                //  1910057 Duplicate column name in user defined type
	                throw new ScriptException(1910057, name, array[k].getName(), proc.getName(), new Integer(st.getParsedLineNumber()),new Integer(st.getParsedColumnNumber()));
	            }
	        }

		}
		else {
			dt = context.filterDataType(dt, true); // UDT errors are thrown immediately
			// A null result means the type could not be filtered. The error then reports the type
			// as written in the declaration, not the filtered one.
			if (dt == null) {
				dt = typeSt.getDataType(); // when cannot filter type
				throw ScriptResolutionContext.throwUnknownUDT(dt, proc); // when cannot filter type
			}
		}

		context.addUDT(name, dt, typeSt.isPublic(), typeSt.getParsedLineNumber(), typeSt.getParsedColumnNumber());
	}

}
