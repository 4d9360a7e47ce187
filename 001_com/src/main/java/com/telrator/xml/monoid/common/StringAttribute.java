/*
 * An attribute whose value is plain text; setStringValue stores the given string unchanged through
 * the inherited setValue.
 */
package com.telrator.xml.monoid.common;

import com.telrator.xml.monoid.Attribute;
import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;

public class StringAttribute extends Attribute {

  public StringAttribute(MetaObject meta, String name) {
    super(meta, name);
  }

  public void setStringValue(XmlMonoid inst, String value) {
    setValue(inst, value);
  }
}
