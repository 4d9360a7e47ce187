/*
 * Holds a named admin API attribute with a type token and its value in one of four forms, each
 * filled by parseXml from a same-named child element.
 */
package com.telrator.client.data.util.common;

import com.telrator.client.CaStreamingAttributeMap;
import com.telrator.client.internal.CaJavaXmlCoder;
import com.telrator.client.internal.CaToken;
import java.util.List;

/**
 * An attribute of the admin API: its name and typed value (see ApiAttributeCoder).
 */
public class CaAttribute extends CaJavaXmlCoder {

  private String name;
  private CaToken type;
  private String value;
  private List<String> valueArray;
  /**
   * Items are CaAttributeTypeValue, which can hold lists in turn, so values nest to any depth.
   */
  private List<CaAttributeTypeValue> valueList;
  private CaStreamingAttributeMap valueMap;

  public String getName() {
    return name;
  }

  public CaToken getType() {
    return type;
  }

  public String getValue() {
    return value;
  }

  public List<String> getValueArray() {
    return valueArray;
  }

  public List<CaAttributeTypeValue> getValueList() {
    return valueList;
  }

  public CaStreamingAttributeMap getValueMap() {
    return valueMap;
  }
}
