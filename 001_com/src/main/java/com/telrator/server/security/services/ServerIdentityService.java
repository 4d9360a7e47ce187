package com.telrator.server.security.services;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.services.security.SecurityContext;
import com.telrator.server.security.CisIdentity;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionTlv;

import java.util.Set;

import javax.security.auth.Subject;

public class ServerIdentityService implements IdentityService
{

	/**
	 * Sets the current context in this thread to the supplied context and returns the
	 * previous security context.
	 *
	 * @return the previous security context
	 */
	@Override
	public SecurityContext setContext(SecurityContext sc) throws CompositeRuntimeException
	{
		// Captured before the new state is installed, so the caller can restore it later by
		// passing it back to setContext.
		ServerSecurityContext prev = getCurrentContext();
		ServerSecurityContext ssc = verifyContext(sc);

		SessionTlv.setStateInThread(ssc.getSession(), ssc.getIdentity());

		return (prev);
	}

	/**
	 * Sets the session held by the supplied subject in this thread.
	 *
	 * @return the previous security context, or null if the subject holds no session
	 */
	public SecurityContext beginContext(Subject subject) throws CompositeRuntimeException
	{
		ServerSecurityContext ssc = getCurrentContext();

		Set<Session> sessions = subject.getPrivateCredentials(Session.class);
		if ((sessions == null) || sessions.isEmpty())
		{
			// Returns null here and leaves thread state untouched.
			return (null);
		}

		// When the subject holds several sessions, the one used depends on the set's iteration
		// order. Only the session is changed; the identity in the thread stays as it was.
		Session serverSession = (sessions.toArray(new Session[1]))[0]; // top session
		if (serverSession != null)
		{
			SessionTlv.setSessionInThread(serverSession);
		}

		return (ssc);
	}

	/**
	 * Sets the identity of the supplied userId in this thread and returns the
	 * previous context.
	 *
	 * @return the previous security context
	 */
	@Override
	public SecurityContext beginContext(int userId) throws CompositeRuntimeException
	{
		ServerSecurityContext ssc;

		ssc = new ServerSecurityContext(SessionTlv.getSessionInThread(), SessionTlv.getIdentity());

		// Replaces only the identity; the session in the thread is kept. The returned context
		// holds both the old session and the old identity.
		SessionTlv.setIdentityInThread(new CisIdentity(userId));

		return (ssc);
	}

	/**
	 * Clears the "current" context.
	 */
	@Override
	public void clearCurrentContext() throws CompositeRuntimeException
	{
		SessionTlv.clearThreadState();
	}

	/**
	 * Get the userId within the current context.  This method will return -1
	 * if no identity exists within the current context.
	 */
	@Override
	public int getUserIdInContext() throws CompositeRuntimeException
	{
		CisIdentity identity = SessionTlv.getIdentityInThread(true);
		return (null != identity) ? identity.getUserId() : -1;
	}

	private ServerSecurityContext verifyContext(SecurityContext sc)
	{
		// sc must be a non-null ServerSecurityContext. Any other implementation fails with a
		// ClassCastException.
		return ((ServerSecurityContext) sc);
	}

	/**
	 * Get the "current" context.
	 */
	@Override
	public ServerSecurityContext getCurrentContext() throws CompositeRuntimeException
	{
		// A fresh snapshot on each call. Changing the returned object does not change thread
		// state.
		ServerSecurityContext sc = new ServerSecurityContext(SessionTlv.getSessionInThread(), SessionTlv.getIdentity());

		return (sc);
	}

}
