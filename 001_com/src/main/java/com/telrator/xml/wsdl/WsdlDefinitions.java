package com.telrator.xml.wsdl;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

/**
 * A WSDL document with its types sections and the WSDL documents it imports.
 */
public class WsdlDefinitions {

  private final Document document;
  private final String locationURL;
  private final byte[] wsdlText;
  private final String wsdlTextCharset;
  private final List<WsdlTypes> types = new ArrayList<WsdlTypes>();
  private final List<WsdlImport> imports = new ArrayList<WsdlImport>();

  public WsdlDefinitions(Document document, String locationURL, byte[] wsdlText, String wsdlTextCharset) {
    this.document = document;
    this.locationURL = locationURL;
    this.wsdlText = wsdlText;
    this.wsdlTextCharset = wsdlTextCharset;
  }

  public Document getDocument() {
    return document;
  }

  public String getTargetNamespace() {
    String tns = document.getDocumentElement().getAttribute("targetNamespace");
    return tns.length() == 0 ? null : tns;
  }

  public String getLocationURL() {
    return locationURL;
  }

  public byte[] getWsdlText() {
    return wsdlText;
  }

  public String getWsdlTextCharset() {
    return wsdlTextCharset;
  }

  /** The types sections of this document. */
  public List<WsdlTypes> getTypes() {
    return types;
  }

  /** The imports whose documents were found. */
  public List<WsdlImport> getImports() {
    return imports;
  }

  /** The types sections of this document and of those it imports, each document once. */
  public List<WsdlTypes> getAllTypes() {
    List<WsdlTypes> all = new ArrayList<WsdlTypes>();
    collect(all, new ArrayList<WsdlDefinitions>());
    return all;
  }

  private void collect(List<WsdlTypes> all, List<WsdlDefinitions> visited) {
    if (visited.contains(this)) {
      return;
    }
    visited.add(this);
    all.addAll(types);
    for (WsdlImport i : imports) {
      i.getDefinitions().collect(all, visited);
    }
  }
}
