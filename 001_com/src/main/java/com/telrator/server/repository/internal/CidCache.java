/*
 * Caches an int array of cids per integer id in a LinkedHashMap bounded by capacity, evicting the
 * eldest entry once a put pushes the size past it. A debug configuration flag chooses insertion
 * order (FIFO, left unsynchronized) or access order (LRU, wrapped in a synchronized map because
 * each get reorders entries). Writes, reads and hits are plain counters bumped on each call.
 */
package com.telrator.server.repository.internal;

import com.telrator.common.config.NewConfig;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class CidCache
{
  protected int writes;
  protected int reads;
  protected int hits;
  protected volatile int capacity;
  protected Map cache;

  public CidCache(int capacity)
  {
    this.capacity = capacity;
    boolean fifo = ((Boolean) NewConfig.getAttribute("/server/config/debug/useFifoRepositoryCache").getValue()).
        booleanValue();

    // Initial size capacity+1 with load factor 1 keeps the table from resizing, since size peaks
    // at capacity+1 just before eviction; e.g. capacity 100 asks for 101, giving a 128-bucket
    // table with a threshold of 128.
    cache = new LinkedHashMap(capacity+1, 1f, !fifo)
    {
      protected boolean removeEldestEntry(Map.Entry eldest)
      {
        // Checked after each put against the current capacity, so at most capacity entries stay.
        // Lowering capacity trims only one entry per later put.
        return (size() > CidCache.this.capacity);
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

  public void write(int id, int[] cids)
  {
    writes++;
    cache.put(new Integer(id), cids);
  }

  public int[] read(int id)
  {
    int[] cids = null;
    reads++;
    // The stored array itself is returned, so changes made by the caller alter the cached entry.
    cids = (int[]) cache.get(new Integer(id));
    if (cids != null)
      hits++;
    return cids;
  }

  public int size()
  {
    return cache.size();
  }

  public void flush()
  {
    cache.clear();
  }

  public void remove(int id)
  {
    cache.remove(new Integer(id));
  }
}
