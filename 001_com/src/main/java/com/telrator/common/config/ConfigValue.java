/*
 * Hands out one shared handle per setting path and reads NewConfig on every call, so a handle
 * never keeps a stale value; getBoolean gives false and getInt gives 0 when the setting has no
 * value.
 */
package com.telrator.common.config;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A handle on one setting of NewConfig; each read gives its current value.
 */
public class ConfigValue {

  private static final ConcurrentHashMap<String, ConfigValue> values = new ConcurrentHashMap<String, ConfigValue>();

  private final String path;

  private ConfigValue(String path) {
    this.path = path;
  }

  public static ConfigValue get(String path) {
    ConfigValue cv = values.get(path);
    if (cv == null) {
      cv = new ConfigValue(path);
      // putIfAbsent keeps one handle per path when two threads miss at once; the loser returns the
      // winner's handle.
      ConfigValue old = values.putIfAbsent(path, cv);
      if (old != null) {
        cv = old;
      }
    }
    return cv;
  }

  public boolean getBoolean() {
    Boolean b = NewConfig.getBoolean(path);
    return b != null && b.booleanValue();
  }

  public Integer getInteger() {
    return NewConfig.getInteger(path);
  }

  public int getInt() {
    Integer i = NewConfig.getInteger(path);
    return i == null ? 0 : i.intValue();
  }
}
