package com.telrator.server.script.util;

import com.telrator.data.Value;
import com.telrator.data.internal.AbstractValue;
import com.telrator.server.request.ProcedureRequest;

/**
 * {@link com.telrator.server.request.ProcedureRequest ProcedureRequest}
 * are passed around in scripts by way of special datatype made up of instances of
 * this class.  This mechanism serves to more closely associate the procedure request with its result, when if any, it
 * has.  Additionally, it allows interactive, synchronous procedure behavior as well as asynchronous behavior.  For
 * example, the script can execute / open a procedure request, then perform other activity, then pull from the
 * associated result when it's ready.  Similarly, it's possible for the calling script step to return the result and
 * continue processing asynchronously.  The values here remain active so long as a reference is held to them by the
 * currently running script or nested script.
 */
public class ProcedureRequestValue extends AbstractValue
{
    /** The actual procedure request. */
    protected ProcedureRequest request = null;

    /** This reference request is passed around to all instances of the cursor value. */
    protected ReferenceRequest refRequest = null;

    /** The last known procedure request set in this value. */
    protected ProcedureRequest lastRequest;

    /** The number of times this request has been set. */
    protected int callCount;


    public ProcedureRequestValue(ScriptDataType dataType)
    {
        super(dataType);
    }

    public synchronized ProcedureRequest getProcedureRequest()
    {
        return request;
    }

    public synchronized void setProcedureRequest(ProcedureRequest request)
    {
        // Each call wraps the request in a new ReferenceRequest with a count of 1. callCount
        // counts these calls since the last setNull or copyFrom; for example, two calls give 2.
        this.request = request;
        this.refRequest = new ReferenceRequest(request);
        this.lastRequest = request;
        ++this.callCount;
    }

    public ReferenceRequest getReferenceRequest()
    {
        return refRequest;
    }

    public synchronized void setReferenceRequest(ReferenceRequest refRequest)
    {
        // Adopts an existing shared reference without taking a new count. lastRequest and
        // callCount are left unchanged.
        this.refRequest = refRequest;
        this.request = (ProcedureRequest) refRequest.getRequest();
    }

    public void incrementReference()
    {
        if (this.refRequest != null) {
            this.refRequest.incrementReference();
        }
    }

    public synchronized void decrementReference()
    {
        if (this.refRequest != null) {
            this.refRequest.decrementReference(); //call automatically closes
        }
    }

    public ProcedureRequest getLastRequest()
    {
        return lastRequest;
    }

    public int getCallCount()
    {
        return callCount;
    }

    public void cancel()
    {
        //Make local references in case something's switched while this is being executed
        ReferenceRequest tmpRefRequest = this.refRequest;

        if ((this.request != null) && (tmpRefRequest != null)) {
            tmpRefRequest.cancel();
        }
    }

    public synchronized void close()
    {
        //Make local references in case something's switched while this is being executed
        ReferenceRequest tmpRefRequest = this.refRequest;

        if ((this.request != null) && (tmpRefRequest != null)) {
            tmpRefRequest.close();
        }
    }

    @Override
    public String toString()
    {
        return null;
    }

    @Override
    public synchronized void copyFrom(Value value)
    {
        // Cleared first, so copying from any other kind of value leaves this one null. lastRequest
        // and callCount are reset rather than copied. The shared reference gains one count, which
        // a matching decrementReference must release.
        setNull();
        if (value instanceof ProcedureRequestValue) {
            ProcedureRequestValue other = (ProcedureRequestValue) value;
            this.request = other.request;
            this.refRequest = other.refRequest;
            if (this.refRequest != null) {
                this.refRequest.incrementReference();
            }
            return;
        }
    }

    @Override
    public boolean isNull()
    {
        // Null depends only on the request. A reference without a request still counts as null.
        return (this.request == null);
    }

    @Override
    public void setNull()
    {
        // Drops both references without decrementing the shared count.
        this.refRequest = null;
        this.request = null;
        this.callCount = 0;
        this.lastRequest = null;
    }

    @Override
    public int fastHash()
    {
        // Callers must check isNull first, because the request is dereferenced directly.
        return request.hashCode();
    }
}
