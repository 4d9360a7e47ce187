/*
 * Turns a Value into one XML element and back, choosing the form by the value's base type. encode
 * writes text or child elements and recurses for table rows, record elements and array items;
 * decode reads the element the reader stands on into a Value that already has its type, recursing
 * the same way for each child element. The date and time helpers are shared with the other coders
 * in the package. Zoned input is moved into the system default zone on reading, and writing uses
 * only the timestamp's local fields.
 */
package com.telrator.data.coder;

import com.telrator.data.DataRuntimeException;
import com.telrator.data.RecordData;
import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.TableData;
import com.telrator.data.Value;
import com.telrator.data.ValueFactory;
import com.telrator.data.internal.DataResources;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.util.ElementReader;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.Map;

/**
 * Writes a value as an XML element and reads it back, in the lexical forms of XML Schema:
 * binaries in base64, dates and times as xs:date, xs:dateTime and xs:time, XML values as the
 * XML itself, rows as one child element an element, tables as "row" elements and arrays as
 * "item" elements. A null value is an empty element with xsi:nil="true".
 */
public class XmlValueCoder
{
  /** With this property a null value other than a string is written as a bare empty element. */
  public static final String DOTNET_1_1_COMPATABILITY = ".NET11";

  /**
   * Namespace of the nil attribute; decode looks the attribute up in this same namespace.
   */
  static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";
  static final String E_ROW = "row";
  static final String E_ITEM = "item";

  /**
   * Same as the five-argument form with no properties, so every null value is written with
   * xsi:nil.
   */
  public static void encode(XmlWriter stream, String elementName, String elementNamespace, Value value)
    throws XmlException
  {
    encode(stream, elementName, elementNamespace, value, Collections.emptyMap());
  }

  @SuppressWarnings("rawtypes")
  public static void encode(XmlWriter stream, String elementName, String elementNamespace, Value value, Map properties)
    throws XmlException
  {
    if (stream == null)
      throw new IllegalArgumentException(DataResources.getBundle().getMessage(1900003, new Object[] {"stream"}));
    if (value == null)
      throw new IllegalArgumentException(DataResources.getBundle().getMessage(1900003, new Object[] {"value"}));
    if (value.isNull())
    {
      // Under the compatibility key only base type 267 still carries xsi:nil; every other null
      // value becomes a bare empty element.
      if (!properties.containsKey(DOTNET_1_1_COMPATABILITY) || value.getBaseType() == 267)
        stream.writeAttribute("nil", XSI_NAMESPACE, "true");
      stream.writeEmptyElement(elementName, elementNamespace);
      return;
    }
    stream.writeStartElement(elementName, elementNamespace);
    switch (value.getBaseType())
    {
      // Base types 257, 258 and 270 all go through getByteArray and are written as base64 text.
      case 257: case 258: case 270:
        stream.writeCharacters(Base64Coder.encode(value.getByteArray()));
        break;
      case 261:
        stream.writeCharacters(encodeDate(value));
        break;
      case 262:
        stream.writeCharacters(encodeDateTime(value));
        break;
      case 268:
        stream.writeCharacters(encodeTime(value));
        break;
      case 269:
      {
        // Every event of the value's XML is copied except the document start and end, so the
        // fragment sits inside this element instead of forming a document of its own.
        XmlReader reader = value.getXmlReader();
        while (reader.next())
          if (reader.getEventType() != XmlReader.START_DOCUMENT && reader.getEventType() != XmlReader.END_DOCUMENT)
            stream.writeEvent(reader);
        break;
      }
      case 4097:
      {
        // One array, cols, is reused for all rows. Each row becomes a row element in the table's
        // namespace, with children named by the row type. The cursor is closed in finally even
        // when writing throws.
        TableCursor tc = value.getTableCursor();
        RecordDataType dt = tc.getDataType();
        Value[] cols = tc.createValueArray();
        try
        {
          while (tc.next(cols))
          {
            stream.writeStartElement(E_ROW, elementNamespace);
            for (int i = 0; i < cols.length; i++)
              encode(stream, dt.getElementName(i), dt.getElementNamespace(i), cols[i], properties);
            stream.writeEndElement(E_ROW, elementNamespace);
          }
        }
        finally
        {
          tc.close();
        }
        break;
      }
      case 4098:
      case 4099:
      {
        // Child names come from the value and namespaces from the record type, index by index.
        RecordDataType dt = (RecordDataType) value.getDataType();
        for (int i = 0; i < value.getNumElements(); i++)
          encode(stream, value.getName(i), dt.getElementNamespace(i), value.getValue(i), properties);
        break;
      }
      case 4100:
        // Each item is an item element in the parent's namespace; decode accepts any child element
        // name here.
        for (int i = 0; i < value.getNumElements(); i++)
          encode(stream, E_ITEM, elementNamespace, value.getValue(i), properties);
        break;
      default:
        // Other base types are written as the text of toFullString and read back through
        // setString.
        stream.writeCharacters(value.toFullString());
    }
    stream.writeEndElement(elementName, elementNamespace);
  }

