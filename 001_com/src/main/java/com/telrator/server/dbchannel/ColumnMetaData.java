package com.telrator.server.dbchannel;

import com.telrator.data.PrimitiveDataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.types.JdbcDataTypes;

import java.sql.DatabaseMetaData;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * A class representing database result set column metadata information.
 * <p>
 * This caches information about one column in a database result set so it
 * can be obtained without the underlying result set metadata.
 * 
 */
public class ColumnMetaData {

  // ----- variables ---------------------------------------------------------

  /*
   * Generic column information
   */
  private String            columnName;
  private int               columnType;
  private String            columnLabel;
  private int               columnDisplaySize;

  /*
   * Column information that applies to given table.column.
   */
  private String            catalogName;
  private String            schemaName;
  private String            tableName;

  /*
   * Column information for numeric and string values.
   */
  private int               precision;
  private int               scale;

  /*
   * Column valuation information
   */
  private int               isNullable;

  /*
   * Column type information
   */
  private boolean           isAutoIncrement;
  private boolean           isCaseSensitive;

  private boolean           isCurrency;
  private boolean           isDefinitelyWritable;
  private boolean           isReadOnly;
  private boolean           isSearchable;
  private boolean           isSigned;
  private boolean           isWritable;
  private boolean           isPrimaryKey;

  // ----- constructors ------------------------------------------------------

  /**
   * Creates a {@link ColumnMetaData} object based upon the information 
   * provided in the specified {@link ResultSetMetaData}.
   * 
   * @param rsMetaData Result set metadata for the column being represented
   *                   in this object.
   * @param columnNum Column number in the result set metadata
   * @throws SQLException if there are errors obtaining information from the
   *         result set metadata.
   */
  public ColumnMetaData(ResultSetMetaData rsMetaData, int columnNum) throws SQLException {

    // columnNum is passed straight to the JDBC calls, which number columns from 1.
    this.columnName               = rsMetaData.getColumnName(columnNum);
    this.columnType               = rsMetaData.getColumnType(columnNum);
    this.columnLabel              = rsMetaData.getColumnLabel(columnNum);
    this.columnDisplaySize        = rsMetaData.getColumnDisplaySize(columnNum);
    this.catalogName              = rsMetaData.getCatalogName(columnNum);
    this.schemaName               = rsMetaData.getSchemaName(columnNum);
    this.tableName                = rsMetaData.getTableName(columnNum);
    this.precision                = rsMetaData.getPrecision(columnNum);
    this.scale                    = rsMetaData.getScale(columnNum);
    this.isNullable               = rsMetaData.isNullable(columnNum);
    this.isAutoIncrement          = rsMetaData.isAutoIncrement(columnNum);
    this.isCaseSensitive          = rsMetaData.isCaseSensitive(columnNum);
    this.isCurrency               = rsMetaData.isCurrency(columnNum);
    this.isDefinitelyWritable     = rsMetaData.isDefinitelyWritable(columnNum);
    this.isReadOnly               = rsMetaData.isReadOnly(columnNum);
    this.isSearchable             = rsMetaData.isSearchable(columnNum);
    this.isSigned                 = rsMetaData.isSigned(columnNum);
    this.isWritable               = rsMetaData.isWritable(columnNum);
    // Result set metadata carries no key information, so this constructor never marks a column as
    // a primary key.
    this.isPrimaryKey             = false;

  }

  /**
   * Creates a {@link ColumnMetaData} object based upon the information 
   * provided in the specified {@link RecordDataType}.
   * 
   * @param rsMetaData Record Data Type for the column being represented
   *                   in this object.
   * @param columnNum Column number in the result set metadata
   */
  public ColumnMetaData(RecordDataType rsMetaData, int columnNum) {

    // The cast assumes every element of the record is a PrimitiveDataType; any other element type
    // throws ClassCastException here.
    PrimitiveDataType ptype = (PrimitiveDataType) rsMetaData.getElementType(columnNum);
    
    this.columnName               = rsMetaData.getElementName(columnNum);
    this.columnType               = JdbcDataTypes.getJdbcType(ptype);
    // Records have no separate alias, so the label always equals the element name.
    this.columnLabel              = columnName;
    this.columnDisplaySize        = getDisplaySize(ptype, columnType);
    // A record has no owning table, so the location fields are empty strings rather than null.
    this.catalogName              = "";
    this.schemaName               = "";
    this.tableName                = "";
    this.precision                = getColumnSize(ptype, columnType);
    this.scale                    = getDecimalDigits(ptype, columnType);
    // Only DatabaseMetaData.columnNullable maps to columnNullable; every other answer, including
    // columnNullableUnknown, is reported as columnNoNulls.
    this.isNullable               = rsMetaData.isElementNullable(columnNum)==DatabaseMetaData.columnNullable ? ResultSetMetaData.columnNullable : ResultSetMetaData.columnNoNulls;
    this.isAutoIncrement          = false;
    this.isCaseSensitive          = rsMetaData.isCaseSensitive();
    this.isCurrency               = false;
    this.isDefinitelyWritable     = false;
    this.isReadOnly               = false;
    this.isSearchable             = true;
    this.isSigned                 = isSigned(columnType);
    this.isWritable               = false;

    // Key entries are compared directly with columnNum, so they must use the same column
    // numbering. A null key array leaves the column marked as not a primary key.
    int keys[]                    = rsMetaData.getPrimaryKey();
    this.isPrimaryKey             = false;
    if ( keys!=null ) {
      for ( int i=0; i<keys.length; ++i ) {
        if ( columnNum==keys[i] ) {
          isPrimaryKey  = true;
          break;
        }
      }
    }

  }

