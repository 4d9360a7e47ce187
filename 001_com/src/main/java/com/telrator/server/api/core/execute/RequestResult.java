/*
 * Base for one result of a server request. It holds the request, an id built from the request id
 * and a result number, and the member ids. Subclasses supply metadata, completion and closing.
 * getRowsAffected reads the count live while the request is open, caching it, and returns the
 * cached value after the request closes.
 */
package com.telrator.server.api.core.execute;

import com.telrator.server.request.Request;

public abstract class RequestResult {

    protected String  id;
    protected long    requestId;
    protected Request request;
    protected Integer rowsAffected;
    /**
     * Only subclass close methods set this flag.
     */
    protected boolean closed = false;
    protected int[]   memberIds;


    public RequestResult(Request request, int resultNumber, int[] memberIds) {
        this.request = request;
        this.requestId = request.getRequestId();
        // For example, request id 42 and result number 3 give "42-3".
        this.id = "" + requestId + "-" + resultNumber;
        this.memberIds = memberIds;
    }

    public String getId() {
        return id;
    }

    public long getRequestId() {
        return requestId;
    }

    public int[] getMemberIds() {
        return memberIds;
    }

    public abstract void    setIncludeMetadata(boolean includeMetadata);

    public abstract boolean isCompleted();

    public           int    getRequestStatus() {
        return request.getStatus();
    }

    /**
     * Negative counts are reported as null. If the request was already closed before any read, the
     * cached value is still null.
     */
    public Integer getRowsAffected() {
        if (request.isClosed()) {
            if (rowsAffected != null && rowsAffected < 0)
                return null;
            return rowsAffected;
        } else {
            rowsAffected = request.getNumRowsAffected();
            if (rowsAffected < 0)
                return null;
            return rowsAffected;
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public Request getRequest() {
        return request;
    }

    public abstract void close();
}
