/*
 * Caches members under two concurrent indexes, one by id and one by domain id, name and type, both
 * pointing at the same MemberImpl. Each write charges an estimated footprint to a
 * MemoryResourceInfo sized from the memory manager's available memory, and flush clears both
 * indexes and releases it all. The copying constructor rebuilds every entry for another
 * connection. Read, write and hit counters feed the statistics in the XML dump.
 */
package com.telrator.server.repository.internal;

import com.telrator.common.Sizeof;
import com.telrator.common.logging.Logger;
import com.telrator.common.memory.MemoryManager;
import com.telrator.common.memory.MemoryResourceInfo;
import com.telrator.data.internal.MemorySizeInfo;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlWriter;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectionMemberCache
{
  private static final Logger _log = Logger.getLogger(ConnectionMemberCache.class);
  protected int writes;
  protected int reads;
  protected int hits;

  /**
   * Keyed by the member's state id; size, contains and iteration all use this index.
   */
  protected Map<Integer,MemberImpl> idMap; // Map<Integer,MemberImpl>
  /**
   * Secondary index; remove and markDeleted rebuild the key from the member's current state
   * fields, so those must match the values used at write time.
   */
  protected Map<NameMapKey,MemberImpl> nameMap; // Map<NameMapKey,MemberImpl>

  protected MemoryResourceInfo allocator;

  public ConnectionMemberCache(int capacity)
  {
    this.idMap = new ConcurrentHashMap<Integer,MemberImpl>(capacity);
    this.nameMap = new ConcurrentHashMap<NameMapKey,MemberImpl>(capacity);

    allocator = new MemoryResourceInfo(MemoryManager.getAvailableMemory());
  }

  /**
   * Rebuilds each entry as a new MemberImpl bound to conn from the source member's state and
   * charges memory for it; counters start at zero.
   */
  public ConnectionMemberCache(ConnectionMemberCache connCache, RepositoryConnectionImpl conn)
  {
    this.idMap = new ConcurrentHashMap<Integer,MemberImpl>(connCache.size());
    this.nameMap = new ConcurrentHashMap<NameMapKey,MemberImpl>(connCache.size());

    allocator = new MemoryResourceInfo(MemoryManager.getAvailableMemory());

    Iterator it = connCache.iterator();
    while (it.hasNext())
    {
      MemberImpl mi = (MemberImpl)it.next();
      MemberImpl newMi = new MemberImpl(conn, mi.state);
      this.idMap.put(new Integer(mi.state.id), newMi);

      NameMapKey nmk = new NameMapKey(mi.state.domainId, mi.state.name, mi.state.type);
      nameMap.put(nmk, newMi);

      allocateMemory(newMi, nmk);
    }

  }

  /**
   * Charges the member's sizeof plus an object header and a boxed Integer for the id key, then the
   * name key's sizeof plus a header, each sized with its own fresh identity map.
   */
  private void allocateMemory(MemberImpl mi, NameMapKey nmk)
  {
    allocator.allocateMemory(mi.sizeof(new IdentityHashMap(100)) +
        MemorySizeInfo.getMemorySize("Size.ObjectSize") +
        MemorySizeInfo.getMemorySize("Size.IntegerValue"), true);
    allocator.allocateMemory(nmk.sizeof(new IdentityHashMap(100)) +
        MemorySizeInfo.getMemorySize("Size.ObjectSize"), true);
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

  public void write(MemberImpl mi)
  {
    // Members with dynamic group memberships are never cached, so later reads of them return null
    // and count no write.
    if ( mi.hasDynamicGroupMemberships() )
      return;

    writes++;
    this.idMap.put(new Integer(mi.state.id), mi);

    NameMapKey nmk = new NameMapKey(mi.state.domainId, mi.state.name, mi.state.type);
    nameMap.put(nmk, mi);

    allocateMemory(mi, nmk);
  }

  /**
   * Each lookup counts as a read and only a non-null result as a hit; the name lookup below
   * follows the same rule.
   */
  public MemberImpl read(int id)
  {
    MemberImpl mi = null;
    reads++;
    mi = this.idMap.get(new Integer(id));
    if (mi != null) {
    	hits++;
    }
    return mi;
  }

  public MemberImpl read(int domainId, String name, short type)
  {
    MemberImpl mi = null;
    reads++;
    mi = this.nameMap.get(new NameMapKey(domainId, name, type));
    if (mi != null) {
    	hits++;
    }
    return mi;
  }

  public boolean contains(int id)
  {
    return this.idMap.containsKey(new Integer(id));
  }

  /**
   * Drops only the name-index entry, so read(domainId, name, type) misses while read(id), contains
   * and iteration still return the member.
   */
  public void markDeleted(int id)
  {
    Integer idMapKey = new Integer(id);
    MemberImpl mi = this.idMap.get(idMapKey);
    if (mi != null)
    {
      nameMap.remove(new NameMapKey(mi.state.domainId, mi.state.name, mi.state.type));
    }
  }

  /**
   * Looks the member up first because the name key is rebuilt from its state; an unknown id
   * changes nothing.
   */
  public void remove(int id)
  {
    Integer idMapKey = new Integer(id);
    MemberImpl mi = this.idMap.get(idMapKey);
    if (mi != null)
    {
      nameMap.remove(new NameMapKey(mi.state.domainId, mi.state.name, mi.state.type));
      this.idMap.remove(idMapKey);
    }
  }

  public int size()
  {
    return idMap.size();
  }

  public Iterator iterator()
  {
    return this.idMap.values().iterator();
  }

  public void flush()
  {
    this.idMap.clear();
    this.nameMap.clear();
    allocator.releaseAllMemory();
  }

  public void dump(XmlWriter xw) throws XmlException
  {
    xw.writeAttribute("size", Integer.toString(this.idMap.size()));
    xw.writeAttribute("writes", Integer.toString(writes));
    xw.writeAttribute("reads", Integer.toString(reads));
    xw.writeAttribute("hits", Integer.toString(hits));

    // Guards against division by zero; e.g. 3 hits in 4 reads gives 0.75, formatted by the
    // default-locale percent format as "75%".
    double hitratio = (reads == 0) ? 0 : (double) hits/ (double)reads;
    NumberFormat nf = NumberFormat.getPercentInstance();
    xw.writeAttribute("hitratio", nf.format(hitratio));

    xw.writeStartElement("Entries");
    Iterator it = this.idMap.entrySet().iterator();
    while (it.hasNext())
    {
      Map.Entry e = (Map.Entry)it.next();
      Integer id = (Integer)e.getKey();
      MemberImpl mi = (MemberImpl)e.getValue();
      // The id attribute is written just before its Entry element, and the member state's own dump
      // fills the element.
      xw.writeAttribute("id", id.toString());
      xw.writeStartElement("Entry");
      mi.state.dump(xw);
      xw.writeEndElement("Entry");
    }
    xw.writeEndElement("Entries");
  }

  /**
   * Value key for the name index: equal when domain id, type and name (null-safe) all match,
   * hashed by XOR of the three.
   */
  private class NameMapKey implements Serializable, Sizeof
  {
    public final int domainId;
    public final String name;
    public final short type;

    public NameMapKey(int domainId, String user, short type)
    {
      this.domainId = domainId;
      this.name = user;
      this.type = type;
    }

    /**
     * Returns 0 when this key is already in the visited map, so a shared key counts once;
     * otherwise adds a header, two int slots, two reference slots and the name string's size.
     */
    public int sizeof(IdentityHashMap isVisited)
    {
      if (isVisited != null && isVisited.put(this, 1) != null)
        return 0;
      int size = MemorySizeInfo.getMemorySize("Size.ObjectSize");
      size += MemorySizeInfo.getMemorySize("Size.int");
      size += MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize");
      size += MemorySizeInfo.getMemorySizeOfString(name);
      size += MemorySizeInfo.getMemorySize("Size.int");
      size += MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize");
      return size;
    }

    public int hashCode()
    {
      return domainId ^ (name == null ? 0 : name.hashCode()) ^ type;
    }

    public boolean equals(Object o)
    {
      if (o instanceof NameMapKey)
      {
        NameMapKey k = (NameMapKey) o;
        return domainId == k.domainId && type == k.type && (name == null ? k.name == null : name.equals(k.name));
      }
      else
      {
        return false;
      }
    }

    public String toString()
    {
      return "domainId=\"" + domainId + "\" name=\"" + name + "\" type=\"" + type + "\"";
    }
  }
}
