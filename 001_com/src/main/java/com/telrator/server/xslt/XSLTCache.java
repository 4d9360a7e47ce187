/*
 * Keeps compiled stylesheets keyed by procedure id, each stored with the cid it was compiled for.
 * The map is access-ordered and drops the least recently used entry once the limit is reached.
 * Each entry is charged a flat amount on a memory tracker: put charges new ids, and remove and
 * eviction release the same amount. A repository change listener removes the ids of changed
 * resources. Map access and tracker updates all happen under the map's monitor.
 */
package com.telrator.server.xslt;

import com.telrator.common.api.AttributeList;
import com.telrator.common.logging.Logger;
import com.telrator.common.memory.MemoryResourceInfo;
import com.telrator.server.repository.Repository;
import com.telrator.server.repository.RepositoryChangeListener;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;

import java.util.LinkedHashMap;
import java.util.Map;

public class XSLTCache {

    private static final Logger logger = Logger.getLogger(XSLTCache.class);

    private static final int CACHE_LIMIT = 256;

    private MemoryResourceInfo mri;

    /**
     * Flat charge per cached entry, whatever the stylesheet's real size.
     */
    private static final long BASE_XSLT_MEMORY = 128000L;

    private Map<Integer, XSLTCacheEntry> map;

    public XSLTCache() {

        mri = new MemoryResourceInfo();

        map = new XSLTMap(mri);

        // Register change listener on the repository so that changed
        // resources are removed from the cache.
        Repository repo = RepositoryManager.Provider.getInstance().getRepository();
        RepositoryChangeListener listener = new RepositoryChangeListener() {
            @Override
            public void changeEvent(short[] events,
                                    int[] ids,
                                    RepositoryConnection before,
                                    RepositoryConnection after,
                                    AttributeList configAttributes) {
                // An empty cache needs no per-id removal; each remove below takes the lock again
                // on its own.
                synchronized (map) {
                    if (map.isEmpty()) {
                        return;
                    }
                }
                for (int i = 0; i < ids.length; i++) {
                    remove(ids[i]);
                }
            }
        };
        repo.registerChangeListener(listener, (short) 3, (short) -132, 6, XSLTCache.class.getSimpleName());
    }

    /**
     * Returns null both when the id is absent and when the stored cid differs, e.g. an entry
     * stored with cid 3 and asked for with cid 4. The caller then recompiles, and put overwrites
     * the entry without a second charge.
     */
    public XSLTTransformInfo get(Integer id, int cid) {
        synchronized (map) {
            XSLTCacheEntry entry = map.get(id);
            if (entry != null && entry.getCid() == cid) {
                return entry.getXSLTInfo();
            }
            else {
                return null;
            }
        }
    }

    public void put(Integer id, int cid, String name, XSLTTransformInfo xsltInfo) {
        if (logger.isDebug()) {
            logger.debug("Adding " + name + " to cache");
        }
        boolean sizeChanged = false;
        synchronized (map) {
            // Memory is charged only for a new id. Replacing an existing id keeps the count.
            if (map.put(id, new XSLTCacheEntry(cid, xsltInfo)) == null) {
                mri.allocateMemory(BASE_XSLT_MEMORY, true);
            }
        }
    }

    public void remove(Integer id) {
        synchronized (map) {
            if (map.remove(id) != null) {
                mri.releaseMemory(BASE_XSLT_MEMORY);
            }
        }
    }

    public void flush() {
        if (logger.isDebug()) {
            logger.debug("Flushing xslt cache");
        }
        synchronized (map) {
            map.clear();
            mri.releaseAllMemory();
            // The fresh tracker is also handed to the map, so later evictions release from it
            // rather than from the discarded one.
            mri = new MemoryResourceInfo();
            ((XSLTMap) map).mri = mri;
        }
    }

    static class XSLTMap extends LinkedHashMap<Integer, XSLTCacheEntry> {

        /**
         * The mri to adjust for size.
         */
        private MemoryResourceInfo mri;

        XSLTMap(MemoryResourceInfo mri) {
            // Passing true selects access order: get moves an entry to the newest end, so the
            // eldest is the least recently used.
            super(100, 0.75f, true);
            this.mri = mri;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, XSLTCacheEntry> eldest) {
            // LinkedHashMap calls this after each insert of a new key. Once that insert brings the
            // size to 256, the eldest is dropped, so at most 255 entries remain.
            if (size() >= CACHE_LIMIT) {
                mri.releaseMemory(BASE_XSLT_MEMORY);
                return true;
            }
            return false;
        }
    }
}
