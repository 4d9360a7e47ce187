/*
 * Adapts rows supplied as plain Java objects to the JDBC ResultSet interface: a subclass
 * implements value(column), and the read methods here turn what it returns into the type each
 * getter asks for. Reads by index and by label all end in getObject(int), which calls value and
 * records whether the result was null, so wasNull describes the most recent read. Label-based
 * getters first turn the label into an index through findColumn, which calls getMetaData; this
 * class leaves that method, like next and close, to its subclass. Cursor movement, position
 * queries and every update method throw SQLFeatureNotSupportedException. Type, concurrency and
 * fetch direction always report a forward-only, read-only cursor.
 */
package com.telrator.server.customproc.cvt;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A forward only, read only ResultSet whose rows come from a subclass: it gives each column's
 * value as a Java object, and this class converts it for the typed getters and finds columns by
 * label. Updates and moves other than next are not supported.
 */
abstract class AbstractResultSet implements ResultSet {

  /**
   * Set by getObject(int) on each read. It starts false, so wasNull returns false before any
   * column has been read.
   */
  private boolean lastWasNull;
  /**
   * Only stored and returned by the fetch size accessors; nothing in this class uses it to batch
   * rows. It starts at 0.
   */
  private int fetchSize;

  /** The value of the column (from 1) in the current row, null for SQL NULL. */
  protected abstract Object value(int column) throws SQLException;

  /**
   * Every typed getter reads through this method rather than calling value directly, which keeps
   * lastWasNull in step with the column read last. A subclass that overrides it would have to keep
   * setting the flag.
   */
  public Object getObject(int column) throws SQLException {
    Object o = value(column);
    lastWasNull = (o == null);
    return o;
  }

  public boolean wasNull() throws SQLException {
    return lastWasNull;
  }

  /** The first column whose label or name equals the given one, ignoring case. */
  public int findColumn(String label) throws SQLException {
    // Metadata is fetched once per lookup. The loop scans columns from 1 upward, checks the label
    // before the name within each column and returns the first match, so with duplicate labels the
    // lowest index wins. For example, with labels "ID" and "Name", the label "name" gives 2. A
    // null label throws NullPointerException from equalsIgnoreCase.
    ResultSetMetaData md = getMetaData();
    for (int i = 1; i <= md.getColumnCount(); i++) {
      if (label.equalsIgnoreCase(md.getColumnLabel(i)) || label.equalsIgnoreCase(md.getColumnName(i))) {
        return i;
      }
    }
    // Reached only when no column's label or name matches. It is a plain SQLException, not the
    // feature-not-supported one.
    throw new SQLException("No column named " + label);
  }

  public <T> T unwrap(Class<T> iface) throws SQLException {
    // Returns this object itself when it implements the requested interface, for example
    // unwrap(ResultSet.class). It never delegates, so isWrapperFor below is true for exactly the
    // same classes.
    if (iface.isInstance(this)) {
      return iface.cast(this);
    }
    throw new SQLException("Not a wrapper for " + iface.getName());
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return iface.isInstance(this);
  }

  /**
   * Number values pass through unchanged; anything else is parsed from its trimmed text as a
   * BigDecimal. So " 42 " gives 42, and non-numeric text throws NumberFormatException rather than
   * SQLException. Callers then narrow with the Number methods, which truncate and wrap: a
   * BigDecimal 3.9 gives intValue 3, and 300 gives byteValue 44.
   */
  private static Number number(Object o) {
    return o instanceof Number ? (Number) o : new BigDecimal(o.toString().trim());
  }

  /**
   * Wraps MalformedURLException in SQLException, so getURL reports bad text through the checked
   * JDBC exception.
   */
  private static URL toUrl(String s) throws SQLException {
    try {
      return new URL(s);
    } catch (MalformedURLException e) {
      throw new SQLException(e);
    }
  }

  /**
   * Builds the exception thrown by every cursor move, position query and update method below.
   */
  private static SQLException unsupported() {
    return new SQLFeatureNotSupportedException("Not supported by a read only, forward only result set");
  }

