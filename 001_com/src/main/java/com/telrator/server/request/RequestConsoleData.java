/*
 * Builds the rows and summary figures for the request console, mostly by reading the request
 * manager and data source manager. getRows collects active and recent requests, turns each into a
 * RequestConsoleRow through addRow, and appends the top memory and top time requests again under
 * shared status values and prefixed keys. While building rows it clears and refills the
 * per-instance tallies: severity counts, active internal requests and memory use. getStatus,
 * activeInternalRequests and memoryUtilization read those tallies, so they reflect the last
 * getRows call. The remaining counters are read live on each call.
 */
package com.telrator.server.request;

import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.data.console.ConsoleDataType;
import com.telrator.data.console.ConsoleStatusValue;
import com.telrator.server.console.Console;
import com.telrator.server.qe.QueryStats;
import com.telrator.server.session.Session;

import java.sql.Time;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Supplies the request console with request statistics and rows.
 */
public class RequestConsoleData implements RequestConsoleInterface
{
    private static Logger logger = Logger.getLogger(RequestConsoleData.class);

    /** Request text is trimmed to this char length (ellipses are added when trimmed). */
    private static final int SQL_REQUEST_TITLE_MAX_LENGTH = 80;

    /**
     * Stays -1 until the first getRows call, then holds the number of not-closed internal requests
     * seen in that pass.
     */
    private int activeInternalRequests = -1;
    /**
     * Sum of used memory over the not-closed requests seen in the last getRows pass.
     */
    private long memoryUtilization;
    /**
     * Indexed by the severity 0 to 3 chosen in getStatus(int). Only rows built with their own
     * status are counted, not the top memory or top time rows.
     */
    private int[] severityCounts = new int[4];

    /**
     * Created on the first getRows call and shared by all instances. addRow compares against it by
     * identity to pick the key prefix.
     */
    private static ConsoleStatusValue MEMORY_STATUS;
    private static ConsoleStatusValue TIME_STATUS;

    /*
     * (non-Javadoc)
     * @see com.telrator.server.request.RequestConsoleInterface#getStatus()
     */
    public Console.AggregateStatus getStatus() {
        // Always rebuilds the rows, so the aggregate matches the current requests.
        return getStatus(true);
    }

    /**
     * With force false, returns the counts from the last getRows call, which are all zero if
     * getRows has never run.
     */
    public Console.AggregateStatus getStatus(boolean force) {
        // The rows are discarded. The call is made only to refill severityCounts.
        if (force)
            getRows(0, 0, new ArrayList());
        return Console.calculateAggregateStatus(severityCounts);
    }

    public int totalServerRequests() {
        return RequestManager.Provider.getInstance().getNumRequestsSinceServerStart();
    }

    public int activeServerRequests() {
        return RequestManager.Provider.getInstance().getNumActiveRequests();
    }

    public int totalDataSourceRequests() {
        try
        {
            // Returns -1 when the manager throws, telling the console that the count is
            // unavailable.
            return (int) DataSourceManager.Provider.getInstance().getTotalDataSourceRequests();
        } catch (DataSourceException e)
        {
            return -1;
        }
    }

    public int activeDataSourceRequests() {
        try
        {
            // Same -1 convention as totalDataSourceRequests.
            return (int) DataSourceManager.Provider.getInstance().getActiveDataSourceRequests();
        } catch (DataSourceException e)
        {
            return -1;
        }
    }

    /* (non-Javadoc)
     * @see com.telrator.server.request.RequestConsoleInterface#totalInternalRequests()
     */
    public int totalInternalRequests() {
        return RequestManager.Provider.getInstance().getNumInternalRequestsSinceServerStart();
    }

    /* (non-Javadoc)
     * @see com.telrator.server.request.RequestConsoleInterface#activeInternalRequests()
     */
    public int activeInternalRequests() {
        // Value from the last getRows pass, not a live count.
        return activeInternalRequests;
    }

    /* (non-Javadoc)
     * @see com.telrator.server.request.RequestConsoleInterface#totalBytesIn()
     */
    public long totalBytesIn() {
        return RequestManager.Provider.getInstance().getBytesIn();
    }

