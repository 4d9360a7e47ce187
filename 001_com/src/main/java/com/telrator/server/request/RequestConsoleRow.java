package com.telrator.server.request;

import com.telrator.data.console.ConsoleStatusValue;

/**
 * Represents a row in the request console table.
 */
public class RequestConsoleRow {

    /**
     * Unique within one getRows result. Repeated top memory and top time rows carry zero-prefixed
     * forms of the request id.
     */
    private String tableKey;
    /**
     * For SQL requests, this holds the SQL text cut to 80 chars with tabs and line breaks turned
     * to spaces.
     */
    private String name;
    private String path;
    /**
     * May be one of the shared top memory or top time markers. Those are the same object across
     * rows, so do not modify it through a row.
     */
    private ConsoleStatusValue status;
    private java.util.Date startTime;
    /**
     * Built from the raw end time, even when the request has not finished.
     */
    private java.util.Date endTime;
    /**
     * The end time minus the start time in milliseconds. While running, the current time is used
     * as the end.
     */
    private long duration;
    /**
     * The duration minus the client time from query stats. It equals the duration when the client
     * time is unknown, and can be negative.
     */
    private long serverTime;
    /**
     * -1 when the request type has no row count, or when reading it failed.
     */
    private int rowsReturned;
    /**
     * -1 for internal requests.
     */
    private long bytesIn;
    /**
     * -1 for internal requests.
     */
    private long bytesOut;
    private String userName;
    private String domainName;
    private long memory;
    private long maxMemory;
    /**
     * RequestConsoleData never sets this, so it stays 0 for its rows.
     */
    private int resources;
    private boolean isCached;
    private long requestId;
    /**
     * -1 when the request has no parent.
     */
    private long parentId;
    private String origin;
    private long sessionId;
    /**
     * "N/A" when the request has no source text.
     */
    private String sqlSource;
    /**
     * The exception message, or "N/A" when there is none.
     */
    private String message;

    /**
     * Gets the tableKey
     *
     * @return the tableKey
     */
    public String getTableKey() {
        return tableKey;
    }

    /**
     * Sets the tableKey
     *
     * @param tableKey
     *            the tableKey to set
     */
    public void setTableKey(String tableKey) {
        this.tableKey = tableKey;
    }

    /**
     * Gets the name
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name
     *
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the path
     *
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * Sets the path
     *
     * @param path
     *            the path to set
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Gets the status
     *
     * @return the status
     */
    public ConsoleStatusValue getStatus() {
        return status;
    }

    /**
     * Sets the status
     *
     * @param status
     *            the status to set
     */
    public void setStatus(ConsoleStatusValue status) {
        this.status = status;
    }

    /**
     * Gets the startTime
     *
     * @return the startTime
     */
    public java.util.Date getStartTime() {
        return startTime;
    }

    /**
     * Sets the startTime
     *
     * @param startTime
     *            the startTime to set
     */
    public void setStartTime(java.util.Date startTime) {
        this.startTime = startTime;
    }

    /**
     * Gets the endTime
     *
     * @return the endTime
     */
    public java.util.Date getEndTime() {
        return endTime;
    }

    /**
     * Sets the endTime
     *
     * @param endTime
     *            the endTime to set
     */
    public void setEndTime(java.util.Date endTime) {
        this.endTime = endTime;
    }

    /**
     * Gets the duration
     *
     * @return the duration
     */
    public long getDuration() {
        return duration;
    }

    /**
     * Sets the duration
     *
     * @param duration
     *            the duration to set
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Gets the serverTime
     *
     * @return the serverTime
     */
    public long getServerTime() {
        return serverTime;
    }

    /**
     * Sets the serverTime
     *
     * @param serverTime
     *            the serverTime to set
     */
    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    /**
     * Gets the serverTime as a percentage of the duration.
     *
     * @return the percentage, 0 if the duration is 0
     */
    public int getServerTimePct() {
        // A zero duration returns 0 to avoid dividing by zero.
        if (duration == 0)
            return 0;

        // Integer division truncates. For example, 380 of 500 gives 76. A negative server time
        // yields a negative percent.
        long percent = (serverTime * 100) / duration;
        return (int) percent;
    }