  /**
   * SQL NULL stays null. Any other value uses its toString, so a BigDecimal or Date comes back in
   * Java's own text form.
   */
  public String getString(int column) throws SQLException {
    Object o = getObject(column);
    return o == null ? null : o.toString();
  }

  /**
   * Tests in order: a Boolean is returned as is, and any Number is true when its intValue is
   * nonzero. Anything else goes through Boolean.parseBoolean, which is true only for "true" in any
   * case. So " TRUE " gives true, but the text "1" gives false, and a Number 0.5 (intValue 0) also
   * gives false. NULL gives false.
   */
  public boolean getBoolean(int column) throws SQLException {
    Object o = getObject(column);
    return o == null ? false : o instanceof Boolean ? (Boolean) o : o instanceof Number ? ((Number) o).intValue() != 0 : Boolean.parseBoolean(o.toString().trim());
  }

  /**
   * NULL reads as 0 here and in the other primitive getters below. Callers must check wasNull to
   * tell NULL from a real zero.
   */
  public byte getByte(int column) throws SQLException {
    Object o = getObject(column);
    return o == null ? 0 : number(o).byteValue();
  }

  public short getShort(int column) throws SQLException {
    Object o = getObject(column);
    return o == null ? 0 : number(o).shortValue();
  }

  public int getInt(int column) throws SQLException {
    Object o = getObject(column);
    return o == null ? 0 : number(o).intValue();
  }

  public long getLong(int column) throws SQLException {
    Object o = getObject(column);
    return o == null ? 0 : number(o).longValue();
  }

  public float getFloat(int column) throws SQLException {
    Object o = getObject(column);
    return o == null ? 0 : number(o).floatValue();
  }

  public double getDouble(int column) throws SQLException {
    Object o = getObject(column);
    return o == null ? 0 : number(o).doubleValue();
  }

  /**
   * Delegates to the one-argument form, so the same conversion applies, then rounds HALF_UP to the
   * scale: 2.345 at scale 2 gives 2.35, and 2.344 gives 2.34.
   */
  public BigDecimal getBigDecimal(int column, int scale) throws SQLException {
    BigDecimal d = getBigDecimal(column);
    return d == null ? null : d.setScale(scale, java.math.RoundingMode.HALF_UP);
  }

  /**
   * A byte[] value is returned as the same array reference the subclass supplied. Any other value
   * becomes its toString text, encoded with the platform default charset.
   */
  public byte[] getBytes(int column) throws SQLException {
    Object o = getObject(column);
    return o == null ? null : o instanceof byte[] ? (byte[]) o : o.toString().getBytes();
  }

  /**
   * Tests in order: a java.sql.Date passes through. Any other java.util.Date, such as a Timestamp,
   * is rebuilt from its millisecond value, which keeps the time-of-day part. Other values are
   * parsed from trimmed text by Date.valueOf, which takes yyyy-[m]m-[d]d and throws
   * IllegalArgumentException otherwise.
   */
  public Date getDate(int column) throws SQLException {
    Object o = getObject(column);
    return o == null ? null : o instanceof Date ? (Date) o : o instanceof java.util.Date ? new Date(((java.util.Date) o).getTime()) : Date.valueOf(o.toString().trim());
  }

  /**
   * Follows the same order as getDate. Time.valueOf needs hh:mm:ss text, and a Timestamp value
   * becomes a Time holding the same millisecond instant.
   */
  public Time getTime(int column) throws SQLException {
    Object o = getObject(column);
    return o == null ? null : o instanceof Time ? (Time) o : o instanceof java.util.Date ? new Time(((java.util.Date) o).getTime()) : Time.valueOf(o.toString().trim());
  }

