package com.telrator.common;

import com.telrator.common.logging.Logger;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * WeakRWLock is a named read/write lock backed by a ReentrantReadWriteLock.
 */
public class WeakRWLock {
  private static final Logger logger = Logger.getLogger(com.telrator.common.WeakRWLock.class);

  private String name = null;
  private ReentrantReadWriteLock lock = null;

  /**
   * Create a lock with the given name.
   *
   * @param name Lock name, must not be null or empty
   */
  public WeakRWLock(String name) {
    if (name == null || name.length() == 0) {
      throw new IllegalArgumentException("Name must not be null or empty");
    }
    this.name = name;
    lock = new ReentrantReadWriteLock();
  }

  public String getName() {
    return name;
  }

  public void holdRead(Object currentContext) {
    if (logger.isDebug()) {
      logger.debug("lock(" + this.hashCode() + ") locked(R)");
    }
    lock.readLock().lock();
  }

  public void holdWrite(Object currentContext) {
    if (logger.isDebug()) {
      logger.debug("lock(" + this.hashCode() + ") locked(W)");
    }
    lock.writeLock().lock();
  }

  /**
   * Release any held lock.
   * @param currentContext Lock context
   */
  public void release(Object currentContext) {
    // Each release is attempted on its own; unlocking a lock that is not held throws, and that is
    // ignored, so one call drops at most one read hold and one write hold.
    try {
      releaseRead();
    }
    catch (Exception ex) {
    }
    try {
      releaseWrite();
    }
    catch (Exception ex) {
    }
  }

  /**
   * Same as release: re-entrant holds beyond one per mode stay held.
   */
  public void releaseAll(Object currentContext) {
    release(currentContext);
  }

  public void releaseRead() {
    if (logger.isDebug()) {
      logger.debug("lock(" + this.hashCode() + ") unlocked(R)");
    }
    lock.readLock().unlock();
  }

  public void releaseWrite() {
    if (logger.isDebug()) {
      logger.debug("lock(" + this.hashCode() + ") unlocked(W)");
    }
    lock.writeLock().unlock();
  }
}
