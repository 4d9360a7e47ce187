package com.telrator.server.cache;

import java.util.Date;

/**
 * A row for cache variant data. These get added to the CacheConsoleData for consumption by the Console
 * infrastructure.
 *
 */
public class CacheConsoleRow
{
    /**
     * CacheConsoleData.getRows appends this key to its caller's keys list, once per row.
     */
    private String tableKey;
    private String name;
    private String path;
    private String paramKey;
    /**
     * This is a raw string that CacheConsoleData.getStatusValue matches ignoring case. Any value
     * other than DOWN, DISABLED, UP, NOT LOADED, UNKNOWN, STALE or CONFIG ERROR, including null,
     * counts as DOWN in the aggregate status.
     */
    private String status;
    private String type;
    /**
     * The Date fields are stored and returned by reference. Changing a Date after setting it, or
     * after getting it, changes this row. They stay null until set.
     */
    private Date lastRefresh;
    private Date lastFailedRefresh;
    private Date lastAccess;
    private long lastRefreshDuration;
    private long lastFailedRefreshDuration;
    /**
     * Starts at 0, so a row whose size is never set reports no storage.
     */
    private long storageUsed = 0;
    private String message;
    /**
     * The counters are plain ints with no bounds or overflow checks.
     */
    private int numSuccessLoads;
    private int numFailedLoads;
    private int numAccess;

    /**
     * @return the cache table key
     */
    public String getTableKey()
    {
        return tableKey;
    }

    /**
     * @param the cache table tableKey.
     */
    public void setTableKey(String tableKey)
    {
        this.tableKey = tableKey;
    }

    /**
     * @return the cache name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param the cache name.
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * @return the cache path
     */
    public String getPath()
    {
        return path;
    }

    /**
     * @param the cache path.
     */
    public void setPath(String path)
    {
        this.path = path;
    }

    /**
     * @return the cache param key
     */
    public String getParamKey()
    {
        return paramKey;
    }

    /**
     * @param the cache param key.
     */
    public void setParamKey(String paramKey)
    {
        this.paramKey = paramKey;
    }

    /**
     * @return the cache status
     */
    public String getStatus()
    {
        return status;
    }

    /**
     * @param the cache status
     */
    public void setStatus(String status)
    {
        this.status = status;
    }

    /**
     * @return the cache type
     */
    public String getType()
    {
        return type;
    }

    /**
     * @param the cache type
     */
    public void setType(String type)
    {
        this.type = type;
    }

    /**
     * @return the last refresh time.
     */
    public Date getLastRefresh()
    {
        return lastRefresh;
    }

    /**
     * @param the last refresh time.
     */
    public void setLastRefresh(Date lastRefresh)
    {
        this.lastRefresh = lastRefresh;
    }

    /**
     * @return the last failed refresh time.
     */
    public Date getLastFailedRefresh()
    {
        return lastFailedRefresh;
    }

    /**
     * @param the last failed refresh time.
     */
    public void setLastFailedRefresh(Date lastFailedRefresh)
    {
        this.lastFailedRefresh = lastFailedRefresh;
    }

    /**
     * @return the last access time.
     */
    public Date getLastAccess()
    {
        return lastAccess;
    }

    /**
     * @param the last access time.
     */
    public void setLastAccess(Date lastAccess)
    {
        this.lastAccess = lastAccess;
    }

    /**
     * @return the last refresh duration in ms.
     */
    public long getLastRefreshDuration()
    {
        return lastRefreshDuration;
    }

    /**
     * @param the last refresh duration in ms.
     */
    public void setLastRefreshDuration(long lastRefreshDuration)
    {
        this.lastRefreshDuration = lastRefreshDuration;
    }

    /**
     * @return the last failed refresh duration in ms.
     */
    public long getLastFailedRefreshDuration()
    {
        return lastFailedRefreshDuration;
    }

    /**
     * @param the last failed refresh duration in ms.
     */
    public void setLastFailedRefreshDuration(long lastFailedRefreshDuration)
    {
        this.lastFailedRefreshDuration = lastFailedRefreshDuration;
    }

    /**
     * @return the number of bytes of storage used.
     */
    public long getStorageUsed()
    {
        return storageUsed;
    }

    /**
     * @param the number of bytes of storage used.
     */
    public void setStorageUsed(long storageUsed)
    {
        this.storageUsed = storageUsed;
    }

    /**
     * @return the last refresh message.
     */
    public String getMessage()
    {
        return message;
    }

    /**
     * @param the last refresh message.
     */
    public void setMessage(String message)
    {
        this.message = message;
    }

    /**
     * @return the access count.
     */
    public int getNumAccess()
    {
        return numAccess;
    }

    /**
     * @param the access count.
     */
    public void setNumAccess(int numAccess)
    {
        this.numAccess = numAccess;
    }

    /**
     * @return the success count.
     */
    public int getNumSuccessLoads()
    {
        return numSuccessLoads;
    }

    /**
     * @param the success count.
     */
    public void setNumSuccessLoads(int numSuccessLoads)
    {
        this.numSuccessLoads = numSuccessLoads;
    }

    /**
     * @return the failed count.
     */
    public int getNumFailedLoads()
    {
        return numFailedLoads;
    }

    /**
     * @param the failed count.
     */
    public void setNumFailedLoads(int numFailedLoads)
    {
        this.numFailedLoads = numFailedLoads;
    }
}
