package com.telrator.common.pool;

/**
 * A pool does not exist or cannot be set up.
 */
public class PoolInvalidException extends PoolException {

  private static final long serialVersionUID = 1L;

  public PoolInvalidException(String message, Throwable cause) {
    super(message, cause);
  }
}
