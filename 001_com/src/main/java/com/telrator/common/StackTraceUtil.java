/*
 * Renders a throwable's stack trace as text and walks its cause chain for an SQLException.
 */
package com.telrator.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;

public class StackTraceUtil {

  public static final String LS = System.getProperty("line.separator");

  public static String getExceptionStackTrace(Throwable t) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    t.printStackTrace(pw);
    pw.flush();
    return sw.toString();
  }

  /**
   * Returns the first SQLException in the cause chain of t, or null.
   */
  public static SQLException findSQLException(Throwable t) {
    // Ends where a throwable is its own cause instead of looping; e.g. a RuntimeException caused
    // by an SQLException yields that SQLException.
    for (Throwable c = t; c != null; c = (c.getCause() == c) ? null : c.getCause()) {
      if (c instanceof SQLException) {
        return (SQLException) c;
      }
    }
    return null;
  }
}