    /* (non-Javadoc)
     * @see com.telrator.server.request.RequestConsoleInterface#totalBytesOut()
     */
    public long totalBytesOut() {
        return RequestManager.Provider.getInstance().getBytesOut();
    }

    /* (non-Javadoc)
     * @see com.telrator.server.request.RequestConsoleInterface#waitingRequests()
     */
    public int waitingRequests() {
        return RequestManager.Provider.getInstance().getNumWaitingRequests();
    }

    /* (non-Javadoc)
     * @see com.telrator.server.request.RequestConsoleInterface#waitingRequestsThreshold()
     */
    public int waitingRequestsThreshold() {
        return RequestManager.Provider.getInstance().getWaitQueueThreshold();
    }

    /* (non-Javadoc)
     * @see com.telrator.server.request.RequestConsoleInterface#memoryUtilization()
     */
    public long memoryUtilization() {
        return memoryUtilization;
    }

    /*
     * (non-Javadoc)
     * @see com.telrator.server.request.RequestConsoleInterface#getRows(int, long, List)
     */
    public List getRows(int maxHistory, long lastUpdate, List keys) {
        // maxHistory and lastUpdate are only logged. Each call rebuilds every row from the current
        // request lists.
        List rows = new ArrayList();

        if (logger.isDebug())
            logger.debug("getRows(): maxHistory=" + maxHistory + " lastUpdate=" + new Time(lastUpdate));

        List requests = RequestManager.Provider.getInstance().getActiveRequests();
        requests.addAll(RequestManager.Provider.getInstance().getRecentRequests());

        // Tallies are reset first so they describe only this pass and do not accumulate across
        // calls.
        for (int i = 0; i < severityCounts.length; i++) {
            severityCounts[i] = 0;
        }
        activeInternalRequests = 0;
        memoryUtilization = 0;

        for (Iterator iter = requests.iterator(); iter.hasNext();) {
            Request request = (Request) iter.next();

            // A row is added for every request, closed or not, but only open requests count toward
            // internal and memory totals.
            addRow(request, rows, null);

            if (!request.isClosed()) {
                if (request.isInternal())
                    activeInternalRequests++;
                memoryUtilization += request.getMemoryInfo().getUsedMemory();
            }
        }

        // Built once with severity 1 and then reused as the status of every top memory row.
        if (MEMORY_STATUS == null) {
            MEMORY_STATUS = new ConsoleStatusValue(ConsoleDataType.DATA_TYPE_STATUS);
            MEMORY_STATUS.setSeverity(1);
            MEMORY_STATUS.setMessage("TOP MEMORY");
        }

        if (TIME_STATUS == null) {
            TIME_STATUS = new ConsoleStatusValue(ConsoleDataType.DATA_TYPE_STATUS);
            TIME_STATUS.setSeverity(1);
            TIME_STATUS.setMessage("TOP TIME");
        }

        // These requests may already have rows from the loop above. addRow gives their keys a
        // prefix so the keys stay distinct.
        List topMemoryRequests = RequestManager.Provider.getInstance().getTopMemoryRequests();
        for (Iterator iter = topMemoryRequests.iterator(); iter.hasNext();) {
            Request request = (Request) iter.next();
            addRow(request, rows, MEMORY_STATUS);
        }

        List topTimeRequests = RequestManager.Provider.getInstance().getTopTimeRequests();
        for (Iterator iter = topTimeRequests.iterator(); iter.hasNext();) {
            Request request = (Request) iter.next();
            addRow(request, rows, TIME_STATUS);
        }

        // When a key list is given, it receives each row's table key in row order. Null skips this
        // step.
        if (keys != null) {
            for (Iterator iter = rows.iterator(); iter.hasNext();)
            {
                RequestConsoleRow row = (RequestConsoleRow)iter.next();
                keys.add(row.getTableKey());
            }
        }

        return rows;
    }

