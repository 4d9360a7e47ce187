/*
 * An XmlMonoid type with one static MetaObject, built from this class and null, which
 * getMetaObject returns for every instance.
 */
package com.telrator.xml.monoid.common;

import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;

/**
 * An element that holds text only.
 */
public class TextElement extends XmlMonoid {

  public static final MetaObject meta = new MetaObject(TextElement.class, null);

  public MetaObject getMetaObject() {
    return meta;
  }
}