  /**
   * Reads the element the reader stands on into value; false when the reader is exhausted.
   */
  public static boolean decode(XmlReader reader, Value value) throws XmlException
  {
    // The value must already have its type, because the branch below is chosen by
    // value.getBaseType() and not by anything in the XML.
    if (reader == null)
      throw new IllegalArgumentException(DataResources.getBundle().getMessage(1900003, new Object[] {"stream"}));
    if (value == null)
      throw new IllegalArgumentException(DataResources.getBundle().getMessage(1900003, new Object[] {"value"}));
    if (reader.isExhausted())
      return false;
    String nil = reader.getAttributeValue("nil", XSI_NAMESPACE);
    // Both lexical true forms of xs:boolean mark a null, whatever the value's type.
    if ("true".equals(nil) || "1".equals(nil))
    {
      value.setNull();
      return true;
    }
    switch (value.getBaseType())
    {
      case 257: case 258: case 270:
      {
        String enc = reader.getAllCharacters();
        try
        {
          // An element without characters gives an empty byte array rather than null; whitespace
          // is trimmed before base64 decoding.
          value.setByteArray(Base64Coder.decode(enc == null ? "" : enc.trim()));
        }
        catch (IOException e)
        {
          throw new XmlException(e);
        }
        return true;
      }
      case 261: case 262: case 268:
      {
        String enc = reader.getAllCharacters();
        // Missing text makes the value null; otherwise the base type picks the xs:date,
        // xs:dateTime or xs:time parser.
        if (enc == null)
          value.setNull();
        else if (value.getBaseType() == 261)
          decodeDate(enc, value);
        else if (value.getBaseType() == 262)
          decodeDateTime(enc, value);
        else
          decodeTime(enc, value);
        return true;
      }
      case 269:
        // The XML value reads the element through an ElementReader over this same reader, and
        // makeDurable is called before returning.
        value.setXmlReader(new ElementReader(reader, false));
        value.makeDurable();
        return true;
      case 4097:
      {
        RecordDataType dt = (RecordDataType) value.getDataType();
        TableData table = new TableData(dt);
        Value[] cols = table.createValueArray();
        // Each child element is one row and each grandchild one column, matched by name to the row
        // type; an unknown name throws IllegalStateException.
        for (boolean row = reader.firstChildElement(); row; row = reader.nextSiblingElement())
        {
          // Because cols is reused, every column is reset to null first, so a column missing from
          // this row stays null instead of keeping the previous row's value.
          for (Value c : cols)
            c.setNull();
          for (boolean col = reader.firstChildElement(); col; col = reader.nextSiblingElement())
          {
            int i = dt.getElementIndex(reader.getName());
            if (i < 0)
              throw new IllegalStateException(DataResources.getBundle().getMessage(1900025, new Object[] {reader.getName()}));
            decode(reader, cols[i]);
          }
          // The row is added through copyValueArray because cols is overwritten by the next row.
          table.addRow(ValueFactory.copyValueArray(cols));
        }
        value.setTableCursorFactory(table);
        return true;
      }
      case 4098:
      case 4099:
      {
        RecordDataType dt = (RecordDataType) value.getDataType();
        RecordData tree = new RecordData(dt);
        for (boolean check = reader.firstChildElement(); check; check = reader.nextSiblingElement())
        {
          int i = dt.getElementIndex(reader.getName());
          if (i < 0)
            throw new IllegalStateException(DataResources.getBundle().getMessage(1900025, new Object[] {reader.getName()}));
          Value v = dt.getElementType(i).createValue();
          decode(reader, v);
          // The name stored is the record type's, while the namespace is read from the reader
          // after the child is decoded.
          tree.add(dt.getElementName(i), reader.getNamespaceURI(), v);
        }
        value.setTreeCursorFactory(tree);
        return true;
      }
      case 4100:
      {
        // The array starts empty and grows by one before each child is decoded into the new last
        // slot, so an element with no children leaves zero elements.
        value.setNumElements(0);
        int i = 0;
        for (boolean check = reader.firstChildElement(); check; check = reader.nextSiblingElement())
        {
          value.setNumElements(i + 1);
          decode(reader, value.getValue(i++));
        }
        return true;
      }
      default:
      {
        String enc = reader.getAllCharacters();
        // No characters give null; otherwise the text is trimmed and set as a string.
        if (enc == null)
          value.setNull();
        else
          value.setString(enc.trim());
        return true;
      }
    }
  }

