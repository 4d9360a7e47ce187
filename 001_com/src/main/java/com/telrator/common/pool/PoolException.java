package com.telrator.common.pool;

/**
 * A pool cannot hand out or take back an object.
 */
public class PoolException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public PoolException(String message, Throwable cause) {
    super(message, cause);
  }

  public PoolException(Throwable cause) {
    super(cause);
  }
}
