package com.telrator.server.script;

import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.Value;
import com.telrator.data.ValueFactory;
import com.telrator.server.qe.QueryEngine;
import com.telrator.server.qe.QueryExecutionContext;
import com.telrator.server.script.util.BinaryScriptDataTypeCoder;
import com.telrator.server.script.util.BinaryScriptValueCoder;
import com.telrator.server.script.util.ScriptDataType;
import com.telrator.server.script.util.ScriptExceptionValue;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Maintains all the variables in a script including declared script variables, parameters, session variables, and
 * other system variables.
 */
public class ScriptVariables implements Serializable {

	/** Defines the variable that maintains any unhandled exception. */
	public static int VAR_UNHANDLED_EXCEPTION = 0;

	/** Defines the variable that maintains the number of rows affected in data manipulation statements. */
	public static int VAR_NUM_ROWS_AFFECTED   = 1;

	/** Defines the index in the variable array that parameters start. */
	public static int PARAM_BASE              = 2;	
	
	/** Builtin variable exceptions. */
	public static String EXCEPTION_ROLLBACK   = "ROLLBACK";
	
	/** Builtin variable exceptions. */
	public static String EXCEPTION_COMPENSATE = "COMPENSATE";
	
	/**
	 * The data type's elements and the values array are parallel by index, so the name getters and
	 * getIndex read the element at the same index as the value.
	 */
	private RecordDataType dataType;
	private Value[] values;
	private QueryExecutionContext qcontext;
	
	/**
	 * The data type is written first, then every value in index order. qcontext is never written,
	 * so a read instance gets a new one from getQueryContext.
	 */
	private void writeObject(ObjectOutputStream out)
	throws IOException {
		BinaryScriptDataTypeCoder.encode(out, dataType);
		for(int i=0; i<values.length; i++) {
			BinaryScriptValueCoder.encode(out, values[i]);
		}	
	}
	
	private void readObject(ObjectInputStream in)
	throws IOException, ClassNotFoundException {
		dataType = (RecordDataType)BinaryScriptDataTypeCoder.decode(in);

		// Values are created from the decoded type and then filled in place, so the read order
		// must match the write order exactly.
		values= dataType.createValueArray();

		for(int i=0; i<values.length; i++) {
			BinaryScriptValueCoder.decode(in, values[i]);
		}
	}
	
	/**
	 * Constructor
	 * @param dataType
	 */
	public ScriptVariables(RecordDataType dataType) {
		this.dataType= dataType;
		values=this.dataType.createValueArray();
		// Rows affected starts at -1, not 0.
		values[ScriptVariables.VAR_NUM_ROWS_AFFECTED].setInteger(-1, true);
	}

	/**
	 * Constructor
	 * @param array
	 */
	public ScriptVariables(Value[] array) {
		// Only the value array is set here; dataType and qcontext stay null.
		values= array;
	}
	
	/**
	 * Constructor
	 * @param vars
	 * @param clearCursors
	 */
	public ScriptVariables(ScriptVariables vars, boolean clearCursors) {
		// The data type is shared, but each value object is new and filled with copyFrom, so vars'
		// value references are never put into this array.
		this.dataType= vars.dataType;
		this.values=this.dataType.createValueArray();
		for(int i=0; i<values.length; i++) {
			// cursor-typed values are left null instead of copied when clearing cursors
			if(clearCursors && values[i].getBaseType()== 4098 &&
				(values[i].getSubType()== 4225 || values[i].getSubType()== 4229)) {				
				values[i].setNull();
			} else {
				values[i].copyFrom(vars.values[i]);
			}
		}		
	}
	
	/**
	 * Returns the query execution context.
	 * 
	 * @return the query context
	 */
	public QueryExecutionContext getQueryContext() {
		// Created on first use, which includes the first use after deserialization.
		if(qcontext==null) {
			qcontext=QueryEngine.getInstance().createQueryExecutionContext();
		}
		return qcontext;
	}
	
	/**
	 * Returns the number of declared variables.
	 * 
	 * @return the number of variables
	 */
	public int size() {
		return values.length;
	}
	
	/**
	 * Returns the data type of the variables. The variables are maintained in a record data type.
	 * @return the data type
	 */
	public RecordDataType getDataType() {
		return dataType;
	}
	
	/**
	 * Returns the value of the indicated variable. This is a reference to this object's value, not a copy.
	 * @param index
	 * @return the value
	 */
	public Value getValue(int index) {
		return values[index];
	}
	
	/**
	 * Sets the value of a given variable without any type checking.
	 * @param index
	 * @param value
	 */
	public void setValue(int index, Value value) {
		// This replaces the slot itself, so a reference obtained earlier from getValue no longer
		// reflects this variable.
		values[index]= value;
	}
	
	/**
	 * @return the values
	 */
	public Value[] getValueArray() {
		// This is the live array, not a copy, so writes go straight into these variables.
		return values;
	}
	
	/**
	 * Makes a copy of the value array and returns it.
	 * @return an array of values
	 */
	public Value[] getValueArrayCopy() {
		return ValueFactory.copyValueArray(values);
	}
	
	/**
	 * Searches for the given variable and returns the index. If not found it will return -1.
	 * @param qualifiedName
	 * @return the index number
	 */
	public int getIndex(String qualifiedName) {
		// A linear scan that returns the first match. Elements with a null qualified name never
		// match, so a null argument returns -1.
		for(int i=0; i<values.length; i++) {
			String qn= dataType.getElement(i).getQualifiedName();
			if(qn!=null && qn.equals(qualifiedName)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Returns the short name (without any procedure name or procedure name prefix).
	 * @param index
	 * @return the short name
	 */
	public String getShortName(int index) {
		return dataType.getElement(index).getName();
	}
	
	/**
	 * Returns the qualified name.
	 * @param index
	 * @return the qualified name
	 */
	public String getQualifiedName(int index) {
		return dataType.getElement(index).getQualifiedName();
	}
	
	/**
	 * Returns the unhandled exception value.
	 * @return the exception value
	 */
	public ScriptExceptionValue getUnhandledExceptionValue() {
		// Slot 0 must hold a ScriptExceptionValue; anything else throws ClassCastException.
		return (ScriptExceptionValue)values[VAR_UNHANDLED_EXCEPTION];
	}
	
	/**
	 * Creates a simple string of the values. It is a comma separated list of values and is not a trusted
	 * generator. Not all values will look correct.
	 */
	public String toValueString() {
		StringBuffer buf= new StringBuffer();
		for(int i=0; i<values.length; i++) {
			buf.append(values[i] + ", ");
		}
		
		return buf.toString();
	}
	
	/**
	 * Creates a simple view of the variables.
	 */
	public String toString() {
		StringBuffer buf= new StringBuffer();
		// This walks the data type's elements rather than the values, so it shows names and types
		// only.
		for(int i=0; i<dataType.getNumElements(); i++) {
			RecordElement e= dataType.getElement(i);
			buf.append("Variable #" + i + ": name=" + e.getName() + ", type=" + 
			     ScriptDataType.getBestScriptDataTypeName(e.getDataType()) +	"\n");
		}
		
		return buf.toString();
	}
}
