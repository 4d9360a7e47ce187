/*
 * Caches resource states keyed by id and cid, keeping several versions under one key when their
 * reference-cid ranges differ, and bounds the cache both by a count (size against capacity) and by
 * a memory budget of a quarter of available memory. Each state is held through a soft reference
 * that carries its estimated byte size, so a daemon thread can return that memory to the allocator
 * and lower the count once the garbage collector clears it. write stores or replaces versions,
 * read returns the version whose range contains a reference cid, and eviction runs through the
 * map's removeEldestEntry hook, fired by putting and removing a dummy null key. Deleted ids are
 * queued from any thread and dropped on the next write, and when memory runs short, versions below
 * the lowest visible cid go first.
 */
package com.telrator.server.repository.internal;

import com.telrator.common.Sizeof;
import com.telrator.common.api.AttributeDef;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlWriter;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

public class ResourceCache {

    private static final Logger logger = Logger.getLogger(ResourceCache.class);

    /**
     * Counters for writes, reads and read hits; flush resets them to zero and dump reports them.
     */
    protected int writes;
    protected int reads;
    protected int hits;
    /**
     * Upper bound for size, not for map entries; enforceCacheLimits and freeResources lower it
     * briefly to force evictions.
     */
    protected volatile int capacity;
    /**
     * Resource ids queued for removal; a concurrent set so any thread can add while a write drains
     * it, and a repeated id is stored once.
     */
    private Set<Integer> deleted = new ConcurrentSkipListSet<Integer>();
    /**
     * Values are either one soft reference to a ResourceState or a List of soft references when
     * one key holds several reference-cid versions.
     */
    private final Map<IdCidPair,Object> cache;
    /**
     * Counts cached ResourceState versions, so a key holding a list of three live versions adds
     * three, while the map may hold fewer entries.
     */
    protected int size;
    protected com.telrator.common.memory.MemoryResourceInfo allocator;

    private static final int AVG_RESOURCE_SIZE = 4096;
    private static final int HALF_AVG_RESOURCE_SIZE = AVG_RESOURCE_SIZE / 2;

    private static int MIN_CACHE_SIZE = 500;

    private ReferenceQueue<Object> refQ = new ReferenceQueue<Object>();

    /**
     * refQ.remove blocks until the collector enqueues a cleared reference; every reference
     * registered on refQ is built by SoftReferenceWithSize, so the cast holds. An interrupt ends
     * the loop.
     */
    private Thread refQFlusher = new Thread(
            new Runnable() {
                public void run() {
                    while(!Thread.interrupted()) {
                        try {
                            SoftReferenceWithSize sr = (SoftReferenceWithSize)refQ.remove();
                            sr.releaseManagedMemory();
                        } catch(InterruptedException ie) {
                            // Interrupted
                            break;
                        }
                    }
                }
            },
            "SoftReference reaper"
    );

    /**
     * Keeps the size estimated at wrap time, because once the referent is cleared it can no longer
     * be measured but its memory must still be released.
     */
    private class SoftReferenceWithSize extends SoftReference<Object> {

        private long sizeLocal;

        SoftReferenceWithSize(Object o) {
            super(o, refQ);
            if (o instanceof ResourceState) {
                sizeLocal = estimateSizeOfResource((ResourceState) o);
            } else if (o instanceof List) {
                // Lists hold their own per-version references, so wrapping a whole list is
                // refused.
                throw new IllegalStateException("Cannnot store List in SoftReference");
            }
        }

        long getSize() {
            return sizeLocal;
        }

        /**
         * Locks the outer cache, the same monitor write holds, so this decrement cannot interleave
         * with write's size updates.
         */
        void releaseManagedMemory() {
            allocator.releaseMemory(sizeLocal, true);
            synchronized (ResourceCache.this) {
                size--;
            }
        }
    }

