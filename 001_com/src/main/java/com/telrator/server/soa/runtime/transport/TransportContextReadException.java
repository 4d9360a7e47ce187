/*
 * Read-side exception declared by the ITransportContext getters; each constructor passes straight
 * to SOAMessagingException, which builds the compound message and merged stack trace.
 */
package com.telrator.server.soa.runtime.transport;

public class TransportContextReadException extends SOAMessagingException {

	public TransportContextReadException(Throwable wrappedException) {
		super(wrappedException);
	}

	public TransportContextReadException() {
		super();
	}

	public TransportContextReadException(String message) {
		super(message);
	}

	public TransportContextReadException(String message,Throwable wrappedException) {
		super(message,wrappedException);
	}

}
