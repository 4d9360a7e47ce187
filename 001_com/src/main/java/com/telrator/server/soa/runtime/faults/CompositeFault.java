/*
 * A SOAP fault that carries a reason and a details string. It records no stack trace and is
 * serialized as its inner CompositeInternalFault with the same two strings.
 */
package com.telrator.server.soa.runtime.faults;

import java.io.ObjectStreamException;
import java.io.Serializable;

import org.apache.axis2.AxisFault;

@SuppressWarnings("unused")
public class CompositeFault extends AxisFault implements FaultConstants, java.io.Serializable {

    public static final long serialVersionUID = 516576L;
    
    private String faultReason;
    private String faultDetails;
    
    /**
     * Reason and details both take the message here, so toString() returns it and the serialized
     * replacement carries it.
     */
    public CompositeFault(String msg) {
        super(msg);
        this.faultReason = msg;
        this.faultDetails = msg;
    }

    
    /**
     * Uses the SOAP Server fault code. toString returns the details, not the reason.
     */
    public CompositeFault(String faultReason, String faultDetail) {
        super(FAULT_CODE_SERVER, faultReason, null, null, null);
        this.faultReason = faultReason;
        this.faultDetails = faultDetail;
    }

    public CompositeFault(String faultReason, Throwable t) {
        this(faultReason, getOriginalThrowable(t).getMessage());
    }
    
    /**
     * Follows getCause down to the deepest throwable, and stops at a throwable that is its own
     * cause. For example, a wrapper around a SAXException returns the SAXException.
     */
    public static Throwable getOriginalThrowable(Throwable throwable) {
        if (throwable.getCause() != null && throwable != throwable.getCause()) {
            return getOriginalThrowable(throwable.getCause());
        }
        return throwable;
    }

    
    private Object writeReplace() throws ObjectStreamException {
        return new CompositeInternalFault(faultReason, faultDetails);
    }

    public String toString() {
        return faultDetails;

    }

    /**
     * Returning null skips capturing the stack, so getStackTrace below reports an empty trace.
     */
    @Override
    public synchronized Throwable fillInStackTrace() {
        return null;
    }

    @Override
    public StackTraceElement[] getStackTrace() {
        return new StackTraceElement[0];
    }

    public class CompositeInternalFault extends CompositeFault implements Serializable {
        public CompositeInternalFault(String message, String detail) {
            super(message, detail);
        }

        public String toString() {
            return super.toString();
        }
    }

}