  /**
   * Timestamp.valueOf needs yyyy-mm-dd hh:mm:ss with optional fraction. Date-only text therefore
   * throws IllegalArgumentException.
   */
  public Timestamp getTimestamp(int column) throws SQLException {
    Object o = getObject(column);
    return o == null ? null : o instanceof Timestamp ? (Timestamp) o : o instanceof java.util.Date ? new Timestamp(((java.util.Date) o).getTime()) : Timestamp.valueOf(o.toString().trim());
  }

  /**
   * An InputStream value is returned itself, so reading it advances that stream. Byte arrays and
   * text are wrapped in a new ByteArrayInputStream on each call, with text encoded in the platform
   * default charset.
   */
  public InputStream getAsciiStream(int column) throws SQLException {
    Object o = getObject(column);
    return o == null ? null : o instanceof InputStream ? (InputStream) o : new ByteArrayInputStream(o instanceof byte[] ? (byte[]) o : o.toString().getBytes());
  }

  /**
   * Uses the same conversion as getAsciiStream. Text is encoded with the platform default charset,
   * not a fixed Unicode encoding.
   */
  public InputStream getUnicodeStream(int column) throws SQLException {
    Object o = getObject(column);
    return o == null ? null : o instanceof InputStream ? (InputStream) o : new ByteArrayInputStream(o instanceof byte[] ? (byte[]) o : o.toString().getBytes());
  }

  /**
   * Text values are encoded to bytes rather than rejected, exactly as in the two stream getters
   * above.
   */
  public InputStream getBinaryStream(int column) throws SQLException {
    Object o = getObject(column);
    return o == null ? null : o instanceof InputStream ? (InputStream) o : new ByteArrayInputStream(o instanceof byte[] ? (byte[]) o : o.toString().getBytes());
  }
  /**
   * Each label overload resolves the label with findColumn before delegating. An unknown label
   * throws SQLException before any value is read, and wasNull is left unchanged.
   */
  public String getString(String label) throws SQLException { return getString(findColumn(label)); }

  public boolean getBoolean(String label) throws SQLException { return getBoolean(findColumn(label)); }
  public byte getByte(String label) throws SQLException { return getByte(findColumn(label)); }

  public short getShort(String label) throws SQLException { return getShort(findColumn(label)); }
  public int getInt(String label) throws SQLException { return getInt(findColumn(label)); }

  public long getLong(String label) throws SQLException { return getLong(findColumn(label)); }
  public float getFloat(String label) throws SQLException { return getFloat(findColumn(label)); }

  public double getDouble(String label) throws SQLException { return getDouble(findColumn(label)); }
  public BigDecimal getBigDecimal(String label, int scale) throws SQLException { return getBigDecimal(findColumn(label), scale); }

  public byte[] getBytes(String label) throws SQLException { return getBytes(findColumn(label)); }
  public Date getDate(String label) throws SQLException { return getDate(findColumn(label)); }

  public Time getTime(String label) throws SQLException { return getTime(findColumn(label)); }
  public Timestamp getTimestamp(String label) throws SQLException { return getTimestamp(findColumn(label)); }

  public InputStream getAsciiStream(String label) throws SQLException { return getAsciiStream(findColumn(label)); }
  public InputStream getUnicodeStream(String label) throws SQLException { return getUnicodeStream(findColumn(label)); }

  public InputStream getBinaryStream(String label) throws SQLException { return getBinaryStream(findColumn(label)); }

  /**
   * No warnings are ever collected, so this returns null and clearWarnings has nothing to clear.
   */
  public SQLWarning getWarnings() throws SQLException {
    return null;
  }

  public void clearWarnings() throws SQLException {
  }
  /**
   * There is no named cursor to report.
   */
  public String getCursorName() throws SQLException { throw unsupported(); }

  public Object getObject(String label) throws SQLException { return getObject(findColumn(label)); }

  /**
   * Reader values pass through; any other value becomes a StringReader over its toString text.
   */
  public Reader getCharacterStream(int column) throws SQLException {
    Object o = getObject(column);
    return o == null ? null : o instanceof Reader ? (Reader) o : new StringReader(o.toString());
  }
  public Reader getCharacterStream(String label) throws SQLException { return getCharacterStream(findColumn(label)); }

