/*
 * Describes one entry of a SQL definition set, whose kind is given by a CaDefinitionType. The
 * fields cover the name, namespace, data type, value, annotation and attributes. All are read
 * through getters only.
 */
package com.telrator.client.data.admin.resource;

import com.telrator.client.data.util.common.CaAttribute;
import com.telrator.client.data.util.common.CaDataType;
import com.telrator.client.internal.CaJavaXmlCoder;
import java.util.List;
import javax.xml.namespace.QName;

/**
 * A definition of a SQL definition set: a type, a constant (with its value) or an exception.
 */
public class CaDefinition extends CaJavaXmlCoder {

  private String name;
  /**
   * One of the three CaDefinitionType values; the value field below is meant for the
   * CONSTANT_DEFINITION kind.
   */
  private CaDefinitionType type;
  /**
   * A qualified XML name, not a plain string.
   */
  private QName namespace;
  private CaDataType dataType;
  private String value;
  private String annotation;
  private List<CaAttribute> attributes;

  public String getName() {
    return name;
  }

  public CaDefinitionType getType() {
    return type;
  }

  public QName getNamespace() {
    return namespace;
  }

  public CaDataType getDataType() {
    return dataType;
  }

  public String getValue() {
    return value;
  }

  public String getAnnotation() {
    return annotation;
  }

  public List<CaAttribute> getAttributes() {
    return attributes;
  }
}
