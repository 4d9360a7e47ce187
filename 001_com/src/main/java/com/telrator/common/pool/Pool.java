package com.telrator.common.pool;

import com.telrator.common.logging.Logger;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A pool of reusable objects (connections, sessions) made by a PoolableFactory. It holds at most
 * maxSize objects; idle ones beyond minSize are dropped once idle longer than maxIdleTime
 * seconds. Objects are made for a key and handed out only for an equal key.
 */
public class Pool<T> {

  private static final Logger logger = Logger.getLogger(Pool.class);

  private static class Entry<T> {
    final T object;
    final Object key;
    final long creationTime;
    long lastTimeUsed;
    boolean stale;

    Entry(T object, Object key) {
      this.object = object;
      this.key = key;
      this.creationTime = this.lastTimeUsed = System.currentTimeMillis();
    }
  }

  private final int id;
  private final String name;
  private final PoolEventHandler eventHandler;
  private PoolableFactory<T> factory;
  private int minSize;
  private int maxSize;
  private long maxIdleTime;
  private boolean enabled = true;
  private boolean destroyed = false;
  private int creating = 0;
  private int totCreation;
  private int totDestroyed;
  private final LinkedList<Entry<T>> idle = new LinkedList<Entry<T>>();
  private final IdentityHashMap<T, Entry<T>> checkedOut = new IdentityHashMap<T, Entry<T>>();

  /**
   * Makes the pool with initialSize objects for the null key; the rest are made on demand (the
   * JMS pools start empty).
   */
  public Pool(int id, String name, PoolableFactory<T> factory, int initialSize, int minSize, int maxSize,
      long maxIdleTime, PoolEventHandler eventHandler) throws PoolInvalidException {
    assertPoolConfig(minSize, maxSize, maxIdleTime);
    this.id = id;
    this.name = name;
    this.factory = factory;
    this.minSize = minSize;
    this.maxSize = maxSize;
    this.maxIdleTime = maxIdleTime;
    this.eventHandler = eventHandler;
    for (int i = 0; i < initialSize; i++) {
      try {
        T obj = factory.create(null);
        synchronized (this) {
          idle.add(new Entry<T>(obj, null));
          totCreation++;
        }
      } catch (RuntimeException e) {
        destroy(0);
        throw new PoolInvalidException("Cannot create the objects of pool " + name, e);
      }
    }
  }

  /** Checks sizes and idle time; throws IllegalArgumentException naming the fault. */
  public static void assertPoolConfig(int minSize, int maxSize, long maxIdleTime) {
    if (minSize < 0) {
      throw new IllegalArgumentException("Pool minimum size " + minSize + " is negative");
    }
    if (maxSize < 1) {
      throw new IllegalArgumentException("Pool maximum size " + maxSize + " is less than 1");
    }
    if (minSize > maxSize) {
      throw new IllegalArgumentException("Pool minimum size " + minSize + " is greater than maximum size " + maxSize);
    }
    if (maxIdleTime < 0) {
      throw new IllegalArgumentException("Pool idle time " + maxIdleTime + " is negative");
    }
  }

  /** As above, and the initial size must lie between the minimum and the maximum. */
  public static void assertPoolConfig(int initialSize, int minSize, int maxSize, long maxIdleTime) {
    assertPoolConfig(minSize, maxSize, maxIdleTime);
    if (initialSize < minSize || initialSize > maxSize) {
      throw new IllegalArgumentException("Pool initial size " + initialSize + " is not between minimum size "
          + minSize + " and maximum size " + maxSize);
    }
  }

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public synchronized PoolableFactory<T> getPoolableFactory() {
    return factory;
  }

  public synchronized int getMinSize() {
    return minSize;
  }

  public synchronized int getMaxSize() {
    return maxSize;
  }

  public synchronized long getMaxIdleTime() {
    return maxIdleTime;
  }

  public synchronized void setPoolConfig(int minSize, int maxSize, int maxIdleTime) {
    assertPoolConfig(minSize, maxSize, maxIdleTime);
    this.minSize = minSize;
    this.maxSize = maxSize;
    this.maxIdleTime = maxIdleTime;
    notifyAll();
  }

  /** A disabled pool hands out nothing. */
  public synchronized void enable(boolean enabled) {
    this.enabled = enabled;
    notifyAll();
  }

  /** Uses the new factory from now on; the objects of the old one are dropped. */
  public void replaceFactory(PoolableFactory<T> newFactory) {
    synchronized (this) {
      factory = newFactory;
    }
    reset();
  }

  /** Drops the idle objects; those checked out are dropped when they come back. */
  public void reset() {
    List<Entry<T>> drop;
    synchronized (this) {
      drop = new ArrayList<Entry<T>>(idle);
      idle.clear();
      for (Entry<T> e : checkedOut.values()) {
        e.stale = true;
      }
    }
    for (Entry<T> e : drop) {
      destroyEntry(e, 0);
    }
  }

