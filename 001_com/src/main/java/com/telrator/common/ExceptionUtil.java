package com.telrator.common;

/**
 * Text forms of exceptions.
 */
public class ExceptionUtil {

  /** The stack trace of t with its causes; null for null. */
  public static String getStackString(Throwable t) {
    return t == null ? null : StackTraceUtil.getExceptionStackTrace(t);
  }
}
