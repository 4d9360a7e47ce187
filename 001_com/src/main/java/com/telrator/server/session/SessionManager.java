package com.telrator.server.session;

import com.telrator.common.services.SingletonProvider;
import com.telrator.server.repository.User;

import java.util.List;

/**
 * Server-wide registry of client sessions, reached through Provider. Session timeouts here are in
 * seconds; the console and the reaper multiply them by 1000 to get milliseconds. The reaper treats
 * a session timeout of 0 as never expiring.
 */
public interface SessionManager
{
	/**
	 * Shared single instance.
	 */
	public static final SingletonProvider<SessionManager> Provider =
			new SingletonProvider<SessionManager>(SessionManager.class);

	/**
	 * Marks the absence of a session. Session ids are handled as long elsewhere, so this widens to
	 * -1L.
	 */
	public static final int INVALID_SESSION_ID = -1;


    /**
     * Add a listener to the session manager for events removed.
     * @param listener is the listener to add
     */
    public void addSessionListener(SessionListener listener);

    /**
     * Remove a listener to the session manager for events removed.
     * @param listener is the listener to remove
     */
    public void removeSessionListener(SessionListener listener);


	/**
	* End a "client" session.
	*
	* @param sid  The session id to end
	*/
	public void endSession(long sid);

    /**
     * Terminate a session [immediate].
     *
     * @param sid  The session id to end
     */
    public void terminateSession(long sid);

	/**
	* Start a "client" session.
	*
	* @param clienttype  Client type (ADMIN, HELPER, SYSTEM, DATA, etc.)
	* @param user  The user to use
	* @param password  The user password
	* @param domain_id  The domain id to use
	* @param version  The client version
	* @param hostname  The client host name
	* @param timeout  The user specified timeout
	* @param listener  Listener to notify on close
	* @param agentinfo  Info about client
	* @param locale The JRE locale.
	* @param keepAlive true if session is keep alive, false for session that is not.
	* @param allowRunning If true, allow running requests, if false, terminate running requests on session close.
	**/
	public Session startSession(
                int clienttype,
                String user, String password,
                int domain_id, int version, String hostname,
                int timeout, SessionEventListener listener, String agentinfo,
                String locale, Boolean keepAlive, Boolean allowRunning);

    /**
     * Start a "client" session.
     *
     * @param clienttype  Client type (ADMIN, HELPER, SYSTEM, DATA, etc.)
     * @param user  The user to start a session for
     * @param password  The user password
     * @param domainName  The domain name to use
     * @param domain_id  The domain id to use
     * @param version  The client version
     * @param hostname  The client host name
     * @param timeout  The user specified timeout
     * @param listener  Listener to notify on close
     * @param agentinfo  Info about client
     * @param locale The JRE locale.
     * @param keepAlive true if session is keep alive, false for session that is not.
     * @param allowRunning If true, allow running requests, if false, terminate running requests on session close.
     **/
    public Session startSession(
                int clienttype,
                String user, String password, String domainName,
                int domain_id, int version, String hostname,
                int timeout, SessionEventListener listener, String agentinfo,
                String locale, Boolean keepAlive, Boolean allowRunning);

    /**
     * Start a "client" session.
     *
     * @param user  The user to start a session for (can be null for default)
     * @param clienttype  Client type (ADMIN, HELPER, SYSTEM, DATA, etc.)
     * @param version  The client version
     * @param userName  The user name
     * @param domainId  The domain id to use
     * @param listener  Listener to notify on close
     * @param hostname  The client host name
     **/
    public Session startSession(
                User user, int clienttype, int version,
                String userName, int domainId,
                SessionEventListener listener, String hostname);

    /**
     * Start a "client" session.
     *
     * @param user  The user to start a session for (can be null for default)
     * @param clienttype  Client type (ADMIN, HELPER, SYSTEM, DATA, etc.)
     * @param version  The client version
     * @param hostname  The client host name
     * @param timeout  The user specified timeout
     * @param listener  Listener to notify on close
     * @param agentinfo  Info about client
     * @param locale The JRE Locale.
     * @param keepAlive true if session is keep alive, false for session that is not.
     * @param allowRunning If true, allow running requests, if false, terminate running requests on session close.
     **/
    public Session startSession(
                User user, int clienttype, int version, String hostname,
                int timeout, SessionEventListener listener, String agentinfo,
                String locale, Boolean keepAlive, Boolean allowRunning);

    /**
     * Start a "client" session.
     *
     * @param user  The user to start a session for (can be null for default)
     * @param password The user password
     * @param clienttype  Client type (ADMIN, HELPER, SYSTEM, DATA, etc.)
     * @param version  The client version
     * @param hostname  The client host name
     * @param timeout  The user specified timeout
     * @param listener  Listener to notify on close
     * @param agentinfo  Info about client
     * @param locale The JRE Locale.
     * @param keepAlive true if session is keep alive, false for session that is not.
     * @param allowRunning If true, allow running requests, if false, terminate running requests on session close.
     **/
    public Session startSession(
                User user, String password, int clienttype, int version,
                String hostname, int timeout, SessionEventListener listener, String agentinfo,
                String locale, Boolean keepAlive, Boolean allowRunning);


	/**
	* Terminate 'isolated' sessions:  helper sessions and no session allows
	* other sessions open.  If all sessions are permitted, does nothing.
	*/
	public void terminateAllSessions();


    /**
     * Terminate sessions that are marked "do not keep".
     *
     */
    public void terminateNonKeepSessions();


    /**
    * Terminate sessions owned by the given user if those sessions are non-active
    **/
    public void terminateUserSessions(int user_id);


	/**
	 * The sessions the console lists and the reaper scans. The reaper removes entries from the
	 * returned list while it scans.
	 */
	public List<Session> getSessions();

    public List<Session> getAllSessions();

	/**
	 * SessionConsole treats a null result as no such session and skips that id.
	 */
	public Session getSession(final long sessionId);

	public Session getSession(final String sessionId);


	/**
	* Create an administrative session.  Administrator sessions are not counted.
	* (Note: Multiple sessions are allowed).
	**/
	public Session createAdminSession();

	public Session getSystemSession();

	/**
	 * Shown by the console as the active session count.
	 */
	public int getNumActiveSessions();

	/**
	 * Shown by the console as the total session count: every session since server start, not only
	 * the current ones.
	 */
	public int getNumSessionsSinceServerStart();


	public void purgeCompletedSessions();


	/**
	* Return true if can accept new sessions.
	**/
	public boolean canAcceptSessions();

	/**
	* Wait for the server to be prepared to start accepting new sessions.
	* This method blocks until restart has been completed.
	*/
	public void waitForAcceptSessions();


	/**
	* Wait for the service to be prepared to start accepting new REST API sessions.
	* This method blocks until restart has been completed and the server is beyond
	* the 'panic run level'.
	**/
	public void waitForAcceptWebApiSessions();

	/**
	* Return the default idle-time for sessions.  The return time is in seconds.
	**/
	public int getDefaultTimeout();

	/**
	* Dump info to log.
	**/
	public void dump();

}
