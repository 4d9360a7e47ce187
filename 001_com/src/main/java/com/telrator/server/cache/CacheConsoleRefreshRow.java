package com.telrator.server.cache;

import java.util.Date;

/**
 * A row for cache refresh data. These get added to the CacheConsoleData for consumption by the Console
 * infrastructure.
 *
 */
public class CacheConsoleRefreshRow
{
    /**
     * CacheConsoleData.getRefreshRows appends this key to its caller's keys list, once per row.
     */
    private String tableKey;
    private String name;
    private String path;
    private String paramKey;
    /**
     * This is kept as a raw string. CacheConsoleData.getRefreshStatusValue matches it ignoring
     * case, and anything other than UNKNOWN, REFRESHING, SUCCESS or FAILED shows as FAILED.
     */
    private String status;
    private String type;
    private String refreshReason;
    /**
     * Duration and byte counts start at 0, so a row whose values are never set reports zero
     * progress rather than null.
     */
    private long inProgressDuration = 0;
    private long inProgressBytes = 0;
    private String message;
    /**
     * The Date fields are stored and returned by reference. Changing a Date after setting it, or
     * after getting it, changes this row.
     */
    private Date inProgressStart;
    private Date inProgressEnd;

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
     * @return the cache in progress status: UNKNOWN, REFRESHING, SUCCESS, FAILED
     */
    public String getStatus()
    {
        return status;
    }

    /**
     * @param the in progress status: UNKNOWN, REFRESHING, SUCCESS, FAILED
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
     * @param the in progress cache type
     */
    public void setType(String type)
    {
        this.type = type;
    }

    /**
     * @return the refresh reason
     */
    public String getRefreshReason()
    {
        return refreshReason;
    }

    /**
     * @param the refresh reason.
     */
    public void setRefreshReason(String refreshReason)
    {
        this.refreshReason = refreshReason;
    }

    /**
     * @return the in progress refresh duration in ms.
     */
    public long getInProgressDuration()
    {
        return inProgressDuration;
    }

    /**
     * @param the refresh duration in ms.
     */
    public void setInProgressDuration(long inProgressDuration)
    {
        this.inProgressDuration = inProgressDuration;
    }

    /**
     * @return the refreshing bytes.
     */
    public long getInProgressBytes()
    {
        return inProgressBytes;
    }

    /**
     * @param the refreshing bytes.
     */
    public void setInProgressBytes(long inProgressBytes)
    {
        this.inProgressBytes = inProgressBytes;
    }

    /**
     * @return the in progress refresh message.
     */
    public String getMessage()
    {
        return message;
    }

    /**
     * @param the in progress refresh message.
     */
    public void setMessage(String message)
    {
        this.message = message;
    }

    /**
     * @param the in progress refresh start time
     */
    public void setInProgressStart(Date inProgressStart)
    {
        this.inProgressStart = inProgressStart;
    }

    /**
     * @return the in progress refresh start time.
     */
    public Date getInProgressStart()
    {
        return inProgressStart;
    }

    /**
     * @param the in progress refresh end time
     */
    public void setInProgressEnd(Date inProgressEnd)
    {
        this.inProgressEnd = inProgressEnd;
    }

    /**
     * @return the in progress refresh end time.
     */
    public Date getInProgressEnd()
    {
        return inProgressEnd;
    }

}
