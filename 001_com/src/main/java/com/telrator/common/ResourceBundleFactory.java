package com.telrator.common;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Supplies the message bundle of one module for a locale; a null locale means the default one.
 */
public interface ResourceBundleFactory {
  ResourceBundle getBundle(Locale locale);
}
