/*
 * Converts a Value to and from text by switching on its numeric base type. Byte types go through
 * Base64, booleans through their words, and three calendar types through date-only, date-and-time
 * or time-only forms; every other type goes through toString and setString. encode and decode
 * mirror each other, with null text standing for a null value.
 */
package com.telrator.xml.xsd;

import com.telrator.data.DataRuntimeException;
import com.telrator.data.Value;
import com.telrator.xml.XmlException;

import java.io.StringReader;
import java.util.Calendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.transform.stream.StreamSource;

/**
 * Puts values into the lexical form of their XML Schema type and reads them back.
 */
public class XsdValueCoder {

  /** The lexical form of the value, null for a null value. */
  public static String encode(Value value) {
    // A null reference and a Value holding null both give null, which decode turns back into
    // setNull.
    if (value == null || value.isNull()) {
      return null;
    }
    switch (value.getBaseType()) {
      case 257:
      case 258:
      case 270:
        return XsdCoder.encodeBase64(value.getByteArray());
      case 259:
        return String.valueOf(value.getBoolean());
      case 261:
        return calendar(value.getCalendar(), true, false);
      case 262:
        return XsdCoder.encodeDateTime(value.getCalendar());
      case 268:
        return calendar(value.getCalendar(), false, true);
      default:
        return value.toString();
    }
  }

  /**
   * Only the fields picked by the flags are set, so a date comes out without a time part and a
   * time without a date part.
   */
  private static String calendar(Calendar c, boolean date, boolean time) {
    try {
      XMLGregorianCalendar x = DatatypeFactory.newInstance().newXMLGregorianCalendar();
      if (date) {
        x.setYear(c.get(Calendar.YEAR));
        // Calendar counts months from zero and the XML form from one, so January (0) is written as
        // 1.
        x.setMonth(c.get(Calendar.MONTH) + 1);
        x.setDay(c.get(Calendar.DAY_OF_MONTH));
      }
      if (time) {
        x.setTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
        // Milliseconds are added only when non-zero: 10:05:07.250 gives "10:05:07.250", but
        // 10:05:07.000 gives "10:05:07".
        if (c.get(Calendar.MILLISECOND) != 0) {
          x.setMillisecond(c.get(Calendar.MILLISECOND));
        }
      }
      // Leaving the timezone undefined keeps any zone offset out of the text.
      x.setTimezone(DatatypeConstants.FIELD_UNDEFINED);
      return x.toXMLFormat();
    } catch (DatatypeConfigurationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Sets the value from the lexical form of its type; null sets it null. */
  public static void decode(String lexical, Value value) {
    if (lexical == null) {
      value.setNull();
      return;
    }
    switch (value.getBaseType()) {
      case 257:
      case 258:
      case 270:
        try {
          value.setByteArray(XsdCoder.decodeBase64(lexical));
        } catch (XmlException e) {
          throw new DataRuntimeException(e);
        }
        break;
      case 259: {
        String s = lexical.trim();
        // Only "true" and "1" (after trimming) give true; any other text, such as "yes", gives
        // false without an error.
        value.setBoolean("true".equals(s) || "1".equals(s));
        break;
      }
      case 261:
        value.setCalendar(XsdCoder.decodeDate(lexical));
        break;
      case 262:
        value.setCalendar(XsdCoder.decodeDateTime(lexical));
        break;
      case 268:
        value.setCalendar(XsdCoder.decodeTime(lexical));
        break;
      case 269:
        // The text is kept as a source to be read later, not as a string value.
        value.setTrAXSource(new StreamSource(new StringReader(lexical)));
        break;
      default:
        value.setString(lexical);
        break;
    }
  }
}
