package com.telrator.xml.xsd;

import com.telrator.xml.XmlEntityResolver;

import java.io.IOException;
import java.io.Reader;

import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLEntityResolver;
import org.apache.xerces.xni.parser.XMLInputSource;

/**
 * Gives the schema parser the schemas that the XmlEntityResolver knows by namespace; others are
 * left to the parser, which reads their location.
 */
public class XsdEntityResolver extends XmlEntityResolver implements XMLEntityResolver {

  private final XmlEntityResolver delegate;

  public XsdEntityResolver() {
    this(null);
  }

  /** Asks the given resolver instead of the built-in schemas. */
  public XsdEntityResolver(XmlEntityResolver delegate) {
    this.delegate = delegate;
  }

  public Reader resolveEntityByNamespace(String namespaceUri) throws IOException {
    return delegate != null ? delegate.resolveEntityByNamespace(namespaceUri) : super.resolveEntityByNamespace(namespaceUri);
  }

  public XMLInputSource resolveEntity(XMLResourceIdentifier xri) throws XNIException, IOException {
    Reader reader = resolveEntityByNamespace(xri.getNamespace());
    if (reader == null) {
      return null;
    }
    return new XMLInputSource(xri.getPublicId(), xri.getLiteralSystemId(), xri.getBaseSystemId(), reader, null);
  }
}
