/*
 * Immutable snapshot of one cache variant: resource id, parameter key, CacheKey, status table and
 * server id, plus its creation time.
 */
package com.telrator.server.cache;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * An immutable record which contains enough information to represent the current state of a cache variant
 * (a cache entry of a specific {@link CacheGenKeyInfo#paramKey}).
 */
public final class CacheKeyRecord
{
    public final int resourceId;
    public final String paramKey;
    public final CacheKey cacheKey;
    public final String statusTable;

    final long createTime;
    public final String serverId;

    /**
     * Built but never thrown: it records the stack at construction, labelled with the thread name
     * and time of day, so the place where the record was made can be looked up later.
     */
    public final Exception createdBy;

    public CacheKeyRecord(int resourceId, String paramKey, CacheKey cacheKey, String statusTable, String serverId)
    {
        createTime = System.currentTimeMillis();
        createdBy  = new Exception("created by: " + Thread.currentThread().getName() + "@" + new SimpleDateFormat("(HH:mm:ss.SSS)").format(new Date(createTime)));

        this.resourceId = resourceId;
        this.paramKey = paramKey;

        // This check runs only when assertions are enabled; otherwise a null key is stored as is.
        assert cacheKey != null: "expected non-null CacheKey";
        this.cacheKey = cacheKey;
        this.statusTable = statusTable;
        this.serverId = serverId;
    }

    @Override
    public String toString()
    {
        // Gives text like (tbl,12,pk,[5],srv1), where [5] is CacheKey's own text for key 5 with no
        // bucket path.
        StringBuilder sb = new StringBuilder("(").append(statusTable).append(",");
        sb.append(resourceId).append(",").append(paramKey).append(",");
        sb.append(cacheKey).append(",").append(serverId).append(")");
        return sb.toString();
    }
}
