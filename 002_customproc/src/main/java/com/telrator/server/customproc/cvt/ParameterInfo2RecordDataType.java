/*
 * Presents the columns of a ParameterInfo cursor as a record data type, so each column becomes a
 * named element. Element names, directions and count are read live from cursorInfo. Element types
 * are built from each column's JDBC type on first request and cached. The static convertJdbcType
 * does that mapping, and it recurses through a new instance of this class when a column is itself
 * a nested record (type code 5521).
 */
package com.telrator.server.customproc.cvt;

import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.XmlDataType;
import com.telrator.data.internal.MemorySizeInfo;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.extension.ParameterInfo;
import com.telrator.server.script.util.ScriptDataTypeFactory;

import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.IdentityHashMap;

public class ParameterInfo2RecordDataType extends RecordDataTypeConverter {

	private ParameterInfo cursorInfo = null;
	/**
	 * Lazily filled cache of converted column types, indexed like cursorInfo.getColumns(); entries
	 * stay null until first requested.
	 */
	private DataType[] elementTypes = null;


	public ParameterInfo2RecordDataType(final ParameterInfo cursorInfo)
	{
		super();
		this.cursorInfo = cursorInfo;
	}


	@Override
	public int sizeof(final IdentityHashMap isVisited)
	{
		// A zero from the superclass is passed through unchanged, skipping all the additions
		// below.
		int size = super.sizeof(isVisited);
		if (size == 0) {
			return 0;
		}

		// One reference plus a fixed 300 is added on top of the superclass size.
		size += MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize");
		size += 300;

		size += MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize"); // cursorInfo

		// The array and its elements are counted only once the cache exists; for two cached
		// columns this adds one object size, two references and both element sizes.
		if (elementTypes != null){
			size += MemorySizeInfo.getMemorySize("Size.ObjectSize");
			for (final DataType dt : elementTypes) {
				size += MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize");
				if (dt != null) {
					size += dt.sizeof(isVisited);
				}
			}
		}
		size += MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize"); // elementTypes

		return size;
	}


	@Override
	public boolean isCaseSensitive() { return false;	}

	@Override
	public int getNumElements() { return cursorInfo.getColumns().length; }

	@Override
	public String getElementName(final int num) { return cursorInfo.getColumns()[num].getName();	}

	@Override
	public String getElementQualifiedName(final int num) { return cursorInfo.getColumns()[num].getName();	}

	@Override
	public synchronized DataType getElementType(final int num)
	{
		if(elementTypes == null){
			elementTypes = new DataType[getNumElements()];
		}
		if(elementTypes[num] == null){
			elementTypes[num] = convertJdbcType(cursorInfo.getColumns()[num]);
		}
		return elementTypes[num];
	}

	@Override
	public int getElementDirection(final int num) { return cursorInfo.getColumns()[num].getDirection(); }

	@Override
	public int getElementId(final int num) { return getElementType(num).getId(); }

	/**
	 * Every element is reported as nullable, whatever the column says.
	 */
	@Override
	public byte isElementNullable(final int num) { return ResultSetMetaData.columnNullable; }

	public boolean equals(final Object dataType)
	{
		// Two instances are equal exactly when they wrap equal cursorInfo objects; a null or any
		// other type gives false.
		if(!(dataType instanceof ParameterInfo2RecordDataType)){
			return false;
		}
		return cursorInfo.equals(((ParameterInfo2RecordDataType)dataType).cursorInfo);
	}

	public static DataType convertJdbcType(final ParameterInfo customParam)
	{
		DataType dataType = null;
		DataType vbdt = null;
		final int jdbcType = customParam.getType();
		switch (jdbcType) {

			// A positive declared length caps the binary type, so length 200 gives max length 200;
			// zero or negative leaves it at Integer.MAX_VALUE.
			case Types.LONGVARBINARY		: vbdt = JdbcDataTypes.convertJdbcType(jdbcType);
			if (customParam.getLength() > 0) {
				dataType = DataTypeFactory.createDataType(vbdt.getName(), vbdt);
				((PrimitiveDataType)dataType).setMaxLength(customParam.getLength());
			} else {
				dataType = DataTypeFactory.createDataType(vbdt.getName(), vbdt);
				((PrimitiveDataType)dataType).setMaxLength(Integer.MAX_VALUE);
			}
			break;

			// These types ignore the declared length and are always unbounded.
			case Types.VARBINARY			:
			case Types.VARCHAR				:
			case Types.LONGVARCHAR		: vbdt = JdbcDataTypes.convertJdbcType(jdbcType);
			dataType = DataTypeFactory.createDataType(vbdt.getName(), vbdt);
			((PrimitiveDataType)dataType).setMaxLength(Integer.MAX_VALUE);
			break;

			// A positive precision yields a BigDecimal type, so precision 10 and scale 2 give ten
			// digits with two fractional; otherwise the plain JDBC mapping is used.
			case Types.DECIMAL: if (customParam.getPrecision() > 0) {
				dataType = DataTypeFactory.createDecimalDataType("BigDecimal");
				((PrimitiveDataType)dataType).setMaxDigits(customParam.getPrecision());
				((PrimitiveDataType)dataType).setMaxFractionalDigits(customParam.getScale());
			} else {
				dataType = JdbcDataTypes.convertJdbcType(jdbcType);
			}
			break;

			case 5500		:
				dataType = DataTypeFactory.createXmlType(customParam.getName());
				// The namespace is applied only when a local name is present.
				if (customParam.getLocalName() != null) {
					dataType.setName(customParam.getLocalName());
					if (customParam.getNamespaceURI() != null) {
						dataType.setNamespace(customParam.getNamespaceURI());
					}
				}
				((XmlDataType)dataType).setSchemaString(customParam.getXmlSchema());
				break;
			case 5520			:
				dataType = ScriptDataTypeFactory.createDataType(customParam.getName(), 4097, 4225); break;

			case 5521				:
				// A nested record column becomes its own record type over that column's
				// sub-columns.
				dataType = new ParameterInfo2RecordDataType(customParam);
				break;

			default 							: dataType = JdbcDataTypes.convertJdbcType(jdbcType);
		}
		// Every branch's result gets sub-type 15 before being returned.
		dataType.setSubType(15);
		return dataType;
	}



}
