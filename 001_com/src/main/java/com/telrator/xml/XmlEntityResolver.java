package com.telrator.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the schema of a namespace: first among the schemas registered on this resolver, then
 * among the built-in schemas on the class path.
 */
public class XmlEntityResolver {

  private static final Map<String, String> BUILT_IN = new HashMap<String, String>();
  static {
    BUILT_IN.put("http://www.w3.org/2001/XMLSchema", "/com/sun/msv/reader/xmlschema/xmlschema.xsd");
    BUILT_IN.put("http://www.w3.org/XML/1998/namespace", "/com/sun/msv/reader/xmlschema/xml.xsd");
    BUILT_IN.put("http://www.w3.org/2000/09/xmldsig#",
                 "/com/sun/org/apache/xml/internal/security/resource/schema/xmldsig-core-schema.xsd");
    BUILT_IN.put("http://schemas.xmlsoap.org/soap/envelope/", "/com/telrator/xml/schemas/soap-envelope.xsd");
    BUILT_IN.put("http://schemas.xmlsoap.org/soap/encoding/", "/com/telrator/xml/schemas/soap-encoding.xsd");
    BUILT_IN.put("http://schemas.xmlsoap.org/wsdl/", "/com/telrator/xml/schemas/wsdl.xsd");
    BUILT_IN.put("http://schemas.xmlsoap.org/ws/2002/04/secext", "/com/telrator/xml/schemas/secext.xsd");
  }

  private final Map<String, StringReaderFactory> registered = new HashMap<String, StringReaderFactory>();

  public static boolean isBuiltInNamespace(String namespaceUri) {
    return namespaceUri != null && BUILT_IN.containsKey(namespaceUri);
  }

  /** Makes the text the schema of the namespace for this resolver. */
  public void registerNamespace(String namespaceUri, StringReaderFactory factory) {
    registered.put(namespaceUri, factory);
  }

  /** The schema text of the namespace, null when it is not known. */
  public Reader resolveEntityByNamespace(String namespaceUri) throws IOException {
    if (namespaceUri == null) {
      return null;
    }
    StringReaderFactory factory = registered.get(namespaceUri);
    if (factory != null) {
      return factory.createReader();
    }
    String resource = BUILT_IN.get(namespaceUri);
    if (resource == null) {
      return null;
    }
    InputStream in = XmlEntityResolver.class.getResourceAsStream(resource);
    return in == null ? null : new InputStreamReader(in, "UTF-8");
  }
}
