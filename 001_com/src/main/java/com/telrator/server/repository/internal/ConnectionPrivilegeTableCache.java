package com.telrator.server.repository.internal;

import com.telrator.server.security.PrivilegeTable;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlWriter;

import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keyed by resource id. capacity only sizes the initial map and is reported by dump; no entry is
 * ever evicted when it is exceeded.
 */
public class ConnectionPrivilegeTableCache
{
  /**
   * Number of writes to the cache.
   */
  protected int writes;
  /**
   * Number of reads from the cache.
   */
  protected int reads;
  /**
   * Number of cache hits.
   */
  protected int hits;
  /**
   * Cache capacity.
   */
  protected int capacity;
  /**
   * The privilege table cache.
   */
  protected Map cache;

  public ConnectionPrivilegeTableCache(int capacity)
  {
    this.capacity = capacity;
    this.cache = new ConcurrentHashMap(capacity);
  }

  /**
   * Get the number of reads from the cache.
   *
   * @return the number of reads.
   */
  public int getNumReads()
  {
    return reads;
  }

  /**
   * Get the number of writes to the cache.
   *
   * @return the number of writes.
   */
  public int getNumWrites()
  {
    return writes;
  }

  /**
   * Get the number cache hits.
   *
   * @return the number of cache hits.
   */
  public int getNumHits()
  {
    return hits;
  }

  /**
   * Get the cache capacity.
   *
   * @return the cache capacity.
   */
  public int getCapacity()
  {
    return capacity;
  }

  /**
   * Set the cache capacity.
   *
   * @param capacity the new cache capacity.
   */
  public void setCapacity(int capacity)
  {
    if (capacity < 1)
      throw new IllegalArgumentException("capacity");
    // Changes only the reported value, not the map.
    this.capacity = capacity;
  }

  /**
   * Write a privilege table into the cache.
   *
   * @param privilegeTable the privilege table to cache.
   */
  public void write(PrivilegeTable privilegeTable)
  {
    writes++;
    // A later table for the same resource id replaces the earlier one.
    this.cache.put(new Integer(privilegeTable.getResourceId()), privilegeTable);
  }

  /**
   * Read a privilege table from the cache.
   *
   * @param id the resource ID to read.
   *
   * @return the read privilege table or null.
   */
  public PrivilegeTable read(int id)
  {
    reads++;

    PrivilegeTable privilegeTable = (PrivilegeTable) this.cache.get(new Integer(id));
    if (privilegeTable != null) {
      hits++;

      return privilegeTable;
    }

    return null;
  }

  /**
   * Get the number of cache entries.
   *
   * @return the number of cache entries.
   */
  public int size()
  {
    return cache.size();
  }

  /**
   * Empty the cache.
   */
  public void flush()
  {
    this.cache.clear();
  }

  /**
   * Return true iff this cache contains the supplied resource ID.
   *
   * @param id the resource ID to lookup.
   * @return true iff this cache contains the supplied resource ID.
   */
  public boolean contains(int id)
  {
    return this.cache.containsKey(new Integer(id));
  }

  /**
   * Remove the cache entry for the supplied resource ID.
   *
   * @param id the resource ID to remove.
   */
  public void remove(int id)
  {
    this.cache.remove(new Integer(id));
  }

  /**
   * Dump the cache statistics to XML.
   *
   * @param xw the XML writer.
   *
   * @throws XmlException thrown if there is a failure writing the XML.
   */
  public void dump(XmlWriter xw) throws XmlException
  {
    xw.writeAttribute("capacity", Integer.toString(this.capacity));
    xw.writeAttribute("size", Integer.toString(this.cache.size()));
    xw.writeAttribute("writes", Integer.toString(this.writes));
    xw.writeAttribute("reads", Integer.toString(this.reads));
    xw.writeAttribute("hits", Integer.toString(this.hits));

    // calculate the hit ratio and write it to the buffer.
    double hitratio = (this.reads == 0) ? 0 : (double) this.hits/ (double) this.reads;
    NumberFormat nf = NumberFormat.getPercentInstance();

    xw.writeAttribute("hitratio", nf.format(hitratio));
  }

  /**
   * Get the privilege table cache.
   *
   * @return the privilege table cache.
   */
  public Map getCache()
  {
    // Returns the live map, so changes through it bypass the counters.
    return this.cache;
  }

  /**
   * Get an iterator over all the privilege table cache values.
   *
   * @return an iterator over all the privilege table cache values.
   */
  public Iterator iterator()
  {
    // ConcurrentHashMap iterators are weakly consistent and do not throw
    // ConcurrentModificationException while the cache changes.
    return cache.values().iterator();
  }


}
