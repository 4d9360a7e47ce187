/*
 * Exposes the columns of a ParameterInfo as JDBC ResultSetMetaData, translating JDBC's one-based
 * column numbers to indexes into the zero-based getColumns() array. Nullability and case
 * sensitivity are fixed answers rather than read per column.
 */
package com.telrator.server.customproc.cvt;

import com.telrator.extension.ParameterInfo;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

class ParameterInfo2ResultSetMetaData extends ResultSetMetaDataConverter {

	private ParameterInfo paramInfo = null;


	ParameterInfo2ResultSetMetaData(final ParameterInfo paramInfo)
	{
		this.paramInfo = paramInfo;
	}


	/**
	 * Returns the number of columns in this <code>ResultSet</code> object.
	 * @return the number of columns
	 */
	@Override
	public int getColumnCount() { 
		final ParameterInfo[] columns = paramInfo.getColumns();
		// A null column array reports zero columns.
		return (columns != null ? columns.length : 0);
	}


	@Override
	public String getColumnName(final int column) { return paramInfo.getColumns()[column-1].getName(); }


	@Override
	public int getColumnType(final int column) { return paramInfo.getColumns()[column-1].getType(); }


	@Override
	public int isNullable(final int column) { return ResultSetMetaData.columnNullable; }


	@Override
	public boolean isCaseSensitive(final int column) { return false; }


	@Override
	public int getPrecision(final int column) { return paramInfo.getColumns()[column-1].getPrecision(); }


	@Override
	public int getScale(final int column) { return paramInfo.getColumns()[column-1].getScale(); }


	@Override
	@SuppressWarnings("unchecked")
	public <T> T unwrap(final Class<T> iface) throws SQLException {
	    try {
	    	// A failed cast is rethrown as SQLException, matching the unwrap contract.
	    	return iface.cast(this);
	    } catch(final ClassCastException cce) {
	    	throw new SQLException(cce);
	    }
	}


	@Override
	public boolean isWrapperFor(final Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}


}