    public ResourceCache(int capacity) {
        this.capacity = capacity;
        // Access order evicts the least recently used entry; insertion order gives FIFO.
        boolean fifo = 
            (Boolean)NewConfig.getAttribute("/server/config/debug/useFifoRepositoryCache").getValue();
        // Load factor 1 with an initial capacity of capacity + 1 lets the table fill fully before
        // resizing.
        Map cache = new LinkedHashMap(capacity + 1, 1, !fifo) {
            protected boolean removeEldestEntry(java.util.Map.Entry eldest) {
                // Decrement the size whenever we remove an entry from the cache.
                if (size >= ResourceCache.this.capacity) {
                    // Unwraps the evicted value; a List is passed as is, and a cleared reference
                    // gives null, which decrementSize ignores.
                    Object o = eldest.getValue();
                    if (o != null && o instanceof SoftReference) {
                        o = ((SoftReference) o).get();
                    }
                    decrementSize(o);
                    return true;
                }
                return false;
            }

            // Returns the referent for wrapped entries, so a collected state reads as a miss
            // (null); List values come back unchanged.
            public Object get(Object key) {
                Object o = super.get(key);
                if (o instanceof SoftReference) {
                    SoftReference sr = (SoftReference) o;
                    return sr != null ? sr.get() : null;
                }
                return o;
            }
            // Only ResourceState values are wrapped; lists and the dummy null value are stored
            // raw. The previous value returned is the raw stored object.
            public Object put(Object key, Object value) {
                if (value instanceof ResourceState) {
                    return super.put(key, new SoftReferenceWithSize(value));
                }
                return super.put(key, value);
            }
            // Returns the unwrapped state for single entries, and null for List values and absent
            // keys.
            public Object remove(Object key) {
                Object o = super.remove(key);
                if (o instanceof SoftReference) {
                    SoftReference sr = (SoftReference) o;
                    return sr.get();
                }
                return null;
            }
        };
        // The wrapper locks each call, but iteration needs the caller to hold the wrapper's lock,
        // as dump and the removal methods do.
        this.cache = Collections.synchronizedMap(cache);

        // The budget is fixed from available memory at construction; only flush computes it again.
        allocator = new com.telrator.common.memory.MemoryResourceInfo(getMemoryCapacity());

        // A daemon thread, so it does not keep the JVM running; one reaper is started per cache
        // instance.
        refQFlusher.setDaemon(true);
        refQFlusher.start();
    }

    public long getMemoryCapacity() {
        // Give 25% of available memory for cache entries.
        return com.telrator.common.memory.MemoryManager.getAvailableMemory() / 4L;
    }

    /**
     * Returns null when either the reference or its referent is null.
     */
    public ResourceState getResourceFromSoftReference(SoftReferenceWithSize softReferenceWithSize) {
        if (softReferenceWithSize == null) {
            return null;
        }
        
        return softReferenceWithSize.get() != null ? (ResourceState) softReferenceWithSize.get() : null;
    }

