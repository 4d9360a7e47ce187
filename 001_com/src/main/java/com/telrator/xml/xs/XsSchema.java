package com.telrator.xml.xs;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An XML schema document with its imports, includes and redefines.
 */
public class XsSchema {

  static final String NS_XS = "http://www.w3.org/2001/XMLSchema";

  private final Document document;
  private String locationURL;
  private byte[] xsText;
  private String xsTextCharset;
  private final List<XsImport> imports = new ArrayList<XsImport>();
  private final List<XsInclude> includes = new ArrayList<XsInclude>();
  private final List<XsRedefine> redefines = new ArrayList<XsRedefine>();

  /** The document element must be an xs:schema. */
  public XsSchema(Document document, String locationURL) {
    this.document = document;
    this.locationURL = locationURL;
    for (Node n = document.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() != Node.ELEMENT_NODE || !NS_XS.equals(n.getNamespaceURI())) {
        continue;
      }
      Element e = (Element) n;
      if ("import".equals(e.getLocalName())) {
        imports.add(new XsImport(this, e));
      } else if ("include".equals(e.getLocalName())) {
        includes.add(new XsInclude(this, e));
      } else if ("redefine".equals(e.getLocalName())) {
        redefines.add(new XsRedefine(this, e));
      }
    }
  }

  public Document getDocument() {
    return document;
  }

  /** The target namespace, null when the schema has none. */
  public String getTargetNamespace() {
    Element root = document.getDocumentElement();
    return root.hasAttribute("targetNamespace") ? root.getAttribute("targetNamespace") : null;
  }

  public String getNamespace() {
    return getTargetNamespace();
  }

  public String getLocationURL() {
    return locationURL;
  }

  public void setLocationURL(String locationURL) {
    this.locationURL = locationURL;
  }

  /** The text the schema was read from, null for a schema built otherwise. */
  public byte[] getXsText() {
    return xsText;
  }

  public void setXsText(byte[] xsText) {
    this.xsText = xsText;
  }

  public String getXsTextCharset() {
    return xsTextCharset;
  }

  public void setXsTextCharset(String xsTextCharset) {
    this.xsTextCharset = xsTextCharset;
  }

  /** The imports; one taken out of the list is left out when the schema is written. */
  public List<XsImport> getImports() {
    return imports;
  }

  public List<XsInclude> getIncludes() {
    return includes;
  }

  public List<XsRedefine> getRedefines() {
    return redefines;
  }

  /** Whether the element is a reference the schema still holds. */
  boolean holds(Element element) {
    for (List<? extends XsReference> list : new List[] { imports, includes, redefines }) {
      for (XsReference r : list) {
        if (r.getElement() == element) {
          return true;
        }
      }
    }
    return false;
  }
}
