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
 * A value of a data type. Each value holds one base type natively and converts to and from the
 * others where a conversion exists; a conversion that does not exist throws
 * DataRuntimeException. Reading a null value gives 0, false or null.
 */
public interface Value
{
  DataType getDataType();
  int getBaseType();
  int getSubType();

  boolean isNull();
  void setNull();
  void copyFrom(Value value);
  /**
   * Checks the value against the limits of its type. Strict, a value that does not fit throws;
   * else text and bytes are cut to the length and decimals rounded to the scale.
   */
  void validate(boolean strict);
  /** Reads a streamed value fully into memory, so that it can be read more than once. */
  void makeDurable();
  boolean isDurable();
  /** Estimated memory size in bytes. */
  int sizeOf();
  int fastHash();
  /** The whole value as text, where toString may shorten it. */
  String toFullString();

  void setString(String value);

  boolean getBoolean();
  void setBoolean(boolean value);
  void setBoolean(Boolean value);
  byte getByte();
  short getShort();
  int getInteger();
  void setInteger(int value, boolean validate);
  void setInteger(Integer value, boolean validate);
  long getLong();
  void setLong(long value);
  void setLong(Long value);
  float getFloat();
  void setFloat(float value);
  void setFloat(Float value);
  double getDouble();
  void setDouble(double value);
  void setDouble(Double value);
  BigDecimal getBigDecimal();
  void setBigDecimal(BigDecimal value);
  boolean isNegative();
  /** Sets the sign: negative with true, else positive; the magnitude stays. */
  void negate(boolean negative);

  byte[] getByteArray();
  void setByteArray(byte[] value);
  boolean hasPassThruByteArray();
  byte[] getPassThruByteArray();
  InputStream getInputStream();
  void setInputStream(InputStream value);
  Reader getCharacterStream();
  void setBlob(Blob value);
  void setClob(Clob value);

  Date getDate();
  void setDate(Date value);
  Time getTime();
  void setTime(Time value);
  Timestamp getTimestamp();
  void setTimestamp(Timestamp value);
  Calendar getCalendar();
  void setCalendar(Calendar value);
  LocalDate getLocalDate();
  void setLocalDate(LocalDate value);
  LocalTime getLocalTime();
  LocalDateTime getLocalTimestamp();
  void setLocalTimestamp(LocalDateTime value);
  int getYear();
  void setYear(int year);
  int getMonth();
  void setMonth(int month);
  int getDayOfMonth();
  void setDayOfMonth(int day);
  int getHour();
  void setHour(int hour);
  int getMinutes();
  void setMinutes(int minutes);
  int getSeconds();
  void setSeconds(int seconds);
  int getMilliseconds();
  void setMilliseconds(int milliseconds);
  int getNanoSeconds();
  void setNanoSeconds(int nanos);

  XmlReader getXmlReader();
  void setXmlReader(XmlReader reader);
  Node getNode();
  void setNode(Node node);
  NodeList getNodeList();
  void setNodeList(NodeList nodes);
  Source getTrAXSource();
  void setTrAXSource(Source source);
  InputSource getInputSource();

  TableCursor getTableCursor();
  TableCursorFactory getTableCursorFactory();
  void setTableCursorFactory(TableCursorFactory factory);
  void setTreeCursorFactory(RecordData data);

  int getNumElements();
  void setNumElements(int num);
  Value getValue(int index);
  /** Copies value into element index. */
  void setValue(int index, Value value);
  /** Makes values the elements. */
  void setValues(Value[] values);
  String getName(int index);
  Value[] getValues();
}
