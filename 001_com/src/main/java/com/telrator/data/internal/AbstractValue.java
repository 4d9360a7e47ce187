/*
 * Gives every value a full set of getters and setters by routing them through a small core: the
 * abstract isNull, setNull and copyFrom, plus toFullString and setString, which subclasses
 * override. Numeric and boolean getters parse the trimmed text from toFullString, and numeric and
 * boolean setters format to text and call setString; dates and times all pass through
 * localTimestamp and putLocalTimestamp. A subclass overrides whichever pairs it holds natively,
 * and any accessor it leaves alone, such as the XML, cursor and row ones, throws a
 * DataRuntimeException naming the type and the target.
 */
package com.telrator.data.internal;

import com.telrator.data.DataRuntimeException;
import com.telrator.data.DataType;
import com.telrator.data.RecordData;
import com.telrator.data.TableCursor;
import com.telrator.data.TableCursorFactory;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.xml.XmlReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.transform.Source;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Base of the values. A value holds its own base type natively; the other getters and setters
 * convert through its text (a string value parses, a number value formats) or through the
 * timestamp for dates and times. A conversion that does not exist throws DataRuntimeException,
 * unparsable text NumberFormatException. Reading a null value gives 0, false or null.
 */
public abstract class AbstractValue implements Value
{
  /**
   * Read by the base type and subtype accessors and, through cannotConvert, for the type name in
   * error messages.
   */
  protected DataType dataType;

  protected AbstractValue(DataType dataType)
  {
    this.dataType = dataType;
  }

  public DataType getDataType() { return dataType; }
  public int getBaseType() { return dataType.getBaseType(); }
  public int getSubType() { return dataType.getSubType(); }

  public abstract boolean isNull();
  public abstract void setNull();
  public abstract void copyFrom(Value value);

  /** "[NULL]" for the null value. */
  public String toString()
  {
    // Subclasses call super.toString() for their null case, so this string is the common rendering
    // of a null value.
    return "[NULL]";
  }

  public String toFullString() { return toString(); }
  public void validate(boolean strict) { }
  public void makeDurable() { }
  public boolean isDurable() { return true; }

