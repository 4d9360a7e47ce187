/*
 * Caches member state objects under two keys, an id/cid pair and a domain/name/type/cid key, where
 * each key maps to either a single state or a list of states covering different reference-cid
 * ranges. write stores a state in both maps, merging its mutable data into any cached state whose
 * range encloses the new range; read returns the cached state whose range contains the requested
 * reference cid. The id map carries the state count and the memory budget: states added there are
 * charged to the allocator, and its eviction hook, freeResources and flush release them again. The
 * name map only holds references and is bounded by its own key count.
 */
package com.telrator.server.repository.internal;

import com.telrator.common.api.AttributeDef;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.memory.MemoryManager;
import com.telrator.common.memory.MemoryResourceInfo;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlWriter;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MemberCache
{
      private static final Logger logger = Logger.getLogger(MemberCache.class);

      /**
       * Counters raised by write and both read methods, cleared by flush and reported by dump.
       */
      protected int writes, reads, hits;
      /**
       * Read by the eviction hooks on every insertion, so a new value from setCapacity takes
       * effect at the next put that adds a key; nothing is evicted at the moment it changes.
       */
      protected volatile int capacity;
      protected Map idCache;          // Map<IdCidPair, MemberState or List<MemberState>>
      protected Map nameCache;        // Map<NameMapKey, MemberState or List<MemberState>>

      /**
       * Counts states, not keys: a key holding a list of three states adds three. write raises it
       * only after allocateMemory succeeds, and decrementSize lowers it.
       */
      protected int size;              // Number of cached states; drives the eviction strategy

      /**
       * Tracks the bytes charged for states in the id map against a budget fixed when it is
       * created; flush replaces it.
       */
      protected MemoryResourceInfo allocator;

      public MemberCache(int capacity)
      {
            this.capacity = capacity;

            // When the setting is true the maps keep insertion order, so the oldest inserted key
            // is evicted; when false they keep access order, so the least recently used key goes.
            // The attribute value must be a Boolean for this cast.
            final boolean fifo = (Boolean)NewConfig.getAttribute("/server/config/debug/useFifoRepositoryCache")
                  .getValue();

            // An initial size of capacity + 1 with load factor 1.0 keeps the table from resizing
            // while the map stays within capacity + 1 keys.
            idCache = new LinkedHashMap(capacity + 1, 1.0f, fifo == false) {
                  protected boolean removeEldestEntry(Map.Entry eldest)
                  {
                        // Runs after each put that adds a key, including the remove-then-put in
                        // write that moves a list to the tail. It compares the state count, not
                        // the key count, and dropping the eldest key releases every state it
                        // holds. Example: capacity 3 and size 3 after an insertion, with a
                        // two-state list as eldest, leaves size at 1.
                        if (size >= MemberCache.this.capacity) {
                              Object value = eldest.getValue();
                              if (value instanceof MemberState) {
                                    decrementSize((MemberState) value);
                              } else if (value instanceof List) {
                                    decrementSize((List<MemberState>)value);
                              }
                              return true;
                        } else
                              return false;
                  }
            };

            nameCache = new LinkedHashMap(capacity + 1, 1.0f, fifo == false) {
                  protected boolean removeEldestEntry(Map.Entry eldest)
                  {
                        // Uses this map's own key count, because idCache eviction has already
                        // lowered the state count by the time nameCache is updated.
                        if (size() >= MemberCache.this.capacity) {
                              // size will be decremented when we invalidate the entry in idCache
                              return true;
                        } else
                              return false;
                  }
            };

            // In access order, get() reorders the entries, so even reads change the map, and dump
            // iterates idCache under its lock, so both maps are wrapped in either order.
            idCache = Collections.synchronizedMap(idCache);
            nameCache = Collections.synchronizedMap(nameCache);

            // The budget is a tenth of the memory available at construction time.
            allocator = new MemoryResourceInfo(getMemoryCapacity());
      }

      public long getMemoryCapacity()
      {
            // Read afresh on each call, so flush sizes the new allocator from the memory available
            // at that moment.
            return MemoryManager.getAvailableMemory()/10; // 1/10 of the available memory
      }

      public long getMemoryUsed()
      {
            return allocator.getUsedMemory();
      }

      public int getNumReads()
      {
            return reads;
      }

      public int getNumWrites()
      {
            return writes;
      }

      public int getNumHits()
      {
            return hits;
      }

      /**
       * size max number of elements in the cache
       *
       * @return int
       */
      public int getCapacity()
      {
            return capacity;
      }

      public void setCapacity(int capacity)
      {
            // Rejects zero and negative values; the constructor does not check its argument.
            if (capacity < 1)
                  throw new IllegalArgumentException("capacity");

            this.capacity = capacity;
      }

      public void write(MemberState state)
      {
            // Only logs; the state is still cached below. The check covers type 15 states without
            // parent groups, except the four listed ids.
            if (state.type == 15 && state.id != -1973 && state.id != -1976 &&
                  state.id != -1974 && state.id != -1975 &&
                  (state.parentGroupIds == null || state.parentGroupIds.size() == 0)
                  )
            {
                  String msg = "Assertion #10485-3 failed. User not in any groups. id="+
                      state.id + " cid=" + state.cid + " name=" + state.name +
                      " Please report to support@vendor.example";
                  logger.log(msg);
            }

            writes++;
            IdCidPair idKey = new IdCidPair(state.id, state.cid);
            Object o = idCache.get(idKey);
            if (o instanceof MemberState)
            {
                  MemberState rs = (MemberState) o;
                  // Containment test: a cached range [10,20] absorbs a new range [12,18], so no
                  // memory is charged and size is unchanged; a new range [15,25] is not contained
                  // and is stored beside it.
                  if (state.lowReferenceCid >= rs.lowReferenceCid &&
                      state.highReferenceCid <= rs.highReferenceCid)
                  {
                        rs.copyMutableData(state);
                        // Returning here also skips the name map update below.
                        return;
                  }

                  // If the allocation is refused the id map keeps only the old state, and control
                  // still falls through to the name map update.
                  if (allocateMemory(state))
                  {
                        // Replace the element with a list of elements with the new one included
                        List list = new ArrayList();
                        list.add(rs);
                        list.add(state);
                        // Only the new state is counted; rs was counted when it was first stored.
                        size++;
                        // Removing before putting re-inserts the key at the tail in both insertion
                        // and access order, and lets removeEldestEntry run.
                        idCache.remove(idKey);
                        idCache.put(idKey, list);
                  }
            }
            else if (o instanceof List)
            {
                  List list = (List) o;
                  boolean found = false;
                  for (int i = 0; i < list.size(); i++)
                  {
                        MemberState rs = (MemberState) list.get(i);
                        if (state.lowReferenceCid >= rs.lowReferenceCid &&
                              state.highReferenceCid <= rs.highReferenceCid)
                        {
                              found = true;
                              rs.copyMutableData(state);
                              break;
                        }
                  }

                  if (!found)
                  {
                        if (allocateMemory(state))
                        {
                              size++;
                              list.add(state);
                              idCache.remove(idKey);
                              idCache.put(idKey, list);  // The list is already there so this is just forcing idCache to move it
                        }
                  }
            }
            else  // !exists
            {
                  // First state for this id/cid pair.
                  if (allocateMemory(state))
                  {
                        size++;
                        idCache.put(idKey, state);
                  }
            }

            // The key includes cid, so the same name at two cids gives two separate entries.
            NameMapKey nameKey = new NameMapKey(state.domainId, state.name, state.type, state.cid);
            o = nameCache.get(nameKey);
            // The same merge rules as for the id map, but name map entries are neither charged to
            // the allocator nor counted in size.
            if (o instanceof MemberState)
            {
                  MemberState rs = (MemberState) o;
                  if (state.lowReferenceCid >= rs.lowReferenceCid &&
                      state.highReferenceCid <= rs.highReferenceCid)
                  {
                        rs.copyMutableData(state);
                        return;
                  }

                  // Create a new list with both of them in it.
                  List list = new ArrayList();
                  list.add(rs);
                  list.add(state);
                  nameCache.remove(nameKey);
                  nameCache.put(nameKey, list);
            }
            else if (o instanceof List)
            {
                  List list = (List) o;
                  boolean found = false;
                  for (int i = 0; i < list.size(); i++)
                  {
                        MemberState rs = (MemberState) list.get(i);
                        if (state.lowReferenceCid >= rs.lowReferenceCid &&
                              state.highReferenceCid <= rs.highReferenceCid)
                        {
                              found = true;
                              rs.copyMutableData(state);
                              break;
                        }
                  }
                  if (!found)
                  {
                        list.add(state);
                        nameCache.remove(nameKey);
                        nameCache.put(nameKey, list);
                  }
            }
            else
            {
                  nameCache.put(nameKey, state);
            }
      }

      /**
       * Returns the first state, in list order, whose inclusive range contains referenceCid. With
       * ranges [10,20] and [21,30], a referenceCid of 21 returns the second. A key that is present
       * but has no matching range counts as a read and not as a hit, and null is returned. In
       * access order the get also moves the key to the tail.
       */
      public MemberState read(int id, int cid, int referenceCid)
      {
            reads++;
            Object o = idCache.get(new IdCidPair(id, cid));
            if (o instanceof MemberState)
            {
                  MemberState rs = (MemberState) o;
                  if (referenceCid >= rs.lowReferenceCid &&
                      referenceCid <= rs.highReferenceCid)
                  {
                        hits++;
                        return rs;
                  }
            }
            else if (o instanceof List)
            {
                  List list = (List) o;
                  for (int i = 0; i < list.size(); i++)
                  {
                        MemberState rs = (MemberState) list.get(i);
                        if (referenceCid >= rs.lowReferenceCid &&
                            referenceCid <= rs.highReferenceCid)
                        {
                              hits++;
                              return rs;
                        }
                  }
            }
            return null;
      }

      /**
       * The same lookup as above, keyed by domain, name, type and cid through the name map.
       */
      public MemberState read(int domainId, String name, short type, int cid, int referenceCid)
      {
            reads++;
            Object o = nameCache.get(new NameMapKey(domainId, name, type, cid));
            if (o instanceof MemberState)
            {
                  MemberState rs = (MemberState) o;
                  if (referenceCid >= rs.lowReferenceCid &&
                      referenceCid <= rs.highReferenceCid)
                  {
                        hits++;
                        return rs;
                  }
            }
            else if (o instanceof List)
            {
                  List list = (List) o;
                  for (int i = 0; i < list.size(); i++)
                  {
                        MemberState rs = (MemberState) list.get(i);
                        if (referenceCid >= rs.lowReferenceCid &&
                            referenceCid <= rs.highReferenceCid)
                        {
                              hits++;
                              return rs;
                        }
                  }
            }
            return null;
      }

      /**
       * size number of elements in the cache
       *
       * @return int
       */
      public int size()
      {
            // State count for the id map, which can exceed its key count when keys hold lists.
            return size;
      }

      /**
       * Clears both maps and every counter, releases all charged memory, then builds a fresh
       * allocator whose budget is a tenth of the memory available now.
       */
      public void flush()
      {
            idCache.clear();
            nameCache.clear();
            size = 0;
            reads = 0;
            writes = 0;
            hits = 0;
            allocator.releaseAllMemory();
            allocator = new MemoryResourceInfo(getMemoryCapacity());
      }

      /**
       * Key for the name map. equals compares all four fields and treats two null names as equal;
       * hashCode XORs the same fields, so equal keys hash alike.
       */
      private class NameMapKey implements Serializable
      {
            final int domainId;
            final String name;
            final short type;
            final int cid;

            public NameMapKey(int domainId, String name, short type, int cid)
            {
                  this.domainId = domainId;
                  this.name = name;
                  this.type = type;
                  this.cid = cid;
            }

            public int hashCode()
            {
                  return domainId ^ (name != null ? name.hashCode() : 0) ^ type ^ cid;
            }

            public boolean equals(Object o)
            {
                  if (o instanceof NameMapKey)
                  {
                        NameMapKey t = (NameMapKey) o;
                        return (domainId == t.domainId) &&
                            (type == t.type) && (cid == t.cid) &&
                            (name == null ? t.name == null : name.equals(t.name));
                  }
                  else
                        return false;
            }

            public String toString() {
                  return "domainId=\"" + domainId
                      + "\" name=\"" + name
                      + "\" type=\"" + type
                      + "\" cid=\"" + cid
                      + "\"";
            }
      }

      /**
       * The size attribute is the id map's key count, not the state count returned by size(). The
       * hit ratio is formatted as a percentage: 3 hits in 4 reads gives 0.75, written as 75% in a
       * default English locale.
       */
      public void dump(XmlWriter xw)
          throws XmlException
      {
            xw.writeAttribute("capacity", Integer.toString(capacity));
            xw.writeAttribute("size", Integer.toString(idCache.size()));
            xw.writeAttribute("writes", Integer.toString(writes));
            xw.writeAttribute("reads", Integer.toString(reads));
            xw.writeAttribute("hits", Integer.toString(hits));

            double hitratio = (reads == 0) ? 0.0 : ((double) hits / reads);
            NumberFormat nf = NumberFormat.getPercentInstance();
            xw.writeAttribute("hitratio", nf.format(hitratio));

            xw.writeStartElement("Entries");

            // Iterating a synchronizedMap view needs the map's own lock; holding it blocks write
            // and read on the id map until the dump finishes.
            synchronized (idCache)
            {
            Iterator it = idCache.entrySet().iterator();
            while (it.hasNext())
            {
                  Map.Entry e = (Map.Entry) it.next();
                  // For a list entry every state is written with its own id and cid, which match
                  // the key's.
                  IdCidPair k = (IdCidPair) e.getKey();
                  if (e.getValue() instanceof MemberState)
                  {
                        MemberState rs = (MemberState) e.getValue();
                        xw.writeAttribute("id", Integer.toString(k.id));
                        xw.writeAttribute("cid", Integer.toString(k.cid));
                        xw.writeStartElement("Entry");
                        rs.dump(xw);
                        xw.writeEndElement("Entry");
                  }
                  else if (e.getValue() instanceof List)
                  {
                        List list = (List) e.getValue();
                        for (int i = 0; i < list.size(); i++)
                        {
                              MemberState rs = (MemberState) list.get(i);

                              xw.writeAttribute("id", Integer.toString(rs.id));
                              xw.writeAttribute("cid", Integer.toString(rs.cid));
                              xw.writeStartElement("Entry");
                              rs.dump(xw);
                              xw.writeEndElement("Entry");
                        }
                  }
            }
            }
            xw.writeEndElement("Entries");
      }

      /**
       * Returns the live synchronized map, not a copy; a caller iterating it must hold its lock.
       */
      public Map getCache()
      {
            return idCache;
      }

      /**
       * Lowers the state count by one and releases the amount sizeof reports for the state at this
       * moment.
       */
      public void decrementSize(MemberState state)
      {
            size--;
            allocator.releaseMemory(state.sizeof(new IdentityHashMap(200)), false);
      }

      /**
       * Releases each state of a list entry in turn, so size drops by the list length.
       */
      public void decrementSize(List<MemberState> stateList)
      {
            for (MemberState state : stateList)
            {
                  size--;
                  allocator.releaseMemory(state.sizeof(new IdentityHashMap(200)), false);
            }
      }

      /**
       * First asks within the budget. If refused while fewer than MIN_CACHE_SIZE states are cached,
       * the state is forced in. Otherwise one round of freeResources runs, followed by a single retry within the
       * budget.
       */
      private boolean allocateMemory(MemberState state)
      {
            // This local holds the byte size of the state; this.size below is the state count.
            int size = state.sizeof(new IdentityHashMap(2000));
            boolean allocated = allocator.allocateMemory(size, false);
            if (!allocated)
            {
                  // Example: with MIN_CACHE_SIZE 100 and 40 states cached, a refused request is
                  // retried with the true flag and the state is forced in.
                  if (this.size < MIN_CACHE_SIZE) // Always allow a minimum number of cache entries
                  {
                        allocated = allocator.allocateMemory(size, true);
                  }
                  else // Reclaim some memory
                  {
                        freeResources(); // Won't report "false" unless the cache is empty
                        // A second refusal returns false, and write then leaves the state out of
                        // the id map.
                        allocated = allocator.allocateMemory(size, false);
                  }
            }
            return allocated;
      }

      /**
       * Highest lowest-visible cid seen so far; the scan in freeResources runs only when that
       * value rises. Starting at -1 lets the first call scan.
       */
      private int lastLowCid = -1;

      /**
       * Default of 100, replaced at class load by the configured minimum of the cache-size
       * attribute when that minimum is an Integer.
       */
      private static int MIN_CACHE_SIZE = 100;

      static
      {
            AttributeDef def =  NewConfig.getAttributeDef("/server/config/metadata/userCacheSize");
            if (def != null && def.getMinValue() != null && def.getMinValue() instanceof Integer)
            MIN_CACHE_SIZE = (Integer)def.getMinValue();
      }

      /*
       * Drops the entries that lie entirely below the lowest visible cid; if none could be
       * dropped, evicts the eldest entry of the id cache.
       */
      protected boolean freeResources()
      {
            int numDeleted = 0;

            // Remove any ones which are entirely below lowVisibleCid
            int lowCid = RepositoryManager.Provider.getInstance().getRepository().getLowestVisibleCid();
            // A state goes only when its whole range lies below lowCid: with lowCid 50, a range
            // [10,40] is removed and [10,60] is kept.
            if (lowCid > lastLowCid) // Only do this if the base line increases
            {
                  lastLowCid = lowCid;

                  Iterator it = idCache.values().iterator();
                  while (it.hasNext())
                  {
                        Object o = it.next();
                        if (o instanceof MemberState)
                        {
                              MemberState rs = (MemberState) o;
                              if (rs.highReferenceCid < lowCid)
                              {
                                    // Removing through the values iterator removes the whole key
                                    // from the id map.
                                    it.remove();
                                    decrementSize(rs);
                                    numDeleted++;
                              }
                        }
                        else if (o instanceof List)
                        {
                              List list = (List) o;
                              for
                              (Iterator it2 = list.iterator(); it2.hasNext();)
                              {
                                    MemberState rs = (MemberState) it2.next();
                                    if (rs.highReferenceCid < lowCid)
                                    {
                                          it2.remove();
                                          decrementSize(rs);
                                          numDeleted++;
                                    }
                              }

                              // A list emptied by the loop above is dropped together with its key.
                              if (list.size() == 0)
                                    it.remove();
                        }
                  }
            }

            if (numDeleted > 0)
                  return true;

            // Still nothing. Now we'll have to really delete one.
            for (Iterator it2 = idCache.entrySet().iterator(); it2.hasNext();)
            {
                  Map.Entry e = (Map.Entry) it2.next();
                  Object value = e.getValue();
                  it2.remove();
                  if (value instanceof MemberState)
                        decrementSize((MemberState) value);
                  else if (value instanceof List)
                        decrementSize((List) value);
                  return true;
            }

            // Reached only when the id map has no entries at all.
            return false;
      }

}
