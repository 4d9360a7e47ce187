package com.telrator.xml.monoid;

import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;

/**
 * An attribute declared on a MetaObject; the values are held by the instances.
 */
public class Attribute {

  private final String name;
  private String defaultValue;
  private boolean readOnly;
  private boolean required;

  public Attribute(MetaObject meta, String name) {
    this.name = name;
    meta.addAttribute(this);
  }

  public String getName() {
    return name;
  }

  /** The value of the instance, or the default value when it has none. */
  public String getValue(XmlMonoid inst) {
    String v = inst.getAttributeValue(this);
    return v != null ? v : defaultValue;
  }

  protected void setValue(XmlMonoid inst, String value) {
    inst.setAttributeValue(this, value);
  }

  public void clearValue(XmlMonoid inst) {
    inst.setAttributeValue(this, null);
  }

  /** Whether the instance holds a value of its own. */
  public boolean hasValue(XmlMonoid inst) {
    return inst.getAttributeValue(this) != null;
  }

  public Attribute setDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
    return this;
  }

  /** A read-only attribute keeps the value it has when an instance is read again. */
  public Attribute setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
    return this;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public Attribute setRequired() {
    this.required = true;
    return this;
  }

  public boolean isRequired() {
    return required;
  }

  /**
   * Reads an attribute of the element the reader stands on; an unqualified attribute is taken
   * before one in the namespace. A required attribute that is missing is an error.
   */
  public static String readAttributeValue(XmlReader reader, String name, String namespace, boolean required)
    throws XmlException {
    String value = reader.getAttributeValue(name);
    if (value == null && namespace != null) {
      value = reader.getAttributeValue(name, namespace);
    }
    if (value == null && required) {
      throw new XmlException("Attribute " + name + " is required on element " + reader.getName() + ".");
    }
    return value;
  }
}
