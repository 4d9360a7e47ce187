/*
 * Builds JDBC parameter metadata for one value from server data types, using the
 * java.sql.ParameterMetaData constants. JDBC type, precision, scale and signedness always come
 * from JdbcDataTypes and ColumnMetaData for a primitive element type. The three constructors
 * differ only in where nullability and parameter mode come from. A bare type gives an input
 * parameter with no nulls. A record element takes its nullability from the record. A repository
 * Parameter supplies both nullability and direction.
 */
package com.telrator.server.dbchannel;

import com.telrator.data.DataType;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.repository.Parameter;

import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;

/*
* Get Parameter MetaData
*/
public class ParameterMetaDataCvt 
{
	private int parameterMode;
	private int parameterType;
	private int precision;
	private int scale;
	private int isNullable;
	private boolean isSigned;

	public ParameterMetaDataCvt(DataType dt) 
	{
		// The cast requires a primitive type; any other DataType throws ClassCastException.
		PrimitiveDataType elementType = (PrimitiveDataType)dt;
		parameterMode = ParameterMetaData.parameterModeIn;
		parameterType = JdbcDataTypes.getJdbcType(elementType);
		// Precision and scale are derived from both the element type and the JDBC type just
		// computed, so parameterType must be set first.
		precision = ColumnMetaData.getColumnSize(elementType, parameterType);
		scale = ColumnMetaData.getDecimalDigits(elementType, parameterType);
		// With no nullability information available, the parameter is reported as not accepting
		// nulls.
		isNullable = ParameterMetaData.parameterNoNulls;
		isSigned = ColumnMetaData.isSigned(parameterType);
	}

	public ParameterMetaDataCvt(RecordDataType dt, int c) 
	{
		PrimitiveDataType elementType = (PrimitiveDataType)dt.getElementType(c);
		// Record elements are always reported as input parameters.
		parameterMode = ParameterMetaData.parameterModeIn;
		parameterType = JdbcDataTypes.getJdbcType(elementType);
		precision = ColumnMetaData.getColumnSize(elementType, parameterType);
		scale = ColumnMetaData.getDecimalDigits(elementType, parameterType);
		// Mapping: 1 gives nullable, 2 gives no nulls, and any other value gives unknown.
		switch(dt.isElementNullable(c))
		{
			case 1: isNullable = ParameterMetaData.parameterNullable; break;
			case 2: isNullable = ParameterMetaData.parameterNoNulls; break;
			default: isNullable = ParameterMetaData.parameterNullableUnknown; break;
		}
		isSigned = ColumnMetaData.isSigned(parameterType);
	}
	
    public ParameterMetaDataCvt( Parameter param )
    {
    	// Delegates for type, precision, scale and signedness, then overwrites the default
    	// nullability and mode set by that constructor.
    	this( param.getDataType() );

		switch(param.getNullable())
		{
			case 1: isNullable = ParameterMetaData.parameterNullable; break;
			case 2: isNullable = ParameterMetaData.parameterNoNulls; break;
			default: isNullable = ParameterMetaData.parameterNullableUnknown; break;
		}

		// Direction mapping: 1 is in, 2 is in-out, 4 and 8 are out, and anything else is unknown;
		// for example, 8 gives parameterModeOut.
		switch(param.getDirection())
		{
			case 1: parameterMode = ParameterMetaData.parameterModeIn; break;
			case 2: parameterMode = ParameterMetaData.parameterModeInOut; break;
			case 4:
			case 8:
				parameterMode = ParameterMetaData.parameterModeOut; break;
			default: parameterMode = ParameterMetaData.parameterModeUnknown; break;
		}
	}

	/**
	 * @return the parameterMode
	 */
	public int getParameterMode() {
		return parameterMode;
	}
	/**
	 * @return the parameterType
	 */
	public int getParameterType() {
		return parameterType;
	}
	/**
	 * @return the precision
	 */
	public int getPrecision() {
		return precision;
	}
	/**
	 * @return the scale
	 */
	public int getScale() {
		return scale;
	}
	/**
	 * @return the isNullable
	 */
	public int isNullable() {
		return isNullable;
	}
	/**
	 * @return the isSigned
	 */
	public boolean isSigned() {
		return isSigned;
	}
}
