/*
 * Common state and lifecycle for server requests. Each request gets a process-wide unique id, a
 * depth below its parent, its own copy of the environment, memory tracking, and a status held in
 * an AtomicInteger. startWork moves STARTED to RUNNING and logs a start event. finishCancel marks
 * an open request CANCEL_PENDING and cancels its dependent requests. finishClose sets the final
 * status, unregisters the request, logs an end, failure or cancel event, copies the environment
 * back up, and closes the dependents with the same status. Subclasses supply close, getQueryStats
 * and the source text, and call these steps from their own methods.
 */
package com.telrator.server.request;

import com.telrator.common.StackTraceUtil;
import com.telrator.common.config.ConfigValue;
import com.telrator.common.logging.Logger;
import com.telrator.common.memory.MemoryResourceInfo;
import com.telrator.server.module.ModuleManager;
import com.telrator.server.qe.QueryEngineException;
import com.telrator.server.qe.QueryStats;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.services.event.ServerEvents;
import com.telrator.server.session.Session;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public abstract class AbstractRequest implements Request {

    static Logger logger = Logger.getLogger(AbstractRequest.class.getName());

    /**
     * Shared by every request. getAndIncrement gives each new request a distinct id, starting at
     * 1.
     */
    private static AtomicLong requestIdCounter = new AtomicLong(1);
    /**
     * Upper limit on requestDepth, checked in the constructor.
     */
    private static final ConfigValue MaxRequestDepth = ConfigValue.get("/server/config/transactions/maxRequestDepth");

    /**
     * Indexed directly by the status value in startWork and toString, so the entry order must
     * match the numeric status constants. Entry 0 covers the initial 0 that status holds before
     * the constructor sets STARTED.
     */
    public static final String[] STATUS_NAMES = {
            "UNKNOWN",
            "STARTED",
            "RUNNING",
            "WAITING",
            "READY",
            "CLOSING",
            "SUCCESS",
            "FAILED",
            "TERMINATED",
            "COMMITTED",
            "ROLLED_BACK",
            "CANCEL_PENDING"
    };

    private final long requestId;
    private final Request parentRequest;
    /**
     * Copy-on-write, so finishCancel and finishClose can iterate without locking while other
     * threads add dependents.
     */
    protected final List<Request> dependentRequests;
    protected final boolean isInternal;
    private boolean isOutOfMemorySuspect;

    /**
     * When the constructor receives Integer.MIN_VALUE, it replaces this with -1 or with the
     * session's datasource id.
     */
    protected int dataSourceId;
    protected final TransactionContext tcontext;
    private final MemoryResourceInfo memoryInfo;
    private long eventId;
    private final RequestEnvironment environment;

    /**
     * Starts at 0 and is set to STARTED in the constructor. Moves between states are made with set
     * or compareAndSet.
     */
    private final AtomicInteger status = new AtomicInteger(0);
    private final long startTime;
    private long waitTime;
    private long endTime;
    private long bytesIn;
    private long bytesOut;
    /**
     * 1 for a top-level request, otherwise the parent's depth plus one.
     */
    private int requestDepth;

    /**
     * Set by subclasses on failure. The test* checks rethrow it, and finishClose passes it to the
     * failure event when the status is FAILED.
     */
    protected RuntimeException exception;
    protected String exceptionMessage;

    public AbstractRequest(Request parentRequest, TransactionContext tcontext, int dataSourceId, boolean isInternal) {

        // Both checks run before any field is set. Later code calls tcontext.getSession() without
        // a null check.
        if (tcontext == null) {
            throw new NullPointerException("Transaction context is null");
        }
        if (tcontext.getSession() == null) {
            throw new NullPointerException("Session is null");
        }

        this.requestId = requestIdCounter.getAndIncrement();
        this.eventId = -1;
        this.dataSourceId = dataSourceId;
        this.parentRequest = parentRequest;
        this.dependentRequests = new CopyOnWriteArrayList<Request>();
        this.tcontext = tcontext;
        this.isInternal = isInternal;
        // Example with maxRequestDepth 3: the root is 1, its child 2, the grandchild 3, and a
        // fourth level throws. The cast means a parent must itself be an AbstractRequest.
        this.requestDepth = (parentRequest == null ? 1 : ((AbstractRequest) parentRequest).requestDepth + 1);
        int maxReqDepth = MaxRequestDepth.getInteger();
        if (this.requestDepth > maxReqDepth) {
            throw new IllegalStateException("Maximum Request Depth(" + maxReqDepth + ") exceeded."
                    + "  Check request structure for unbounded recursion.");
        }
        this.environment = new RequestEnvironment();
        // The request works on a copy; finishClose copies it back to the same source, so changes
        // flow upward only when the request closes.
        if (parentRequest == null) {
            this.environment.copyFrom(tcontext.getRequestEnvironment());
        } else {
            this.environment.copyFrom(parentRequest.getEnvironment());
        }

        this.memoryInfo = new MemoryResourceInfo();

        status.set(REQUEST_STATUS_STARTED);
        startTime = System.currentTimeMillis();
        waitTime = 0L;
        endTime = 0L;
        bytesIn = 0L;
        bytesOut = 0L;

        // Integer.MIN_VALUE means no datasource was chosen. It becomes -1, unless the request is
        // not internal and the session's client type is 0, 1, 6 or 7, in which case the session's
        // datasource id is used.
        if (dataSourceId == Integer.MIN_VALUE) {
            this.dataSourceId = -1;
            Session session = tcontext.getSession();
            if (session != null && (
                    session.getClientType() == 0 ||
                    session.getClientType() == 1 ||
                    session.getClientType() == 6 ||
                    session.getClientType() == 7) &&
                    !isInternal)
            {
                this.dataSourceId = session.getDataSourceId();
            }
        }
    }

    public void addDependentRequest(Request request) {
        // Dependents are cancelled by finishCancel and closed by finishClose. A request added
        // twice is handled twice.
        dependentRequests.add(request);
    }

    @Override
    public long getEventId() {
        return eventId;
    }

    @Override
    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public long getRequestId() {
        return requestId;
    }

    public Request getParentRequest() {
        return parentRequest;
    }

    @Override
    public RequestEnvironment getEnvironment() {
        return environment;
    }

    @Override
    public boolean isInternal() {
        return isInternal;
    }

    @Override
    public boolean isOutOfMemorySuspect() {
        return isOutOfMemorySuspect;
    }

    @Override
    public void setOutOfMemorySuspect(boolean b) {
        isOutOfMemorySuspect = b;
    }

    @Override
    public ModuleManager getModuleManager() {
        return tcontext.getModuleManager();
    }

    @Override
    public Session getSession() {
        return tcontext.getSession();
    }

    @Override
    public TransactionContext getTransactionContext() {
        return tcontext;
    }

    @Override
    public MemoryResourceInfo getMemoryInfo() {
        return memoryInfo;
    }

    @Override
    public RepositoryConnection getRepositoryConnection() {
        return tcontext.getRepositoryConnection();
    }

    @Override
    public int getStatus() {
        return status.get();
    }

    @Override
    public void setStatus(int newStatus) {
        // Only the listed status constants are accepted. Any other value throws and leaves the
        // status unchanged.
        switch (newStatus) {
        case REQUEST_STATUS_STARTED:
        case REQUEST_STATUS_RUNNING:
        case REQUEST_STATUS_WAITING:
        case REQUEST_STATUS_COMPLETED:
        case REQUEST_STATUS_CLOSING:
        case REQUEST_STATUS_SUCCESS:
        case REQUEST_STATUS_FAILED:
        case REQUEST_STATUS_TERMINATED:
        case REQUEST_STATUS_COMMITTED:
        case REQUEST_STATUS_ROLLED_BACK:
        case REQUEST_STATUS_CANCEL_PENDING:
            status.set(newStatus);
            return;
        }
        throw new IllegalArgumentException("Invalid request status: " + newStatus);
    }

    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getWaitTime() {
        return waitTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    public long getBytesIn() {
        return bytesIn;
    }

    public long getBytesOut() {
        return bytesOut;
    }

    public void incrementBytesIn(long numBytes) {
        bytesIn += numBytes;
    }

    public void incrementBytesOut(long numBytes) {
        bytesOut += numBytes;
    }

    /**
     * Unlike STATUS_NAMES, this does not depend on the numeric values of the constants. An
     * unmatched code gives "UNKNOWN".
     */
    public static String codeToString(final int code) {
        switch (code) {
        case REQUEST_STATUS_STARTED:
            return "REQUEST_STATUS_STARTED";
        case REQUEST_STATUS_RUNNING:
            return "REQUEST_STATUS_RUNNING";
        case REQUEST_STATUS_WAITING:
            return "REQUEST_STATUS_WAITING";
        case REQUEST_STATUS_COMPLETED:
            return "REQUEST_STATUS_COMPLETED";
        case REQUEST_STATUS_CLOSING:
            return "REQUEST_STATUS_CLOSING";
        case REQUEST_STATUS_SUCCESS:
            return "REQUEST_STATUS_SUCCESS";
        case REQUEST_STATUS_FAILED:
            return "REQUEST_STATUS_FAILED";
        case REQUEST_STATUS_TERMINATED:
            return "REQUEST_STATUS_TERMINATED";
        case REQUEST_STATUS_COMMITTED:
            return "REQUEST_STATUS_COMMITTED";
        case REQUEST_STATUS_ROLLED_BACK:
            return "REQUEST_STATUS_ROLLED_BACK";
        case REQUEST_STATUS_CANCEL_PENDING:
            return "REQUEST_STATUS_CANCEL_PENDING";
        default:
            return "UNKNOWN";
        }
    }

    @Override
    public abstract void close(int newStatus);

    protected void startWork() {
        // Cancellation is checked first, so a request already marked CANCEL_PENDING fails with
        // QueryEngineException instead of the state error below.
        testCancelled();
        synchronized (this) {
            // Only one caller can move STARTED to RUNNING; any later call throws with the current
            // state name.
            if (!status.compareAndSet(REQUEST_STATUS_STARTED, REQUEST_STATUS_RUNNING)) {
                throw new IllegalStateException("Cannot move request to running state because it is already at "
                        + STATUS_NAMES[status.get()] + " state.");
            }
        }
        // The logged text is the SQL for SQL requests, the CALL string for procedure requests, and
        // null for other requests.
        String sqlText = null;
        if (this instanceof SqlRequest)
            sqlText = getSourceCode();
        else if (this instanceof ProcedureRequest)
            sqlText = ((ProcedureRequest) this).getProcedureCallString();

        // For client type 2, the event carries the session's webservice id instead of the
        // datasource id. The returned event id is kept for the end event.
        if (tcontext.getSession().getClientType() == 2) {
            eventId = ServerEvents.logRequestStart(eventId, requestId, sqlText, isInternal,
                    tcontext.getSession().getWebserviceId(), tcontext.getRepositoryConnection(), tcontext.getId(),
                    tcontext.getSession().getId());
        } else {
            eventId = ServerEvents.logRequestStart(eventId, requestId, sqlText, isInternal, dataSourceId,
                    tcontext.getRepositoryConnection(), tcontext.getId(), tcontext.getSession().getId());
        }
    }

    protected void finishCancel() {
        int current;
        // Retries the compareAndSet while another thread changes the status, so an open state
        // (STARTED, RUNNING or WAITING) always ends as CANCEL_PENDING. Any other state is left as
        // it is, and the loop exits on the first read.
        do {
            current = status.get();
        } while ((current == REQUEST_STATUS_STARTED || current == REQUEST_STATUS_RUNNING
                || current == REQUEST_STATUS_WAITING)
                && !status.compareAndSet(current, REQUEST_STATUS_CANCEL_PENDING));
        // Dependents are cancelled even when this request's status was not changed. Each failure
        // is logged, so one failing child does not stop the rest.
        for (Request childRequest : dependentRequests) {
            try {
                childRequest.cancel();
            } catch (Throwable t) {
                logger.warn("Cancelling child request " + childRequest.getSourceCode()
                        + " failed with error: " + StackTraceUtil.LS
                        + StackTraceUtil.getExceptionStackTrace(t));
            }
        }
    }


    protected void finishClose(int newStatus) {
        // The new status is set without any state check, and endTime marks the close.
        this.status.set(newStatus);
        endTime = System.currentTimeMillis();
        try {
            // A failure to unregister is logged at debug level for terminated requests or during
            // shutdown, and at normal level otherwise. Closing then continues.
            RequestManager.Provider.getInstance().closeRequest(this);
        } catch (RuntimeException ex) {
            if (newStatus == REQUEST_STATUS_TERMINATED
                    || RequestManager.Provider.getInstance().isShutdown()) {
                logger.debug(ex);
            } else {
                logger.log(ex);
            }
        }
        // The status is read again here. COMMITTED, ROLLED_BACK and any other non-listed state are
        // logged as a failure with no exception.
        switch (this.status.get()) {
        case REQUEST_STATUS_SUCCESS:
            ServerEvents.logRequestEnd(eventId, this, isInternal, tcontext.getId(), tcontext.getSession().getId());
            break;
        case REQUEST_STATUS_FAILED:
            ServerEvents.logRequestFail(eventId, this, isInternal, exception, tcontext.getId(), tcontext.getSession().getId());
            break;
        case REQUEST_STATUS_TERMINATED:
            ServerEvents.logRequestCancel(eventId, this, isInternal, tcontext.getId(), tcontext.getSession().getId());
            break;
        default:
            ServerEvents.logRequestFail(eventId, this, isInternal, null, tcontext.getId(), tcontext.getSession().getId());
            break;
        }

        // update environment
        if (parentRequest != null)
            parentRequest.getEnvironment().copyFrom(environment);
        else
            tcontext.getRequestEnvironment().copyFrom(environment);

        // Dependents are closed with the same status. A failure in one child is logged and the
        // others are still closed.
        for (Request childRequest : dependentRequests) {
            try {
                childRequest.close(newStatus);
            } catch (Throwable t) {
                logger.warn("Closing child request " + childRequest.getSourceCode()
                        + " failed with error: " + StackTraceUtil.LS
                        + StackTraceUtil.getExceptionStackTrace(t));
            }
        }
    }

    @Override
    public boolean isClosed() {
        // STARTED, RUNNING, WAITING, COMPLETED and CANCEL_PENDING count as open; every other
        // status counts as closed.
        switch (status.get()) {
        case REQUEST_STATUS_STARTED:
        case REQUEST_STATUS_RUNNING:
        case REQUEST_STATUS_WAITING:
        case REQUEST_STATUS_COMPLETED:
        case REQUEST_STATUS_CANCEL_PENDING:
            return false;
        default:
            return true;
        }
    }

    protected void testClosed() {
        // A stored exception is rethrown before the closed check, so a failed request reports its
        // own error.
        if (exception != null)
            throw exception;
        if (isClosed())
            throw new QueryEngineException(1900402);
    }

    public Throwable getException() {
        return exception;
    }

    public String getExceptionMessage() {
        if (exception == null)
            return null;
        // The stack trace text is built on the first call and reused afterwards.
        if (exceptionMessage == null)
            exceptionMessage = StackTraceUtil.getExceptionStackTrace(exception);
        return exceptionMessage;
    }

    public String getSourceCode() {
        // Returns null unless a subclass has text to report. finishCancel and finishClose use it
        // in their warning messages.
        return null;
    }

    @Override
    public abstract QueryStats getQueryStats();

    public int getNumRowsAffected() {
        // -1 unless a subclass reports a count.
        return -1;
    }

    protected String addToString() {
        return "";
    }

    @Override
    public String toString() {
        // The parent's toString is appended inside, so a nested request prints its whole chain of
        // ancestors.
        StringBuilder buf = new StringBuilder();
        buf.append("{ requestId=");
        buf.append(requestId);
        buf.append(", status= ");
        buf.append(STATUS_NAMES[status.get()]);
        buf.append(",  session=");
        buf.append(tcontext.getSession().getId());
        buf.append(",  class=");
        // Drops the first 16 characters, for example "com.telrator." from
        // "com.telrator.server.request.X".
        buf.append(this.getClass().getName().substring(16));
        buf.append(",  parent=");
        if (parentRequest != null)
            buf.append(parentRequest.toString());
        else
            buf.append("none");
        buf.append(addToString());
        buf.append("}");
        return buf.toString();
    }

    //
    // implement request metrics information
    //
    @Override
    public long getSessionId() {
        return getSession().getId();
    }

    @Override
    public long getTransactionId() {
        return getTransactionContext().getId();
    }

    @Override
    public long getSessionUserId() {
        return getSession().getUserId();
    }

    @Override
    public String getSessionUserName() {
        return getSession().getUserName();
    }

    @Override
    public int getSessionClientType() {
        return getSession().getClientType();
    }

    @Override
    public String getSessionDomainName() {
        return getSession().getDomainName();
    }

    @Override
    public long getParentId() {
        // Needs a parent; call hasParentRequest first, or this throws NullPointerException.
        return getParentRequest().getRequestId();
    }

    @Override
    public boolean hasParentRequest() {
        return getParentRequest() != null;
    }

    protected void testCancelled() {
        // Fails with QueryEngineException once finishCancel has marked the request CANCEL_PENDING.
        if (status.get() == REQUEST_STATUS_CANCEL_PENDING)
            throw new QueryEngineException(1900403);
    }

}
