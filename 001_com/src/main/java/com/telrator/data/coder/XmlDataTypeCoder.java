package com.telrator.data.coder;

import com.telrator.data.DataRuntimeException;
import com.telrator.data.DataType;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.io.IOException;

/**
 * Writes a data type as a "datatype" element holding its binary encoding in base64, and reads
 * it back.
 */
public class XmlDataTypeCoder
{
  static final String E_DATATYPE = "datatype";

  public static void encode(XmlWriter writer, DataType dataType) throws XmlException
  {
    writer.writeStartElement(E_DATATYPE, null);
    try
    {
      writer.writeCharacters(Base64Coder.encode(BinaryDataTypeCoder.encode(dataType)));
    }
    catch (IOException e)
    {
      throw new XmlException(new DataRuntimeException(e, 1900053, e.getMessage()));
    }
    writer.writeEndElement(E_DATATYPE, null);
  }

  /** Reads the "datatype" element the reader stands on, or the first one of a new reader. */
  public static DataType decode(XmlReader reader) throws XmlException
  {
    if (reader.getEventType() != XmlReader.START_ELEMENT && !reader.next(XmlReader.START_ELEMENT))
      return null;
    return decodeDataTypeBase64(reader.getAllCharacters());
  }

  public static DataType decodeDataTypeBase64(String text)
  {
    try
    {
      return text == null ? null : BinaryDataTypeCoder.decode(Base64Coder.decode(text.trim()));
    }
    catch (IOException e)
    {
      throw new DataRuntimeException(e, 1900016, e.getMessage());
    }
  }
}
