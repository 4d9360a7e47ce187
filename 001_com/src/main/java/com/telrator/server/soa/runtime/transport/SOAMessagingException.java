package com.telrator.server.soa.runtime.transport;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Extends Throwable directly, so it is a checked type that neither catch (Exception) nor catch
 * (Error) will catch.
 */
public class SOAMessagingException extends Throwable {

	/**
	 * Not passed to the superclass as the cause, so getCause() stays null unless set elsewhere;
	 * use getWrappedException() instead.
	 */
	private Throwable wrappedException;
	private String message;
	
	/**
	 * Constructs a new SOAMessagingException with the specified wrappedException and no detail message.
	 * 
	 * @param wrappedException
	 */
	public SOAMessagingException(Throwable wrappedException) {
		super();
		this.wrappedException = wrappedException;
		this.message = null;
	}

	/**
	 * Constructs a new SOAMessagingException with no detail message and no wrapped exception.
	 */
	public SOAMessagingException() {
		super();
		this.wrappedException = null;
		this.message = null;
	}

	/**
	 * Constructs a new SOAMessagingException with the specified detail message and no wrapped exception.
	 * 
	 * @param message
	 */
	public SOAMessagingException(String message) {
		super(message);
		this.wrappedException = null;
		// Only this constructor fills the field, so getMessage() gives "m, Nested Exception is: m"
		// for a message m.
		this.message = message;
	}

	/**
	 * Constructs a new SOAMessagingException with the specified detail message and wrapped exception.
	 * 
	 * @param message
	 * @param wrappedException
	 */
	public SOAMessagingException(String message,Throwable wrappedException) {
		super(message);
		// Left null so the nested part of getMessage() comes from the wrapped exception.
		this.message = null;
		this.wrappedException = wrappedException;
	}

	/**
	 * Retrieve the wrapped exception.
	 * 
	 * @return
	 */
	public Throwable getWrappedException() {
		return this.wrappedException;
	}
	
	/**
	 * Print for debug purposes;  prints wrapped exception prior to itself.
	 * 
	 */
	public void printStackTrace() {
		// The wrapped trace prints first, so the outer exception appears last in the output.
		if(wrappedException != null) {
			wrappedException.printStackTrace();
		}
		super.printStackTrace();
	}
	
	/**
	 * Print for debug purposes;  prints wrapped exception prior to itself.
	 * 
	 *  @param s
	 */
	public void printStackTrace(PrintStream s) {
		if(wrappedException != null) {
			wrappedException.printStackTrace(s);
		}
		super.printStackTrace(s);
	}
	
	/**
	 * Print for debug purposes;  prints wrapped exception prior to itself.
	 * 
	 *  @param s
	 */
	public void printStackTrace(PrintWriter s) {
		if(wrappedException != null) {
			wrappedException.printStackTrace(s);
		}
		super.printStackTrace(s);
	}
	
	/**
	 * Returns an array containing the stack trace of the wrapped exception first, and the wrapping exception
	 * last.
	 * 
	 * @return A merged stack trace with the wrapped exception on top and this exception at the bottom
	 */
	public StackTraceElement[] getStackTrace() {
		// The wrapped frames come first, then this exception's own frames, concatenated without
		// removing duplicates.
		ArrayList<StackTraceElement> retval = new ArrayList<StackTraceElement>();
		if(wrappedException != null) {
			Collections.addAll(retval, wrappedException.getStackTrace());
		}
		Collections.addAll(retval, super.getStackTrace());
		return retval.toArray(new StackTraceElement[0]);
	}
	
	/**
	 * Compounds the detail message of the wrapped exception and that of this exception.
	 * 
	 * @return The compounded message
	 */
	public String getMessage() {
		// For ("a", e) where e's message is "b", this returns "a, Nested Exception is: b". With no
		// arguments it returns "null, Nested Exception is: <unspecified>".
		StringBuilder sb = new StringBuilder();
		sb.append(", Nested Exception is: ");
		sb.append( 
				message != null ? 
					message : 
					(wrappedException != null ? 
						wrappedException.getMessage() : 
					  "<unspecified>" ) 
				);
		return super.getMessage() + sb.toString();
	}

	/**
	 * Compounds the detail message of the wrapped exception and that of this exception.
	 * 
	 * @return The compounded message
	 */
	public String getLocalizedMessage() {
		StringBuilder sb = new StringBuilder();
		sb.append(", Nested Exception is: ");
		sb.append( 
				message != null ? 
					message : 
					(wrappedException != null ? 
						wrappedException.getLocalizedMessage() : 
					  "<unspecified>" ) 
				);
		return super.getLocalizedMessage() + sb.toString();
	}
	
    
}
