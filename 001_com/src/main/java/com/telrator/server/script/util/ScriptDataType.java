/*
 * A record data type that also carries a script subtype, so that cursors, exceptions, procedure
 * handles, transactions and pipes are built as structs. createValue picks the value class by
 * subtype, and getBestScriptDataTypeName renders readable names, recursing through row types.
 */
package com.telrator.server.script.util;

import com.telrator.data.DataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.Value;
import com.telrator.data.internal.DataResources;
import com.telrator.data.internal.RecordDataTypeImpl;
import com.telrator.data.types.JdbcDataTypes;

/**
 * Custom script data type.
 * See @link ScriptDataTypeFactory for details.
 */

public class ScriptDataType
extends RecordDataTypeImpl {
	
	// NB: DO NOT CONFUSE THIS WITH A CURSOR BASE TYPE!!! --
    //     A script cursor actually IS defined as a STRUCT --
    //     that consists of the three state 'columns' and the row type.
	

	 public ScriptDataType(String name, int baseType, int subType, int id) {
		
		super(name, baseType, id);
		
		// subType is inherited and is set after the super constructor, which takes only the name,
		// base type and id.
		this.subType = subType;
	}

	
     /**
      * Any subtype outside these five throws, so a ScriptDataType must always be built with one of
      * the script subtypes.
      */
     public Value createValue() {
       switch(subType) {
            case VALUE_SUBTYPE_CURSOR:
            	return new ScriptCursorValue(this);
			case VALUE_SUBTYPE_EXCEPTION:
				return new ScriptExceptionValue(this);
			case VALUE_SUBTYPE_PROC_HANDLE:
				return new ProcedureRequestValue(this);
			case VALUE_SUBTYPE_TRANSACTION:
				return new TransactionValue(this);
			case VALUE_SUBTYPE_PIPE:
				return new ScriptPipeValue(this);
			
			default:
				throw new IllegalStateException("Unsupported data type: " + baseType + "+:" + subType);
        }
    }
    
	protected String getTypeDisplayName() {
		switch (subType) {
		case VALUE_SUBTYPE_CURSOR:
			return "CURSOR";
		case VALUE_SUBTYPE_EXCEPTION:
			return "EXCEPTION";
		case VALUE_SUBTYPE_PROC_HANDLE:
			return "PROCEDURE_HANDLE";
		case VALUE_SUBTYPE_TRANSACTION:
			return "TRANSACTION";
		case VALUE_SUBTYPE_PIPE:
			return "PIPE";
		}
		return super.getTypeDisplayName();
	}

	/**
	 * Cursor and pipe names read element ROWTYPE_INDEX, so those types need the four-element
	 * layout from ScriptDataTypeFactory. Any struct subtype not listed falls through to the JDBC
	 * name.
	 */
	public static String getBestScriptDataTypeName(DataType type) {
		if (type == null) {
			 throw new IllegalArgumentException(DataResources.getBundle().getMessage(
						1900003, new Object[]{"type"}));
		}
		

		// 4098: struct base type, 4097: cursor base type
		if (type.getBaseType() == 4098) {
			switch (type.getSubType()) {
				case 0 :
					return "ROW " + getRowTypeName((RecordDataType) type);
				case VALUE_SUBTYPE_CURSOR :
					return "CURSOR " + getRowTypeName((RecordDataType) ((RecordDataType) type).getElementType(ScriptCursorValue.ROWTYPE_INDEX));
				case VALUE_SUBTYPE_EXCEPTION :
					return "EXCEPTION";
				case VALUE_SUBTYPE_PROC_HANDLE :
					return "PROCEDURE_HANDLE";
				case VALUE_SUBTYPE_TRANSACTION :
					return "TRANSACTION";
				case VALUE_SUBTYPE_PIPE :
					return "PIPE " + getRowTypeName((RecordDataType) ((RecordDataType) type).getElementType(ScriptCursorValue.ROWTYPE_INDEX));
			}
		} else if (type.getBaseType() == 4097) {
			return "CURSOR " + getRowTypeName((RecordDataType) type);
		}

		return JdbcDataTypes.getBestJdbcDataTypeName(type);
	}

	/**
	 * Elements ID and NAME give "(ID t1, NAME t2)", where each t is the element's script type
	 * name, so nested rows nest their parentheses. A row with no elements gives "()".
	 */
	private static String getRowTypeName(RecordDataType type) {
		StringBuilder buf = new StringBuilder();
		buf.append("(");
		for (int i = 0; i < type.getNumElements(); i++) {
			if (i != 0) {
				buf.append(", ");
			}

			buf.append(type.getElementName(i));
			buf.append(" ");
			buf.append(ScriptDataType.getBestScriptDataTypeName(type.getElementType(i)));
		}
		
		buf.append(")");
		return buf.toString();
	}

	
	public static final int VALUE_SUBTYPE_CURSOR = 0x1081;
	public static final int VALUE_SUBTYPE_EXCEPTION = 0x1082;
	public static final int VALUE_SUBTYPE_PROC_HANDLE = 0x1083;
	public static final int VALUE_SUBTYPE_TRANSACTION = 0x1084;
	public static final int VALUE_SUBTYPE_PIPE = 0x1085;

}
