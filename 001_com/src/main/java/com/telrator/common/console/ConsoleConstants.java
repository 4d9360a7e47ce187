package com.telrator.common.console;

/**
 * Names of the monitor consoles, by console id, and the monitor's server actions.
 */
public class ConsoleConstants {

  /** NAMES[id] is the name of the console with that id; ids 8 and 12 are not used. */
  public static final String[] NAMES = {
      "system", "request", "transaction", "cache", "trigger", "dataSource", "events", "session",
      null, "memory", "storage", "io", null, "test", "testGraph" };

  public static final String REQUEST_SERVER_START = "serverStart";
  public static final String REQUEST_SERVER_STOP = "serverStop";
  public static final String REQUEST_SERVER_RESTART = "serverRestart";

  /** The id of the console with the name, or -1. */
  public static int getIndex(String name) {
    for (int i = 0; i < NAMES.length; i++) {
      if (NAMES[i] != null && NAMES[i].equals(name)) {
        return i;
      }
    }
    return -1;
  }
}
