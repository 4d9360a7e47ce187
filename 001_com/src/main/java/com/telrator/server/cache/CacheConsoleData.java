/*
 * Keeps the cache rows and cache refresh rows that the console reads, plus a total refresh failure
 * count and a storage figure, and turns their status strings into console status values. getStatus
 * maps each row's status string through getStatusValue and counts rows per severity, then passes
 * the counts to Console.calculateAggregateStatus. getRows and getRefreshRows hand back the stored
 * lists and can also add each row's table key to a caller's list. These fields are package-private
 * and nothing in this class fills them.
 */
package com.telrator.server.cache;

import com.telrator.common.logging.Logger;
import com.telrator.data.console.ConsoleDataType;
import com.telrator.data.console.ConsoleStatusValue;
import com.telrator.server.console.Console;

import java.util.ArrayList;
import java.util.List;

public class CacheConsoleData implements CacheConsoleInterface
{

    private static final ConsoleStatusValue STATUS_RED = ConsoleDataType.DATA_TYPE_STATUS.createStatusValue(3, "DOWN");

    private static final ConsoleStatusValue STATUS_CONFIG_ERROR = ConsoleDataType.DATA_TYPE_STATUS.createStatusValue(3, "CONFIG ERROR");

    private static final ConsoleStatusValue STATUS_NOT_LOADED = ConsoleDataType.DATA_TYPE_STATUS.createStatusValue(2, "NOT LOADED");

    private static final ConsoleStatusValue STATUS_GREEN = ConsoleDataType.DATA_TYPE_STATUS.createStatusValue(1, "UP");

    private static final ConsoleStatusValue STATUS_GREY = ConsoleDataType.DATA_TYPE_STATUS.createStatusValue(0, "DISABLED");

    private static final ConsoleStatusValue STATUS_UNKNOWN = ConsoleDataType.DATA_TYPE_STATUS.createStatusValue(2, "UNKNOWN");

    private static final ConsoleStatusValue STATUS_STALE = ConsoleDataType.DATA_TYPE_STATUS.createStatusValue(2, "STALE");

    private static final ConsoleStatusValue REFRESH_STATUS_UNKNOWN = ConsoleDataType.DATA_TYPE_STATUS.createStatusValue(0, "UNKNOWN");

    private static final ConsoleStatusValue REFRESH_STATUS_REFRESHING = ConsoleDataType.DATA_TYPE_STATUS.createStatusValue(1, "REFRESHING");

    private static final ConsoleStatusValue REFRESH_STATUS_SUCCESS = ConsoleDataType.DATA_TYPE_STATUS.createStatusValue(1, "SUCCESS");

    private static final ConsoleStatusValue REFRESH_STATUS_FAILED = ConsoleDataType.DATA_TYPE_STATUS.createStatusValue(3, "FAILED");

    private static Logger logger = Logger.getLogger(CacheConsoleData.class);

    /**
     * The get methods return this list itself, not a copy, so changes a caller makes to the result
     * show up here.
     */
    List<CacheConsoleRow> rows = new ArrayList<CacheConsoleRow>();
    List<CacheConsoleRefreshRow> refreshRows = new ArrayList<CacheConsoleRefreshRow>();
    int totRefFail = 0;
    long storUsed = 0;

    @Override
    public Console.AggregateStatus getStatus()
    {
        // Has four slots because every value getStatusValue can return has a severity from 0 to 3.
        // For rows "UP", "stale" and "bogus" the counts become [0,1,1,1], since the unknown
        // "bogus" falls back to DOWN at severity 3.
        int[] severityCounts = new int[4];
        for (CacheConsoleRow row : rows) {
            ConsoleStatusValue status = getStatusValue(row.getStatus());
            severityCounts[status.getSeverity()]++;
        }
        return Console.calculateAggregateStatus(severityCounts);

    }

    @Override
    public int totalCacheRefreshFailures()
    {
        return totRefFail;
    }

    @Override
    public long storageUsed()
    {
        return storUsed;
    }

    /**
     * Matching ignores case. Null or any unlisted string is logged and treated as DOWN, so a bad
     * status raises the aggregate instead of being dropped. NOT LOADED, UNKNOWN and STALE all
     * share severity 2.
     */
    public ConsoleStatusValue getStatusValue(String status)
    {
        if ("DOWN".equalsIgnoreCase(status)) {
            return STATUS_RED;
        }
        else if ("DISABLED".equalsIgnoreCase(status)) {
            return STATUS_GREY;
        }
        else if ("UP".equalsIgnoreCase(status)) {
            return STATUS_GREEN;
        }
        else if ("NOT LOADED".equalsIgnoreCase(status)) {
            return STATUS_NOT_LOADED;
        }
        else if ("UNKNOWN".equalsIgnoreCase(status)) {
            return STATUS_UNKNOWN;
        }
        else if ("STALE".equalsIgnoreCase(status)) {
            return STATUS_STALE;
        }
        else if ("CONFIG ERROR".equalsIgnoreCase(status)) {
            return STATUS_CONFIG_ERROR;
        }
        logger.log("Invalid status=" + status + " given for cache defaulting to cache error status");
        return STATUS_RED;

    }

    /**
     * Like getStatusValue but for refresh states: an unlisted or null value is logged and reported
     * as FAILED at severity 3.
     */
    public ConsoleStatusValue getRefreshStatusValue(String status)
    {
        if ("UNKNOWN".equalsIgnoreCase(status)) {
            return REFRESH_STATUS_UNKNOWN;
        }
        else if ("REFRESHING".equalsIgnoreCase(status)) {
            return REFRESH_STATUS_REFRESHING;
        }
        else if ("SUCCESS".equalsIgnoreCase(status)) {
            return REFRESH_STATUS_SUCCESS;
        }
        else if ("FAILED".equalsIgnoreCase(status)) {
            return REFRESH_STATUS_FAILED;
        }
        logger.log("Invalid refresh status=" + status + " given for cache defaulting to refresh failed status");
        return REFRESH_STATUS_FAILED;

    }

    @Override
    public List<CacheConsoleRow> getRows(int maxHistory, long lastUpdate, List<String> keys)
    {
        // A null keys list skips key collection. maxHistory and lastUpdate are not used here, so
        // every stored row is returned.
        if (keys != null) {
            for (CacheConsoleRow row : rows) {
                keys.add(row.getTableKey());
            }
        }
        return rows;
    }

    @Override
    public List<CacheConsoleRefreshRow> getRefreshRows(int maxHistory, long lastUpdate, List<String> keys)
    {
        if (keys != null) {
            for (CacheConsoleRefreshRow row : refreshRows) {
                keys.add(row.getTableKey());
            }
        }
        return refreshRows;
    }

}
