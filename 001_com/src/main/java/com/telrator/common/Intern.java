package com.telrator.common;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Shares one instance of each equal string (attribute names and the like) without using the
 * JVM's string pool.
 */
public class Intern {

  private static final ConcurrentHashMap<String, String> strings = new ConcurrentHashMap<String, String>();

  public static String intern(String s) {
    if (s == null) {
      return null;
    }
    String old = strings.putIfAbsent(s, s);
    return old == null ? s : old;
  }
}
