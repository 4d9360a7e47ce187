package com.telrator.client;

import com.telrator.client.data.util.common.CaAttributeTypeValue;
import com.telrator.client.internal.CaJavaXmlCoder;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The map value of an attribute: entries of a typed key and a typed value, in document order.
 */
public class CaStreamingAttributeMap extends CaJavaXmlCoder {

  private final Map<CaAttributeTypeValue, CaAttributeTypeValue> entries =
      new LinkedHashMap<CaAttributeTypeValue, CaAttributeTypeValue>();

  /** Reads the entry children, each with a key and a value element. */
  @Override
  public void parseXml(XmlReader reader) throws XmlException {
    for (boolean more = reader.firstChildElement(); more; more = reader.nextSiblingElement()) {
      CaAttributeTypeValue key = null, value = null;
      for (boolean m2 = reader.firstChildElement(); m2; m2 = reader.nextSiblingElement()) {
        CaAttributeTypeValue v = new CaAttributeTypeValue();
        v.parseXml(reader);
        if ("key".equals(reader.getName()))
          key = v;
        else
          value = v;
      }
      entries.put(key, value);
    }
  }

  public Set<Map.Entry<CaAttributeTypeValue, CaAttributeTypeValue>> entrySet() {
    return Collections.unmodifiableMap(entries).entrySet();
  }
}
