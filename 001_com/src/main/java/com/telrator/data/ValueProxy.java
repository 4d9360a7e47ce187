/*
 * Gives a value that stands in for another and forwards every call to it. The value is made only
 * when first needed, or is set by a subclass. value() is the single gate: each forwarding method
 * except getDataType calls it, and it calls initializeInternalValue only while v is still null. A
 * subclass therefore decides when the real value comes into being, and can hand it over by
 * assigning v itself. After that, v is reused for every later call.
 */
package com.telrator.data;

import com.telrator.xml.XmlReader;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import javax.xml.transform.Source;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A value that stands for another: every call goes to the value that value() gives.
 * Subclasses make that value when it is first needed (initializeInternalValue) or guard it.
 */
public abstract class ValueProxy implements Value
{
  /**
   * Fixed when the proxy is built. It is answered without touching v, so asking for the type never
   * creates the real value.
   */
  protected final DataType dataType;
  /**
   * The real value. Null means it has not been made yet. Once set, initializeInternalValue is not
   * called again; setting it back to null makes the next call make it afresh.
   */
  protected Value v;

  /**
   * Only stores the type. Creating a proxy costs nothing until one of the forwarding methods is
   * called.
   */
  protected ValueProxy(DataType dataType)
  {
    this.dataType = dataType;
  }

  /** Sets v to the value this proxy stands for. */
  public abstract void initializeInternalValue();

  /** The value this proxy stands for, made on first use. */
  protected Value value()
  {
    // initializeInternalValue must leave v non-null. Otherwise this returns null, and every
    // forwarding method fails with a NullPointerException on the returned value.
    if (v == null)
      initializeInternalValue();
    return v;
  }

