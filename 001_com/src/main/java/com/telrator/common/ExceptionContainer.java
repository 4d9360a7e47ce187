/*
 * Gathers exceptions under a lock. Each one is kept in its own list for count and also added as
 * suppressed, so it shows in this exception's stack trace.
 */
package com.telrator.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the exceptions of a run that goes on after failures.
 */
public class ExceptionContainer extends Exception {

  private static final long serialVersionUID = 1L;

  private final List<Exception> exceptions = new ArrayList<Exception>();

  public ExceptionContainer() {
    super();
  }

  public ExceptionContainer(String message) {
    super(message);
  }

  public synchronized void add(Exception e) {
    exceptions.add(e);
    addSuppressed(e);
  }

  public synchronized int count() {
    return exceptions.size();
  }
}
