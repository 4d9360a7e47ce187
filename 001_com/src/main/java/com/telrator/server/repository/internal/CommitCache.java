/*
 * Caches commit states keyed by their cid in a LinkedHashMap that drops the eldest entry once size
 * exceeds capacity. A debug configuration flag picks insertion order (FIFO, left unsynchronized)
 * or access order (LRU, wrapped in a synchronized map because gets reorder entries). Read, write
 * and hit counters are updated per call, and setCapacity rejects values below one, with the new
 * bound checked from the next put.
 */
package com.telrator.server.repository.internal;

import com.telrator.common.config.NewConfig;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommitCache
{
  protected int writes;
  protected int reads;
  protected int hits;
  protected int capacity;
  protected Map cache;

  public CommitCache(int capacity)
  {
    this.capacity = capacity;
    boolean fifo = ((Boolean) NewConfig.getAttribute("/server/config/debug/useFifoRepositoryCache").getValue()).
        booleanValue();

    cache = new LinkedHashMap(capacity, 0.75f, !fifo)
    {
      protected boolean removeEldestEntry(Map.Entry eldest)
      {
        // Evicts once size exceeds capacity, so at most capacity commit states are kept.
        return (size() > CommitCache.this.capacity);
      }
    };
    if (!fifo)
      this.cache = Collections.synchronizedMap(cache);
  }

  public int getNumWrites()
  {
    return writes;
  }

  public int getNumReads()
  {
    return reads;
  }

  public int getNumHits()
  {
    return hits;
  }

  public int getCapacity()
  {
    return capacity;
  }

  public void setCapacity(int capacity)
  {
    if (capacity < 1)
      throw new IllegalArgumentException("capacity");
    this.capacity = capacity;
  }

  public void write(CommitState cs)
  {
    writes++;
    // A later write with the same cid replaces the earlier state.
    cache.put(new Integer(cs.cid), cs);
  }

  public CommitState read(int cid)
  {
    CommitState cs = null;
    reads++;
    cs = (CommitState) cache.get(new Integer(cid));
    if (cs != null)
      hits++;
    return cs;
  }

  public int size()
  {
    return cache.size();
  }

  public void flush()
  {
    cache.clear();
  }
}
