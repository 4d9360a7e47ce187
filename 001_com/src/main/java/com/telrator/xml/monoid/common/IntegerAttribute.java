/*
 * Gives typed int access to an attribute whose value is stored as decimal text through the
 * inherited getValue and setValue.
 */
package com.telrator.xml.monoid.common;

import com.telrator.xml.monoid.Attribute;
import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;

public class IntegerAttribute extends Attribute {

  public IntegerAttribute(MetaObject meta, String name) {
    super(meta, name);
  }

  /** The value as an int, 0 when there is none. */
  public int getIntValue(XmlMonoid inst) {
    String v = getValue(inst);
    // Surrounding spaces are trimmed; any other non-numeric text throws NumberFormatException.
    return v == null ? 0 : Integer.parseInt(v.trim());
  }

  public void setIntValue(XmlMonoid inst, int value) {
    setValue(inst, String.valueOf(value));
  }
}
