/*
 * Stand-in for the Saxon enterprise edition (com.saxonica), which no package registry serves.
 * It records which Java class a namespace names; binding calls to it (reflexive extension functions)
 * is an enterprise feature that the served Saxon-HE lacks, so such calls stay unbound.
 */
package com.saxonica.config;

import java.util.HashMap;
import java.util.Map;

public class JavaExtensionLibrary {

  private final Map<String, Class<?>> declaredClasses = new HashMap<String, Class<?>>();

  public void declareJavaClass(String uri, Class<?> theClass) {
    declaredClasses.put(uri, theClass);
  }
}
