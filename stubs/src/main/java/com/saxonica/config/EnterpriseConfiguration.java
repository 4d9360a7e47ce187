/*
 * Stand-in for the Saxon enterprise edition (com.saxonica), which no package registry serves.
 * It runs as the served Saxon-HE Configuration: no enterprise feature is unlocked, and the licence key
 * it is given is not read.
 */
package com.saxonica.config;

import java.io.BufferedReader;
import net.sf.saxon.Configuration;

public class EnterpriseConfiguration extends Configuration {

  private final JavaExtensionLibrary javaExtensionLibrary = new JavaExtensionLibrary();

  public void supplyLicenseKey(BufferedReader reader) {
  }

  public JavaExtensionLibrary getExtensionBinder(String scheme) {
    return "java".equals(scheme) ? javaExtensionLibrary : null;
  }
}
