package com.telrator.server.soa.runtime.transport;

import com.telrator.server.request.Request;
import com.telrator.server.session.Session;

import java.io.IOException;

/**
 * The base class for all TransportMessages, i.e. base class for ReadOnly, e.g. inbound/external transport messages,
 * as well as writable messages, which represent responses and outbound messages.
 * 
 *
 */
public interface ITransportMessage<D> {
	
	/**
	 * Return the composite session.
	 * 
	 * @return
	 */
	public Session getCompositeSession();
	
	/**
	 * Set the composite session.
	 * 
	 * @param session
	 */
	public void setCompositeSession(Session session);

	/**
	 * Return the composite request.
	 * 
	 * @return
	 */
	public Request getCompositeRequest();
	
	/**
	 * Set the composite request.
	 * 
	 * @param request
	 */
	public void setCompositeRequest(Request request);

	/**
	 * Closes the message, i.e. performing any necessary resource disposal
	 * It is callers responsibility to call this
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException;

	/**
	 * Returns the Context for this ITransportMessage
	 * 
	 * @return
	 */
	public ITransportContext<D> getContext();
}
