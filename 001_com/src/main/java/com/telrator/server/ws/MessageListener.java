package com.telrator.server.ws;

/**
 * Single-method callback; implementations receive no message or context.
 */
public interface MessageListener {

	/**
	 * Fired when message has been consumed
	 */
	public void fireMessageConsumed();
}
