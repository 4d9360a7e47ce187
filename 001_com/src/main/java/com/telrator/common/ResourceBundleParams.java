package com.telrator.common;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Names a CompositeResourceBundle class, the class loader that loads it and its domain (module).
 * Each instance registers itself with MsgFormatter under its domain.
 */
public class ResourceBundleParams implements ResourceBundleFactory {

  private final String baseName;
  private final ClassLoader classLoader;
  private final String domain;

  public ResourceBundleParams(String baseName, ClassLoader classLoader, String domain) {
    this.baseName = baseName;
    this.classLoader = classLoader;
    this.domain = domain;
    MsgFormatter.register(domain, this);
  }

  public String getBaseName() {
    return baseName;
  }

  public String getDomain() {
    return domain;
  }

  public CompositeResourceBundle getBundle(Locale locale) {
    if (locale == null) {
      locale = Locale.getDefault();
    }
    ResourceBundle bundle = (classLoader == null)
        ? ResourceBundle.getBundle(baseName, locale)
        : ResourceBundle.getBundle(baseName, locale, classLoader);
    CompositeResourceBundle result = (CompositeResourceBundle) bundle;
    if (result.getDomain() == null) {
      result.setDomain(domain);
    }
    return result;
  }
}
