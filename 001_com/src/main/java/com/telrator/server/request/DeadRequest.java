/*
 * Takes a snapshot of a live request's identity, status, timings, byte counts, failure and session
 * details when it is built, and keeps a soft reference to that request. Plain getters return the
 * snapshot. Session, transaction context, module manager, repository connection, parent, query
 * stats and toString ask the live request while the garbage collector has not cleared it, and
 * otherwise give null or a summary built from the snapshot. Calls that would change state are
 * ignored.
 */
package com.telrator.server.request;

import com.telrator.common.memory.MemoryResourceInfo;
import com.telrator.server.module.ModuleManager;
import com.telrator.server.qe.QueryStats;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.session.Session;

import java.lang.ref.SoftReference;

/**
 * This class represents a request that no longer exists.
 */
public class DeadRequest implements Request
{

	private long                     	requestId;
	private boolean            		isInternal;
	private boolean                   isOutOfMemorySuspect;
	private int                       dataSourceId;
	private MemoryResourceInfo		memoryInfo;
	private long						eventId;
	private RequestEnvironment		environment;
	private int                     	status;
	private long                      startTime;
	private long                      waitTime;
	private long                      endTime;
	private long                      bytesIn;
	private long                      bytesOut;
	private Throwable                 exception;
	private String                    exceptionMessage;
	private String                    requestType;
	private String                    source;
	private int                       numRowsAffected;
	private boolean                   isClosed;
    /**
     * -1 marks "no parent"; the constructor overwrites it only when the live request reports a
     * parent, and hasParentRequest tests for it.
     */
    private long                      parentId = -1;
    private long                      sessionId;
    private long                      transactionId;
    private long                      sessionUserId;
    private String                    sessionUserName;
    private String                    sessionDomainName;
    private int                       sessionClientType;

	public long getRequestId()
	{
	    return requestId;
	}

	public int getStatus()
	{
	    return status;
	}

	/**
	 * Ignored, so the status copied in the constructor never changes.
	 */
	public void setStatus(int newStatus){}


	public String getRequestType()
	{
	    return requestType;
	}

	/**
	 * Caches the last QueryStats taken from the live request so repeated calls reuse it until
	 * memory pressure clears it.
	 */
	SoftReference<QueryStats> stats;
	/**
	 * Soft, so keeping dead requests does not hold live requests and their cursors in memory; once
	 * cleared, every delegating method returns null.
	 */
	SoftReference<Request> soft;
	/**
	 * Constructor for DeadRequest.
	 * @param r
	 */
	public DeadRequest(Request r) {
        // The live request must have a session and a transaction context, because both are
        // dereferenced here and below.
        this.sessionClientType = r.getSession().getClientType();
        this.sessionDomainName = r.getSession().getDomainName();
		this.status = r.getStatus();
		this.requestId = r.getRequestId();
		this.requestType = r.getRequestType();
		this.source = r.getSourceCode();
		this.startTime = r.getStartTime();
		this.waitTime = r.getWaitTime();
		this.endTime = r.getEndTime();
		this.numRowsAffected = r.getNumRowsAffected();
		this.memoryInfo = r.getMemoryInfo();
		this.exceptionMessage = r.getExceptionMessage();
		this.exception = r.getException();
		this.eventId = r.getEventId();
		this.bytesIn = r.getBytesIn();
		this.bytesOut = r.getBytesOut();
		this.isOutOfMemorySuspect = r.isOutOfMemorySuspect();
		this.isInternal = r.isInternal();
		this.isClosed = r.isClosed();
        if (r.hasParentRequest()) {
            this.parentId = r.getParentRequest().getRequestId();
        }

        this.sessionId = r.getSession().getId();
        this.transactionId = r.getTransactionContext().getId();
        this.sessionUserId = r.getSession().getUserId();
        this.sessionUserName = r.getSession().getUserName();
		this.soft = new SoftReference<Request>(r);
	}

    public Request getRealRequest() {
        return soft.get();
    }

	public void cancel()
	{
		// Ignore
	}

	public void close(int newStatus)
	{
		// Ignore
	}

	public void incrementBytesIn(long numBytes)
	{
		// Do nothing
	}

	public void incrementBytesOut(long numBytes)
	{
		// Do nothing
	}

	public long getBytesIn()
	{
		Request r = soft.get();
		// Takes the live count while the request can still be reached and stores it, so the last
		// value seen stays available after the reference is cleared.
		bytesIn = ((r!=null)?r.getBytesIn():bytesIn);
		return bytesIn;
	}

