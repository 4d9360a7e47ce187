/*
 * Holds the contents, schema location, namespace and location of a definition set's source
 * document, filled by parseXml.
 */
package com.telrator.client.data.admin.resource;

import com.telrator.client.internal.CaJavaXmlCoder;
import java.net.URI;

/**
 * The source document of a definition set.
 */
public class CaXmlDocumentSet extends CaJavaXmlCoder {

  private String contents;
  private String schemaLocation;
  /**
   * Built with new URI from the trimmed text; a syntax error becomes an XmlException.
   */
  private URI locationURI;
  private String xsNamespace;

  public String getContents() {
    return contents;
  }

  public String getSchemaLocation() {
    return schemaLocation;
  }

  public URI getLocationURI() {
    return locationURI;
  }

  public String getXsNamespace() {
    return xsNamespace;
  }
}