  /* XML Schema dates and times; a value with a time zone is read into the local time zone. */

  public static String encodeDate(Value v)
  {
    // Only the local date of the timestamp is written, in ISO yyyy-MM-dd form.
    return v.getTimestamp().toLocalDateTime().toLocalDate().toString();
  }

  public static String encodeDateTime(Value v)
  {
    LocalDateTime t = v.getTimestamp().toLocalDateTime();
    // Date and time are joined with T and no zone designator.
    return t.toLocalDate() + "T" + encodeTime(t.toLocalTime());
  }

  public static String encodeTime(Value v)
  {
    return encodeTime(v.getTimestamp().toLocalDateTime().toLocalTime());
  }

  private static String encodeTime(LocalTime t)
  {
    // LocalTime.toString omits zero seconds, so 10:15:00.5 gives "10:15" here and then ":00". The
    // nanoseconds 500000000 are padded through 1500000000 to nine digits, and stripping trailing
    // zeros leaves ".5", ending as 10:15:00.5.
    String s = t.withNano(0).toString();
    if (t.getSecond() == 0)
      s += ":00";
    if (t.getNano() != 0)
      s += "." + Integer.toString(1000000000 + t.getNano()).substring(1).replaceAll("0+$", "");
    return s;
  }

  private static boolean hasZone(String s, int from)
  {
    // The search starts past the time fields, at 19 for a date-time and 8 for a time, so the
    // date's hyphens are not taken as a negative offset; a trailing Z also counts.
    return s.endsWith("Z") || s.indexOf('+', from) > 0 || s.indexOf('-', from) > 0;
  }

  public static void decodeDate(String enc, Value v)
  {
    String s = enc.trim();
    try
    {
      // Anything past the first ten characters, such as a zone, is dropped before parsing.
      if (s.length() > 10)
        s = s.substring(0, 10);
      v.setTimestamp(java.sql.Timestamp.valueOf(LocalDate.parse(s).atStartOfDay()));
    }
    catch (DateTimeParseException e)
    {
      throw new DataRuntimeException(e, 1900011, enc, "xs:date");
    }
  }

  public static void decodeDateTime(String enc, Value v)
  {
    String s = enc.trim();
    try
    {
      // With a zone, the instant is moved into the system default zone. Ten characters mean a date
      // alone, taken at midnight; anything else parses as a local date-time.
      if (hasZone(s, 19))
        v.setTimestamp(java.sql.Timestamp.valueOf(OffsetDateTime.parse(s).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime()));
      else if (s.length() == 10)
        v.setTimestamp(java.sql.Timestamp.valueOf(LocalDate.parse(s).atStartOfDay()));
      else
        v.setTimestamp(java.sql.Timestamp.valueOf(LocalDateTime.parse(s)));
    }
    catch (DateTimeParseException e)
    {
      throw new DataRuntimeException(e, 1900011, enc, "xs:dateTime");
    }
  }

  public static void decodeTime(String enc, Value v)
  {
    String s = enc.trim();
    try
    {
      LocalTime t;
      // A zoned time is shifted by the default zone's offset at the current moment, since a time
      // alone has no date on which to look the offset up.
      if (hasZone(s, 8))
        t = OffsetTime.parse(s).withOffsetSameInstant(ZoneId.systemDefault().getRules()
                                                      .getOffset(java.time.Instant.now())).toLocalTime();
      else
        t = LocalTime.parse(s);
      // The time is stored on a fixed day, whose date part encodeTime ignores.
      v.setTimestamp(java.sql.Timestamp.valueOf(LocalDate.of(1970, 1, 1).atTime(t)));
    }
    catch (DateTimeParseException e)
    {
      throw new DataRuntimeException(e, 1900011, enc, "xs:time");
    }
  }
}
