/*
 * Holds what incoming and outgoing transport messages share: the transport context, which only
 * subclasses assign since no setter exists, and the server session and request, which callers set
 * and read back unchanged.
 */
package com.telrator.server.soa.runtime.transport.jms;

import com.telrator.server.request.Request;
import com.telrator.server.session.Session;
import com.telrator.server.soa.runtime.transport.ITransportContext;
import com.telrator.server.soa.runtime.transport.ITransportMessage;

/**
 * What an incoming and an outgoing message share: their context and the server's session and
 * request.
 */
public abstract class AbstractCompositeMessage<T> implements ITransportMessage<T> {

	/**
	 * Protected and without a setter, so it stays null until a subclass assigns it.
	 */
	protected ITransportContext<T> context;
	private Session session;
	private Request request;

	public Session getCompositeSession() {
		return session;
	}

	public void setCompositeSession(Session session) {
		this.session = session;
	}

	public Request getCompositeRequest() {
		return request;
	}

	public void setCompositeRequest(Request request) {
		this.request = request;
	}

	public ITransportContext<T> getContext() {
		return context;
	}
}
