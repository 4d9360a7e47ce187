package com.telrator.common.pool;

/**
 * Told of what happens in a pool; the id is the pool's name.
 */
public interface PoolEventHandler {
  void sendPoolExhaustedEvent(Object id);
  void sendPoolUnavailableEvent(Object id);
  void sendPoolIncreaseEvent(Object id);
  void sendPoolDecreaseEvent(Object id);
  void sendConnectionOutEvent(Object id);
  void sendConnectionInEvent(Object id);
  void sendConnectionInvalidEvent(Object id);
  void sendConnectionFailedEvent(Object id);
}
