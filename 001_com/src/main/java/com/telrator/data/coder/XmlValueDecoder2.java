package com.telrator.data.coder;

import com.telrator.data.Value;
import com.telrator.xml.XmlException;
import com.telrator.xml.stream.StreamReader;
import com.telrator.xml.util.ElementReader;

/**
 * Reads the output of an XSLT or XQuery engine into values and gives values the lexical forms
 * such an engine takes.
 */
public class XmlValueDecoder2
{
  /** Reads the element the reader stands on: XML values keep the whole element. */
  public static void decodeSaxonValueToCISValue(StreamReader reader, Value value) throws XmlException
  {
    if (value.getBaseType() == 269)
    {
      value.setXmlReader(new ElementReader(reader, true));
      value.makeDurable();
    }
    else
      XmlValueCoder.decode(reader, value);
  }

  public static String encodeDate(Value v) { return XmlValueCoder.encodeDate(v); }
  public static String encodeDateTime(Value v) { return XmlValueCoder.encodeDateTime(v); }
  public static String encodeTime(Value v) { return XmlValueCoder.encodeTime(v); }
}
