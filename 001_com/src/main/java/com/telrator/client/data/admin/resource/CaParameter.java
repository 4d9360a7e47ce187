/*
 * Holds one procedure parameter read from admin API XML: parseXml sets each field from the child
 * element of the same name, so renaming a field stops its element being read, and an absent
 * element leaves null.
 */
package com.telrator.client.data.admin.resource;

import com.telrator.client.data.util.common.CaAttribute;
import com.telrator.client.data.util.common.CaDataType;
import com.telrator.client.internal.CaJavaXmlCoder;
import com.telrator.client.internal.CaToken;
import java.util.List;

/**
 * A parameter of a procedure.
 */
public class CaParameter extends CaJavaXmlCoder {

  private String name;
  private CaToken direction;
  private CaDataType dataType;
  private CaToken isNullable;
  private String annotation;
  /**
   * Each child of the attributes element becomes one CaAttribute; an empty element gives an empty
   * list.
   */
  private List<CaAttribute> attributes;

  public String getName() {
    return name;
  }

  public CaToken getDirection() {
    return direction;
  }

  public CaDataType getDataType() {
    return dataType;
  }

  public CaToken getIsNullable() {
    return isNullable;
  }

  public String getAnnotation() {
    return annotation;
  }

  public List<CaAttribute> getAttributes() {
    return attributes;
  }
}