    /**
     * Gets the rowsReturned
     *
     * @return the rowsReturned
     */
    public int getRowsReturned() {
        return rowsReturned;
    }

    /**
     * Sets the rowsReturned
     *
     * @param rowsReturned
     *            the rowsReturned to set
     */
    public void setRowsReturned(int rowsReturned) {
        this.rowsReturned = rowsReturned;
    }

    /**
     * Gets the bytesIn
     *
     * @return the bytesIn
     */
    public long getBytesIn() {
        return bytesIn;
    }

    /**
     * Sets the bytesIn
     *
     * @param bytesIn
     *            the bytesIn to set
     */
    public void setBytesIn(long bytesIn) {
        this.bytesIn = bytesIn;
    }

    /**
     * Gets the bytesOut
     *
     * @return the bytesOut
     */
    public long getBytesOut() {
        return bytesOut;
    }

    /**
     * Sets the bytesOut
     *
     * @param bytesOut
     *            the bytesOut to set
     */
    public void setBytesOut(long bytesOut) {
        this.bytesOut = bytesOut;
    }

    /**
     * Gets the userName
     *
     * @return the userName
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Sets the userName
     *
     * @param userName
     *            the userName to set
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Gets the domainName
     *
     * @return the domainName
     */
    public String getDomainName() {
        return domainName;
    }

    /**
     * Sets the domainName
     *
     * @param domainName
     *            the domainName to set
     */
    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    /**
     * Gets the memory
     *
     * @return the memory
     */
    public long getMemory() {
        return memory;
    }

    /**
     * Sets the memory
     *
     * @param memory
     *            the memory to set
     */
    public void setMemory(long memory) {
        this.memory = memory;
    }

    /**
     * Gets the maxMemory
     *
     * @return the maxMemory
     */
    public long getMaxMemory() {
        return maxMemory;
    }

    /**
     * Sets the maxMemory
     *
     * @param maxMemory
     *            the maxMemory to set
     */
    public void setMaxMemory(long maxMemory) {
        this.maxMemory = maxMemory;
    }

    /**
     * Gets the resources
     *
     * @return the resources
     */
    public int getResources() {
        return resources;
    }

    /**
     * Sets the resources
     *
     * @param resources
     *            the resources to set
     */
    public void setResources(int resources) {
        this.resources = resources;
    }

    /**
     * Gets if this was from cache
     *
     * @return the from cache flag
     */
    public boolean isCached() {
        return isCached;
    }

    /**
     * Sets from cache flag
     *
     * @param cached
     *            the from cache flag to set
     */
    public void setCached(boolean cached) {
        this.isCached = cached;
    }

    /**
     * Gets the requestId
     *
     * @return the requestId
     */
    public long getRequestId() {
        return requestId;
    }

    /**
     * Sets the requestId
     *
     * @param requestId
     *            the requestId to set
     */
    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    /**
     * Gets the parentId
     *
     * @return the parentId
     */
    public long getParentId() {
        return parentId;
    }

    /**
     * Sets the parentId
     *
     * @param parentId
     *            the parentId to set
     */
    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    /**
     * Gets the origin
     *
     * @return the origin
     */
    public String getOrigin() {
        return origin;
    }

    /**
     * Sets the origin
     *
     * @param origin
     *            the origin to set
     */
    public void setOrigin(String origin) {
        this.origin = origin;
    }

    /**
     * Gets the sessionId
     *
     * @return the sessionId
     */
    public long getSessionId() {
        return sessionId;
    }

    /**
     * Sets the sessionId
     *
     * @param sessionId
     *            the sessionId to set
     */
    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Gets the sqlSource
     *
     * @return the sqlSource
     */
    public String getSqlSource() {
        return sqlSource;
    }

    /**
     * Sets the sqlSource
     *
     * @param sqlSource
     *            the sqlSource to set
     */
    public void setSqlSource(String sqlSource) {
        this.sqlSource = sqlSource;
    }

    /**
     * Gets the message
     *
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * Sets the message
     *
     * @param message
     *            the message to set
     */
    public void setMessage(String message) {
        this.message = message;
    }
}
