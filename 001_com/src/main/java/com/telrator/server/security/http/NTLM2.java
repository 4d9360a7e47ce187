/*
 * Builds the Base64 NTLM tokens a client sends during a challenge exchange and keeps one client
 * context between the steps. getResponseFor picks the step. With no server message it creates a
 * fresh context and returns that context's first token. With a challenge it gives the decoded
 * challenge to the same context and returns the next token, so a challenge call must follow a
 * first-step call on the same instance.
 */
package com.telrator.server.security.http;

import com.telrator.common.logging.Logger;
import com.telrator.common.security.authentication.ntlm.IClientContext;
import com.telrator.common.security.authentication.ntlm.NTLM;
import com.telrator.common.security.authentication.ntlm.SSPIException;
import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import org.apache.commons.httpclient.auth.AuthenticationException;

final class NTLM2
{
	private final static Logger logger = Logger.getLogger(NTLM2Scheme.class);

	 IClientContext  ctx;

	NTLM2()
	{
		// Native NTLM support is set up for each instance, and the context stays null until the
		// first token is built.
		NTLM.init();
		ctx = null;
	}

	final public String getResponseFor(String message, String username, String password, String host,
	                                   String domain) throws AuthenticationException
	{
		String response = null;
		// A null, empty or blank message such as "  " starts a new exchange.
		if ((message == null) || message.trim().equals(""))
		{
			response = getType1Message(username, password, host, domain);
		} else
		{
			response = getType3Message(username, password, host, domain, message);
		}
		return response;
	}

	public String getType1Message(String username, String password, String host, String domain) throws AuthenticationException
	{
		// a new client context is created for every type 1 message
		try
		{
			ctx = NTLM.createClientContext(username, domain, password);
		}
		catch (SSPIException e)
		{
			throw new AuthenticationException(e.getMessage(), e);
		}

		if (logger.isDebug())
		{
			ctx.hexDump("message 1");
		}
		return Base64.encode(ctx.getToken());
	}

	public String getType3Message(String username, String password, String host, String domain, String message) throws AuthenticationException
	{
		try
		{
			ctx.handshake(Base64.decode(message));
		}
		catch (SSPIException e)
		{
			throw new AuthenticationException(e.getMessage(), e);
		}
		if (logger.isDebug())
		{
			logger.debug("Type 2 Message : " + message);
			ctx.hexDump("message 3");
		}

		return Base64.encode(ctx.getToken());
	}
}
