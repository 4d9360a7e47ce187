package com.telrator.common.script;

import com.telrator.common.CompositeResourceBundle;
import com.telrator.common.ResourceBundleParams;

/**
 * Messages of the "script" module (SQL script parsing and execution). Codes without a text here
 * are shown as the code and its arguments.
 */
public class ScriptResources extends CompositeResourceBundle {

  public static final String MODULE = "script";

  private static final ResourceBundleParams bundleParams =
      new ResourceBundleParams(ScriptResources.class.getName(), ScriptResources.class.getClassLoader(), MODULE);

  static final Object[][] CONTENTS = {};

  @Override
  public Object[][] getContents() {
    return CONTENTS;
  }

  public static ResourceBundleParams getBundleParams() {
    return bundleParams;
  }

  public static CompositeResourceBundle getBundle() {
    return bundleParams.getBundle(null);
  }
}
