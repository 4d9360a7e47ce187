package com.telrator.extension;

/**
 * A failure of a custom procedure or of a call it makes on its execution environment.
 */
public class CustomProcedureException extends Exception {

  private static final long serialVersionUID = 1L;

  public CustomProcedureException(String message) {
    super(message);
  }

  public CustomProcedureException(Throwable cause) {
    super(cause);
  }

  public CustomProcedureException(String message, Throwable cause) {
    super(message, cause);
  }
}