  /**
   * Unlike number(), a Number that is not already a BigDecimal is converted through its text. A
   * Double 0.1 gives "0.1" and so BigDecimal 0.1, not its exact binary expansion. The text of NaN
   * or infinity throws NumberFormatException.
   */
  public BigDecimal getBigDecimal(int column) throws SQLException {
    Object o = getObject(column);
    return o == null ? null : o instanceof BigDecimal ? (BigDecimal) o : new BigDecimal(o.toString().trim());
  }
  public BigDecimal getBigDecimal(String label) throws SQLException { return getBigDecimal(findColumn(label)); }

  /**
   * All position queries and cursor moves throw. The only way through the rows is next, which this
   * class leaves to subclasses.
   */
  public boolean isBeforeFirst() throws SQLException { throw unsupported(); }
  public boolean isAfterLast() throws SQLException { throw unsupported(); }

  public boolean isFirst() throws SQLException { throw unsupported(); }
  public boolean isLast() throws SQLException { throw unsupported(); }

  public void beforeFirst() throws SQLException { throw unsupported(); }
  public void afterLast() throws SQLException { throw unsupported(); }

  public boolean first() throws SQLException { throw unsupported(); }
  public boolean last() throws SQLException { throw unsupported(); }

  public int getRow() throws SQLException { throw unsupported(); }
  public boolean absolute(int column) throws SQLException { throw unsupported(); }

  public boolean relative(int column) throws SQLException { throw unsupported(); }
  public boolean previous() throws SQLException { throw unsupported(); }

  /**
   * Only FETCH_FORWARD is accepted; FETCH_REVERSE or FETCH_UNKNOWN throws. This matches the fixed
   * answer of getFetchDirection.
   */
  public void setFetchDirection(int column) throws SQLException {
    if (column != FETCH_FORWARD) throw unsupported();
  }

  public int getFetchDirection() throws SQLException {
    return FETCH_FORWARD;
  }

  /**
   * Any value is kept without a range check, negative numbers included.
   */
  public void setFetchSize(int column) throws SQLException {
    fetchSize = column;
  }

  public int getFetchSize() throws SQLException {
    return fetchSize;
  }

  public int getType() throws SQLException {
    return TYPE_FORWARD_ONLY;
  }

  public int getConcurrency() throws SQLException {
    return CONCUR_READ_ONLY;
  }

  /**
   * Rows are never changed through this result set, so all three row-state queries return false.
   */
  public boolean rowUpdated() throws SQLException {
    return false;
  }

  public boolean rowInserted() throws SQLException {
    return false;
  }

  public boolean rowDeleted() throws SQLException {
    return false;
  }
  /**
   * Every update method and insert, delete and row operation below throws, in both index and label
   * forms. Labels are not resolved first, so an unknown label still gets the not-supported
   * exception.
   */
  public void updateNull(int column) throws SQLException { throw unsupported(); }

  public void updateBoolean(int column, boolean x) throws SQLException { throw unsupported(); }
  public void updateByte(int column, byte x) throws SQLException { throw unsupported(); }

  public void updateShort(int column, short x) throws SQLException { throw unsupported(); }
  public void updateInt(int column, int x) throws SQLException { throw unsupported(); }

  public void updateLong(int column, long x) throws SQLException { throw unsupported(); }
  public void updateFloat(int column, float x) throws SQLException { throw unsupported(); }

  public void updateDouble(int column, double x) throws SQLException { throw unsupported(); }
  public void updateBigDecimal(int column, BigDecimal x) throws SQLException { throw unsupported(); }

  public void updateString(int column, String x) throws SQLException { throw unsupported(); }
  public void updateBytes(int column, byte[] x) throws SQLException { throw unsupported(); }

  public void updateDate(int column, Date x) throws SQLException { throw unsupported(); }
  public void updateTime(int column, Time x) throws SQLException { throw unsupported(); }

