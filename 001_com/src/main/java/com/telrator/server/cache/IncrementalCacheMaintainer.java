/*
 * Callbacks for keeping a cache table incrementally maintained: fetch an initial-load statement
 * with an Integer-to-Long map for a tenant and cache key, report load end, success or failure, and
 * drop or create a cache table index.
 */
package com.telrator.server.cache;

import com.telrator.common.Pair;
import com.telrator.common.task.Cancellable;
import com.telrator.server.qe.QEPreparedStatement;
import com.telrator.server.repository.Table;

import java.util.Map;

public interface IncrementalCacheMaintainer
{

   Pair<QEPreparedStatement, Map<Integer, Long>> getInitialLoadSnapshot(final int tenantId, final int cacheKey, final Cancellable c) throws Exception;

   void onInitialLoadEnd(final Map<Integer, Long> lastUpdated, final int tenantId, final int cacheKey) throws Exception;

   void onInitialLoadSuccess(final int cacheKey);

   void onInitialLoadFailure(final int cacheKey);

   boolean dropCacheTableIndex(final Table cacheTable);

   boolean createCacheTableIndex(final Table cacheTable, final Table sourceTable);

}