  public int sizeOf()
  {
    // The base footprint: one object header and two references, passed through align8; subclasses
    // add their own payload to this.
    return MemorySizeInfo.align8(MemorySizeInfo.getMemorySize("Size.ObjectSize")
                                 + 2 * MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize"));
  }

  public int fastHash()
  {
    // Two values with the same full text get the same hash whatever their types; a null value
    // hashes to 0.
    return isNull() ? 0 : toFullString().hashCode();
  }

  protected DataRuntimeException cannotConvert(String to)
  {
    // Message 1900010 takes the source type name as {0} and the target name, such as "XML", as
    // {1}.
    return new DataRuntimeException(1900010, JdbcDataTypes.getBestJdbcDataTypeName(dataType), to);
  }

  /** The text that the default getters parse. */
  protected String text()
  {
    // Trimming lets text such as " 42 " read as 42 in the getters below.
    return toFullString().trim();
  }

  /**
   * The default refuses text; since setBoolean, setLong, setDouble, setBigDecimal and the date
   * setters all end here, a subclass that does not override setString rejects all of them.
   */
  public void setString(String value) { throw cannotConvert("VARCHAR"); }

  public boolean getBoolean()
  {
    if (isNull())
      return false;
    String s = text();
    // Accepts only true or false in any case, or 1 or 0; text such as "yes" throws message
    // 1900011.
    if (s.equalsIgnoreCase("true") || s.equals("1"))
      return true;
    if (s.equalsIgnoreCase("false") || s.equals("0"))
      return false;
    throw new DataRuntimeException(1900011, s, "BOOLEAN");
  }

  public void setBoolean(boolean value) { setString(value ? "true" : "false"); }
  public void setBoolean(Boolean value) { if (value == null) setNull(); else setBoolean(value.booleanValue()); }
  /**
   * Narrowing casts keep the low bits: a long of 300 read through getByte gives 44.
   */
  public byte getByte() { return (byte) getLong(); }
  public short getShort() { return (short) getLong(); }
  public int getInteger() { return (int) getLong(); }

  public void setInteger(int value, boolean validate)
  {
    setLong(value);
    // Validation runs only after the store and in strict mode, which in BinaryValue throws for an
    // over-long value instead of cutting it.
    if (validate)
      validate(true);
  }

  public void setInteger(Integer value, boolean validate)
  {
    if (value == null)
      setNull();
    else
      setInteger(value.intValue(), validate);
  }

  public long getLong()
  {
    if (isNull())
      return 0;
    String s = text();
    try
    {
      // Plain integer text takes the direct path.
      return Long.parseLong(s);
    }
    catch (NumberFormatException e)
    {
      // Decimal or exponent text falls back to BigDecimal, which drops the fraction: "12.7" gives
      // 12 and "1e3" gives 1000; text that is no number at all throws NumberFormatException here.
      return new BigDecimal(s).longValue();
    }
  }

  public void setLong(long value) { setString(Long.toString(value)); }
  public void setLong(Long value) { if (value == null) setNull(); else setLong(value.longValue()); }
  public float getFloat() { return (float) getDouble(); }
  public void setFloat(float value) { setDouble(value); }
  public void setFloat(Float value) { if (value == null) setNull(); else setFloat(value.floatValue()); }
  /**
   * Double.parseDouble also accepts forms such as "NaN" and "1e3".
   */
  public double getDouble() { return isNull() ? 0 : Double.parseDouble(text()); }
  public void setDouble(double value) { setString(Double.toString(value)); }
  public void setDouble(Double value) { if (value == null) setNull(); else setDouble(value.doubleValue()); }
  public BigDecimal getBigDecimal() { return isNull() ? null : new BigDecimal(text()); }
  /**
   * toPlainString avoids exponent notation, so 1E+3 reaches setString as "1000".
   */
  public void setBigDecimal(BigDecimal value) { if (value == null) setNull(); else setString(value.toPlainString()); }
  /**
   * The null value is never negative.
   */
  public boolean isNegative() { return !isNull() && getBigDecimal().signum() < 0; }

  public void negate(boolean negative)
  {
    // Sets the sign from the flag instead of flipping it: -5 with negate(false) becomes 5 and with
    // negate(true) stays -5; a null value is left alone.
    if (!isNull())
      setBigDecimal(negative ? getBigDecimal().abs().negate() : getBigDecimal().abs());
  }

  public byte[] getByteArray()
  {
    // The bytes are the UTF-8 encoding of the full text, so a character such as "é" gives two
    // bytes.
    return isNull() ? null : toFullString().getBytes(StandardCharsets.UTF_8);
  }

  public void setByteArray(byte[] value) { throw cannotConvert("VARBINARY"); }
  public boolean hasPassThruByteArray() { return false; }
  public byte[] getPassThruByteArray() { return null; }

  public InputStream getInputStream()
  {
    byte[] b = getByteArray();
    return b == null ? null : new ByteArrayInputStream(b);
  }

  public void setInputStream(InputStream value)
  {
    if (value == null)
    {
      setNull();
      return;
    }
    try
    {
      // Reads the stream to its end into memory before handing the bytes to setByteArray; the
      // stream is not closed here.
      setByteArray(value.readAllBytes());
    }
    catch (IOException e)
    {
      throw new DataRuntimeException(e, 1900053, e.getMessage());
    }
  }

  public Reader getCharacterStream()
  {
    return isNull() ? null : new StringReader(toFullString());
  }

  public void setBlob(Blob value)
  {
    try
    {
      // JDBC Blob positions start at 1, so this reads the whole blob; a null blob passes null on
      // to setByteArray.
      setByteArray(value == null ? null : value.getBytes(1, (int) value.length()));
    }
    catch (SQLException e)
    {
      throw new DataRuntimeException(e, 1900053, e.getMessage());
    }
  }

  public void setClob(Clob value)
  {
    try
    {
      // The same for characters: the whole clob goes through setString, and a null clob passes
      // null on.
      setString(value == null ? null : value.getSubString(1, (int) value.length()));
    }
    catch (SQLException e)
    {
      throw new DataRuntimeException(e, 1900053, e.getMessage());
    }
  }

  /* Dates and times: all go through localTimestamp and putLocalTimestamp. */

  /** The value as a local date and time; null for the null value. */
  protected LocalDateTime localTimestamp()
  {
    // Parsed with the same type number that putLocalTimestamp formats with, so text written by one
    // is read back by the other.
    return isNull() ? null : DateTimeValue.parse(text(), 262);
  }

  protected void putLocalTimestamp(LocalDateTime value)
  {
    // A null timestamp clears the value rather than storing any text.
    if (value == null)
      setNull();
    else
      setString(DateTimeValue.format(value, 262));
  }

  public org.joda.time.LocalDateTime getLocalTimestamp()
  {
    return DateTimeValue.toJoda(localTimestamp());
  }

  public void setLocalTimestamp(org.joda.time.LocalDateTime value)
  {
    putLocalTimestamp(DateTimeValue.toJava(value));
  }

  public org.joda.time.LocalDate getLocalDate()
  {
    LocalDateTime t = localTimestamp();
    return t == null ? null : new org.joda.time.LocalDate(t.getYear(), t.getMonthValue(), t.getDayOfMonth());
  }

  public void setLocalDate(org.joda.time.LocalDate value)
  {
    // A date is stored as its start of day, so the time fields read back as zero.
    putLocalTimestamp(value == null ? null : LocalDate.of(value.getYear(), value.getMonthOfYear(), value.getDayOfMonth()).atStartOfDay());
  }

  public org.joda.time.LocalTime getLocalTime()
  {
    LocalDateTime t = localTimestamp();
    return t == null ? null : DateTimeValue.toJoda(t).toLocalTime();
  }

  public Date getDate()
  {
    LocalDateTime t = localTimestamp();
    // The local timestamp is placed in the JVM default zone to get an instant, so the resulting
    // Date depends on that zone.
    return t == null ? null : Date.from(t.atZone(ZoneId.systemDefault()).toInstant());
  }

  public void setDate(Date value)
  {
    // The JDBC subclasses are tested first, since each is also a java.util.Date: a sql Date keeps
    // only its day, a Time is put on 1970-01-01, a Timestamp keeps its nanoseconds, and any other
    // Date is read in the default zone.
    if (value instanceof java.sql.Date)
      putLocalTimestamp(((java.sql.Date) value).toLocalDate().atStartOfDay());
    else if (value instanceof Time)
      putLocalTimestamp(LocalDate.of(1970, 1, 1).atTime(((Time) value).toLocalTime()));
    else if (value instanceof Timestamp)
      putLocalTimestamp(((Timestamp) value).toLocalDateTime());
    else
      putLocalTimestamp(value == null ? null : LocalDateTime.ofInstant(value.toInstant(), ZoneId.systemDefault()));
  }

  public Time getTime()
  {
    LocalDateTime t = localTimestamp();
    return t == null ? null : Time.valueOf(t.toLocalTime());
  }

  public void setTime(Time value) { setDate(value); }

  public Timestamp getTimestamp()
  {
    LocalDateTime t = localTimestamp();
    return t == null ? null : Timestamp.valueOf(t);
  }

  public void setTimestamp(Timestamp value) { setDate(value); }

  public Calendar getCalendar()
  {
    LocalDateTime t = localTimestamp();
    return t == null ? null : GregorianCalendar.from(t.atZone(ZoneId.systemDefault()));
  }

  public void setCalendar(Calendar value)
  {
    // Uses the calendar's own time zone, not the default one, to turn its instant into local
    // fields.
    putLocalTimestamp(value == null ? null
                      : LocalDateTime.ofInstant(value.toInstant(), value.getTimeZone().toZoneId()));
  }

  /**
   * Lets the field setters work on a null value: setting the hour to 9 on a null value stores
   * 09:00 on 1970-01-01.
   */
  private LocalDateTime timestampOrEpoch()
  {
    LocalDateTime t = localTimestamp();
    return t != null ? t : LocalDateTime.of(1970, 1, 1, 0, 0);
  }

  public int getYear() { return isNull() ? 0 : localTimestamp().getYear(); }
  /**
   * Each field setter reads the whole timestamp, changes one field and writes it back, so
   * java.time range checks apply: setMonth(13), or a day past the month's end, throws a
   * DateTimeException.
   */
  public void setYear(int year) { putLocalTimestamp(timestampOrEpoch().withYear(year)); }
  public int getMonth() { return isNull() ? 0 : localTimestamp().getMonthValue(); }
  public void setMonth(int month) { putLocalTimestamp(timestampOrEpoch().withMonth(month)); }
  public int getDayOfMonth() { return isNull() ? 0 : localTimestamp().getDayOfMonth(); }
  public void setDayOfMonth(int day) { putLocalTimestamp(timestampOrEpoch().withDayOfMonth(day)); }
  public int getHour() { return isNull() ? 0 : localTimestamp().getHour(); }
  public void setHour(int hour) { putLocalTimestamp(timestampOrEpoch().withHour(hour)); }
  public int getMinutes() { return isNull() ? 0 : localTimestamp().getMinute(); }
  public void setMinutes(int minutes) { putLocalTimestamp(timestampOrEpoch().withMinute(minutes)); }
  public int getSeconds() { return isNull() ? 0 : localTimestamp().getSecond(); }
  public void setSeconds(int seconds) { putLocalTimestamp(timestampOrEpoch().withSecond(seconds)); }
  /**
   * Integer division drops the sub-millisecond digits: 123456789 nanoseconds read as 123.
   */
  public int getMilliseconds() { return getNanoSeconds() / 1000000; }
  /**
   * setMilliseconds(250) stores 250000000 nanoseconds; 1000 or more goes past withNano's range and
   * throws.
   */
  public void setMilliseconds(int milliseconds) { setNanoSeconds(milliseconds * 1000000); }
  public int getNanoSeconds() { return isNull() ? 0 : localTimestamp().getNano(); }
  public void setNanoSeconds(int nanos) { putLocalTimestamp(timestampOrEpoch().withNano(nanos)); }

  /* XML, tables and elements: only the values of those kinds have them. */

  public XmlReader getXmlReader() { throw cannotConvert("XML"); }
  public void setXmlReader(XmlReader reader) { throw cannotConvert("XML"); }
  public Node getNode() { throw cannotConvert("XML"); }
  public void setNode(Node node) { throw cannotConvert("XML"); }
  public NodeList getNodeList() { throw cannotConvert("XML"); }
  public void setNodeList(NodeList nodes) { throw cannotConvert("XML"); }
  public Source getTrAXSource() { throw cannotConvert("XML"); }
  public void setTrAXSource(Source source) { throw cannotConvert("XML"); }
  public InputSource getInputSource() { throw cannotConvert("XML"); }
  /**
   * Cursor, row and array accessors name CURSOR, ROW or ARRAY as the target in the message; value
   * kinds that hold those override them.
   */
  public TableCursor getTableCursor() { throw cannotConvert("CURSOR"); }
  public TableCursorFactory getTableCursorFactory() { throw cannotConvert("CURSOR"); }
  public void setTableCursorFactory(TableCursorFactory factory) { throw cannotConvert("CURSOR"); }
  public void setTreeCursorFactory(RecordData data) { throw cannotConvert("ROW"); }
  public int getNumElements() { throw cannotConvert("ROW"); }
  public void setNumElements(int num) { throw cannotConvert("ARRAY"); }
  public Value getValue(int index) { throw cannotConvert("ROW"); }
  public void setValue(int index, Value value) { throw cannotConvert("ROW"); }
  public void setValues(Value[] values) { throw cannotConvert("ROW"); }
  public String getName(int index) { throw cannotConvert("ROW"); }
  public Value[] getValues() { throw cannotConvert("ROW"); }
}
