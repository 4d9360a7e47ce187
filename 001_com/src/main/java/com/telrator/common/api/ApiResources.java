package com.telrator.common.api;

import com.telrator.common.CompositeResourceBundle;
import com.telrator.common.ResourceBundleParams;
import com.telrator.common.repository.Path;

/**
 * The resource bundle for the messages of the admin API. A code without a row here reads as the
 * domain, the code and its arguments.
 */
public class ApiResources extends CompositeResourceBundle {

  public static final String DOMAIN = "api";

  private static final ResourceBundleParams bundleParams = new ResourceBundleParams(ApiResources.class.getName(), ApiResources.class.getClassLoader(), DOMAIN);

  static final Object[][] contents = new Object[][] {};

  public static ResourceBundleParams getBundleParams() {
    return bundleParams;
  }

  public static CompositeResourceBundle getBundle() {
    return bundleParams.getBundle(null);
  }

  public static String getMessage(CompositeResourceBundle bundle, int code, Object[] args) {
    return bundle.getMessage(code, args);
  }

  public static String getBundleMessage(int code) {
    return getBundle().getMessage(code, null);
  }

  public static String getBundleMessage(int code, Object[] args) {
    return getBundle().getMessage(code, args);
  }

  public static String getBundleMessage(int code, Path path) {
    return getBundle().getMessage(code, new Object[] {path});
  }

  @Override
  public Object[][] getContents() {
    return contents;
  }
}
