/*
 * Exposes a table column's name, data type, nullability, primary-key flag, annotation and
 * attribute list through getters. Nothing in this class assigns the fields, so each reads null
 * until it is filled from outside the class.
 */
package com.telrator.client.data.admin.resource;

import com.telrator.client.data.util.common.CaAttribute;
import com.telrator.client.data.util.common.CaDataType;
import com.telrator.client.internal.CaJavaXmlCoder;
import com.telrator.client.internal.CaToken;
import java.util.List;

/**
 * A column of a table.
 */
public class CaColumn extends CaJavaXmlCoder {

  private String name;
  private CaDataType dataType;
  /**
   * Nullability is held as a token, not a Boolean, unlike the primary-key flag below.
   */
  private CaToken isNullable;
  private Boolean isPrimaryKey;
  private String annotation;
  private List<CaAttribute> attributes;

  public String getName() {
    return name;
  }

  public CaDataType getDataType() {
    return dataType;
  }

  public CaToken getIsNullable() {
    return isNullable;
  }

  /**
   * Returns the wrapper as stored; unboxing it while null throws NullPointerException.
   */
  public Boolean getIsPrimaryKey() {
    return isPrimaryKey;
  }

  public String getAnnotation() {
    return annotation;
  }

  public List<CaAttribute> getAttributes() {
    return attributes;
  }
}
