/*
 * A checked exception that can hold a second exception and folds it into its own output. The
 * wrapped exception's trace and frames come first, and its message is appended after this
 * exception's own message.
 */
package com.telrator.server.soa.runtime.implementation.cis;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class CisInvocationException extends Exception implements Serializable {

    
    private Exception wrappedException;

    public CisInvocationException(String msg, Exception cause) {
        super(msg);
        this.wrappedException = cause;
    }

    public CisInvocationException(String msg) {
        super(msg);
    }

    /**
     * Only the message of t is kept. t is neither the cause nor the wrapped exception, so its
     * trace is lost.
     */
    public CisInvocationException(Throwable t) {
        super(t.getMessage());
    }

    public void printStackTrace() {
        if (wrappedException != null) {
            wrappedException.printStackTrace();
        }
        super.printStackTrace();
    }

    public void printStackTrace(PrintStream s) {
        if (wrappedException != null) {
            wrappedException.printStackTrace(s);
        }
        super.printStackTrace(s);
    }
    
    public void printStackTrace(PrintWriter s) {
        if (wrappedException != null) {
            wrappedException.printStackTrace(s);
        }
        super.printStackTrace(s);
    }

    /**
     * Frames of the wrapped exception come first, then this exception's own. For example, 3
     * wrapped frames and 5 own frames give 8.
     */
    public StackTraceElement[] getStackTrace() {
        ArrayList<StackTraceElement> retval = new ArrayList<StackTraceElement>();
        if (wrappedException != null) {
            Collections.addAll(retval, wrappedException.getStackTrace());
        }
        Collections.addAll(retval, super.getStackTrace());
        return retval.toArray(new StackTraceElement[retval.size()]);
    }
    
    /**
     * For example, message "call failed" wrapping an exception with message "timeout" gives "call
     * failed, Nested Exception is: timeout". A null wrapped message shows as <unspecified>.
     */
    public String getMessage() {
        StringBuilder sb = new StringBuilder();
        if (wrappedException != null) {
            sb.append(", Nested Exception is: ").append(wrappedException.getMessage() != null ? wrappedException.getMessage() : "<unspecified>");
        }
        return super.getMessage() + sb.toString();
    }
    
    /**
     * Same form as getMessage, but it uses the wrapped exception's localized message. The own part
     * is still the plain message.
     */
    public String getLocalizedMessage() {
        StringBuilder sb = new StringBuilder();
        if (wrappedException != null) {
            sb.append(", Nested Exception is: ").append(wrappedException.getLocalizedMessage() != null ? wrappedException.getLocalizedMessage() : "<unspecified>");
        }
        return super.getMessage() + sb.toString();
    }

}
