/*
 * Gives typed boolean access to an attribute whose value is stored as text through the inherited
 * getValue and setValue.
 */
package com.telrator.xml.monoid.common;

import com.telrator.xml.monoid.Attribute;
import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;

public class BooleanAttribute extends Attribute {

  public BooleanAttribute(MetaObject meta, String name) {
    super(meta, name);
  }

  /** "true" and "1" are true, anything else or no value is false. */
  public boolean getBooleanValue(XmlMonoid inst) {
    String v = getValue(inst);
    if (v == null) {
      return false;
    }
    // Surrounding spaces are ignored, so " 1 " reads as true, while "TRUE" or "yes" read as false.
    v = v.trim();
    return "true".equals(v) || "1".equals(v);
  }

  public void setBooleanValue(XmlMonoid inst, boolean value) {
    // Writes "true" or "false", which getBooleanValue reads back unchanged.
    setValue(inst, String.valueOf(value));
  }
}
