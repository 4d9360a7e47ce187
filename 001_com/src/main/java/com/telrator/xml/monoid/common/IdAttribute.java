package com.telrator.xml.monoid.common;

import com.telrator.xml.monoid.Attribute;
import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;

import java.util.UUID;

/**
 * The identifier of an instance: a new unique value is given on the first read when the instance
 * has none, and again after clearValue.
 */
public class IdAttribute extends Attribute {

  public IdAttribute(MetaObject meta, String name) {
    super(meta, name);
  }

  public String getValue(XmlMonoid inst) {
    String v = super.getValue(inst);
    if (v == null) {
      v = UUID.randomUUID().toString();
      setValue(inst, v);
    }
    return v;
  }
}
