/*
 * Converts between Java values and XML Schema lexical forms: bytes to and from base64, calendars
 * and dates to and from dateTime, date and time text, and serializable objects through Java
 * serialization wrapped in base64. All date handling goes through one shared DatatypeFactory built
 * when the class loads.
 */
package com.telrator.xml.xsd;

import com.telrator.xml.XmlException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The lexical forms of XML Schema: base64Binary, date, time and dateTime, and Java objects
 * serialized into base64.
 */
public class XsdCoder {

  private static final DatatypeFactory factory;
  static {
    try {
      factory = DatatypeFactory.newInstance();
    } catch (DatatypeConfigurationException e) {
      // If no factory can be made, the class fails to initialise and every later use of it throws.
      throw new ExceptionInInitializerError(e);
    }
  }

  public static String encodeBase64(byte[] bytes) {
    return bytes == null ? null : Base64.getEncoder().encodeToString(bytes);
  }

  /** Line breaks and other whitespace in the text are allowed. */
  public static byte[] decodeBase64(String text) throws XmlException {
    try {
      // The MIME decoder skips characters outside the base64 alphabet, such as line breaks, but
      // malformed input still raises IllegalArgumentException.
      return text == null ? null : Base64.getMimeDecoder().decode(text);
    } catch (IllegalArgumentException e) {
      throw new XmlException(1900015, new Object[] { "base64" }, e);
    }
  }

  public static String encodeDateTime(Calendar calendar) {
    GregorianCalendar gc;
    if (calendar instanceof GregorianCalendar) {
      gc = (GregorianCalendar) calendar;
    } else {
      // Another Calendar kind is rebuilt as a GregorianCalendar with the same time zone and
      // instant, which the factory requires.
      gc = new GregorianCalendar(calendar.getTimeZone());
      gc.setTimeInMillis(calendar.getTimeInMillis());
    }
    return factory.newXMLGregorianCalendar(gc).toXMLFormat();
  }

  public static String encodeDateTime(GregorianCalendar calendar) {
    // The cast selects the Calendar overload; without it this method would call itself.
    return encodeDateTime((Calendar) calendar);
  }

  public static String encodeDateTime(Date date) {
    // The new calendar uses the default time zone, so the text carries the local offset.
    GregorianCalendar gc = new GregorianCalendar();
    gc.setTime(date);
    return encodeDateTime(gc);
  }

  public static Calendar decodeDateTime(String text) {
    return decode(text);
  }

  public static Calendar decodeDate(String text) {
    return decode(text);
  }

  public static Calendar decodeTime(String text) {
    return decode(text);
  }

  /** Fields that the text leaves out take their defaults (the local time zone, January 1970). */
  private static Calendar decode(String text) {
    // Text must not be null; whitespace around the value is trimmed before parsing.
    XMLGregorianCalendar x = factory.newXMLGregorianCalendar(text.trim());
    // A time-only value has no year, so it is placed on the epoch date before conversion.
    if (x.getYear() == DatatypeConstants.FIELD_UNDEFINED) {
      x.setYear(1970);
      x.setMonth(1);
      x.setDay(1);
    }
    // A date-only value has no hour and is set to midnight.
    if (x.getHour() == DatatypeConstants.FIELD_UNDEFINED) {
      x.setTime(0, 0, 0);
    }
    return x.toGregorianCalendar();
  }

  public static String encodeSerializable(Serializable object) throws XmlException {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bos);
      out.writeObject(object);
      out.close();
      return encodeBase64(bos.toByteArray());
    } catch (IOException e) {
      throw new XmlException(1900015, new Object[] { "base64" }, e);
    }
  }

  /**
   * Null in gives null out; base64, stream and missing-class errors all become an XmlException
   * with the same code used when encoding.
   */
  public static Object decodeObject(String text) throws XmlException {
    if (text == null) {
      return null;
    }
    try {
      ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(decodeBase64(text)));
      try {
        return in.readObject();
      } finally {
        in.close();
      }
    } catch (IOException e) {
      throw new XmlException(1900015, new Object[] { "base64" }, e);
    } catch (ClassNotFoundException e) {
      throw new XmlException(1900015, new Object[] { "base64" }, e);
    }
  }
}
