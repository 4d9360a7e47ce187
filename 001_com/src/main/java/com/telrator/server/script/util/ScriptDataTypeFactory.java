/*
 * Builds the script struct types, both as shared constants and on request by base type and
 * subtype. Cursor and pipe types receive the four-element layout that ScriptCursorValue indexes by
 * position, exceptions get four fixed fields, and procedure handles and transactions get none.
 * Requests that are not for a script struct subtype are passed to the general DataTypeFactory.
 */
package com.telrator.server.script.util;

import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.types.JdbcDataTypes;

/**
 * Factory for scripting custom datatypes.
 *
 */
public class ScriptDataTypeFactory
extends DataTypeFactory {
	 
	 /**
	  * These are created before the constants below because static fields initialize in textual
	  * order, and the exception type refers to them.
	  */
	 private static final PrimitiveDataType VARCHAR_255 = 
		 (PrimitiveDataType) createDataType("VARCHAR(255)",JdbcDataTypes.VARCHAR);
	 
	 private static final PrimitiveDataType VARCHAR_32768 = 
		 (PrimitiveDataType) createDataType("VARCHAR(32768)",JdbcDataTypes.VARCHAR);
	 
	 

	 /**
	  * Only base type 4098 with one of the five script subtypes is handled here. Other subtypes of
	  * 4098, and every other base type, go to DataTypeFactory.
	  */
	 public static DataType createDataType(String name, int baseType, int subType) {
	    	// 4098: struct base type
	    	if (baseType == 4098) {
	    		switch (subType) {
	    		case ScriptDataType.VALUE_SUBTYPE_CURSOR:
	    			return  ScriptDataTypeFactory.createCursorDataType(name,
	    					(RecordDataType) DataTypeFactory.createDataType(null, EMPTY_TABLE_TYPE));
	    		case ScriptDataType.VALUE_SUBTYPE_EXCEPTION:
	    			return ScriptDataTypeFactory.createExceptionDataType(name);
	    		case ScriptDataType.VALUE_SUBTYPE_PROC_HANDLE:
	    			return ScriptDataTypeFactory.createProcRequestDataType(name);
	    		case ScriptDataType.VALUE_SUBTYPE_TRANSACTION:
	    			return ScriptDataTypeFactory.createTransactionDataType(name);
	    		case ScriptDataType.VALUE_SUBTYPE_PIPE:
	    			return ScriptDataTypeFactory.createPipeDataType(name,
	    					(RecordDataType) DataTypeFactory.createDataType(null, EMPTY_TABLE_TYPE));
	    		}
	    	}

	    	return DataTypeFactory.createDataType(name, baseType, subType);
	    }


	/**
	 * Must stay above the generic cursor and pipe constants, which take it as their row type while
	 * the class initializes.
	 */
	public final static RecordDataType EMPTY_TABLE_TYPE = createTableDataType(null);
	
	public final static ScriptDataType DATA_TYPE_GENERIC_CURSOR = 
		createCursorDataType("GenericCursor", EMPTY_TABLE_TYPE);
	
	public final static ScriptDataType DATA_TYPE_GENERIC_PIPE = 
		createPipeDataType("GenericPipe", EMPTY_TABLE_TYPE);
	
	public final static ScriptDataType DATA_TYPE_EXCEPTION = 
		createExceptionDataType("ScriptException");
	
	public final static ScriptDataType DATA_TYPE_PROC_HANDLE =
		createProcRequestDataType("ProcedureRequest");

	public final static ScriptDataType DATA_TYPE_TRANSACTION = 
		createTransactionDataType("ScriptTransaction");
	
	static {
		 // This block runs after DATA_TYPE_EXCEPTION has already been built with these VARCHAR
		 // types.
		 VARCHAR_255.setMaxLength(255);
		 VARCHAR_32768.setMaxLength(32768);
	}
	

	/**
	 * A null row type is replaced by one built from EMPTY_TABLE_TYPE. A row type with no elements
	 * makes the resulting cursor values untyped.
	 */
	public static ScriptDataType createCursorDataType(String name, RecordDataType cursorType) {
		  	
	   	ScriptDataType sdt = new ScriptDataType(name, 4098, ScriptDataType.VALUE_SUBTYPE_CURSOR, getNewId());
		
		if (cursorType == null) {
			cursorType = (RecordDataType) DataTypeFactory.createDataType(null, EMPTY_TABLE_TYPE);
		}

		// Default properties
		sdt.addElement("ISOPEN",DataTypeFactory.DATA_TYPE_BOOLEAN, (byte) 2);
		sdt.addElement("ROWCOUNT",JdbcDataTypes.INTEGER, (byte) 2);
		sdt.addElement("FOUND",DataTypeFactory.DATA_TYPE_BOOLEAN, (byte) 2);
		sdt.addElement("ROWTYPE",cursorType, (byte) 2);

		return sdt;
	}
	
	/**
	 * Uses the same four-element layout as a cursor, which ScriptCursorValue.copyFrom and the
	 * naming code both rely on.
	 */
	public static ScriptDataType createPipeDataType(String name, RecordDataType cursorType) {
	      	
		ScriptDataType sdt = new ScriptDataType(name, 4098, ScriptDataType.VALUE_SUBTYPE_PIPE, getNewId());
		
		if (cursorType == null) {
			cursorType = (RecordDataType) DataTypeFactory.createDataType(null, EMPTY_TABLE_TYPE);
		}

		// Default properties
		sdt.addElement("ISOPEN",DataTypeFactory.DATA_TYPE_BOOLEAN, (byte) 2);
		sdt.addElement("ROWCOUNT",JdbcDataTypes.INTEGER, (byte) 2);
		sdt.addElement("FOUND",DataTypeFactory.DATA_TYPE_BOOLEAN, (byte) 2);
		sdt.addElement("ROWTYPE",cursorType, (byte) 2);

		return sdt;
	}

	public static ScriptDataType createExceptionDataType(String name) {
	      
		ScriptDataType sdt = new ScriptDataType(name, 4098, ScriptDataType.VALUE_SUBTYPE_EXCEPTION, getNewId());
		
		sdt.addElement("ID",JdbcDataTypes.INTEGER, (byte) 2);
		sdt.addElement("NAME",VARCHAR_255, (byte) 2);
		sdt.addElement("MESSAGE",VARCHAR_255, (byte) 2);
		//potentially VERY large
		sdt.addElement("TRACE",VARCHAR_32768, (byte) 2);
	
		
		return sdt;
	}
	
	/**
	 * Uses base type 266 rather than the struct base type and adds no elements, as
	 * createTransactionDataType also does.
	 */
	public static ScriptDataType createProcRequestDataType(String name) {
	      
		ScriptDataType sdt = new ScriptDataType(name, 266, ScriptDataType.VALUE_SUBTYPE_PROC_HANDLE, getNewId());
		
		return sdt;
	}

	public static ScriptDataType createTransactionDataType(String name) {

		ScriptDataType sdt = new ScriptDataType(name, 266, ScriptDataType.VALUE_SUBTYPE_TRANSACTION, getNewId());
		
		return sdt;
	   }
	
}
