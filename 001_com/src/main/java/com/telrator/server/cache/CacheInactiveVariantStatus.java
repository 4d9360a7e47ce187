/*
 * Mutable record of a cache variant's status, message, time and server id, with copy, reset and
 * time-based ordering.
 */
package com.telrator.server.cache;

import com.telrator.common.cache.Status;
import com.telrator.common.format.FormatPrimitives;

public class CacheInactiveVariantStatus implements Comparable<CacheInactiveVariantStatus>
{
    public int cacheKey;
    public Status status;
    public String message;
    public long time;
    public String serverid;

    /**
     * Create a status with default values.
     */
    public CacheInactiveVariantStatus()
    {
        // Defaults mark the entry as unset: key -1, FAILED status, time 0; serverid stays null by
        // field default.
        this.cacheKey = -1;
        this.status = Status.FAILED;
        this.message = null;
        this.time = 0;
    }

    /**
     * Make a copy of the given CacheInactiveVariantStatus.
     * @param src
     */
    public CacheInactiveVariantStatus(CacheInactiveVariantStatus src)
    {
        this.cacheKey = src.cacheKey;
        this.status = src.status;
        this.message = src.message;
        this.time = src.time;
        this.serverid = src.serverid;
    }

    /**
     * Create a CacheInactiveVariantStatus with the given values.
     * @param cacheKey
     * @param status
     * @param message
     * @param time
     * @param serverid
     */
    public CacheInactiveVariantStatus(int cacheKey, Status status, String message, long time, String serverid)
    {
        this.cacheKey = cacheKey;
        this.status = status;
        this.message = message;
        this.time = time;
        this.serverid = serverid;
    }

    /**
     * Restores the same values as the no-argument constructor, also nulling serverid, so one
     * instance can be reused.
     */
    public void clear()
    {
        this.cacheKey = -1;
        this.status = Status.FAILED;
        this.message = null;
        this.time = 0;
        this.serverid = null;
    }

    @Override
    public String toString()
    {
        return "CacheInactiveVariantStatus" +
        FormatPrimitives.LS + " cacheKey = " + cacheKey +
        FormatPrimitives.LS + " status = " + status +
        FormatPrimitives.LS + " message = " + message +
        FormatPrimitives.LS + " time = " + time +
        FormatPrimitives.LS + " serverid = " + serverid;
    }

    @Override
    public int compareTo(CacheInactiveVariantStatus other)
    {
        // Orders by time only, ascending: times 5 and 9 give -1. Explicit comparisons avoid the
        // overflow that subtracting two longs could cause. Entries with equal times compare as 0
        // even when their other fields differ.
        return this.time > other.time ? 1 : (this.time < other.time ? -1 : 0);
    }
}