  public void updateTimestamp(int column, Timestamp x) throws SQLException { throw unsupported(); }
  public void updateAsciiStream(int column, InputStream x, int length) throws SQLException { throw unsupported(); }

  public void updateBinaryStream(int column, InputStream x, int length) throws SQLException { throw unsupported(); }
  public void updateCharacterStream(int column, Reader x, int length) throws SQLException { throw unsupported(); }

  public void updateObject(int column, Object x, int scaleOrLength) throws SQLException { throw unsupported(); }
  public void updateObject(int column, Object x) throws SQLException { throw unsupported(); }

  public void updateNull(String label) throws SQLException { throw unsupported(); }
  public void updateBoolean(String label, boolean x) throws SQLException { throw unsupported(); }

  public void updateByte(String label, byte x) throws SQLException { throw unsupported(); }
  public void updateShort(String label, short x) throws SQLException { throw unsupported(); }

  public void updateInt(String label, int x) throws SQLException { throw unsupported(); }
  public void updateLong(String label, long x) throws SQLException { throw unsupported(); }

  public void updateFloat(String label, float x) throws SQLException { throw unsupported(); }
  public void updateDouble(String label, double x) throws SQLException { throw unsupported(); }

  public void updateBigDecimal(String label, BigDecimal x) throws SQLException { throw unsupported(); }
  public void updateString(String label, String x) throws SQLException { throw unsupported(); }

  public void updateBytes(String label, byte[] x) throws SQLException { throw unsupported(); }
  public void updateDate(String label, Date x) throws SQLException { throw unsupported(); }

  public void updateTime(String label, Time x) throws SQLException { throw unsupported(); }
  public void updateTimestamp(String label, Timestamp x) throws SQLException { throw unsupported(); }

  public void updateAsciiStream(String label, InputStream x, int length) throws SQLException { throw unsupported(); }
  public void updateBinaryStream(String label, InputStream x, int length) throws SQLException { throw unsupported(); }

  public void updateCharacterStream(String label, Reader x, int length) throws SQLException { throw unsupported(); }
  public void updateObject(String label, Object x, int scaleOrLength) throws SQLException { throw unsupported(); }

  public void updateObject(String label, Object x) throws SQLException { throw unsupported(); }
  public void insertRow() throws SQLException { throw unsupported(); }

  public void updateRow() throws SQLException { throw unsupported(); }
  public void deleteRow() throws SQLException { throw unsupported(); }

  public void refreshRow() throws SQLException { throw unsupported(); }
  public void cancelRowUpdates() throws SQLException { throw unsupported(); }

  public void moveToInsertRow() throws SQLException { throw unsupported(); }
  public void moveToCurrentRow() throws SQLException { throw unsupported(); }

  /**
   * No owning statement is tracked, so callers get null.
   */
  public Statement getStatement() throws SQLException {
    return null;
  }

  /**
   * The type map is ignored, and the value comes back exactly as the subclass supplied it.
   */
  public Object getObject(int column, Map<String, Class<?>> map) throws SQLException {
    return getObject(column);
  }

  /**
   * The Ref, Blob, Clob, Array, RowId, NClob and SQLXML getters only cast. The subclass must
   * supply an object already of that type, otherwise ClassCastException, not SQLException, escapes
   * to the caller.
   */
  public Ref getRef(int column) throws SQLException {
    Object o = getObject(column);
    return o == null ? null : (Ref) o;
  }

  public Blob getBlob(int column) throws SQLException {
    Object o = getObject(column);
    return o == null ? null : (Blob) o;
  }

  public Clob getClob(int column) throws SQLException {
    Object o = getObject(column);
    return o == null ? null : (Clob) o;
  }

  public Array getArray(int column) throws SQLException {
    Object o = getObject(column);
    return o == null ? null : (Array) o;
  }
  public Object getObject(String label, Map<String, Class<?>> map) throws SQLException { return getObject(findColumn(label), map); }

  public Ref getRef(String label) throws SQLException { return getRef(findColumn(label)); }
  public Blob getBlob(String label) throws SQLException { return getBlob(findColumn(label)); }

