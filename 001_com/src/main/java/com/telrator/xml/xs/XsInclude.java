/*
 * Stands for an xs:include element; its location handling comes from XsReference.
 */
package com.telrator.xml.xs;

import org.w3c.dom.Element;

public class XsInclude extends XsReference {

  public XsInclude(XsSchema schema, Element element) {
    super(schema, element);
  }
}
