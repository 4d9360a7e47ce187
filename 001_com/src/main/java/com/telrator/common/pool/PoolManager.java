package com.telrator.common.pool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The pools of the server, by id.
 */
public class PoolManager {

  private static final PoolManager instance = new PoolManager();

  private final Map<Integer, Pool> pools = new ConcurrentHashMap<Integer, Pool>();

  public static PoolManager getInstance() {
    return instance;
  }

  /**
   * Makes and registers a pool, replacing (and destroying) one with the same id.
   */
  public Pool createPool(int id, String name, PoolableFactory factory, int initialSize, int minSize, int maxSize,
      long maxIdleTime, PoolEventHandler eventHandler) throws PoolInvalidException {
    Pool pool;
    try {
      pool = new Pool(id, name, factory, initialSize, minSize, maxSize, maxIdleTime, eventHandler);
    } catch (IllegalArgumentException e) {
      throw new PoolInvalidException("Invalid settings of pool " + name + ": " + e.getMessage(), e);
    }
    Pool old = pools.put(id, pool);
    if (old != null) {
      old.destroy(0);
    }
    return pool;
  }

  public Pool getPool(int id) throws PoolInvalidException {
    Pool pool = pools.get(id);
    if (pool == null) {
      throw new PoolInvalidException("No pool with id " + id, null);
    }
    return pool;
  }

  public boolean containsPool(int id) {
    return pools.containsKey(id);
  }

  /** The ids of the pools. */
  public List<Integer> getPools() {
    return new ArrayList<Integer>(pools.keySet());
  }

  /** The figures of the pool; all zero while there is none with the id (nothing connected yet). */
  public PoolStat getPoolStat(int id) {
    Pool pool = pools.get(id);
    return pool == null ? new PoolStat(0, 0, 0, 0, 0) : pool.getStat();
  }

  public void destroyPool(int id) {
    Pool pool = pools.remove(id);
    if (pool != null) {
      pool.destroy(0);
    }
  }

  public void destroyPools() {
    for (Integer id : getPools()) {
      destroyPool(id);
    }
  }
}
