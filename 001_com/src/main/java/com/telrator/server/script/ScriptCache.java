/*
 * Caches compiled script procedures by repository id, each tagged with the cid it was stored
 * under, so a lookup succeeds only for the matching cid. Every access goes through
 * synchronized(map), and each add, removal, eviction and flush adjusts a MemoryResourceInfo by a
 * fixed per-script amount. The constructor registers a repository change listener that removes the
 * ids named in each change event, so edited procedures are compiled again.
 */
package com.telrator.server.script;

import com.telrator.common.api.AttributeList;
import com.telrator.common.logging.Logger;
import com.telrator.common.memory.MemoryResourceInfo;
import com.telrator.server.repository.Repository;
import com.telrator.server.repository.RepositoryChangeListener;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;

import java.util.LinkedHashMap;
import java.util.Map;

public class ScriptCache {

    private static final Logger logger = Logger.getLogger(ScriptCache.class);

    // Add at most 256 scripts to the cache.  Take a conservative expected memory usage number
    // of 128kb making this about a 32mb cache.
    private static final int    CACHE_LIMIT       = 256;
    private MemoryResourceInfo  mri               = new MemoryResourceInfo();
    private static final long   BASE_SCRIPT_MEMORY= 128000; // Conservative number of 128kb
    private Map<Integer, ScriptCacheEntry> map;

    /**
     * Access-ordered LinkedHashMap (third constructor argument true), so get moves an entry to the
     * tail and eviction takes the least recently used script.
     */
    static class ScriptMap extends LinkedHashMap<Integer, ScriptCacheEntry> {
        private MemoryResourceInfo  mri;

        ScriptMap(MemoryResourceInfo mri) {
            super(100, 0.75f, true);
            this.mri = mri;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, ScriptCacheEntry> eldest) {
            if (this.size() >= CACHE_LIMIT) {
                mri.releaseMemory(BASE_SCRIPT_MEMORY);
                return true;
            } else {
                return false;
            }
        }
    };

    public ScriptCache() {
        map = new ScriptMap(mri);
        RepositoryManager manager = RepositoryManager.Provider.getInstance();
        Repository repository = manager.getRepository();
        // register change listener
        RepositoryChangeListener listener = new RepositoryChangeListener() {
            @Override
            public void changeEvent(short[] types, int[] ids, RepositoryConnection before, RepositoryConnection after, AttributeList configAttributes) {
                // The emptiness check holds the lock only briefly; each remove then takes the lock
                // on its own, so a large event does not hold it for the whole loop.
                synchronized(map) {
                    if (map.isEmpty()) {
                        return;
                    }
                }
                for (int i = 0; i < ids.length; ++i) {
                    remove(ids[i]);
                }
            }
        };
        repository.registerChangeListener(listener, (short) 3, (short) -115, 6, "ScriptCache");
    }

    public ScriptProcedure get(Integer id, int cid) {
        synchronized(map) {
            ScriptCacheEntry entry = map.get(id);
            // An entry stored under a different cid counts as a miss, so the caller compiles again
            // and its put replaces the entry without a second memory charge.
            if (entry != null && entry.getCid() == cid)
                return entry.getProcedure();
        }
        return null;
    }

    public void put(Integer id, int cid, ScriptProcedure proc) {
        if (logger.isDebug()) logger.debug("Adding " + proc.getQualifiedName() + " to cache");
        boolean sizeChanged = false;
        synchronized(map) {
            boolean isNew = !map.containsKey(id);
            map.put(id, new ScriptCacheEntry(cid, proc));
            // Charge memory only when the id is new. Replacing the entry for an existing id leaves
            // both the size and the charge unchanged.
            if (isNew) {
                mri.allocateMemory(BASE_SCRIPT_MEMORY, true);
            }
        }
    }

    public void remove(Integer id) {
        synchronized(map) {
            if (null != map.remove(id)) {
                mri.releaseMemory(BASE_SCRIPT_MEMORY);
            }
        }
    }

    public void flush() {
        if (logger.isDebug()) logger.debug("Flushing script cache");
        synchronized(map) {
            map.clear();
            mri.releaseAllMemory();
            // The map holds its own reference to the MemoryResourceInfo for eviction, so the fresh
            // instance must be handed to it as well; otherwise later evictions would release
            // memory against the discarded one.
            mri = new MemoryResourceInfo();
            ((ScriptMap) map).mri = mri;
        }
    }

}
