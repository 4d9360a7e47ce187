/*
 * Caches metadata objects for a connection in one concurrent map keyed by id, charging each
 * entry's estimated size to a MemoryResourceInfo sized from the memory manager's available memory.
 * remove releases one entry's estimate, and flush clears the map and releases everything. The
 * copying constructor carries entries over to another connection, keeping record element metadata
 * and recreating the rest. Counters track writes, reads and hits for the XML dump.
 */
package com.telrator.server.repository.internal;

import com.telrator.common.logging.Logger;
import com.telrator.common.memory.MemoryManager;
import com.telrator.common.memory.MemoryResourceInfo;
import com.telrator.data.internal.MemorySizeInfo;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlWriter;

import java.text.NumberFormat;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectionResourceCache
{
  private static final Logger _log = Logger.getLogger(ConnectionResourceCache.class);
  protected MemoryResourceInfo _mri;

  protected int writes;
  protected int reads;
  protected int hits;
  protected Map<Integer,MetadataImpl> cache;

  public ConnectionResourceCache(int capacity)
  {
    this.cache = new ConcurrentHashMap<Integer,MetadataImpl>(capacity);
    _mri = new MemoryResourceInfo(MemoryManager.getAvailableMemory());
  }

  public ConnectionResourceCache(ConnectionResourceCache connCache, RepositoryConnectionImpl conn)
  {

    this.cache = new ConcurrentHashMap<Integer,MetadataImpl>(connCache.size());
    _mri = new MemoryResourceInfo(MemoryManager.getAvailableMemory());


    // One identity map is passed to every sizeof call here, so objects already visited while
    // sizing one entry can be skipped for later ones.
    IdentityHashMap cycleTbl = new IdentityHashMap(2000);
    Iterator it = connCache.iterator();
    while (it.hasNext())
    {
      MetadataImpl mi = (MetadataImpl)it.next();
      MetadataImpl newMi = null;
      // record element metadata is shared with the source cache rather than recreated
      if (mi instanceof RecordElementMetadataImpl)
        newMi = mi;
      else
        newMi = MetadataImpl.createMetadata(conn, mi.state);

      // Each entry is charged its sizeof plus an object header and a boxed Integer for the key;
      // counters are not touched by the copy.
      _mri.allocateMemory(newMi.sizeof(cycleTbl) + MemorySizeInfo.getMemorySize("Size.ObjectSize") +
          MemorySizeInfo.getMemorySize("Size.IntegerValue"), true);
      this.cache.put(newMi.getIdInternal(), newMi);
    }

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

  /**
   * Seeds the identity map with the column's parent so that a sizeof skipping visited objects
   * leaves the parent table out of the column's charge; this overload is chosen only when the
   * argument's static type is ColumnImpl.
   */
  public void write(ColumnImpl c)
  {
    IdentityHashMap identity = new IdentityHashMap();
    identity.put(c.getParent(), 1);
    write(c, identity);
  }
  public void write(MetadataImpl mi)
  {
    IdentityHashMap identity = new IdentityHashMap(500);
    write(mi, identity);
  }

  /**
   * Counts the write, charges the estimate, then stores under the id; a write to an existing id
   * replaces the mapped object.
   */
  public void write(MetadataImpl mi, IdentityHashMap identity)
  {
    writes++;
    _mri.allocateMemory(mi.sizeof(identity) + MemorySizeInfo.getMemorySize("Size.ObjectSize") +
        MemorySizeInfo.getMemorySize("Size.IntegerValue"), true);
    this.cache.put(new Integer(mi.getIdInternal()), mi);
  }

  public MetadataImpl read(int id)
  {
    MetadataImpl mi = null;
    reads++;
    mi = this.cache.get(new Integer(id));
    if (mi != null) {
	    hits++;
    }
    return mi;
  }


  public boolean contains(int id)
  {
    return cache.containsKey(new Integer(id));
  }

  public void remove(int id)
  {
    // Releases an estimate recomputed now with a fresh identity map; an id not in the cache
    // changes nothing.
    MetadataImpl mi = cache.remove(new Integer(id));
    if (mi != null)
    {
      _mri.releaseMemory(mi.sizeof(new IdentityHashMap(500)) +
          MemorySizeInfo.getMemorySize("Size.ObjectSize") +
          MemorySizeInfo.getMemorySize("Size.IntegerValue"));
    }

  }

  public int size()
  {
    return cache.size();
  }

  public Iterator iterator()
  {
    return this.cache.values().iterator();
  }


  public void flush()
  {
    // Size and used memory are captured before clearing so the debug log can show before and after
    // values; nothing is logged for an empty cache.
    int size = this.cache.size();
    this.cache.clear();
    long usedMem = _mri.getUsedMemory();
    _mri.releaseAllMemory();
    if (_log.isDebug() && size > 0)
      _log.log("flush(); usedMem beofre release=" + usedMem + " after=" + _mri.getUsedMemory() + " max=" + _mri.getMaxUsedMemory() + " numEls=" + size);
  }

  public void dump(XmlWriter xw) throws XmlException
  {
    xw.writeAttribute("size", Integer.toString(this.cache.size()));
    xw.writeAttribute("writes", Integer.toString(writes));
    xw.writeAttribute("reads", Integer.toString(reads));
    xw.writeAttribute("hits", Integer.toString(hits));

    // Zero reads give a ratio of 0 instead of a division by zero; the value is shown with the
    // default-locale percent format.
    double hitratio = (reads == 0) ? 0 : (double) hits/ (double)reads;
    NumberFormat nf = NumberFormat.getPercentInstance();
    xw.writeAttribute("hitratio", nf.format(hitratio));

    xw.writeStartElement("Entries");
    Iterator it = this.cache.entrySet().iterator();
    while (it.hasNext())
    {
      Map.Entry e = (Map.Entry)it.next();
      Integer id = (Integer)e.getKey();
      MetadataImpl mi = (MetadataImpl)e.getValue();
      xw.writeAttribute("id", id.toString());
      xw.writeStartElement("Entry");
      mi.state.dump(xw);
      xw.writeEndElement("Entry");
    }
    xw.writeEndElement("Entries");
  }
}
