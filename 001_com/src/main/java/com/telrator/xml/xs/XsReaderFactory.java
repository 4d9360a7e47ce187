/*
 * Hands out a DOM-based schema reader that parses schema text, checks its root element and target
 * namespace, and keeps the text as UTF-8 bytes. When asked, it also follows imports, includes and
 * redefines through the resolver. parseSchema and readReferences call each other: each referenced
 * location is resolved, looked up in the reader's cache of read schemas, and parsed only when it
 * is absent. A reference that cannot be located or read is reported rather than thrown. The
 * resolver and the readReferences flag must be set before parsing for references to be followed.
 */
package com.telrator.xml.xs;

import com.telrator.xml.XmlErrorHandler;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReporter;
import com.telrator.xml.dom.DomUtils;
import com.telrator.xml.util.DefinitionsResolver;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Hands out schema readers.
 */
public class XsReaderFactory {

  public static XsReader newInstance() {
    return new DomXsReader();
  }

  /** All kinds ("SAX", "APACHE") read alike. */
  public static XsReader newInstance(String kind) {
    // The kind is ignored; every call returns a new reader with its own cache.
    return new DomXsReader();
  }

  /**
   * Reads a schema into a DOM document; with references read, the schemas it refers to are
   * found through the resolver, each location read once.
   */
  static class DomXsReader implements XsReader {

    private DefinitionsResolver resolver;
    private XmlReporter reporter;
    private boolean readReferences;
    /**
     * Schemas read so far, by location; the map lives as long as the reader, so a reused reader
     * does not parse the same location again across parseSchema calls.
     */
    private final Map<String, XsSchema> read = new HashMap<String, XsSchema>();

    public void setResolver(DefinitionsResolver resolver) {
      this.resolver = resolver;
    }

    public void setReporter(XmlReporter reporter) {
      this.reporter = reporter;
    }

    public void setReadReferences(boolean readReferences) {
      this.readReferences = readReferences;
    }

    public XsSchema parseSchema(String locationURL, String text) throws XmlException {
      return parseSchema(null, locationURL, text);
    }

    public XsSchema parseSchema(String namespace, String locationURL, String text) throws XmlException {
      XmlErrorHandler handler = new XmlErrorHandler();
      Document doc = DomUtils.parse(text, true, false, handler);
      // Only the first error the handler collected becomes the exception.
      if (handler.size() > 0) {
        throw new XmlException(handler.getErrors().get(0));
      }
      Element root = doc.getDocumentElement();
      if (!XsSchema.NS_XS.equals(root.getNamespaceURI()) || !"schema".equals(root.getLocalName())) {
        throw new XmlException("The document at " + locationURL + " is not an XML schema.");
      }
      XsSchema schema = new XsSchema(doc, locationURL);
      try {
        schema.setXsText(text.getBytes("UTF-8"));
      } catch (UnsupportedEncodingException e) {
        throw new XmlException(1900016, new Object[] { "UTF-8" }, e);
      }
      schema.setXsTextCharset("UTF-8");
      // Checked before caching: a schema asked for with namespace urn:a but having no
      // targetNamespace compares urn:a with null, fails here, and never enters the cache.
      if (namespace != null && !namespace.equals(schema.getTargetNamespace())) {
        throw new XmlException("The schema at " + locationURL + " does not have the target namespace " + namespace + ".");
      }
      if (locationURL != null) {
        // Cached before its references are read, so a referenced schema that refers back to this
        // one finds it here instead of parsing it again without end.
        read.put(locationURL, schema);
      }
      if (readReferences && resolver != null) {
        XsLocation base = resolver.locate(locationURL);
        readReferences(schema, schema.getImports(), base);
        readReferences(schema, schema.getIncludes(), base);
        readReferences(schema, schema.getRedefines(), base);
      }
      return schema;
    }

    private void readReferences(XsSchema schema, List<? extends XsReference> references, XsLocation base)
      throws XmlException {
      for (XsReference ref : references) {
        // An import names its own namespace; an include or redefine takes the target namespace of
        // the schema that holds it.
        String namespace = ref instanceof XsImport ? ((XsImport) ref).getNamespace() : schema.getTargetNamespace();
        try {
          XsLocation location = resolver.resolveURI(namespace, ref.getSchemaLocation(), base);
          if (location == null) {
            report("The schema of namespace " + namespace + " that " + schema.getLocationURL() + " refers to has no location.");
            continue;
          }
          XsSchema referenced = read.get(location.absoluteLocation);
          if (referenced == null) {
            referenced = parseSchema(null, location.absoluteLocation, resolver.readText(location));
          }
          ref.setReferenceSchema(referenced);
        } catch (XmlException e) {
          report("The schema of namespace " + namespace + " at " + ref.getSchemaLocation() + " cannot be read: " + e.getMessage());
        }
      }
    }

    private void report(String message) {
      if (reporter != null) {
        reporter.report(message);
      }
    }
  }
}
