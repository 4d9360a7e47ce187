package com.telrator.server.cache;

import com.telrator.common.ImmutablePair;

import java.util.List;
import java.util.Set;

/**
 * Holds a batch of pending cache work items.
 *
 */
public class CacheTask {
    /** List of new cache maps to be queued for loading. ResourcePathId */
    List<Integer> loadStatusList;
    /** List of new cache tables to be checked for auto policy creation. ResourcePathId */
    List<Integer> checkAutoTableList;

    /** List of cache tables to be forced to clear cache. ResourcePathId */
    List<Integer> clearList;
    /** List of source tables which should drop all cached tables. Entry: DsPath,TableName */
    List<String[]> dropList;
    /** List of source tables whose caching is being disabled. Entry: DsPath,TableName. */
    List<String[]> deconfigureList;
    /** Source tables for which caching should be enabled. The Integer is the ResourcePathId of the target cache storage table. */
    private ImmutablePair<Integer, List<Integer>> configureListWithCid;
    /** List of Path changes for cached resources. */
    List<PathChangeRecord> pathChangeList;
    /** List data sources to clear procedure cache. Entry: DSPath */
    Set<String> clearDsSet;
    /** Whether all caches should be tested for expiry. */
    boolean testExpireAll;

    /**  True if drop and create */
    boolean replaceIfExist;

    /**
     * Each task may set this only once. A second call throws IllegalStateException even when the
     * arguments differ. dbid is the ResourcePathId of the target cache storage table.
     */
    void setConfigureListWithCid(int dbid, List<Integer> toList) {
        if (configureListWithCid != null) {
            throw new IllegalStateException("Configure list is already set: " + configureListWithCid);
        }
        configureListWithCid = new ImmutablePair<Integer, List<Integer>>(dbid, toList);
    }

    ImmutablePair<Integer, List<Integer>> getConfigureListWithCid() {
        // Stays null until setConfigureListWithCid has been called.
        return configureListWithCid;
    }
}
