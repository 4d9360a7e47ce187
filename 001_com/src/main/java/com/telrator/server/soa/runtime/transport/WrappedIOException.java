package com.telrator.server.soa.runtime.transport;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;

/**
 * An IOException that can wrap another exception.  The constructor accepts an optional wrapped exception.  The methods
 * are overloaded and if a wrapped exception was provided, that is printed first.
 * 
 *
 */
public class WrappedIOException extends IOException {

	/**
	 * Being an IOException, this can leave methods that declare only IOException. The wrapped
	 * exception is not made the standard cause.
	 */
	private Throwable wrappedException;
	private String message;
	
	/**
	 * Constructs a new {@link WrappedIOException} with the specified wrappedException and no detail message.
	 * 
	 * @param wrappedException
	 */
	public WrappedIOException(Throwable wrappedException) {
		// No message reaches IOException here, so getMessage() starts with "null".
		super();
		this.wrappedException = wrappedException;
		this.message = null;
	}

	/**
	 * Constructs a new {@link WrappedIOException} with no detail message and no wrapped exception.
	 */
	public WrappedIOException() {
		super();
		this.wrappedException = null;
		this.message = null;
	}

	/**
	 * Constructs a new {@link WrappedIOException} with the specified detail message and no wrapped exception.
	 * 
	 * @param message
	 */
	public WrappedIOException(String message) {
		super(message);
		this.wrappedException = null;
		// Only this constructor sets the field; getMessage() then gives "m, Nested Exception is:
		// m".
		this.message = message;
	}

	/**
	 * Constructs a new {@link WrappedIOException} with the specified detail message and a wrapped exception.
	 * 
	 * @param message
	 * @param wrappedException
	 */
	public WrappedIOException(String message,Throwable wrappedException) {
		super(message);
		// Left null so the nested text comes from the wrapped exception.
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
	 * Prints the wrapped exception if one exists, and then prints itself, e.g. {@link WrappedIOException}
	 */
	public void printStackTrace() {
		// The wrapped trace prints before this one, so the outermost exception appears last.
		if(wrappedException != null) {
			wrappedException.printStackTrace();
		}
		super.printStackTrace();
	}
	
	/**
	 * Prints the wrapped exception if one exists, and then prints itself, e.g. {@link WrappedIOException}
	 * 
	 * @param s
	 */
	public void printStackTrace(PrintStream s) {
		if(wrappedException != null) {
			wrappedException.printStackTrace(s);
		}
		super.printStackTrace(s);
	}
	
	/**
	 * Prints the wrapped exception if one exists, and then prints itself, e.g. {@link WrappedIOException}
	 * 
	 * @param s
	 */
	public void printStackTrace(PrintWriter s) {
		if(wrappedException != null) {
			wrappedException.printStackTrace(s);
		}
		super.printStackTrace(s);
	}
	
	/**
	 * Returns an array containing the stack trace of the wrapped exception first, and the wrapping exception
	 * {@link WrappedIOException} last.
	 * 
	 * @return the merged stack trace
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
		// wrapped exception and no field message, the nested part is "<unspecified>".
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
		// Same rule as getMessage(), but takes the wrapped exception's localized message.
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