  /**
   * The only member that does not go through value(), so it is the only one that works without
   * making the real value.
   */
  public DataType getDataType() { return dataType; }
  /**
   * Base type and subtype come from the real value, not from dataType, so reading them forces
   * creation.
   */
  public int getBaseType() { return value().getBaseType(); }
  public int getSubType() { return value().getSubType(); }
  /**
   * Even a plain null check creates the real value first. There is no shortcut that answers "null"
   * for a proxy never initialized.
   */
  public boolean isNull() { return value().isNull(); }
  /**
   * Setting null on an uninitialized proxy first makes the value, then nulls it.
   */
  public void setNull() { value().setNull(); }
  /**
   * The parameter named value shadows nothing here: value() is still the method, and the argument
   * is copied into the real value. The proxy's own state is untouched.
   */
  public void copyFrom(Value value) { value().copyFrom(value); }
  public void validate(boolean strict) { value().validate(strict); }
  /**
   * Durability is a property of the real value. The proxy holds no flag of its own.
   */
  public void makeDurable() { value().makeDurable(); }
  public boolean isDurable() { return value().isDurable(); }
  public int sizeOf() { return value().sizeOf(); }
  public int fastHash() { return value().fastHash(); }
  public String toFullString() { return value().toFullString(); }
  /**
   * The text is parsed by the real value according to its own type; the proxy does no conversion.
   */
  public void setString(String value) { value().setString(value); }
  public boolean getBoolean() { return value().getBoolean(); }
  public void setBoolean(boolean value) { value().setBoolean(value); }
  public void setBoolean(Boolean value) { value().setBoolean(value); }
  public byte getByte() { return value().getByte(); }
  public short getShort() { return value().getShort(); }
  public int getInteger() { return value().getInteger(); }
  public void setInteger(int value, boolean validate) { value().setInteger(value, validate); }
  public void setInteger(Integer value, boolean validate) { value().setInteger(value, validate); }
  public long getLong() { return value().getLong(); }
  public void setLong(long value) { value().setLong(value); }
  public void setLong(Long value) { value().setLong(value); }
  public float getFloat() { return value().getFloat(); }
  public void setFloat(float value) { value().setFloat(value); }
  public void setFloat(Float value) { value().setFloat(value); }
  public double getDouble() { return value().getDouble(); }
  public void setDouble(double value) { value().setDouble(value); }
  public void setDouble(Double value) { value().setDouble(value); }
  public BigDecimal getBigDecimal() { return value().getBigDecimal(); }
  public void setBigDecimal(BigDecimal value) { value().setBigDecimal(value); }
  public boolean isNegative() { return value().isNegative(); }
  public void negate(boolean negative) { value().negate(negative); }
  public byte[] getByteArray() { return value().getByteArray(); }
  public void setByteArray(byte[] value) { value().setByteArray(value); }
  public boolean hasPassThruByteArray() { return value().hasPassThruByteArray(); }
  public byte[] getPassThruByteArray() { return value().getPassThruByteArray(); }
  public InputStream getInputStream() { return value().getInputStream(); }
  public void setInputStream(InputStream value) { value().setInputStream(value); }
  public Reader getCharacterStream() { return value().getCharacterStream(); }
  public void setBlob(Blob value) { value().setBlob(value); }
  public void setClob(Clob value) { value().setClob(value); }
  public Date getDate() { return value().getDate(); }
  public void setDate(Date value) { value().setDate(value); }
  public Time getTime() { return value().getTime(); }
  public void setTime(Time value) { value().setTime(value); }
  public Timestamp getTimestamp() { return value().getTimestamp(); }
  public void setTimestamp(Timestamp value) { value().setTimestamp(value); }
  public Calendar getCalendar() { return value().getCalendar(); }
  public void setCalendar(Calendar value) { value().setCalendar(value); }
  public LocalDate getLocalDate() { return value().getLocalDate(); }
  public void setLocalDate(LocalDate value) { value().setLocalDate(value); }
  public LocalTime getLocalTime() { return value().getLocalTime(); }
  public LocalDateTime getLocalTimestamp() { return value().getLocalTimestamp(); }
  public void setLocalTimestamp(LocalDateTime value) { value().setLocalTimestamp(value); }
  public int getYear() { return value().getYear(); }
  public void setYear(int year) { value().setYear(year); }
  public int getMonth() { return value().getMonth(); }
  public void setMonth(int month) { value().setMonth(month); }
  public int getDayOfMonth() { return value().getDayOfMonth(); }
  public void setDayOfMonth(int day) { value().setDayOfMonth(day); }
  public int getHour() { return value().getHour(); }
  public void setHour(int hour) { value().setHour(hour); }
  public int getMinutes() { return value().getMinutes(); }
  public void setMinutes(int minutes) { value().setMinutes(minutes); }
  public int getSeconds() { return value().getSeconds(); }
  public void setSeconds(int seconds) { value().setSeconds(seconds); }
  public int getMilliseconds() { return value().getMilliseconds(); }
  public void setMilliseconds(int milliseconds) { value().setMilliseconds(milliseconds); }
  public int getNanoSeconds() { return value().getNanoSeconds(); }
  public void setNanoSeconds(int nanos) { value().setNanoSeconds(nanos); }
  public XmlReader getXmlReader() { return value().getXmlReader(); }
  public void setXmlReader(XmlReader reader) { value().setXmlReader(reader); }
  public Node getNode() { return value().getNode(); }
  public void setNode(Node node) { value().setNode(node); }
  public NodeList getNodeList() { return value().getNodeList(); }
  public void setNodeList(NodeList nodes) { value().setNodeList(nodes); }
  public Source getTrAXSource() { return value().getTrAXSource(); }
  public void setTrAXSource(Source source) { value().setTrAXSource(source); }
  public InputSource getInputSource() { return value().getInputSource(); }
  public TableCursor getTableCursor() { return value().getTableCursor(); }
  public TableCursorFactory getTableCursorFactory() { return value().getTableCursorFactory(); }
  public void setTableCursorFactory(TableCursorFactory factory) { value().setTableCursorFactory(factory); }
  public void setTreeCursorFactory(RecordData data) { value().setTreeCursorFactory(data); }
  public int getNumElements() { return value().getNumElements(); }
  public void setNumElements(int num) { value().setNumElements(num); }
  /**
   * Returns the real value's element itself, not a proxy around it, so changes made to it go
   * straight into the real value.
   */
  public Value getValue(int index) { return value().getValue(index); }
  public void setValue(int index, Value value) { value().setValue(index, value); }
  public void setValues(Value[] values) { value().setValues(values); }
  public String getName(int index) { return value().getName(index); }
  public Value[] getValues() { return value().getValues(); }

  /**
   * Printing the proxy, for example in a log or debugger, also triggers creation of the real
   * value.
   */
  public String toString() { return value().toString(); }
}
