package com.telrator.common.workflow;

/**
 * Work that can be told to stop.
 */
public interface Cancellable {

  void cancel();

  boolean isCancelled();

  /**
   * Thrown by work that stops because it was cancelled.
   */
  public static class CancellationException extends RuntimeException {
    public CancellationException(String message) {
      super(message);
    }
  }
}