	public long getBytesOut()
	{
		Request r = soft.get();
		bytesOut = ((r!=null)?r.getBytesOut():bytesOut);
		return bytesOut;
	}

	/**
	 * Always null; no environment is carried over.
	 */
	public RequestEnvironment getEnvironment()
	{
	    return null;

	}


	public long getStartTime()
	{
	    return startTime;

	}

	public long getEndTime()
	{
	    return endTime;
	}

	public long getEventId() {
		return eventId;
	}

	public void setEventId(long eventId) {
		// Ignore
	}

	public Throwable getException() {
		return exception;
	}

	public String getExceptionMessage() {
		return exceptionMessage;
	}

	public MemoryResourceInfo getMemoryInfo() {
		return memoryInfo;
	}

	public String getSourceCode() {
		return source;
	}

	public void setOutOfMemorySuspect(boolean b) {
		// Ignore
	}

	public boolean isOutOfMemorySuspect() {
		return isOutOfMemorySuspect;
	}

	public ModuleManager getModuleManager() {
		Request realRequest = soft.get();
		if (realRequest != null) {
			return realRequest.getModuleManager();
		}
		return null;
	}

	public TransactionContext getTransactionContext() {
		Request realRequest = soft.get();
		if (realRequest != null) {
			return realRequest.getTransactionContext();
		}
		return null;
	}

	public long getWaitTime() {
		return waitTime;
	}

	public int getNumRowsAffected() {
		return numRowsAffected;
	}

	public QueryStats getQueryStats() {
        // soft is assigned once in this class's constructor, so locking on it gives a fixed
        // monitor that guards reads and writes of stats.
        synchronized (soft) {
            QueryStats result = null;

            // see if we have a soft reference to stats to reuse
            if (stats != null) {
                result = stats.get();
                // A cached result is returned as long as the garbage collector has not cleared it.
                if (result != null) return result;

                // the stats object has been garbage collected
                // so get rid of it
                stats = null;
            }

            // otherwise try to create a new query stats object
            // based on the current request (if any)
            Request realRequest =  soft.get();
            if (realRequest != null) {
                result = realRequest.getQueryStats();

                // cache the new result
                if (result != null) {
                    // Only non-null results are cached, so a null result is fetched again on the
                    // next call.
                    stats = new SoftReference<QueryStats>(result);
                }

                return result;
            }

            // The live request is gone and nothing is cached, so no stats can be made.
            return null;
        }
	}

	public Session getSession() {
		Request realRequest = soft.get();
		if (realRequest != null) {
			return realRequest.getSession();
		}
		return null;
	}

	public RepositoryConnection getRepositoryConnection() {
		Request realRequest = soft.get();
		if (realRequest != null) {
			return realRequest.getRepositoryConnection();
		}
		return null;
	}

	public boolean isClosed() {
		return isClosed;
	}

	public boolean isInternal() {
		return isInternal;
	}

    public long getSessionId() {
        return sessionId;
    }

    public long getTransactionId() {
        return transactionId;
    }

    public long getSessionUserId() {
        return sessionUserId;
    }

    public String getSessionUserName() {
        return sessionUserName;
    }

    public long getParentId() {
        return parentId;
    }

    public DeadRequest generateDeadRequest() {
        return this;
    }

    public boolean hasParentRequest() {
        // The parent request itself is not kept, only its id, so this stays correct after the live
        // request is collected.
        return parentId != -1;
    }

	public Request getParentRequest() {
		Request realRequest = soft.get();
		if (realRequest != null) {
			return realRequest.getParentRequest();
		}
		return null;
	}

    public String getSessionDomainName() {
        return sessionDomainName;
    }

    public int getSessionClientType() {
        return sessionClientType;
    }
    public String toString() {
		// While the live request is reachable its own text is used, so the output matches what it
		// printed before.
		Request request = getRealRequest();
		if (request != null) {
			return request.toString();
		}
		StringBuilder buf = new StringBuilder();
		buf.append("{ requestId=");
		buf.append(requestId);
		buf.append(", status= ");
		// The copied status is used as an index into STATUS_NAMES, so it must lie within that
		// array's range.
		buf.append(AbstractRequest.STATUS_NAMES[status]);
		buf.append(",  session=");
		buf.append(sessionId);
		buf.append(",  class=");
		// Drops the fixed prefix, so com.telrator.server.request.DeadRequest is shown as
		// server.request.DeadRequest.
		buf.append(getClass().getName().substring("com.telrator.".length()));
		buf.append(",  parent=");
		if (hasParentRequest())
			buf.append(parentId);
		else   
			buf.append("none");
		buf.append("}");
		return buf.toString();
	}

}
