/*
 * Holds a read-only map from well-known namespace URIs to their customary prefixes.
 */
package com.telrator.xml;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public interface XmlConstants {

  /** The usual prefix of well-known namespaces, by namespace. */
  Map<String, String> KNOWN_PREFIX_MAPPINGS = Collections.unmodifiableMap(new HashMap<String, String>() {
    {
      // An instance initializer of an anonymous HashMap fills the map, which is then wrapped, so a
      // later put on the constant throws UnsupportedOperationException. A repeated namespace would
      // keep only its last prefix.
      put("http://www.w3.org/2001/XMLSchema", "xs");
      put("http://www.w3.org/2001/XMLSchema-instance", "xsi");
      put("http://www.w3.org/XML/1998/namespace", "xml");
      put("http://schemas.xmlsoap.org/wsdl/", "wsdl");
      put("http://schemas.xmlsoap.org/wsdl/soap/", "soap");
      put("http://schemas.xmlsoap.org/wsdl/soap12/", "soap12");
      put("http://schemas.xmlsoap.org/wsdl/http/", "http");
      put("http://schemas.xmlsoap.org/wsdl/mime/", "mime");
      put("http://schemas.xmlsoap.org/soap/envelope/", "soap-env");
      put("http://schemas.xmlsoap.org/soap/encoding/", "soapenc");
    }
  });
}
