/*
 * Answers that depend on the type switch on getColumnType. isSigned is true only for numeric
 * codes, getColumnClassName maps codes to Java classes, and getColumnTypeName takes the name from
 * JDBCType. Precision and scale are always 0 here, so the display size is 0 too unless a subclass
 * overrides getPrecision.
 */
package com.telrator.server.customproc.cvt;

import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The result set metadata shared by the converters: a subclass gives each column's name, JDBC
 * type, nullability and case sensitivity; the rest follows from the type or is fixed (read only
 * columns of no particular table).
 */
abstract class ResultSetMetaDataConverter implements ResultSetMetaData {

	/**
	 * The label is always the name, so no column has a separate alias.
	 */
	public String getColumnLabel(int column) throws SQLException { return getColumnName(column); }

	public boolean isAutoIncrement(int column) { return false; }

	public boolean isSearchable(int column) { return true; }

	public boolean isCurrency(int column) { return false; }

	/**
	 * BIT, BOOLEAN, character, binary and date-time codes all give false.
	 */
	public boolean isSigned(int column) throws SQLException {
		switch (getColumnType(column)) {
		case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
		case Types.REAL: case Types.FLOAT: case Types.DOUBLE: case Types.NUMERIC: case Types.DECIMAL:
			return true;
		default:
			return false;
		}
	}

	/**
	 * This follows getPrecision, which returns 0 unless it is overridden.
	 */
	public int getColumnDisplaySize(int column) throws SQLException { return getPrecision(column); }

	public int getPrecision(int column) throws SQLException { return 0; }

	public int getScale(int column) throws SQLException { return 0; }

	public String getSchemaName(int column) { return ""; }

	public String getTableName(int column) { return ""; }

	public String getCatalogName(int column) { return ""; }

	public String getColumnTypeName(int column) throws SQLException {
		try {
			// JDBCType.valueOf throws IllegalArgumentException for a code it does not know, so a
			// vendor-specific code yields "OTHER".
			return JDBCType.valueOf(getColumnType(column)).getName();
		} catch (IllegalArgumentException e) {
			return "OTHER";
		}
	}

	public boolean isReadOnly(int column) { return true; }

	public boolean isWritable(int column) { return false; }

	public boolean isDefinitelyWritable(int column) { return false; }

	public String getColumnClassName(int column) throws SQLException {
		switch (getColumnType(column)) {
		case Types.BIT: case Types.BOOLEAN: return Boolean.class.getName();
		// TINYINT and SMALLINT map to Integer, not Byte or Short, and FLOAT maps to Double because
		// JDBC's FLOAT is double precision.
		case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: return Integer.class.getName();
		case Types.BIGINT: return Long.class.getName();
		case Types.REAL: return Float.class.getName();
		case Types.FLOAT: case Types.DOUBLE: return Double.class.getName();
		case Types.NUMERIC: case Types.DECIMAL: return java.math.BigDecimal.class.getName();
		case Types.DATE: return java.sql.Date.class.getName();
		case Types.TIME: return java.sql.Time.class.getName();
		case Types.TIMESTAMP: return java.sql.Timestamp.class.getName();
		case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: return byte[].class.getName();
		case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: return String.class.getName();
		// Any code not listed, including OTHER and ARRAY, maps to Object.
		default: return Object.class.getName();
		}
	}
}
