package com.telrator.server.script.util;

import com.telrator.common.logging.Logger;
import com.telrator.server.request.Request;

/**
 * References counted Request. <br/>
 * This will initially be used to hold procedure calls that are connected to variables. When this value goes out of
 * scope, it will automatically be canceled / closed if it's still open.
 */
public class ReferenceRequest
{
    static Logger logger = Logger.getLogger(ReferenceRequest.class.getName());

    /** The actual procedure request value being wrapped by this ReferenceRequest. */
    private Request request;

    /** The number of times this value has been referenced by variables. */
    private int refCount;

    private boolean closed;

    /** Hack for asynchronous procedures.  Request won't be closed (and thus no exceptions thrown) until next or cancel is executed. */
    private RuntimeException exception;

    public ReferenceRequest(Request request)
    {
        this.request = request;
        // The creator holds the first reference.
        this.refCount = 1;
        if (logger.isDebug()) {
            logger.debug("RefRequest CREATED (count=" + this.refCount + ") " + this);
        }
    }

    public Request getRequest()
    {
        return this.request;
    }

    /** Replaces the wrapped request, keeping the current reference count. */
    public void setRequest(Request request)
    {
        // The closed flag is not reset. After a close, a replacement request is not closed by
        // close().
        this.request = request;
        if (logger.isDebug()) {
            logger.debug("RefRequest SET (count=" + this.refCount + ") " + this);
        }
    }

    public void setException(RuntimeException exception)
    {
        this.exception = exception;
    }

    public boolean hasRequest()
    {
        return (this.request != null);
    }

    public void cancel()
    {
        //First get local reference in case something is switched while we have a long running method call
        Request temp = this.request;

        if (temp != null) {
            temp.cancel();
        }
    }

    public boolean isClosed()
    {
        // Requires a request to be set.
        return this.request.isClosed();
    }

    public void close()
    {
        //First grab a local reference to the request, in order to perform the close outside of synchronized block
        // as well as checking for nulls and handling concurrency
        Request temp = null;
        synchronized (this) {
            if (this.request != null) {
                if (!this.closed) {
                    this.closed = true;
                    if (logger.isDebug()) {
                        logger.debug("RefRequest CLOSING REQUEST (count=" + this.refCount + ") " + this);
                    }
                    temp = this.request;
                }
            }
        }

        if (temp != null) {
            temp.close(Request.REQUEST_STATUS_SUCCESS);
        }
    }

    /**
     * Increments the reference count by one. This reference will automatically get decremented when the value is being
     * closed and it's open state cleared.
     */
    public synchronized void incrementReference()
    {
        ++this.refCount;
        if (logger.isDebug()) {
            logger.debug("RefRequest INCREMENT (count=" + this.refCount + ") " + this);
        }
    }

    /**
     * Decrements the reference count. If there are no references left, the wrapped request is automatically closed.
     */
    public synchronized void decrementReference()
    {
        // Java monitors are reentrant, so close() can be called here while this lock is held. The
        // wrapped request's close therefore runs under the lock. Counts at or below zero all reach
        // close, which acts once.
        --this.refCount;
        if (logger.isDebug()) {
            logger.debug("RefRequest DECREMENT (count=" + this.refCount + ") " + this);
        }
        if (this.refCount <= 0) {
            close();
        }
    }
}
