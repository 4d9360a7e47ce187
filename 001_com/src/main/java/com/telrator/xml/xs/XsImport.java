package com.telrator.xml.xs;

import org.w3c.dom.Element;

public class XsImport extends XsReference {

  public XsImport(XsSchema schema, Element element) {
    super(schema, element);
  }

  /** The namespace the import names, null for none. */
  public String getNamespace() {
    return getElement().hasAttribute("namespace") ? getElement().getAttribute("namespace") : null;
  }
}
