/*
 * Caches arrays of cids per member, looked up either by id or by a domain, name and type key, in
 * two independent maps. Each map is limited to capacity keys and evicts its eldest entry, least
 * recently used or, with the FIFO debug setting, oldest inserted. write replaces any array already
 * stored for the key, and read returns the stored array or null while counting reads and hits.
 * Only the id map has a remove by key, and flush clears both maps but keeps the counters.
 */
package com.telrator.server.repository.internal;

import com.telrator.common.config.NewConfig;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlWriter;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemberCidCache
{
      protected int writes, reads, hits;
      /**
       * Read by both eviction hooks on each insertion, so a change from setCapacity applies from
       * the next put that adds a key.
       */
      protected volatile int capacity;
      protected Map idMap;           // Map<Integer, int[]>
      protected Map nameMap;         //Map<NameMapKey, int[]>

      public MemberCidCache(int capacity)
      {
            this.capacity = capacity;

            final boolean fifo = (Boolean) NewConfig.getAttribute("/server/config/debug/useFifoRepositoryCache")
                  .getValue();

            // An initial size of capacity + 1 with load factor 1.0 keeps the table from resizing
            // within capacity + 1 keys.
            idMap = new LinkedHashMap(capacity + 1, 1.0f, fifo == false) {
                  protected boolean removeEldestEntry(Map.Entry eldest)
                  {
                        // Checked after a new key is inserted. With capacity 3, the put that makes
                        // 4 keys evicts the eldest, so at most capacity keys remain after each
                        // insert.
                        return size() > MemberCidCache.this.capacity;
                  }
            };

            // Same rule as the id map, counted over this map's own keys.
            nameMap = new LinkedHashMap(capacity + 1, 1.0f, fifo == false) {
                  protected boolean removeEldestEntry(Map.Entry eldest)
                  {
                        return size() > MemberCidCache.this.capacity;
                  }
            };

            // Access-ordered maps reorder on get, and dump iterates idMap under its lock, so both
            // maps are wrapped in either order.
            idMap = Collections.synchronizedMap(idMap);
            nameMap = Collections.synchronizedMap(nameMap);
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
            // Stores the caller's array itself, so a later read returns that same array and
            // changes made to it by any holder are visible through the cache.
            idMap.put(new Integer(id), cids);
      }

      public void write(int domainId, String name, short type, int[] cids)
      {
            writes++;
            // Unlike the member state cache, this key has no cid.
            nameMap.put(new NameMapKey(domainId, name, type), cids);
      }

      public int[] read(int id)
      {
            int[] cids = null;

            reads++;
            // A miss counts as a read but not as a hit.
            cids = (int[]) idMap.get(new Integer(id));
            if (cids != null)
                  hits++;
            return cids;
      }

      public int[] read(int domainId, String name, short type)
      {
            int[] cids = null;

            reads++;
            cids = (int[]) nameMap.get(new NameMapKey(domainId, name, type));
            if (cids != null)
                  hits++;
            return cids;
      }

      /**
       * size number of elements in the cache
       *
       * @return int
       */
      public int size()
      {
            // Counts only the id map; the name map can hold a different number of keys.
            return idMap.size();
      }

      /**
       * Counters are left as they are, so the hit ratio in dump spans flushes.
       */
      public void flush()
      {
            idMap.clear();
            nameMap.clear();
      }

      /**
       * Only the id map is touched; name map entries for the same member stay until evicted or
       * flushed.
       */
      public void remove(int id)
      {
            idMap.remove(new Integer(id));
      }

      /**
       * Key for the name map. equals compares the three fields with a null-safe name, and hashCode
       * XORs the same fields, so equal keys hash alike.
       */
      private class NameMapKey implements Serializable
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

            public int hashCode()
            {
                  return domainId ^ (name == null ? 0 : name.hashCode()) ^ type;
            }

            public boolean equals(Object o)
            {
                  if (o instanceof NameMapKey)
                  {
                        NameMapKey k = (NameMapKey) o;
                        return domainId == k.domainId &&
                            type == k.type &&
                            (name == null ? k.name == null : name.equals(k.name));
                  }
                  else
                        return false;
            }

            public String toString()
            {
                  return "domainId=\"" + domainId + "\" name=\"" + name + "\" type=\"" + type + "\"";
            }
      }

      public void dump(XmlWriter xw)
          throws XmlException
      {
            xw.writeAttribute("capacity", Integer.toString(capacity));
            xw.writeAttribute("size", Integer.toString(idMap.size()));
            xw.writeAttribute("writes", Integer.toString(writes));
            xw.writeAttribute("reads", Integer.toString(reads));
            xw.writeAttribute("hits", Integer.toString(hits));

            double hitratio = (reads == 0) ? 0.0 : ((double) hits / reads);
            NumberFormat nf = NumberFormat.getPercentInstance();
            xw.writeAttribute("hitratio", nf.format(hitratio));

            xw.writeStartElement("CidCache");
            // Iterating a synchronizedMap view needs its lock, which also blocks reads and writes
            // on the id map during the dump.
            synchronized (idMap)
            {
            Iterator it = idMap.entrySet().iterator();
            while (it.hasNext())
            {
                  Map.Entry e = (Map.Entry) it.next();
                  xw.writeAttribute("id", e.getKey().toString());

                  StringBuffer sb = new StringBuffer();
                  int[] cids = (int[]) e.getValue();

                  // Writes the cids separated by spaces, so {5, 9, 12} becomes "5 9 12"; an empty
                  // array gives an empty attribute.
                  if (cids.length > 0)
                        sb.append(cids[0]);

                  for (int i = 1; i < cids.length; i++)
                        sb.append(" ").append(cids[i]);

                  xw.writeAttribute("cids", sb.toString());

                  xw.writeEmptyElement("Entry");
            }
            }
            xw.writeEndElement("CidCache");
      }

}