  public Clob getClob(String label) throws SQLException { return getClob(findColumn(label)); }
  public Array getArray(String label) throws SQLException { return getArray(findColumn(label)); }

  /**
   * The Calendar is ignored here and in the Time and Timestamp forms below. The result equals the
   * no-calendar form, with no time zone shift.
   */
  public Date getDate(int column, Calendar cal) throws SQLException {
    return getDate(column);
  }
  public Date getDate(String label, Calendar cal) throws SQLException { return getDate(findColumn(label), cal); }

  public Time getTime(int column, Calendar cal) throws SQLException {
    return getTime(column);
  }
  public Time getTime(String label, Calendar cal) throws SQLException { return getTime(findColumn(label), cal); }

  public Timestamp getTimestamp(int column, Calendar cal) throws SQLException {
    return getTimestamp(column);
  }
  public Timestamp getTimestamp(String label, Calendar cal) throws SQLException { return getTimestamp(findColumn(label), cal); }

  /**
   * A URL value passes through; other values are parsed from their text, and malformed text
   * becomes SQLException through toUrl.
   */
  public URL getURL(int column) throws SQLException {
    Object o = getObject(column);
    return o == null ? null : o instanceof URL ? (URL) o : toUrl(o.toString());
  }
  public URL getURL(String label) throws SQLException { return getURL(findColumn(label)); }

  public void updateRef(int column, Ref x) throws SQLException { throw unsupported(); }
  public void updateRef(String label, Ref x) throws SQLException { throw unsupported(); }

  public void updateBlob(int column, Blob x) throws SQLException { throw unsupported(); }
  public void updateBlob(String label, Blob x) throws SQLException { throw unsupported(); }

  public void updateClob(int column, Clob x) throws SQLException { throw unsupported(); }
  public void updateClob(String label, Clob x) throws SQLException { throw unsupported(); }

  public void updateArray(int column, Array x) throws SQLException { throw unsupported(); }
  public void updateArray(String label, Array x) throws SQLException { throw unsupported(); }

  public RowId getRowId(int column) throws SQLException {
    Object o = getObject(column);
    return o == null ? null : (RowId) o;
  }
  public RowId getRowId(String label) throws SQLException { return getRowId(findColumn(label)); }

  public void updateRowId(int column, RowId x) throws SQLException { throw unsupported(); }
  public void updateRowId(String label, RowId x) throws SQLException { throw unsupported(); }

  /**
   * Reports a fixed holdability; nothing in this class changes it.
   */
  public int getHoldability() throws SQLException {
    return CLOSE_CURSORS_AT_COMMIT;
  }
  public void updateNString(int column, String x) throws SQLException { throw unsupported(); }

  public void updateNString(String label, String x) throws SQLException { throw unsupported(); }
  public void updateNClob(int column, NClob x) throws SQLException { throw unsupported(); }

  public void updateNClob(String label, NClob x) throws SQLException { throw unsupported(); }

  public NClob getNClob(int column) throws SQLException {
    Object o = getObject(column);
    return o == null ? null : (NClob) o;
  }
  public NClob getNClob(String label) throws SQLException { return getNClob(findColumn(label)); }

  public SQLXML getSQLXML(int column) throws SQLException {
    Object o = getObject(column);
    return o == null ? null : (SQLXML) o;
  }
  public SQLXML getSQLXML(String label) throws SQLException { return getSQLXML(findColumn(label)); }

  public void updateSQLXML(int column, SQLXML x) throws SQLException { throw unsupported(); }
  public void updateSQLXML(String label, SQLXML x) throws SQLException { throw unsupported(); }

  /**
   * The national character variants share the plain String and Reader paths, with no separate
   * conversion.
   */
  public String getNString(int column) throws SQLException {
    return getString(column);
  }
  public String getNString(String label) throws SQLException { return getNString(findColumn(label)); }