  // ----- set and get methods -----------------------------------------------

  /**
   * @return the columnName
   */
  public String getColumnName() {
    return columnName;
  }

  /**
   * @return the columnType
   */
  public int getColumnType() {
    return columnType;
  }

  /**
   * @return the columnLabel
   */
  public String getColumnLabel() {
    return columnLabel;
  }

  /**
   * @return the columnDisplaySize
   */
  public int getColumnDisplaySize() {
    return columnDisplaySize;
  }

  /**
   * @return the catalogName
   */
  public String getCatalogName() {
    return catalogName;
  }

  /**
   * @return the schemaName
   */
  public String getSchemaName() {
    return schemaName;
  }

  /**
   * @return the tableName
   */
  public String getTableName() {
    return tableName;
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
   * @return the isAutoIncrement
   */
  public boolean isAutoIncrement() {
    return isAutoIncrement;
  }

  /**
   * @return the isCaseSensitive
   */
  public boolean isCaseSensitive() {
    return isCaseSensitive;
  }

  /**
   * @return the isCurrency
   */
  public boolean isCurrency() {
    return isCurrency;
  }

  /**
   * @return the isDefinitelyWritable
   */
  public boolean isDefinitelyWritable() {
    return isDefinitelyWritable;
  }

  /**
   * @return the isReadOnly
   */
  public boolean isReadOnly() {
    return isReadOnly;
  }

  /**
   * @return the isSearchable
   */
  public boolean isSearchable() {
    return isSearchable;
  }

  /**
   * @return the isSigned
   */
  public boolean isSigned() {
    return isSigned;
  }

  /**
   * @return the isWritable
   */
  public boolean isWritable() {
    return isWritable;
  }
  
  /**
   * @return the isPrimaryKey
   */
  public boolean isPrimaryKey() {
    return isPrimaryKey;
  }

  /**
   * Get the column size for the specified primitive data type.
   * 
   * @param type Primitive data type to get column size for.
   * @param jdbcType JDBC SQL type.
   * @return column size.
   */
  static int getColumnSize(PrimitiveDataType type, int jdbcType) {
    // For numeric types the size is the maximum number of decimal digits, for example 10 for
    // INTEGER, whose largest value 2147483647 has 10 digits. For character and binary types it is
    // the maximum length. For date and time types it is the width of the text form, such as
    // "yyyy-mm-dd" = 10. Unmapped types give 0.
    switch ( jdbcType ) {
      case Types.BIT :
        return 1;
      case Types.TINYINT :
        return 3;
      case Types.SMALLINT :
        return 5;
      case Types.INTEGER :
        return 10;
      case Types.BIGINT :
        return 19;
      case Types.FLOAT :
        return 15;
      case Types.REAL :
        return 7;
      case Types.DOUBLE :
        return 15;
      case Types.NUMERIC :
      case Types.DECIMAL :
        return type.getMaxDigits();
      case Types.CHAR :
      case Types.VARCHAR :
      case Types.LONGVARCHAR :
      case Types.CLOB :
      case Types.BINARY :
      case Types.VARBINARY :
      case Types.LONGVARBINARY :
      case Types.BLOB :
        long len = type.getMaxLength();
        // Lengths are longs and may exceed int range (large CLOB or BLOB), so they are clamped to
        // Integer.MAX_VALUE rather than cast, which could wrap negative.
        return len>Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) len;
      case Types.DATE :
        return 10;
      case Types.TIME :
        return 8;
      case Types.TIMESTAMP :
        return 23;
      default :
        return 0;
    }
  }

  /**
   * Get the decimal digits for the specified primitive data type.
   * 
   * @param type Primitive data type to get decimal digits for.
   * @param jdbcType JDBC SQL type.
   * @return decimal digits.
   */
  static int getDecimalDigits(PrimitiveDataType type, int jdbcType) {
    // Only exact decimals take their scale from the type. Every other mapped type, and any
    // unmapped one, reports 0 except TIME and TIMESTAMP.
    switch ( jdbcType ) {
      case Types.BIT :
      case Types.TINYINT :
      case Types.SMALLINT :
      case Types.INTEGER :
      case Types.BIGINT :
        return 0;
      case Types.NUMERIC :
      case Types.DECIMAL :
        return type.getMaxFractionalDigits();
      case Types.FLOAT :
      case Types.REAL :
      case Types.DOUBLE :
        return 0;
      case Types.CHAR :
      case Types.VARCHAR :
      case Types.LONGVARCHAR :
      case Types.CLOB :
      case Types.BINARY :
      case Types.VARBINARY :
      case Types.LONGVARBINARY :
      case Types.BLOB :
        return 0;
      case Types.DATE :
        return 0;
      case Types.TIME :
      case Types.TIMESTAMP :
        // Nine fractional digits, matching the nanosecond precision of java.sql.Timestamp.
        return 9;
      default :
        return 0;
    }
  }

