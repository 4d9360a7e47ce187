package com.telrator.common.ws.binding.soap;

import com.telrator.common.repository.Path;

import javax.xml.namespace.QName;

/**
 * Default names for SOAP bindings: NCNames built from resource names, namespaces built from
 * repository paths, and the names of a port derived from its service name.
 */
public class SOAPBindingDefaults {

  public static final String DEFAULT_NAMESPACE = "http://tempuri.org/";

  private SOAPBindingDefaults() {
  }

  /**
   * Joins the parts into one NCName: a character an NCName cannot hold becomes '_', and a name
   * that cannot start as it is gets a leading '_'.
   */
  public static String makeNCName(String... parts) {
    StringBuilder sb = new StringBuilder();
    for (String part : parts) {
      if (part == null) {
        continue;
      }
      for (int i = 0; i < part.length(); i++) {
        char c = part.charAt(i);
        boolean ok = Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.';
        sb.append(ok ? c : '_');
      }
    }
    if (sb.length() == 0 || !(Character.isLetter(sb.charAt(0)) || sb.charAt(0) == '_')) {
      sb.insert(0, '_');
    }
    return sb.toString();
  }

  /** The namespace of the definition set at the path. */
  public static String makeNamespaceURI(Path path) {
    return DEFAULT_NAMESPACE + path.toUrlString().replaceFirst("^/", "");
  }

  /** Names the service, its port, port type and binding after the service name. */
  public static void setDefaultsFromServiceName(String serviceName, SOAPPortBinding portBinding) {
    portBinding.setServiceName(serviceName);
    portBinding.setTargetNamespace(DEFAULT_NAMESPACE);
    portBinding.setPortName(makeNCName(serviceName, "Port"));
    portBinding.setPortTypeName(new QName(DEFAULT_NAMESPACE, makeNCName(serviceName, "Port", "Type")));
    portBinding.setBindingName(new QName(DEFAULT_NAMESPACE, makeNCName(serviceName, "Binding")));
  }
}
