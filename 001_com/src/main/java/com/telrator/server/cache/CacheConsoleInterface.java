/*
 * Contract the console uses to read cache health: an aggregate status, failure and storage totals,
 * and row lists.
 */
package com.telrator.server.cache;

import com.telrator.server.console.Console;

import java.util.List;

public interface CacheConsoleInterface
{

    Console.AggregateStatus getStatus();

    int totalCacheRefreshFailures();

    long storageUsed();

    List<CacheConsoleRow> getRows(int maxHistory, long lastUpdate, List<String> keys);

    List<CacheConsoleRefreshRow> getRefreshRows(int maxHistory, long lastUpdate, List<String> keys);
}