    public long getMemoryUsed() {
        return allocator.getUsedMemory();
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
     * Only updates the bound; entries above it are evicted at the next put or enforceCacheLimits,
     * not here.
     */
    public void setCapacity(int capacity) {
        if (capacity < 1) {
            throw new IllegalArgumentException("capacity");
        }
        this.capacity = capacity;
    }

    /**
     * Example: a cached version with range 10..20 is replaced by a new state with range 12..18,
     * since that range lies inside; a new state with range 5..20 does not fit, so both versions
     * end up in a list.
     */
    public synchronized void write(ResourceState state) {
        assert state != null;
        writes++;
        IdCidPair k = new IdCidPair(state.id, state.cid);
        Object o = cache.get(k);
        if (o instanceof ResourceState) { // versions exist
            ResourceState rs = (ResourceState) o;
            if (state.lowReferenceCid >= rs.lowReferenceCid
                    && state.highReferenceCid <= rs.highReferenceCid) {
                // can replace existing cid
                releaseMemory((ResourceState) cache.remove(k));
                // Pairs with the release above; if the new allocation then fails, the key keeps
                // nothing.
                size--;

                if (allocateMemory(state)) {
                    size++;
                    cache.put(k, state);
                }
            } else {
                if (allocateMemory(state)) {
                    // we need to convert this to a list
                    List<SoftReferenceWithSize> list = new ArrayList<SoftReferenceWithSize>();
                    list.add(new SoftReferenceWithSize(rs));
                    list.add(new SoftReferenceWithSize(state));
                    size++;
                    // Removing before putting moves the key to the youngest position in both
                    // access and insertion order, since an insertion-order map does not reorder
                    // when an existing key is put again.
                    cache.remove(k);
                    cache.put(k, list);
                }
            }
        } else if (o instanceof List) {
            // We have a list of resources with different reference versions
            List<SoftReferenceWithSize> list = (List<SoftReferenceWithSize>) o;
            boolean found = false;
            // Cleared versions are skipped; the first version whose range contains the new one is
            // replaced.
            for (int i = 0; i < list.size(); i++) {
                ResourceState rs = getResourceFromSoftReference(list.get(i));
                if (rs == null) continue;
                if (state.lowReferenceCid >= rs.lowReferenceCid
                        && state.highReferenceCid <= rs.highReferenceCid) {
                    // replace i'th
                    releaseMemory(getResourceFromSoftReference(list.remove(i)));
                    size--;
                    if (allocateMemory(state)) {
                        size++;
                        // Inserted at the same index, so the list order of the other versions is
                        // kept.
                        list.add(i, new SoftReferenceWithSize(state));
                        cache.remove(k);
                        cache.put(k, list);
                    }
                    found = true;
                    break;
                }
            }
            if (!found) {
                if (allocateMemory(state)) {
                    // add to end of the list
                    size++;
                    list.add(new SoftReferenceWithSize(state));
                    cache.remove(k);
                    cache.put(k, list);
                }
            }
        } else if (allocateMemory(state)) {
            // first entry with this resource id add as a single SoftReferenceWithSize
            size++;
            cache.put(k, state);
        }

        // Queued deletions are applied before the count limit is checked, so deleted entries are
        // not counted against capacity.
        removeDeletedResources();
        enforceCacheLimits();
    }

    /**
     * Not synchronized on this; each map call locks the wrapper. Example: a version with range
     * 10..20 is returned for reference cid 15 and missed for 21.
     */
    public ResourceState read(int id, int cid, int referenceCid) {
        reads++;
        Object o = cache.get(new IdCidPair(id, cid));
        if (o instanceof ResourceState) {
            ResourceState rs = (ResourceState) o;
            if (rs != null && referenceCid >= rs.lowReferenceCid
                    && referenceCid <= rs.highReferenceCid) {
                hits++;
                return rs;
            }
        } else if (o instanceof List) {
            // We have a list of resources with different reference versions
            List<SoftReferenceWithSize> list = (List<SoftReferenceWithSize>) o;
            // Returns the first live version whose inclusive range holds referenceCid; the list is
            // not reordered on a hit.
            for (int i = 0; i < list.size(); i++) {
                ResourceState rs = getResourceFromSoftReference(list.get(i));
                if (rs == null) continue;
                if (referenceCid >= rs.lowReferenceCid
                    && referenceCid <= rs.highReferenceCid) {
                    hits++;
                    return rs;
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
        size = 0;
        reads = 0;
        writes = 0;
        hits = 0;
        
        // Flushing also clears the repository's data type cache, reached by casting to
        // RepositoryImpl.
        RepositoryImpl ri = (RepositoryImpl) RepositoryManager.Provider.getInstance().getRepository();
        RepositoryDataTypeCache dtc=ri.dataTypeCache;
        dtc.flush();

        // All budget is released and a new allocator is sized from the memory available now.
        allocator.releaseAllMemory();
        allocator = new com.telrator.common.memory.MemoryResourceInfo(getMemoryCapacity());
    }

    public void dump(XmlWriter xw) throws XmlException {
        xw.writeAttribute("capacity", Integer.toString(capacity));
        // Reports map entries, which can be fewer than size() when lists hold several versions.
        xw.writeAttribute("size", Integer.toString(cache.size()));
        xw.writeAttribute("writes", Integer.toString(writes));
        xw.writeAttribute("reads", Integer.toString(reads));
        xw.writeAttribute("hits", Integer.toString(hits));
        // Example: 3 hits in 4 reads give 0.75, which the percent format prints as 75%.
        double hitratio = reads == 0 ? 0.0 : (double)hits / (double)reads;
        NumberFormat nf = NumberFormat.getPercentInstance();
        xw.writeAttribute("hitratio", nf.format(hitratio));
        xw.writeStartElement("Entries");

        // Holding the wrapper's lock is required while iterating a synchronized map.
        synchronized (cache) {
        for (Iterator it = cache.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            IdCidPair k = (IdCidPair) e.getKey();
            // Single entries are stored wrapped in a SoftReference
            Object value = e.getValue();
            if (value instanceof SoftReference) {
                value = ((SoftReference) value).get();
            }
            if (value instanceof ResourceState) {
                ResourceState rs = (ResourceState) value;
                // For single entries the id and cid come from the key; list versions use each
                // state's own fields.
                xw.writeAttribute("id", Integer.toString(k.id));
                xw.writeAttribute("cid", Integer.toString(k.cid));
                xw.writeStartElement("Entry");
                rs.dump(xw);
                xw.writeEndElement("Entry");
            } else if (value instanceof List) {
                List<SoftReferenceWithSize> list = (List<SoftReferenceWithSize>)value;
                for (int i = 0; i < list.size(); i++) {
                    ResourceState rs = getResourceFromSoftReference(list.get(i));
                    if (rs != null) {
                        xw.writeAttribute("id", Integer.toString(rs.id));
                        xw.writeAttribute("cid", Integer.toString(rs.cid));
                        xw.writeStartElement("Entry");
                        rs.dump(xw);
                        xw.writeEndElement("Entry");
                    }
                }
            }
        }
        }

        xw.writeEndElement("Entries");
    }

    public Map getCache() {
        return cache;
    }

    /**
     * Only live states lower the count and release memory; cleared ones are left to the reaper
     * thread.
     */
    public void decrementSize(Object o) {
        if (o instanceof ResourceState) {
            size--;
            releaseMemory((ResourceState)o);
        }
        else if (o instanceof List) {
            List<SoftReferenceWithSize> list = (List<SoftReferenceWithSize>) o;
            Iterator<SoftReferenceWithSize> it2 = list.iterator();
            while(it2.hasNext()) {
                ResourceState rs = getResourceFromSoftReference(it2.next());
                if (rs != null) {
                    size--;
                    releaseMemory(rs);
                }
            }
        }
    }

    /**
     * The local size here is a byte estimate and hides the size field. On a first failure
     * freeResources evicts before a second try with the flag set to true.
     */
    private boolean allocateMemory(ResourceState state) {
        int size = estimateSizeOfResource(state);
        boolean allocated = allocator.allocateMemory(size, false);
        if (!allocated) {
            freeResources();
            allocated = allocator.allocateMemory(size, true);
        }
        return allocated;
    }

    private void releaseMemory(ResourceState state) {
        allocator.releaseMemory(estimateSizeOfResource(state), true);
    }

    /**
     * Example: a state whose sizeof reports 1000 is estimated at 4096 + 1000 = 5096 bytes.
     */
    private int estimateSizeOfResource(ResourceState state) {
        int size = AVG_RESOURCE_SIZE;
        size += state.sizeof(new IdentityHashMap<Object,Object>(2000));
        return size;
    }

    /**
     * Sums a rough byte size recursively; null adds 0. Example: a 100-byte array counts the object
     * size plus 104.
     */
    public static int estimateAttrSize(Object o, IdentityHashMap isVisited) {
        int size = 0;

        if (o != null) {

            size += com.telrator.data.internal.MemorySizeInfo.getMemorySize("Size.ObjectSize");
    
            if (o instanceof Sizeof) {
                // A Sizeof object returns its own figure alone, leaving out the object size added
                // above.
                return ((Sizeof)o).sizeof(isVisited);
            }else if (o instanceof Number) {
                size += 16;
            } else if (o instanceof String) {
                size += com.telrator.data.internal.MemorySizeInfo.getMemorySizeOfString((String)o);
            } else if (o instanceof byte[]) {
                size += ((byte[])o).length+4;
            } else if (o instanceof Collection) {
                Iterator it = ((Collection)o).iterator();
                while (it.hasNext()) {
                    size += estimateAttrSize(it.next(), isVisited);
                }
                // Adds one object size per element for the collection's own entry objects.
                size += com.telrator.data.internal.MemorySizeInfo.getMemorySize("Size.ObjectSize")
                    * ((Collection)o).size(); // for the hashentry objects
            } else if (o instanceof Map) {
                Iterator it = ((Map)o).entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry)it.next();
                    size += estimateAttrSize(entry.getKey(), isVisited);
                    size += estimateAttrSize(entry.getValue(), isVisited);
                }
                // Each map entry is counted as three references plus an int on top of its key and
                // value.
                int MapDotEntryOverhead = com.telrator.data.internal.MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize")
                        * 3 + com.telrator.data.internal.MemorySizeInfo.getMemorySize("Size.int");
                size += MapDotEntryOverhead
                        * ((Map)o).size(); // for the hashentry objects
            }
        }

        return size;
    }

    static {
        // Get the configuration value
        AttributeDef def = NewConfig.getAttributeDef("/server/config/metadata/resourceCacheSize");
        // The minimum is taken only when the configuration defines it as an Integer.
        if (def != null && def.getMinValue() != null && def.getMinValue() instanceof Integer) {
            MIN_CACHE_SIZE = (Integer)def.getMinValue();
        }
    }

    /**
     * Queue deleted resource ids for removal from the resource cache
     *
     * @param ids The deleted resource ids
     */
    protected void removeDeletedResources(int [] ids) {
        for (int i : ids) {
            deleted.add(i);
        }
    }

    /**
     * Remove all deleted resources from the resource cache
     */
    protected void removeDeletedResources() {
        if (deleted.isEmpty()) {
            return;
        }

        // Removing only the copied ids keeps any id queued after the copy for the next drain.
        List<Integer> temp = new ArrayList<Integer>(deleted);
        deleted.removeAll(temp);
        int [] ids = new int[temp.size()];
        int index = 0;
        for (Integer i : temp) {
            ids[index++] = i;
        }
        temp=null;

        // Sorted so binarySearch can test each key's id; a result above -1 means the id is
        // present.
        Arrays.sort(ids);
        int count=0;
        synchronized(cache) {
            for (Iterator<Map.Entry<IdCidPair,Object>> i = cache.entrySet().iterator(); i.hasNext();) {
                Map.Entry<IdCidPair,Object> e = i.next();
    
                // Matches every cid cached for a deleted id.
                if (Arrays.binarySearch(ids, e.getKey().id)>-1) {
                    // Removing through the entry iterator avoids ConcurrentModificationException
                    // and bypasses the overridden remove.
                    i.remove();
                    Object o=e.getValue();
                    if (o!=null && o instanceof SoftReference) {
                        o=((SoftReference)o).get();
                    }
                    if (o instanceof ResourceState) {
                        decrementSize(o);
                    } else if (o instanceof List) {
                        // e.getValue() is the raw list itself, since lists are stored unwrapped.
                        List<SoftReferenceWithSize> list = (List<SoftReferenceWithSize>)e.getValue();
                        for (SoftReferenceWithSize r : list) {
                            ResourceState rs = getResourceFromSoftReference(r);
                            if (rs != null) {
                                decrementSize(rs);
                            }
                        }
                    }
                    count++;
                }
            }
        }
    }

    protected void removeDeletedResources(RepositoryConnection repoConn, int [] ids) {
        // Sorts the caller's array in place for the binary search below.
        Arrays.sort(ids);
        // Only versions wholly below the lowest cid visible to this connection are dropped.
        int lowCid = RepositoryManager.Provider.getInstance().getRepository().getLowestVisibleCid(repoConn);
        synchronized(cache) {
            for (Iterator<Map.Entry<IdCidPair,Object>> i = cache.entrySet().iterator(); i.hasNext();) {
                Map.Entry<IdCidPair,Object> e = i.next();
    
                if (Arrays.binarySearch(ids, e.getKey().id)>-1) {
                    Object o = e.getValue();
                    if (o != null && o instanceof SoftReference) {
                        o = ((SoftReference)o).get();
                    }
                    if (o instanceof ResourceState) {
                        ResourceState rs = (ResourceState) o;
                        // Example: with a lowest visible cid of 50, a version with
                        // highReferenceCid 40 is removed and one with 60 is kept.
                        if (rs.highReferenceCid < lowCid) {
                            i.remove();
                            decrementSize(o);
                        }
                    } else if (o instanceof List) {
                        List<SoftReferenceWithSize> list = (List<SoftReferenceWithSize>)o;
                        Iterator<SoftReferenceWithSize> it2 = list.iterator();
                        while(it2.hasNext()) {
                            ResourceState rs = getResourceFromSoftReference(it2.next());
                            if (rs != null && rs.highReferenceCid < lowCid) {
                                it2.remove();
                                decrementSize(rs);
                            }
                        }
                        // A list with no versions left is removed so the key no longer maps to an
                        // empty list.
                        if (list.isEmpty()) {
                            i.remove();
                        }
                    }
                }
            }
        }
    }

    // Evicts the eldest entries until the size drops to 90% of the capacity.
    private void enforceCacheLimits() {
        // Example: with capacity 1000 the trim starts once size exceeds 998.
        if (size > capacity - 2) {
            synchronized(cache) {
                int oldCapacity = capacity;
                // The compound assignment truncates to int: 1000 gives 900, 999 gives 899.
                capacity *= 0.90;
                do {
                    // Putting a dummy null key fires removeEldestEntry, which evicts the eldest
                    // entry while size is at least the lowered capacity; removing null then drops
                    // the dummy.
                    cache.put(null, null);
                    cache.remove(null);
                } while (size > capacity);

                capacity = oldCapacity;
            }
        }
    }

    /**
     * Lowest visible cid at the last sweep of old versions; -1 so the first call with any cid of 0
     * or more sweeps.
     */
    private int lastLowCid = -1;


    /**
     * Remove the least recently used resources if any.
     *
     * @return True if resources removed, false otherwise.
     */
    protected boolean freeResources() {
        int numDeleted = 0;
        int lowCid = RepositoryManager.Provider.getInstance().getRepository().getLowestVisibleCid();

        // Remove old values first, but only when the lowest cid changes
        if (lowCid > lastLowCid) {
            lastLowCid = lowCid;
            synchronized(cache) {
                // Iterates from eldest to youngest.
                for (Iterator it = cache.values().iterator(); it.hasNext();) {
                    Object o = it.next();
                    if (o != null && o instanceof SoftReference) {
                        o = ((SoftReference)o).get();
                    }
                    if (o instanceof ResourceState) {
                        ResourceState rs = (ResourceState) o;
                        // A version is dropped when its whole reference range lies below the
                        // lowest visible cid.
                        if (rs.highReferenceCid < lowCid) {
                            it.remove();
                            decrementSize(rs);
                            numDeleted++;
                        }
                    } else if (o instanceof List) {
                        List<SoftReferenceWithSize> list = (List<SoftReferenceWithSize>)o;
                        Iterator<SoftReferenceWithSize> it2 = list.iterator();
                        while(it2.hasNext()) {
                            ResourceState rs = getResourceFromSoftReference(it2.next());
                            if (rs != null && rs.highReferenceCid < lowCid) {
                                it2.remove();
                                decrementSize(rs);
                                numDeleted++;
                            }
                        }
                        if (list.size()==0) {
                            it.remove();
                        }
                    }
                }
            }
        }

        // When old versions were freed, least recently used entries are kept.
        if (numDeleted > 0) {
            return true;
        }

        // Actually removing least recently used resources.
        synchronized(cache) {
            // The local size counts map entries and hides the size field.
            int size = cache.size();
            int i = capacity;

            // With capacity 1 every dummy put evicts the eldest entry, up to 25 entries per call.
            capacity = 1;
            for (int j = 0; !cache.isEmpty() && j < 25; j++) {
                cache.put(null, null);
                cache.remove(null);
            }
            capacity = i;

            // Example: 100 entries before and 75 after add 25 to numDeleted.
            numDeleted += size - cache.size();

            return numDeleted>0;
        }
    }

}
