package com.telrator.server.security.services;

import com.telrator.common.services.security.SecurityContext;
import com.telrator.server.security.CisIdentity;
import com.telrator.server.session.Session;

/**
 * A plain holder. Changes to it reach the thread only when it is passed to
 * ServerIdentityService.setContext.
 */
public class ServerSecurityContext implements SecurityContext
{
	private Session     session;
	private CisIdentity identity;

	/**
	 * Constructs a ServerSecurityContext with just a session
	 */
	public ServerSecurityContext(Session session)
	{
		// The identity stays null, so installing this context sets a null identity in the thread.
		this.session = session;
	}

	/**
	 * Constructs a ServerSecurityContext with a session and an identity
	 *
	 * @param session
	 * @param identity
	 */
	ServerSecurityContext(Session session, CisIdentity identity)
	{
		this.session = session;
		this.identity = identity;
	}

	Session getSession()
	{
		return session;
	}

	CisIdentity getIdentity()
	{
		return identity;
	}

	void setSession(Session session)
	{
		this.session = session;
	}

	void setIdentity(CisIdentity identity)
	{
		this.identity = identity;
	}

}