  /**
   * Hands out an object for the key: an idle one that passes activate, else a new one while the
   * pool is below its maximum, else it waits for one to come back.
   */
  public T checkOut(Object key) throws PoolException {
    while (true) {
      Entry<T> candidate = null;
      boolean create = false;
      List<Entry<T>> expired = new ArrayList<Entry<T>>();
      PoolableFactory<T> f;
      synchronized (this) {
        if (destroyed || !enabled) {
          send(1);
          throw new PoolException("Pool " + name + " is " + (destroyed ? "destroyed" : "disabled"), null);
        }
        collectExpired(expired);
        for (Iterator<Entry<T>> it = idle.iterator(); it.hasNext();) {
          Entry<T> e = it.next();
          if (key == null ? e.key == null : key.equals(e.key)) {
            it.remove();
            candidate = e;
            break;
          }
        }
        if (candidate == null) {
          if (size() < maxSize) {
            create = true;
            creating++;
          } else if (!idle.isEmpty()) {
            // make room: drop an idle object made for another key
            expired.add(idle.removeFirst());
            create = true;
            creating++;
          }
        }
        if (candidate != null) {
          checkedOut.put(candidate.object, candidate);
        }
        f = factory;
      }
      for (Entry<T> e : expired) {
        destroyEntry(e, 0);
      }
      if (candidate != null) {
        boolean valid;
        try {
          valid = f.activate(candidate.object, candidate.lastTimeUsed, candidate.creationTime);
        } catch (RuntimeException e) {
          valid = false;
        }
        if (valid) {
          send(4);
          return candidate.object;
        }
        send(6);
        synchronized (this) {
          checkedOut.remove(candidate.object);
        }
        destroyEntry(candidate, 0);
        continue;
      }
      if (create) {
        T obj;
        try {
          obj = f.create(key);
        } catch (RuntimeException e) {
          synchronized (this) {
            creating--;
            notifyAll();
          }
          send(7);
          throw (e instanceof PoolException) ? (PoolException) e : new PoolableInvalidException(e);
        }
        synchronized (this) {
          creating--;
          totCreation++;
          checkedOut.put(obj, new Entry<T>(obj, key));
        }
        send(2);
        send(4);
        return obj;
      }
      send(0);
      synchronized (this) {
        try {
          wait(1000);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw new PoolException("Interrupted while waiting for pool " + name, e);
        }
      }
    }
  }

  /** Takes back an object that checkOut handed out. */
  public void checkIn(T obj) throws PoolException {
    Entry<T> e;
    PoolableFactory<T> f;
    synchronized (this) {
      e = checkedOut.remove(obj);
      f = factory;
    }
    if (e == null) {
      throw new PoolException("Object was not checked out of pool " + name, null);
    }
    boolean keep = !e.stale && !destroyed;
    if (keep) {
      try {
        f.deactivate(obj);
      } catch (RuntimeException ex) {
        keep = false;
      }
    }
    send(5);
    if (!keep) {
      destroyEntry(e, 0);
      synchronized (this) {
        notifyAll();
      }
      return;
    }
    synchronized (this) {
      keep = !e.stale && !destroyed;
      if (keep) {
        e.lastTimeUsed = System.currentTimeMillis();
        idle.addFirst(e);
      }
      notifyAll();
    }
    if (!keep) {
      destroyEntry(e, 0);
    }
  }

  /** Drops all objects; those checked out when they come back. */
  public void destroy(long timeout) {
    List<Entry<T>> drop;
    synchronized (this) {
      destroyed = true;
      drop = new ArrayList<Entry<T>>(idle);
      idle.clear();
      for (Entry<T> e : checkedOut.values()) {
        e.stale = true;
      }
      notifyAll();
    }
    for (Entry<T> e : drop) {
      destroyEntry(e, timeout);
    }
  }

  private int size() {
    return idle.size() + checkedOut.size() + creating;
  }

  /** Moves idle objects beyond the minimum that were idle too long into the list. */
  private void collectExpired(List<Entry<T>> expired) {
    if (maxIdleTime <= 0) {
      return;
    }
    long limit = System.currentTimeMillis() - maxIdleTime * 1000L;
    for (Iterator<Entry<T>> it = idle.descendingIterator(); it.hasNext() && size() > minSize;) {
      Entry<T> e = it.next();
      if (e.lastTimeUsed < limit) {
        it.remove();
        expired.add(e);
      }
    }
  }

  private void destroyEntry(Entry<T> e, long timeout) {
    PoolableFactory<T> f;
    synchronized (this) {
      f = factory;
      totDestroyed++;
    }
    try {
      f.destroy(e.object, timeout);
    } catch (RuntimeException ex) {
      logger.log("Error destroying an object of pool " + name, ex);
    }
    send(3);
  }

  private void send(int event) {
    if (eventHandler == null) {
      return;
    }
    switch (event) {
      case 0: eventHandler.sendPoolExhaustedEvent(name); break;
      case 1: eventHandler.sendPoolUnavailableEvent(name); break;
      case 2: eventHandler.sendPoolIncreaseEvent(name); break;
      case 3: eventHandler.sendPoolDecreaseEvent(name); break;
      case 4: eventHandler.sendConnectionOutEvent(name); break;
      case 5: eventHandler.sendConnectionInEvent(name); break;
      case 6: eventHandler.sendConnectionInvalidEvent(name); break;
      default: eventHandler.sendConnectionFailedEvent(name);
    }
  }

  public synchronized PoolStat getStat() {
    return new PoolStat(maxSize, idle.size() + checkedOut.size(), checkedOut.size(), totCreation, totDestroyed);
  }

  /** Logs the pool's figures. */
  public void dump() {
    logger.info(toString());
  }

  @Override
  public String toString() {
    return "Pool '" + name + "' (" + id + "): min=" + getMinSize() + " maxIdleTime=" + getMaxIdleTime() + " "
        + getStat() + (enabled ? "" : " disabled");
  }
}
