/*
 * Caches privilege tables keyed by resource id and cid, and can keep several tables under one key
 * when they cover different reference-cid ranges. write adds a table unless a table already stored
 * under its key covers its whole range. read returns the first stored table whose range holds a
 * given reference cid. The size field counts tables rather than keys, and once that count passes
 * capacity a put evicts the map's eldest entry; entries are kept in access order unless the FIFO
 * debug setting is on. dump writes the read, write and hit counters as XML attributes.
 */
package com.telrator.server.repository.internal;

import com.telrator.common.config.NewConfig;
import com.telrator.server.security.PrivilegeTable;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlWriter;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The PrivilegeTableCache class is a cache of privilege tables.
 * It uses a LRU replacement algorithm, or FIFO when so configured.
 */
public class PrivilegeTableCache {
    protected int writes;
    protected int reads;
    protected int hits;
    protected int capacity;
    /**
     * Maps an IdCidPair to either one PrivilegeTable or a List of them; in the non-FIFO case this
     * is the synchronized wrapper.
     */
    protected Map cache;
    /**
     * Counts tables across all entries, so a key holding a list of three adds three; capacity is
     * compared against this, not against the number of keys.
     */
    protected int size;

    public PrivilegeTableCache(final int capacity) {
        this.capacity = capacity;
        // When using access order, we need to also synchronize cache when we change
        // the page location.(Changes the order).
        // However, we do not care about the order in the fifo case.
        final boolean fifo = (Boolean) NewConfig.getAttribute("/server/config/debug/useFifoRepositoryCache").getValue();
        // An initial size of capacity + 1 with load factor 1.0 means the table should not need to
        // grow while it holds up to capacity + 1 keys; the third argument turns on access order
        // except in FIFO mode.
        cache = new LinkedHashMap(capacity + 1, 1.0f, !fifo) {
            @Override
            protected boolean removeEldestEntry(Map.Entry eldest) {
                // LinkedHashMap calls this after each put and removes at most one eldest entry per
                // put. The entry's table count is subtracted first, so size stays equal to the
                // number of cached tables.
                if (size > PrivilegeTableCache.this.capacity) {
                    Object value = eldest.getValue();
                    if (value instanceof PrivilegeTable) {
                        size--;
                    }
                    else if (value instanceof List) {
                        List list = (List)value;
                        size -= list.size();
                    }
                    return true;
                }
                return false;
            }
        };
        if (!fifo) {
            cache = Collections.synchronizedMap(cache);
        }
    }

    public int getNumReads() {
        return reads;
    }

    public int getNumWrites() {
        return writes;
    }

    public int getNumHits() {
        return hits;
    }

    public int getCapacity() {
        return capacity;
    }

    /**
     * The new capacity takes effect on the next put, and nothing is evicted here.
     */
    public void setCapacity(int capacity) {
        if (capacity < 1) {
            throw new IllegalArgumentException("capacity");
        }
        this.capacity = capacity;
    }

    public void write(PrivilegeTable privTable)
    {
        ++writes;
        IdCidPair k = new IdCidPair(privTable.getResourceId(), privTable.getResourceCid());
        // With an access-ordered map this get also moves the key to the most recently used end.
        Object o = cache.get(k);
        if (o instanceof PrivilegeTable) {
            PrivilegeTable pt = (PrivilegeTable)o;
            // Only a new table that extends past the cached range at either end is kept. For
            // example, with [10,20] cached, [12,18] is dropped, while [5,15] turns the entry into
            // a two-table list and size rises by one.
            if (privTable.getLowReferenceCid() < pt.getLowReferenceCid() || privTable.getHighReferenceCid() > pt.getHighReferenceCid()) {
                // Not covered by the cached table, so keep both in a list.
                List list = new ArrayList();
                list.add(pt);
                list.add(privTable);
                ++size;
                // Removing the key before putting it back places it at the newest end in both FIFO
                // and access order, and the put can trigger eviction.
                cache.remove(k);
                cache.put(k, list);
            }
        }
        else if (o instanceof List) {
            List list = (List)o;
            boolean found = false;
            for (int i=0; i<list.size(); ++i) {
                PrivilegeTable pt = (PrivilegeTable)list.get(i);
                if (privTable.getLowReferenceCid() >= pt.getLowReferenceCid() && privTable.getHighReferenceCid() <= pt.getHighReferenceCid()) {
                    // contained in an existing set
                    found = true;
                    break;
                }
            }
            if (!found) {
                ++size;
                list.add(privTable);
                cache.remove(k);
                cache.put(k, list);
            }
        }
        else {
            ++size;
            cache.put(k, privTable);            
        }
    }

    public PrivilegeTable read(int id, int cid, int referenceCid)
    {
        ++reads;
        Object o = cache.get(new IdCidPair(id, cid));
        if (o instanceof PrivilegeTable) {
            PrivilegeTable pt = (PrivilegeTable)o;
            if (referenceCid >= pt.getLowReferenceCid() && referenceCid <= pt.getHighReferenceCid()) {
                // contained in existing set
                ++hits;
                return pt;
            }
        }
        else if (o instanceof List) {
            List list = (List)o;
            // Tables are checked in insertion order, so when ranges overlap the oldest matching
            // table wins.
            for (int i=0; i<list.size(); ++i) {
                PrivilegeTable pt = (PrivilegeTable)list.get(i);
                if (referenceCid >= pt.getLowReferenceCid() && referenceCid <= pt.getHighReferenceCid()) {
                    // contained in existing set
                    ++hits;
                    return pt;
                }
            }
        }
        return null;
    }

    public int size() {
        return size;
    }

    public void flush() {
        cache.clear();
        this.size = 0;
    }
    
    public void dump(XmlWriter xw) throws XmlException {
        xw.writeAttribute("capacity", Integer.toString(capacity));
        // This reports the number of keys, which can differ from the table count returned by
        // size().
        xw.writeAttribute("size", Integer.toString(cache.size()));
        xw.writeAttribute("writes", Integer.toString(writes));
        xw.writeAttribute("reads", Integer.toString(reads));
        xw.writeAttribute("hits", Integer.toString(hits));
        // Zero reads give a ratio of 0 rather than a division by zero. Three hits in four reads
        // give 0.75, which the default-locale percent format prints as something like 75%.
        double hitratio = (reads == 0) ? 0 : (double)hits/reads;
        NumberFormat nf = NumberFormat.getPercentInstance();
        xw.writeAttribute("hitratio", nf.format(hitratio));
    }
    
    /**
     * Returns the live map, so callers see and affect the cache's contents and order.
     */
    public Map getCache() {
    	return this.cache;
    }

}
