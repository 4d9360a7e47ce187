/*
 * Holds the URI of a WS-Policy PolicyReference and, through the nested Serializer registered with
 * a WSDL4J extension registry, turns it to and from XML: unmarshall fills a new extension from the
 * element's URI attribute, and marshall prints it back as an empty element.
 */
package com.telrator.common.ws;

import java.io.PrintWriter;
import java.io.Serializable;
import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.ExtensionDeserializer;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.ExtensionSerializer;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * A wsp:PolicyReference element of a WSDL binding, operation, input or output: it names the policy
 * that applies there by its URI.
 */
public class WSPolicyReference implements ExtensibilityElement, Serializable {

  private static final long serialVersionUID = 1L;

  private QName elementType = WSPolicyConstants.QNAME_POLICY_REFERENCE;
  private Boolean required;
  private String uri;

  public String getURI() {
    return uri;
  }

  public void setURI(String uri) {
    this.uri = uri;
  }

  public QName getElementType() {
    return elementType;
  }

  public void setElementType(QName elementType) {
    this.elementType = elementType;
  }

  public Boolean getRequired() {
    return required;
  }

  public void setRequired(Boolean required) {
    this.required = required;
  }

  /** Reads and writes policy references for WSDL4J. */
  public static class Serializer implements ExtensionSerializer, ExtensionDeserializer, Serializable {

    private static final long serialVersionUID = 1L;

    public void marshall(Class parentType, QName elementType, ExtensibilityElement extension, PrintWriter pw,
                         Definition def, ExtensionRegistry extReg) throws WSDLException {
      WSPolicyReference reference = (WSPolicyReference) extension;
      // The prefix comes from the definition's namespace declarations; with prefix wsp the element
      // is wsp:PolicyReference, and with none it is written unprefixed.
      String prefix = def.getPrefix(elementType.getNamespaceURI());
      String name = (prefix == null || prefix.length() == 0 ? "" : prefix + ":") + elementType.getLocalPart();
      pw.print("      <" + name);
      if (reference.getURI() != null) {
        pw.print(" URI=\"" + escape(reference.getURI()) + "\"");
      }
      pw.println("/>");
    }

    public ExtensibilityElement unmarshall(Class parentType, QName elementType, Element el, Definition def,
                                           ExtensionRegistry extReg) throws WSDLException {
      // The registry creates the object registered for this parent and element type, which the
      // cast expects to be a WSPolicyReference.
      WSPolicyReference reference = (WSPolicyReference) extReg.createExtension(parentType, elementType);
      // getAttribute gives an empty string for an absent attribute, so this check keeps the URI
      // null instead.
      if (el.hasAttribute("URI")) {
        reference.setURI(el.getAttribute("URI"));
      }
      return reference;
    }

    private static String escape(String s) {
      // The ampersand is replaced first, or the & of each &quot; and &lt; would be escaped again;
      // a"b&c becomes a&quot;b&amp;c.
      return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
  }
}