  /**
   * Takes a {@link PrimitiveDataType} and a corresponding {@link Types} 
   * JDBC type and returns its display size.
   * 
   * @param type Primitive data to get the display size for.
   * @param jdbcType Java SQl type corresponding to above primitive datatype.
   * @return column display size for given primitive datatype and Java SQL type.
   */
  private static int getDisplaySize(PrimitiveDataType type, int jdbcType) {
    // Integer widths are the digit count plus one for a minus sign, for example "-2147483648" is
    // 11 characters. Character types show one character per unit of length, and unmapped types
    // give 0.
    switch ( jdbcType ) {
      case Types.BIT :
        return 1;
      case Types.TINYINT :
        return 4;
      case Types.SMALLINT :
        return 6;
      case Types.INTEGER :
        return 11;
      case Types.BIGINT :
        return 20;
      case Types.FLOAT :
        return 24;
      case Types.REAL :
        return 14;
      case Types.DOUBLE :
        return 24;
      case Types.NUMERIC :
      case Types.DECIMAL :
        // For example, 10 digits gives a display size of 12, which leaves room for "-12345678.90".
        return type.getMaxDigits() + 2;  // +1 for sign and +1 for decimal point.
      case Types.CHAR :
      case Types.VARCHAR :
      case Types.LONGVARCHAR :
      case Types.CLOB :
        long len1 = type.getMaxLength();
        return len1>Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) len1;
      case Types.BINARY :
      case Types.VARBINARY :
      case Types.LONGVARBINARY :
      case Types.BLOB :
        long len2 = type.getMaxLength();
        // The cap at half of Integer.MAX_VALUE keeps the doubling from overflowing int. Each byte
        // takes two display characters, so a 100-byte VARBINARY gives 200.
        return len2>(Integer.MAX_VALUE/2) ? Integer.MAX_VALUE : (int)len2 * 2;
      case Types.DATE :
        return 10;
      case Types.TIME :
        return 8;
      case Types.TIMESTAMP :
        return 24; 
      default :
        return 0;
    }
  }

  /**
   * Returns true if a value of the specified SQL type is a signed numeric.
   * 
   * @param jdbcType JDBC SQL type.
   * @return true if the JDBC SQL type is a signed numeric; otherwise false.
   */
  static boolean isSigned(int jdbcType) {
    // BIT, character, binary and date or time types all count as unsigned.
    switch ( jdbcType ) {
      case Types.TINYINT :
      case Types.SMALLINT :
      case Types.INTEGER :
      case Types.BIGINT :
      case Types.FLOAT :
      case Types.REAL :
      case Types.DOUBLE :
      case Types.NUMERIC :
      case Types.DECIMAL :
        return true;
      default:
        return false;
    }
  }

  /**
   * Returns a description of the instance.
   */
  @Override
  public String toString() {
    // Output starts with Object.toString (class name and hash), then one field per line.
    StringBuffer sb = new StringBuffer();
    sb.append(super.toString());
    sb.append("\n  columnName=");               sb.append(columnName);
    sb.append("\n  columnType=");               sb.append(columnType);
    sb.append("\n  columnLabel=");              sb.append(columnLabel);
    sb.append("\n  columnDisplaySize=");        sb.append(columnDisplaySize);
    sb.append("\n  catalogName=");              sb.append(catalogName);
    sb.append("\n  schemaName=");               sb.append(schemaName);
    sb.append("\n  tableName=");                sb.append(tableName);
    sb.append("\n  precision=");                sb.append(precision);
    sb.append("\n  scale=");                    sb.append(scale);
    sb.append("\n  isNullable=");               sb.append(isNullable);
    sb.append("\n  isAutoIncrement=");          sb.append(isAutoIncrement);
    sb.append("\n  isCaseSensitive=");          sb.append(isCaseSensitive);
    sb.append("\n  isCurrency=");               sb.append(isCurrency);
    sb.append("\n  isDefinitelyWritable=");     sb.append(isDefinitelyWritable);
    sb.append("\n  isReadOnly=");               sb.append(isReadOnly);
    sb.append("\n  isSearchable=");             sb.append(isSearchable);
    sb.append("\n  isSigned=");                 sb.append(isSigned);
    sb.append("\n  isWritable=");               sb.append(isWritable);
    sb.append("\n  isPrimaryKey=");             sb.append(isPrimaryKey);
    return sb.toString();
  }

}
