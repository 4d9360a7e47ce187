package com.telrator.common.primitives;

/**
 * Helpers for exceptions.
 */
public class ExceptionPrimitives {

  /** The message of the deepest cause that has one, else the class name of the root cause. */
  public static String determineRootCausalMessage(Throwable t) {
    String message = null;
    Throwable root = t;
    for (Throwable c = t; c != null; c = (c.getCause() == c) ? null : c.getCause()) {
      root = c;
      if (c.getMessage() != null) {
        message = c.getMessage();
      }
    }
    return message != null ? message : (root == null ? null : root.getClass().getName());
  }
}
