/*
 * Callback base class whose requestRemoved hook, given a request id, does nothing.
 */
package com.telrator.server.request;

public class RequestListener {

	public void requestRemoved(long sqlRequestId) {
	}

}
