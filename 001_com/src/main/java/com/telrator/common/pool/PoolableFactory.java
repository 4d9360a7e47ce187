package com.telrator.common.pool;

/**
 * Makes, checks and disposes of the objects of a pool.
 */
public interface PoolableFactory<T> {

  /** A new object for the key (null: the factory's own settings). */
  T create(Object key) throws PoolableInvalidException;

  /** Checks an idle object before it is handed out; false or an exception drops it. */
  boolean activate(T poolable, long lastTimeUsed, long creationTime) throws PoolableInvalidException;

  /** Called when the object comes back to the pool. */
  void deactivate(T poolable) throws PoolableInvalidException;

  void destroy(T poolable, long timeout);
}