    private void addRow(Request request, List rows, ConsoleStatusValue status) {
        // Set before the lookup so the warning in the catch can still print an id, 0 if
        // getRequestId itself failed.
        long requestId = 0;
        try
        {
            // The request id is the row key.  Since the top memory and top time rows
            // repeat requests already listed, their keys are altered to keep them unique.
            requestId = request.getRequestId();
            String requestKey = Long.toString(requestId);

            // add some chars to the front to guarantee uniqueness
            if (status != null ) {
                if (status == MEMORY_STATUS)
                    requestKey = "000000" + requestKey;
                else
                    requestKey = "0000"   + requestKey;
            }

            // Both "no exception" and "exception without a message" show as "N/A".
            String errorMessage = null;
            Throwable ex = request.getException();
            if (ex == null) {
                errorMessage = "N/A";
            } else {
                errorMessage = ex.getMessage();
                if (errorMessage == null)
                    errorMessage = "N/A";
            }

            RequestConsoleRow cr = new RequestConsoleRow();

            cr.setTableKey(requestKey);
            // The resource path is computed twice, so for SQL requests the trimmed title is built
            // twice.
            cr.setName(getRequestResourcePath(request).getName());
            cr.setPath(getRequestResourcePath(request).getParent());
            // Only here does getStatus(int) run, which also increments severityCounts.
            if (status == null)
                cr.setStatus(getStatus(request.getStatus()));
            else
                cr.setStatus(status);
            cr.setStartTime(new Date(request.getStartTime()));
            // A running request may have no end time; the date is built from the raw value, while
            // getDuration substitutes the current time.
            cr.setEndTime(new Date(request.getEndTime()));
            cr.setDuration(getDuration(request));
            // The row's duration is passed in so server time is derived from the same end time.
            cr.setServerTime(getServerTime(request, cr.getDuration()));
            cr.setRowsReturned(getNumRowsAffected(request));
            cr.setBytesIn(getBytesIn(request));
            cr.setBytesOut(getBytesOut(request));
            cr.setUserName(request.getSessionUserName());
            cr.setDomainName(request.getSessionDomainName());
            cr.setMemory(request.getMemoryInfo().getUsedMemory());
            cr.setMaxMemory(request.getMemoryInfo().getMaxUsedMemory());
            cr.setCached(isCached(request));
            cr.setRequestId(request.getRequestId());
            cr.setParentId(getParentId(request));
            cr.setOrigin(getOrigin(request));
            cr.setSessionId(request.getSessionId());
            cr.setSqlSource(getSourceCode(request));
            cr.setMessage(errorMessage);

            rows.add(cr);
        } catch (Throwable t)
        {
            logger.warn("Cannot display request number " + requestId + " in the Request Panel.", t);
        }
    }

    /**
     * Shared fallback paths, returned when a request has no procedure path or no SQL text, or when
     * its type is neither.
     */
    protected static final Path anonymousSqlPath = new Path("Anonymous SQL");
    protected static final Path anonymousProcess = new Path("Anonymous Process");
    protected static final Path anonymousPath = new Path("Anonymous");

    protected Path getRequestResourcePath(Request request) {
        if (request instanceof ProcedureRequest) {
            ProcedureRequest pRequest = (ProcedureRequest) request;
            Path path = pRequest.getProcedurePath();
            if (path == null)
                return anonymousProcess;
            return path;
        }
        else if (request instanceof SqlRequest) {
            String sql = request.getSourceCode();
            if (sql == null || sql.length() == 0) {
                return anonymousSqlPath;
            } else {
                // A 100-character statement keeps its first 80 characters plus "...", giving 83. A
                // 50-character statement is kept whole with no ellipsis.
                int end = Math.min(SQL_REQUEST_TITLE_MAX_LENGTH, sql.length());
                boolean ellipses = end < sql.length();
                sql = sql.substring(0, end);
                if (ellipses)
                    sql += "...";
                // Line breaks and tabs become spaces after trimming so the title fits on one
                // display line.
                sql = sql.replace('\n', ' ');
                sql = sql.replace('\r', ' ');
                sql = sql.replace('\t', ' ');
                // Not a real resource path; the SQL text is set as its single part
                // so it is not run through the path parser.
                Path path = new Path("X");
                path.setPart(0, sql);
                return path;
            }
        }
        else {
            return anonymousPath;
        }
    }