  public Reader getNCharacterStream(int column) throws SQLException {
    return getCharacterStream(column);
  }
  public Reader getNCharacterStream(String label) throws SQLException { return getNCharacterStream(findColumn(label)); }

  public void updateNCharacterStream(int column, Reader x, long length) throws SQLException { throw unsupported(); }
  public void updateNCharacterStream(String label, Reader x, long length) throws SQLException { throw unsupported(); }

  public void updateAsciiStream(int column, InputStream x, long length) throws SQLException { throw unsupported(); }
  public void updateBinaryStream(int column, InputStream x, long length) throws SQLException { throw unsupported(); }

  public void updateCharacterStream(int column, Reader x, long length) throws SQLException { throw unsupported(); }
  public void updateAsciiStream(String label, InputStream x, long length) throws SQLException { throw unsupported(); }

  public void updateBinaryStream(String label, InputStream x, long length) throws SQLException { throw unsupported(); }
  public void updateCharacterStream(String label, Reader x, long length) throws SQLException { throw unsupported(); }

  public void updateBlob(int column, InputStream x, long length) throws SQLException { throw unsupported(); }
  public void updateBlob(String label, InputStream x, long length) throws SQLException { throw unsupported(); }

  public void updateClob(int column, Reader x, long length) throws SQLException { throw unsupported(); }
  public void updateClob(String label, Reader x, long length) throws SQLException { throw unsupported(); }

  public void updateNClob(int column, Reader x, long length) throws SQLException { throw unsupported(); }
  public void updateNClob(String label, Reader x, long length) throws SQLException { throw unsupported(); }

  public void updateNCharacterStream(int column, Reader x) throws SQLException { throw unsupported(); }
  public void updateNCharacterStream(String label, Reader x) throws SQLException { throw unsupported(); }

  public void updateAsciiStream(int column, InputStream x) throws SQLException { throw unsupported(); }
  public void updateBinaryStream(int column, InputStream x) throws SQLException { throw unsupported(); }

  public void updateCharacterStream(int column, Reader x) throws SQLException { throw unsupported(); }
  public void updateAsciiStream(String label, InputStream x) throws SQLException { throw unsupported(); }

  public void updateBinaryStream(String label, InputStream x) throws SQLException { throw unsupported(); }
  public void updateCharacterStream(String label, Reader x) throws SQLException { throw unsupported(); }

  public void updateBlob(int column, InputStream x) throws SQLException { throw unsupported(); }
  public void updateBlob(String label, InputStream x) throws SQLException { throw unsupported(); }

  public void updateClob(int column, Reader x) throws SQLException { throw unsupported(); }
  public void updateClob(String label, Reader x) throws SQLException { throw unsupported(); }

  public void updateNClob(int column, Reader x) throws SQLException { throw unsupported(); }
  public void updateNClob(String label, Reader x) throws SQLException { throw unsupported(); }

  /**
   * A null column returns null even for wrapper types, because type.cast(null) is null, and a
   * value already of the requested type is returned as is. For the six numeric wrappers and
   * BigDecimal, the matching getter reads the column a second time, calling value again, and
   * converts. For example, a String "12" with Integer.class gives 12. Any other type, such as
   * Boolean for a String value, reaches the final cast and throws ClassCastException.
   */
  public <T> T getObject(int column, Class<T> type) throws SQLException {
    Object o = getObject(column);
    if (o == null || type.isInstance(o)) return type.cast(o);
    if (type == Integer.class) return type.cast(getInt(column));
    if (type == Long.class) return type.cast(getLong(column));
    if (type == Short.class) return type.cast(getShort(column));
    if (type == Byte.class) return type.cast(getByte(column));
    if (type == Double.class) return type.cast(getDouble(column));
    if (type == Float.class) return type.cast(getFloat(column));
    if (type == BigDecimal.class) return type.cast(getBigDecimal(column));
    return type.cast(o);
  }
  public <T> T getObject(String label, Class<T> type) throws SQLException { return getObject(findColumn(label), type); }
}
