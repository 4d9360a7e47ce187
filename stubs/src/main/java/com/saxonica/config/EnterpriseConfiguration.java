/*
 * Stand-in for the Saxon enterprise edition (com.saxonica), which no package registry serves.
 * It runs as the served Saxon-HE Configuration: no enterprise feature is unlocked, and the licence key
 * it is given is not read. Schema processing is an enterprise feature: the resolver for the schemas
 * that a query imports is taken and not used, and the served Saxon-HE still refuses schema imports.
 */
package com.saxonica.config;

import java.io.BufferedReader;
import net.sf.saxon.Configuration;
import net.sf.saxon.lib.SchemaURIResolver;

public class EnterpriseConfiguration extends Configuration {

  private final JavaExtensionLibrary javaExtensionLibrary = new JavaExtensionLibrary();

  public void supplyLicenseKey(BufferedReader reader) {
  }

  public void setSchemaURIResolver(SchemaURIResolver resolver) {
  }

  public JavaExtensionLibrary getExtensionBinder(String scheme) {
    return "java".equals(scheme) ? javaExtensionLibrary : null;
  }
}