    /** Helper to return a ConsoleStatusValue for a request status, counting its severity. */
    protected ConsoleStatusValue getStatus(int status) {
        // Status 0 and any code not listed below, such as 12, keep severity 0.
        int severity = 0;        // default
        switch (status) {
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:  severity = 1;  break;
            case 3:
            case 11:  severity = 2;  break;
            case 7:   severity = 3;  break;
        }

        // Codes at or beyond the name table's length fall back to the name at index 0.
        String statusString = AbstractRequest.STATUS_NAMES[0];
        if (status < AbstractRequest.STATUS_NAMES.length)
            statusString = AbstractRequest.STATUS_NAMES[status];
        ConsoleStatusValue statusValue = new ConsoleStatusValue(ConsoleDataType.DATA_TYPE_STATUS);
        statusValue.setSeverity(severity);
        statusValue.setMessage(statusString);

        // Severity is always 0 to 3, within the four-slot array. Each call counts one row.
        severityCounts[severity]++;
        return statusValue;
    }

    /** Helper get the num rows returned (for sql or procedures only, -1 else). */
    protected int getNumRowsAffected(Request request) {
        try
        {
            // Procedure requests are checked first. Any type other than procedure or SQL returns
            // -1.
            if (request instanceof ProcedureRequest) {
                return ((ProcedureRequest) request).getNumRowsAffected();
            }
            else if (!(request instanceof SqlRequest)) {
                return -1;
            }
            return ((SqlRequest) request).getNumRowsAffected();
        } catch (Exception ex)
        {
            // A failure also yields -1, the same value as a request type that has no row count.
            logger.log("Unable to get num rows", ex);
            return -1;
        }
    }

    /** Get the "from cache" status */
    protected boolean isCached(Request request) {
        try
        {
            // Only SQL requests can report a cache hit. Others, and any failure, give false.
            if (!(request instanceof SqlRequest)) {
                return false;
            }
            return ((SqlRequest) request).usedQueryCache();
        } catch (Exception ex)
        {
            logger.log("Unabled to get 'usedQueryCache'", ex);
            return false;
        }
    }

    /** Gets the parent request id (-1 if none) */
    protected long getParentId(Request request) {
        // A top-level request has no parent and gets -1.
        Request parent = request.getParentRequest();
        if (parent == null) {
            return -1;
        } else {
            return parent.getRequestId();
        }
    }

    protected String getOrigin(Request request) {
        // Converts the session's numeric client type into its display name.
        int clientType = request.getSessionClientType();
        return Session.getClientTypeName(clientType);
    }

    /** Helper to handle end time not set. */
    protected long getDuration(Request request) {
        // An end time of 0 or less counts as still running. For start 1000, end 0 and now 4000,
        // the duration is 3000.
        long end = request.getEndTime();
        if (end <= 0)
            end = System.currentTimeMillis();
        return end - request.getStartTime();
    }

    /** Helper get server time delta (duration - client time) */
    protected long getServerTime(Request request, long duration) {
        // For duration 3000 and client time 500, the server time is 2500. A negative client time
        // counts as 0, and non-SQL requests or missing stats return the whole duration.
        long time = 0;
        if (request instanceof SqlRequest) {
            SqlRequest sqlRequest = (SqlRequest) request;
            QueryStats stats = sqlRequest.getQueryStats();
            if (stats != null) {
                time = stats.getClientTime();
                if (time < 0)
                    time = 0;       // not known
            }
        }
        return duration - time;
    }

    /** Helper to get bytes in (internal requests always return -1) */
    protected long getBytesIn(Request request) {
        // Internal requests show -1 instead of a byte count.
        if (request.isInternal())
            return -1;
        return request.getBytesIn();
    }

    /** Helper to get bytes out (internal requests always return -1) */
    protected long getBytesOut(Request request) {
        // Same -1 convention for internal requests as getBytesIn.
        if (request.isInternal())
            return -1;
        return request.getBytesOut();
    }

    /** Helper to get the source code. */
    protected String getSourceCode(Request request) {
        // Only null becomes "N/A". An empty string is returned unchanged.
        String sourceCode = request.getSourceCode();
        if (sourceCode == null)
            return "N/A";
        return sourceCode;
    }

}
