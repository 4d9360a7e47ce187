/*
 * Abstract base for request handlers. The constructor stores the transport request and response
 * messages, the session and the transaction context in protected fields for subclasses, which do
 * their work in execute. cleanup does nothing here and can be overridden. Implementing
 * WsapiConstants lets subclasses use the path and code constants unqualified.
 */
package com.telrator.server.wsapi;

import com.telrator.common.logging.Logger;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.session.Session;
import com.telrator.server.soa.runtime.transport.IReadOnlyTransportMessage;
import com.telrator.server.soa.runtime.transport.IWritableTransportMessage;

import java.io.IOException;

/**
 * The generalized handler.
 */
public abstract class WsapiHandler implements WsapiConstants {

    /**
     * One package-visible logger shared by every subclass.
     */
    static final Logger logger = Logger.getLogger(WsapiHandler.class);

    protected IReadOnlyTransportMessage request;
    protected IWritableTransportMessage response;
    protected Session session;
    protected TransactionContext tcontext;

    /**
     * No null checks: the fields hold whatever is passed, and only the getters expose them.
     */
    public WsapiHandler(final IReadOnlyTransportMessage request,
			final IWritableTransportMessage response,
			final Session session, final TransactionContext tcontext) {
	this.request = request;
	this.response = response;
	this.session = session;
	this.tcontext = tcontext;
    }

    public IWritableTransportMessage getResponse() {
    	return this.response;
	}

    /** @return the session. */
    public Session getSession() {
        return session;
    }

    /** @return the transaction context. */
    public TransactionContext getTransactionContext() {
        return this.tcontext;
    }

    /** Cleanup method. */
    public void cleanup() throws IOException {
    }

    /** Execute method. */
    public abstract void execute() throws IOException;

}
