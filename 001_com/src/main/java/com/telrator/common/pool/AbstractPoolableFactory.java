package com.telrator.common.pool;

/**
 * A factory whose objects need no check on checkout and no work on check in.
 */
public abstract class AbstractPoolableFactory<T> implements PoolableFactory<T> {

  public boolean activate(T poolable, long lastTimeUsed, long creationTime) throws PoolableInvalidException {
    return true;
  }

  public void deactivate(T poolable) throws PoolableInvalidException {
  }
}
