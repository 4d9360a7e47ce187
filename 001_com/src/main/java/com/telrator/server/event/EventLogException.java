package com.telrator.server.event;

import com.telrator.common.CompositeException;

/**
 * Main Event Log Exception class
 *
 */
public class EventLogException extends CompositeException {

	/**
	 * Main Event Log Exception class
	 * 
	 * @param moduleName the name of this module (used for exception identification purposes)
	 * @param messageId the id of the message being reported
	 * @param args array of parameters to messages
	 * @param cause this exceptions root cause
	 */
	public EventLogException(String moduleName, int messageId,
			Object[] args, Throwable cause) {
		// Callers in this package pass "eventlog" as the module name; cause is null when there is
		// no underlying exception.
		super(moduleName, messageId, args, cause);
	}
}
