/*
 * Keeps a process-wide map from a data source id and SCN to the per-base-table events registered
 * for that change, so later lookups can fetch the TableCursorFactory for one base table. Callers
 * register a whole table map, query it by base table id and deregister it when done.
 */
package com.telrator.cm.runtime.propagation;

import com.telrator.common.ImmutablePair;
import com.telrator.common.logging.Logger;
import com.telrator.data.TableCursorFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BaseTableEventRegistry {
    private static final Logger logger = Logger.getLogger(BaseTableEventRegistry.class);
    
    private static final BaseTableEventRegistry INSTANCE = new BaseTableEventRegistry();
    
    // data source id, time of the change -> base table id -> base table event
    private final Map<ImmutablePair<Integer, Long>, Map<Integer, TableCursorFactory>> registry;
    
    private BaseTableEventRegistry() {
        // ConcurrentHashMap lets register, deregister and getEvent run concurrently, and throws
        // NullPointerException for a null baseTableEvents.
        registry = new ConcurrentHashMap<ImmutablePair<Integer, Long>, Map<Integer, TableCursorFactory>>();
    }
    
    public static BaseTableEventRegistry getInstance() {
        return INSTANCE;
    }
    
    public void register(Integer dataSourceId, Long scn, Map<Integer, TableCursorFactory> baseTableEvents) {
        // Replaces any map already held for the same pair; the caller's map is stored as given, so
        // later changes to it show in getEvent.
        registry.put(new ImmutablePair<Integer, Long>(dataSourceId, scn), baseTableEvents);
        if (logger.isDebug())
            logger.debug("Registered event for SCN " + scn + " dataSourceId " + dataSourceId + " basetableEvents " + baseTableEvents);
    }

    public void deregister(Integer dataSourceId, Long scn) {
        registry.remove(new ImmutablePair<Integer, Long>(dataSourceId, scn));
        if (logger.isDebug())
            logger.debug("Deregistered event for SCN " + scn);
    }

    public TableCursorFactory getEvent(Integer dataSourceId, Long scn, Integer baseTableId) {
        ImmutablePair<Integer, Long> dataSourceTime = new ImmutablePair<Integer, Long>(dataSourceId, scn);
        Map<Integer, TableCursorFactory> baseTableEvents = registry.get(dataSourceTime);
        if (logger.isDebug())
            logger.debug("Got event for SCN " + scn + " baseTableEvents " + baseTableEvents);
        // Null means nothing is registered for this id and SCN; a map lacking baseTableId also
        // yields null.
        if (baseTableEvents == null)
            return null;
        return baseTableEvents.get(baseTableId);
    }
}
