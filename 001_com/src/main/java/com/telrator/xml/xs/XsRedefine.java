/*
 * Stands for an xs:redefine element; its location handling comes from XsReference.
 */
package com.telrator.xml.xs;

import org.w3c.dom.Element;

public class XsRedefine extends XsReference {

  public XsRedefine(XsSchema schema, Element element) {
    super(schema, element);
  }
}
