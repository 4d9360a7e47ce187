package com.telrator.server.script.util;

import com.telrator.common.logging.Logger;
import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.request.Request;

import java.util.ArrayList;
import java.util.List;

/**
 * References counted TableCursor.
 * Script variables are always copied by references, resident cursors should be passed around through all calls to
 * external resources (external procedures, nested scripts). In order to make sure the cursors are closed automatically
 * when they are no longer needed, the cursors need to be reference counted. The reference count is initialized to 1
 * when the cursor is associated with the ReferenceCursor, the copyFrom operation increases reference count by 1. When
 * ever the value is discarded, the close operation is called which decrements the reference count and when it reaches
 * 0 the TableCursor is automatically closed.
 */
public class ReferenceCursor implements TableCursor
{
    static Logger logger = Logger.getLogger(ReferenceCursor.class.getName());

    private RecordDataType dataType;

    /** The request used to create the associated procedure request(s). */
    private Request request;

    /** The underlying TableCursor being referenced. */
    private TableCursor cursor;

    /** The number of times the cursor has been referenced. */
    private int refCount;

    /** References to requests that must have their reference decremented once this cursor closes. */
    private List<ReferenceRequest> procRequests;

    private boolean closed;

    /** A value that indicates whether the cursor is open or not. */
    private Value openValue;

    /** An integer value that tracks the number of records that have been returned. */
    private Value numRowsValue;

    /** A boolean value that reflects whether the last fetch was successful. */
    private Value foundValue;

    /** Hack for asynchronous procedures.  Request won't be closed (and thus no exceptions thrown) until next or cancel is executed. */
    private RuntimeException exception;

    /**
     * Constructs a new ReferenceCursor around the indicated TableCursor.  Initializes the reference count to 1.
     */
    public ReferenceCursor(TableCursor cursor)
    {
        this.cursor = cursor;
        // The creator holds the first reference. Each copy adds one, and the cursor closes when
        // the count reaches zero.
        this.refCount = 1;
        this.procRequests = null;
        this.openValue = JdbcDataTypes.BOOLEAN.createValue();
        if (cursor != null) {
            // openValue is the flag exposed to scripts. A null cursor starts closed.
            this.openValue.setBoolean(true); //Open unless a null cursor is given
        } else {
            this.openValue.setBoolean(false);
        }
        this.numRowsValue = JdbcDataTypes.INTEGER.createValue();
        this.foundValue = JdbcDataTypes.BOOLEAN.createValue();
        if (logger.isDebug()) {
            logger.debug("RefCursor CREATED (count=" + this.refCount + ") " + this);
        }
    }

    /**
     * Used on initial creation, or when a new result set is passed to a cursor value.
     */
    public void setTableCursor(TableCursor cursor)
    {
        // The reference count is kept. The closed flag is reset, so close() will act again on the
        // new cursor.
        this.cursor = cursor;
        if (cursor != null) {
            this.closed = false;
            this.openValue.setBoolean(true);
        } else {
            this.closed = true;
            this.openValue.setBoolean(false);
        }
        if (logger.isDebug()) {
            logger.debug("RefCursor SET (count=" + this.refCount + ") " + this);
        }
    }

    public Request getRequest()
    {
        return this.request;
    }

    public void setRequest(Request request)
    {
        this.request = request;
    }

    public List<ReferenceRequest> getProcRequests()
    {
        return this.procRequests;
    }

    public void setException(RuntimeException exception)
    {
        this.exception = exception;
    }

    public boolean hasCursor()
    {
        return (this.cursor != null);
    }

    public RecordDataType getDataType()
    {
        if (this.cursor != null) {
            return this.cursor.getDataType();
        } else {
            return null;
        }
    }

    public Value[] createValueArray()
    {
        return this.cursor.createValueArray();
    }

    /**
     * numRowsValue stays null until the first fetch. After that it is the number of rows returned;
     * for example, three rows and then end of data leave 3, with foundValue false. A stored
     * exception replaces both end of data and any runtime error from the cursor, and it is thrown
     * again on every later call.
     */
    public boolean next(Value[] record)
    {
        try {
            if (this.cursor.next(record)) {
                if(! this.numRowsValue.isNull()) {
                    this.numRowsValue.setInteger(this.numRowsValue.getInteger() + 1, true);
                } else {
                    this.numRowsValue.setInteger(1, true);
                }
                this.foundValue.setBoolean(true);
                return true;
            } else {
                if (this.numRowsValue.isNull()) {
                    this.numRowsValue.setInteger(0, true);
                }
                this.foundValue.setBoolean(false);
                if (this.exception != null) {
                    throw this.exception;
                } else {
                    return false;
                }
            }
        } catch(RuntimeException ex) {
            if (this.exception != null) {
                throw this.exception;
            } else {
                throw ex;
            }
        }
    }

