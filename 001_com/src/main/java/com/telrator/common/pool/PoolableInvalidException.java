package com.telrator.common.pool;

/**
 * An object of a pool cannot be made or is no longer usable.
 */
public class PoolableInvalidException extends PoolException {

  private static final long serialVersionUID = 1L;

  public PoolableInvalidException(Throwable cause) {
    super(cause);
  }
}
