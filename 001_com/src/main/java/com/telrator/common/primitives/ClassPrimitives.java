package com.telrator.common.primitives;

/**
 * Helpers for classes.
 */
public class ClassPrimitives {

  /** The class name without its package (and outer classes). */
  public static String getBaseName(Class<?> cls) {
    String name = cls.getName();
    return name.substring(Math.max(name.lastIndexOf('.'), name.lastIndexOf('$')) + 1);
  }
}
