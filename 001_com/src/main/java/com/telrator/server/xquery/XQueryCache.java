package com.telrator.server.xquery;

import com.telrator.common.api.AttributeList;
import com.telrator.common.logging.Logger;
import com.telrator.common.memory.MemoryResourceInfo;
import com.telrator.server.repository.Repository;
import com.telrator.server.repository.RepositoryChangeListener;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;

import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.saxon.query.XQueryExpression;

/**
 * Caches compiled expressions keyed by procedure id. An entry is valid only while its stored cid
 * matches. Each entry is charged a fixed BASE_XQUERY_MEMORY against mri. All map access is guarded
 * by synchronized(map).
 */
public class XQueryCache
{
    private static final Logger logger = Logger.getLogger(XQueryCache.class);
    private static final int CACHE_LIMIT = 256;
    private MemoryResourceInfo mri = new MemoryResourceInfo();
    /**
     * This is a flat charge per entry, not a measured size: 128*1000 = 128,000 bytes.
     */
    private static final long BASE_XQUERY_MEMORY = 128*1000;  // 128K
    private Map<Integer, XQueryCacheEntry> map = new XQueryMap(mri);
    
    /**
     * XQueryCache is used to cache the xquery parser data model
     */
    public XQueryCache()
    {
        Repository repo = RepositoryManager.Provider.getInstance().getRepository();
        RepositoryChangeListener listener = new RepositoryChangeListener()
        {
            public void changeEvent(short[] events, int[] ids, RepositoryConnection before, RepositoryConnection after,
                    AttributeList configAttributes)
            {
                // if map is empty, let save the time
                synchronized(map) {
                    // This is only an early exit. The lock is released before the removals below,
                    // and each removal takes it again.
                    if (map.isEmpty()) {
                        return;
                    }
                }
                for (int i=0; i<ids.length; i++)
                {
                    // Ids that are not cached are ignored, because remove releases memory only for
                    // an entry that was really present.
                    remove(Integer.valueOf(ids[i]));
                }
            }};
        repo.registerChangeListener(listener, (short) 3, (short) -131, 6, "XQueryCache");
    }
    
    /**
     * Look for an entry in the cache 
     * @param id
     * @param cid
     * @return the cached XQueryExpression, or null if not present
     */
    public XQueryExpression get(Integer id, int cid)
    {
        synchronized(map) {
            XQueryCacheEntry entry = map.get(id);
            if (entry != null && entry.getCid() == cid) {
                return entry.getExpression();
            }
            return null;
        }
    }
    
    /**
     * Put an entry into the cache 
     * @param id
     * @param cid
     * @param name
     * @param expression
     */
    public void put(Integer id, int cid, String name, XQueryExpression expression)
    {
        if (logger.isDebug()) {
            logger.debug("Adding " + name+" to cache");
        }
        boolean sizeChanged = false;
        // try to update the memory by checking the size change.
        synchronized (map) {
            // Checking for the key tells a new key from a replacement, so putting the same id again
            // is not charged a second time.
            boolean isNew = !map.containsKey(id);
            map.put(id, new XQueryCacheEntry(cid, expression));
            if (isNew) {
                mri.allocateMemory(BASE_XQUERY_MEMORY, true);
            }
        }
    }
    
    /**
     * remove an entry from cache 
     * @param id
     */
    public void remove(Integer id)
    {
        synchronized (map) {
            // Memory is released only when something was removed, so charges stay balanced with
            // put.
            if (map.remove(id) != null) {
                mri.releaseMemory(BASE_XQUERY_MEMORY);;
            }
        }
    }
    
    /**
     * flush the caches 
     */
    public void flush()
    {
        if (logger.isDebug()) {
            logger.debug("Flushing xquery cache");
        }
        synchronized(map) {
            map.clear();
            mri.releaseAllMemory();
            mri = new MemoryResourceInfo();
            ((XQueryMap) map).mri = mri;
        }        
    }
    
    /**
     * The map is access-ordered (third constructor argument true). So get() refreshes an entry,
     * and the least recently used entry is evicted first.
     */
    static class XQueryMap extends LinkedHashMap<Integer, XQueryCacheEntry>
    {
        private MemoryResourceInfo mri;
        
        XQueryMap(MemoryResourceInfo mri)
        {
            super(100, .75f, true);
            this.mri = mri;
        }
        
        protected boolean removeEldestEntry(Map.Entry<Integer, XQueryCacheEntry> eldest) {
            // This runs after each insertion. Because of >=, an insert that reaches 256 evicts one
            // entry, leaving at most CACHE_LIMIT - 1 = 255.
            if (size() >= CACHE_LIMIT)
            {
                mri.releaseMemory(BASE_XQUERY_MEMORY);;
                return true;
            }
            return false;
        }
    }
}
