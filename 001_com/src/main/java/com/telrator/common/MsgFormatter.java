package com.telrator.common;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds message texts from a module's resource bundle, a message code and its arguments.
 */
public class MsgFormatter {

  private static final Map<String, ResourceBundleFactory> factories = new ConcurrentHashMap<String, ResourceBundleFactory>();

  static void register(String module, ResourceBundleFactory factory) {
    if (module != null && factory != null) {
      factories.put(module, factory);
    }
  }

  public static ResourceBundleFactory getFactory(String module) {
    return module == null ? null : factories.get(module);
  }

  public static String format(String module, int code) {
    return format(getFactory(module), null, module, code, null);
  }

  public static String format(String module, int code, Object[] args) {
    return format(getFactory(module), null, module, code, args);
  }

  public static String format(CompositeException e) {
    return format(e.getBundleFactory(), null, e.getDomain(), e.getErrorCode(), e.getArgs());
  }

  public static String format(CompositeRuntimeException e) {
    return format(e.getBundleFactory(), null, e.getModule(), e.getCode(), e.getArgs());
  }

  /**
   * Looks the code up in the bundle of the factory; a missing bundle or key gives the module, the
   * code and the arguments as text.
   */
  public static String format(ResourceBundleFactory factory, Locale locale, String module, int code, Object[] args) {
    if (factory != null) {
      try {
        ResourceBundle bundle = factory.getBundle(locale);
        if (bundle != null) {
          return fill(bundle.getString(Integer.toString(code)), args);
        }
      } catch (MissingResourceException e) {
        // falls through to the plain form
      }
    }
    return fallback(module, code, args);
  }

  static String fill(String pattern, Object[] args) {
    if (args == null || args.length == 0) {
      return pattern;
    }
    try {
      return MessageFormat.format(pattern, args);
    } catch (IllegalArgumentException e) {
      return pattern;
    }
  }

  static String fallback(String module, int code, Object[] args) {
    StringBuilder sb = new StringBuilder();
    if (module != null) {
      sb.append(module).append('-');
    }
    sb.append(code);
    if (args != null) {
      for (int i = 0; i < args.length; i++) {
        sb.append(i == 0 ? ": " : ", ").append(args[i]);
      }
    }
    return sb.toString();
  }

  /**
   * True for the faults that are not the product's own coded errors, whose stack trace is worth
   * showing: errors and unchecked exceptions other than coded ones.
   */
  public static boolean isPrintStackTrace(Throwable t) {
    if (t == null || t instanceof CompositeRuntimeException || t instanceof CompositeException) {
      return false;
    }
    return t instanceof RuntimeException || t instanceof Error;
  }
}