    public boolean isClosed()
    {
        // Reports closed as soon as openValue is false; only otherwise is the cursor asked.
        return (!this.openValue.getBoolean() || this.cursor.isClosed());
    }

    public void cancel()
    {
        //First get local references in case something is switched while we have a long running method call
        TableCursor tempCursor = this.cursor;
        Request tempRequest = this.request;
        List<ReferenceRequest> tempProcRequests = this.procRequests;

        if (tempCursor != null) {
            tempCursor.cancel();
        }
        if (tempRequest != null) {
            tempRequest.cancel();
        }

        //If there are any procedure requests, cancel them
        if (tempProcRequests == null) {
            return;
        }
        for (ReferenceRequest request : tempProcRequests) {
            request.cancel();
        }
    }

    public void close()
    {
        // Does nothing without a cursor, and only the first call does any work. The fields are
        // captured under the lock, but the cursor, the request and the procedure-request
        // references are released outside it, so slow closes do not hold this monitor.
        TableCursor tempCursor = null;
        Request tempRequest = null;
        List<ReferenceRequest> tempProcRequests = null;

        if (this.cursor == null) {
            return;
        }

        if (logger.isDebug()) {
            logger.debug("RefCursor CLOSING CURSOR (count=" + this.refCount + ") " + this);
        }
        synchronized (this) {
            if (!this.closed) {
                this.closed = true;
                this.openValue.setBoolean(false);
                this.foundValue.setNull();
                //Retrieve the cursors so we can close them outside of synchronization and not have to worry about other
                //methods stealing the cursors or nulls getting passed into the closes.
                tempCursor = this.cursor;
                tempRequest = this.request;
                tempProcRequests = this.procRequests;
                //The cursor itself is kept; only the request references are cleared.
                this.request = null;
                this.procRequests = null;
            }
        }

        if (tempCursor != null) {
            tempCursor.close();
        }
        if (tempRequest != null) {
            if (logger.isDebug()) {
                logger.debug("RefCursor CLOSING REQUEST " + this);
            }
            // The same close code is used by ReferenceRequest.
            tempRequest.close(Request.REQUEST_STATUS_SUCCESS);
        }
        if (tempProcRequests == null) {
            return;
        }
        for (ReferenceRequest request : tempProcRequests) {
            if (logger.isDebug()) {
                logger.debug("RefCursor DECREMENTING PROC REQUEST " + this);
            }
            // Releases the reference taken in addReferenceRequest. Each request closes itself when
            // its own count reaches zero.
            request.decrementReference();
        }
    }
    public boolean isResettable()
    {
        return this.cursor.isResettable();
    }

    public void reset()
    {
        this.cursor.reset();
    }

    public synchronized void incrementReference()
    {
        ++this.refCount;
        if (logger.isDebug()) {
            logger.debug("RefCursor INCREMENT (count=" + this.refCount + ") " + this);
        }
    }

    public void decrementReference()
    {
        // close() runs outside the lock. Decrements past zero call close again, but it does its
        // work only once.
        boolean shouldClose = false;
        synchronized (this) {
            --this.refCount;
            if (logger.isDebug()) {
                logger.debug("RefCursor DECREMENT (count=" + this.refCount + ") " + this);
            }
            if (this.refCount <= 0) {
                shouldClose = true;
            }
        }
        if (shouldClose) {
            close();
        }
    }

    /**
     * Takes a reference on the request, released when this cursor closes. Adding the same request
     * twice takes two references, and both are released.
     */
    public synchronized void addReferenceRequest(ReferenceRequest request)
    {
        if (this.procRequests == null) {
            this.procRequests = new ArrayList<ReferenceRequest>();
        }
        this.procRequests.add(request);
        request.incrementReference();
    }

    /**
     * These getters return the live Value objects, which are updated in place by next and close.
     */
    public Value getOpenValue()
    {
        return this.openValue;
    }

    public Value getNumRowsValue()
    {
        return this.numRowsValue;
    }

    public Value getFoundValue()
    {
        return this.foundValue;
    }
}
