/*
 * Resolves a data source by path, authenticates the caller by user name and password or by a
 * supplied identity, and then starts a server session that is wrapped in a CsSession. In global
 * test mode the user must also hold an extra effective right. Each call opens its own read-only
 * repository connection and closes it in the finally block, whether the start succeeds or throws.
 * ServerSessionEventListener passes server close events on to the caller's CsSessionEventListener.
 * It holds back a close that arrives before the CsSession has been attached.
 */
package com.telrator.server.dbchannel;

import com.telrator.common.repository.Path;
import com.telrator.common.security.CompositeSecurityException;
import com.telrator.server.dbchannel.resources.DbChannelMessageKeys;
import com.telrator.server.module.DbChannelModule;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.User;
import com.telrator.server.security.AuthenticationManager;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.server.security.authenticator.AuthIdentity;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionEventListener;
import com.telrator.server.session.SessionManager;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Locale;

public class CsSessionManager implements DbChannelMessageKeys {
	private DbChannelModule channelModule;
    public CsSessionManager(DbChannelModule channelModule) {
		this.channelModule = channelModule;
	}

	public DbChannelModule getChannelModule() {
		return channelModule;
	}

	public CsSession startSession(String sessionId, String hostName, String userName, String password, String domain,
			String loggedInUserName, String dataSource, String tracePerf, String testMode, int txnFlags,
			int expireTimeout, CsSessionEventListener listener, Locale locale, String sessionToken, String clientType,
			String registerOutputCursors, String caseSensitive, String ignoreTrailingSpaces, InetAddress inetAddress, AuthIdentity identity)
			throws CompositeSecurityException {
		RepositoryManager repoMgr = RepositoryManager.Provider.getInstance();
		// This connection is used for the resource lookups, authentication and the authorization
		// check, and is released at the end of the method.
		RepositoryConnection rconn = repoMgr.getReadOnlyConnection();
		try {
			// The data source is first tried as a path exactly as given. If nothing is found
			// there, the name is looked up under the databases folder; for example, "orders"
			// becomes "/services/databases/orders".
			Resource resource = rconn.getResource(new Path(dataSource), (short) 8);
			if (resource == null) {
				String dsPath = "/services/databases/" + dataSource;
				resource = rconn.getResource(new Path(dsPath), (short) 8, false);
			}
			// Neither lookup found a resource, so the exception carries the name as the caller
			// passed it.
			if (resource == null)
				throw new DbchannelRuntimeException("1918013", dataSource);

			int dataSourceIdSansTestMode = resource.getId();
			// In global test mode the server session is given -1 as its data source id, but the
			// CsSession built below still receives the real id.
			int dataSourceId = (CsConfig.isGlobalTestMode(testMode)) ? -1 : dataSourceIdSansTestMode;
			User user = null;
			// These properties go to the authenticator. inetAddress must be non-null, because
			// getHostAddress is called on it here.
			HashMap properties = new HashMap();
			properties.put("hostName", hostName);
			properties.put("clientType", clientType);
			properties.put("ipAddress", inetAddress.getHostAddress());
			// Without an identity, a null or empty user name or password is rejected before
			// authentication runs, wrapped in a CompositeSecurityException.
			if (identity == null) {
				if (userName == null || userName.equals(""))
					throw new CompositeSecurityException(new DbchannelRuntimeException("1918033"));
				if (password == null || password.equals(""))
					throw new CompositeSecurityException(new DbchannelRuntimeException("1918034"));

				user = AuthenticationManager.Provider.getInstance().authenticate(rconn, userName, domain, password,
						properties, null);
			} else {
				user = AuthenticationManager.Provider.getInstance().authenticate(rconn, identity, properties);
			}
			// Test mode adds an authorization check on top of authentication; the error raised on
			// failure carries the user's name.
			if (CsConfig.isGlobalTestMode(testMode)) {
				AuthorizationManager authzMgr = AuthorizationManager.Provider.getInstance();
				if (!authzMgr.hasEffectiveRight(rconn, user, 1))
					throw new CompositeSecurityException(
							new DbchannelRuntimeException("1918035", user.getName()));
			}

			ServerSessionEventListener serverListener = new ServerSessionEventListener(listener);
			// The two flags are tri-state. Null stays null, and anything else becomes true only
			// for "true" in any case, so "TRUE" gives true and "yes" gives false.
			Session serverSession = SessionManager.Provider.getInstance().startSession(user, loggedInUserName,
					Session.getClientType(clientType), dataSourceId, hostName, expireTimeout, serverListener,
					sessionToken, password, (caseSensitive != null ? (caseSensitive.equalsIgnoreCase("true")): null), (ignoreTrailingSpaces != null ? (ignoreTrailingSpaces.equalsIgnoreCase("true")): null));
			// A null session from the session manager is turned into a channel exception here, so
			// a CsSession is never built around null.
			if (serverSession == null)
				throw new DbchannelRuntimeException("1918051");
			serverSession.setSessionName(clientType);
			// Performance tracing is on for any non-null value other than exactly "off". Output
			// cursors are registered only for "true", ignoring case.
			CsSession session = new CsSession(sessionId, serverSession, dataSourceIdSansTestMode, tracePerf != null
					&& !tracePerf.equals("off"), testMode, txnFlags, locale,
					registerOutputCursors != null && registerOutputCursors.equalsIgnoreCase("true"));
			// The listener is built before the CsSession exists. A close event arriving before
			// this line is held and forwarded once the session is set.
			serverListener.setSession(session);
			return session;
		} finally {
			// The argument true is passed on every exit, whether the method returns or throws.
			rconn.close(true);
		}
	}

	
	/**
	 * Adapts server session close events to a CsSessionEventListener and covers the gap before the
	 * CsSession exists.
	 */
	static class ServerSessionEventListener implements SessionEventListener {
		private CsSession session;
		/**
		 * Set when closeSession runs before setSession, so that setSession delivers the close
		 * later.
		 */
		private boolean closePending;
		private CsSessionEventListener listener;

		public ServerSessionEventListener(CsSessionEventListener listener) {
			this.listener = listener;
		}

		@Override
		public boolean closeSession(Session serverSession) {
			CsSession s;
			// The null check and the read of session share the monitor with setSession, so a close
			// that races with setSession is forwarded exactly once, by one side or the other.
			synchronized (this) {
				if (session == null) {
					closePending = true;
					// The close is only deferred here, yet true is reported to the server session.
					return true;
				}
				s = session;
			}
			// The listener is called outside the lock, so its work does not hold this object's
			// monitor.
			return listener.closeSession(s);
		}

		public void setSession(CsSession session) {
			boolean pending;
			synchronized (this) {
				this.session = session;
				// The flag is read under the same lock that publishes the session, which pairs
				// with the check in closeSession.
				pending = closePending;
			}
			// The listener's return value is ignored for a deferred close.
			if (pending)
				listener.closeSession(session);
		}
	}

	/**
	 * Closes the wrapped server session with the normal-close reason.
	 */
	public void endSession(CsSession session) {
		session.getServerSession().close(Session.REASON_CLOSED);
	}

}
