package com.telrator.xml.util;

import com.telrator.common.repository.Path;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReporter;
import com.telrator.xml.xs.XsLocation;
import com.telrator.xml.xs.XsReader;
import com.telrator.xml.xs.XsReaderFactory;
import com.telrator.xml.xs.XsResolver;
import com.telrator.xml.xs.XsSchema;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.xml.sax.InputSource;

/**
 * Finds schema and WSDL documents by namespace and location: those of the repository (cis:
 * locations) through the subclass, others through their URL. The location hints given at
 * construction tell where the documents of a namespace are when a reference names none.
 */
public abstract class DefinitionsResolver implements XsResolver {

  protected final XmlReporter reporter;
  private final Map<URI, URI> schemaLocations;
  private final String noNamespaceSchemaLocation;
  private final Map<URI, URI> wsdlLocations;
  private final String noNamespaceWsdlLocation;

  public DefinitionsResolver(String schemaLocation, String noNamespaceSchemaLocation, XmlReporter reporter)
    throws XmlException {
    this(schemaLocation, noNamespaceSchemaLocation, null, null, reporter);
  }

  public DefinitionsResolver(String schemaLocation, String noNamespaceSchemaLocation, String wsdlLocation,
                             String noNamespaceWsdlLocation, XmlReporter reporter) throws XmlException {
    this.reporter = reporter;
    this.schemaLocations = SchemaLocationUtil.toMap(schemaLocation, reporter);
    this.noNamespaceSchemaLocation = noNamespaceSchemaLocation;
    this.wsdlLocations = SchemaLocationUtil.toMap(wsdlLocation, reporter);
    this.noNamespaceWsdlLocation = noNamespaceWsdlLocation;
  }

  /** The text of the schema definition set at the path if it has the namespace, else null. */
  protected abstract String getSchemaText(Path path, String namespace);

  /** The text of the WSDL definition set at the path if it has the namespace, else null. */
  protected abstract String getWsdlText(Path path, String namespace);

  /** The repository document at the location as parser input. */
  protected abstract InputSource getCISResource(XsLocation location) throws XmlException;

  /** Copies the location hints of the repository document at the URI onto the location. */
  public abstract void configureLocation4CISResource(String schemaURI, XsLocation location) throws XmlException;

  protected abstract boolean checkCISResourceExist(URI uri);

  protected void report(String message) {
    if (reporter != null) {
      reporter.report(message);
    }
  }

  /** The location for the URI, null for none. */
  protected XsLocation generateXsLocation(URI uri) {
    if (uri == null) {
      return null;
    }
    XsLocation location = new XsLocation();
    location.absoluteLocation = uri.toString();
    location.isCISResource = (uri.getScheme() == null || "cis".equalsIgnoreCase(uri.getScheme()))
        && checkCISResourceExist(uri);
    return location;
  }

  /** The location of a document read from the location URL, with its hints; null for none. */
  public XsLocation locate(String locationURL) throws XmlException {
    if (locationURL == null || locationURL.length() == 0) {
      return null;
    }
    try {
      XsLocation location = generateXsLocation(new URI(locationURL.replace(" ", "%20")));
      if (location.isCISResource) {
        configureLocation4CISResource(location.absoluteLocation, location);
      }
      return location;
    } catch (URISyntaxException e) {
      report("The location " + locationURL + " is not a URI: " + e.getMessage());
      return null;
    }
  }

  private static URI lookup(Map<URI, URI> locations, String noNamespaceLocation, String namespace)
    throws URISyntaxException {
    if (namespace == null || namespace.length() == 0) {
      return noNamespaceLocation == null || noNamespaceLocation.length() == 0 ? null : new URI(noNamespaceLocation);
    }
    return locations.get(new URI(namespace));
  }

  /**
   * The location of a schema that a schema at base refers to: a relative location resolves
   * against the base (or its base URL); without a location, the hints of the base and then those
   * of this resolver name it. Null when nothing names it.
   */
  public XsLocation resolveURI(String namespace, String schemaLocation, XsLocation base) throws XmlException {
    try {
      URI uri = null;
      if (schemaLocation == null || schemaLocation.trim().length() == 0) {
        if (base != null) {
          uri = lookup(SchemaLocationUtil.toMap(base.externalSL, reporter), base.externalNNSL, namespace);
        }
        if (uri == null) {
          uri = lookup(schemaLocations, noNamespaceSchemaLocation, namespace);
        }
      } else {
        uri = new URI(schemaLocation.trim().replace(" ", "%20"));
        String baseURL = base == null ? null : base.baseURL4SL != null && base.baseURL4SL.length() > 0
            ? base.baseURL4SL : base.absoluteLocation;
        if (baseURL != null) {
          uri = new URI(baseURL.replace(" ", "%20")).resolve(uri);
        }
      }
      return generateXsLocation(uri);
    } catch (URISyntaxException e) {
      throw new XmlException(e);
    }
  }

  /** The text of the document at the location. */
  public String readText(XsLocation location) throws XmlException {
    InputSource in = location.isCISResource ? getCISResource(location) : new InputSource(location.absoluteLocation);
    try {
      Reader reader = in.getCharacterStream();
      if (reader == null) {
        InputStream stream = in.getByteStream();
        if (stream == null) {
          stream = new URI(in.getSystemId()).toURL().openStream();
        }
        try {
          reader = new InputStreamReader(stream, in.getEncoding() != null ? in.getEncoding() : "UTF-8");
        } catch (IOException e) {
          stream.close();
          throw e;
        }
      }
      StringWriter sw = new StringWriter();
      char[] buf = new char[4096];
      try {
        for (int n; (n = reader.read(buf)) > 0; ) {
          sw.write(buf, 0, n);
        }
      } finally {
        reader.close();
      }
      return sw.toString();
    } catch (IOException e) {
      throw new XmlException(e);
    } catch (URISyntaxException e) {
      throw new XmlException(e);
    } catch (IllegalArgumentException e) {
      throw new XmlException(e);
    }
  }

  /**
   * The schema of the namespace at the location, or where the hints name it; a repository schema
   * must have the namespace. The schemas it refers to are read as well.
   */
  public XsSchema resolveSchema(String namespace, URI location) throws XmlException {
    try {
      if (location == null) {
        location = lookup(schemaLocations, noNamespaceSchemaLocation, namespace);
        if (location == null) {
          return null;
        }
      }
    } catch (URISyntaxException e) {
      throw new XmlException(e);
    }
    XsLocation xsLocation = generateXsLocation(location);
    String text = xsLocation.isCISResource ? getSchemaText(new Path(location.getPath()), namespace) : readText(xsLocation);
    if (text == null) {
      report("No schema of namespace " + namespace + " at " + location + ".");
      return null;
    }
    XsReader reader = XsReaderFactory.newInstance();
    reader.setResolver(this);
    reader.setReporter(reporter);
    reader.setReadReferences(true);
    return reader.parseSchema(namespace, location.toString(), text);
  }

  /** The text of the WSDL document of the namespace at the location, or where the hints name it. */
  public String resolveWsdlText(String namespace, URI location) throws XmlException {
    try {
      if (location == null) {
        location = lookup(wsdlLocations, noNamespaceWsdlLocation, namespace);
        if (location == null) {
          return null;
        }
      }
    } catch (URISyntaxException e) {
      throw new XmlException(e);
    }
    XsLocation xsLocation = generateXsLocation(location);
    return xsLocation.isCISResource ? getWsdlText(new Path(location.getPath()), namespace) : readText(xsLocation);
  }
}
