/*
 * Write-side counterpart declared by the ITransportContext setters; each constructor forwards
 * unchanged to SOAMessagingException, which prints the wrapped exception's trace before its own.
 */
package com.telrator.server.soa.runtime.transport;

public class TransportContextWriteException extends SOAMessagingException {

	public TransportContextWriteException(Throwable wrappedException) {
		super(wrappedException);
	}

	public TransportContextWriteException() {
		super();
	}

	public TransportContextWriteException(String message) {
		super(message);
	}

	public TransportContextWriteException(String message,Throwable wrappedException) {
		super(message,wrappedException);
	}

}
