/*
 * Tracks the server's client sessions from login to removal: startSession builds a Session and
 * registers it under both its numeric id and its token, while endSession and terminateSession move
 * it to a bounded queue of finished sessions. Listeners are told of each removal. The
 * finished-session queue is trimmed by age and by count whenever sessions end or are listed.
 * initialize must run once to register the manager, start the reaper runnable, hook repository
 * change events, and start a low-priority checker that reports sessions still open after a
 * configured number of minutes. Sessions are read and changed from many threads, so the
 * collections are concurrent and the id counter is only advanced under the instance lock.
 */
package com.telrator.server.session;

import com.telrator.common.api.AttributeList;
import com.telrator.common.config.ConfigValue;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.thread.CompositeRunnable;
import com.telrator.common.thread.ThreadPool;
import com.telrator.server.common.thread.ServerCheckingThread;
import com.telrator.server.license.LicenseManager;
import com.telrator.server.module.SessionModule;
import com.telrator.server.repository.Repository;
import com.telrator.server.repository.RepositoryChangeListener;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.User;
import com.telrator.server.services.event.ServerEvents;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Appender;

public final class DefaultSessionManager
    implements SessionManager
{
    /**
     * The logger is keyed on the SessionManager interface class, not on this implementation.
     */
    private static Logger logger = Logger.getLogger(SessionManager.class);

    /**
     * Volatile so the double-checked creation in getSystemSession publishes the finished reference
     * to other threads.
     */
    private volatile Session systemSession;
    private final SessionModule module;
    /**
     * Live sessions by id; sessionTokenMap must always hold the same sessions keyed by token, so
     * every put and remove here is paired with one there.
     */
    private final ConcurrentMap<Long, Session> activeSessions = new ConcurrentHashMap<Long, Session>();
    /**
     * Finished sessions in the order they ended, oldest at the head; purgeOldDeadSessions depends
     * on that order to stop at the first recent entry.
     */
    private final ConcurrentLinkedQueue<Session> deadSessions = new ConcurrentLinkedQueue<Session>();
    /**
     * Pending run-time checks in the order trackStaleSession added them; the checker thread only
     * ever looks at the head.
     */
    private final Queue<CheckedSession> staleSessions = new ConcurrentLinkedQueue<CheckedSession>();
    /**
     * Token to id, used by getSession(String); it only holds tokens of active sessions, because
     * both end paths remove the token.
     */
    private final Map<String, Long> sessionTokenMap = new ConcurrentHashMap<String, Long>();
    private final CompositeRunnable sessionReaperRunnable;
    private final List<SessionListener> listeners = new CopyOnWriteArrayList<SessionListener>();
    /**
     * A SecureRandom, so the random parts of session ids are hard to predict.
     */
    private final Random random = new SecureRandom();
    /**
     * Only changed inside the synchronized generateId, which keeps each call's increment whole.
     */
    private long counter = 1000;
    private final AtomicInteger totalSessions = new AtomicInteger(0);


    /**
     * Minutes a session may run before it is reported as long-running; 0 or less turns the check
     * off.
     */
    private static final ConfigValue inactiveMinutesConfig;
	static
	{
		inactiveMinutesConfig = ConfigValue.get("/server/event/generation/sessions/sessionRunMinutes");
	}
	
	/**
	 * Width of the random low offset, and also the step of the counter, so the counter part never
	 * collides with the offset part.
	 */
	private static final int RANGE = 1000;

	/**
	 * Generates the next session ID
	 * 
	 * @return the generated session id
	 */
    private synchronized long generateId() {
        // Random offset from 0 to 999 that is added to the counter in the low bits.
        int next = random.nextInt(RANGE);
        // Put a random value into the high word and a random offset into the low word.
        long  rand = ((long) random.nextInt(Integer.MAX_VALUE) << 32) + next;

        // Stepping by RANGE means the counter plus an offset below RANGE stays in its own block;
        // for example, the first call moves the counter from 1000 to 2000.
        counter += RANGE;

        // Worked example: with a high random value of 7 and an offset of 5 on the first call, the
        // result is 7 * 2^32 + 2000 + 5, that is, 7 * 2^32 + 2005.
        return counter + rand;
    }
	

    //////////////////////////////////////////////////////////////////////////

    /**
     * Construct a new manager with the specified module.
     * @param sessionModule The configuration object for the module
     */
    public DefaultSessionManager(SessionModule sessionModule)
    {
        // The module both gates session start-up through its wait methods and supplies the module
        // manager passed to each new Session.
        module = sessionModule;

        // The reaper is only created here and is not started until initialize submits it to the
        // thread pool.
        sessionReaperRunnable = new SessionReaperThread(this);
    }


    //////////////////////////////////////////////////////////////////////////

    /**
     * Initialize the manager, registering itself and starting the session
     * reaper thread. Attaches a change listener for the "user deleted" message.
     */
    public void initialize()
    {
        // Registration comes first, so code that looks the manager up through its provider finds
        // it before any background work begins.
        SessionManager.Provider.register(this);
        ThreadPool.getInstance().runJob(sessionReaperRunnable);

        // Attach a user change listener so we can kill sessions when a user is blown away.
        Repository repo = RepositoryManager.Provider.getInstance().getRepository();
        // Terminates the sessions of every id in the event's id array, whatever the event codes
        // are.
        RepositoryChangeListener listener = new RepositoryChangeListener() {
            @Override
            public void changeEvent(short[] events, int[] ids, RepositoryConnection before, RepositoryConnection after, AttributeList configAttributes) {
                for (int id: ids) {
                    terminateUserSessions(id);
                }
            }
        };
        // Registers the listener with these numeric arguments and the tag "SessionManager"; the
        // arguments are passed straight to the repository as they stand.
        repo.registerChangeListener(listener
                , (short) 32003
                , (short) 32100
                , 32
                , "SessionManager");

        // Set up the log4j appenders for the Session logger:
        // attach the SESSION appender to the com and org loggers.
        Appender appender = org.apache.log4j.Logger.getLogger("extra").getAppender("SESSION");
        // Sends everything logged under the com and org logger trees to the appender named
        // SESSION, which is taken from the "extra" logger.
        org.apache.log4j.Logger.getLogger("com").addAppender(appender);
        org.apache.log4j.Logger.getLogger("org").addAppender(appender);
        
        // The checker always runs in the thread pool but only acts when enabled, so turning the
        // config on later through the property listener takes effect without a restart.
        if (inactiveMinutesConfig.getInt() > 0)
        	staleCheckingThread.setEnabled(true);
        ThreadPool.runMinimalPriorityJob(staleCheckingThread);

        // Keeps the checker's enabled flag in line with later config changes, so the setting can
        // change at run time.
        PropertyChangeListener changeListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				String propName = evt.getPropertyName();
				if ("/server/event/generation/sessions/sessionRunMinutes".equals(propName)) {
					// The new value is unboxed as an Integer; a value of 0 or less disables the
					// checker, and any positive value enables it.
					int i = (Integer) evt.getNewValue();
					staleCheckingThread.setEnabled(i > 0);
				}
			}
        };
        NewConfig.addPropertyChangeListener(changeListener);
    }


    //////////////////////////////////////////////////////////////////////////

    /**
     * Adds a SessionListener.
     * @param listener add the listener that should receive event
     *        notifications. Cannot be {@code null}.
     */
    @Override
    public void addSessionListener(SessionListener listener)
    {
        // A null listener is refused at once, so fireSessionRemoved never has to check for null.
        if (listener == null) {
            throw new NullPointerException();
        }        
        listeners.add(listener);
    }


    /**
     * Removes a SessionListener.
     * @param listener remove the listener that should receive event
     *        notifications. May be {@code null}, in which case the call
     *        is silently ignored.
     */
    @Override
    public void removeSessionListener(SessionListener listener)
    {
        // Unlike addSessionListener, a null here is quietly ignored.
        if (listener == null) {
            return;
        }        
        listeners.remove(listener);
    }


    private void fireSessionRemoved(long sessionId)
    {
        // The copy-on-write list lets listeners be added or removed while this loop runs without a
        // concurrent-modification failure.
        for (SessionListener listener: listeners) {
            listener.sessionRemoved(sessionId);
        }
    }


    //////////////////////////////////////////////////////////////////////////

    /*
     * Remove the session from the manager upon closure.
     */
    @Override
    public void endSession(long sessionId)
    {
        // An id that is unknown, or that has already ended, is only logged as a warning and
        // changes nothing.
        Session session = activeSessions.get(sessionId);
        if (session == null) {
            if (logger.isWarn()) {
                logger.warn("security", 1900160
                        , new Object[] { "Invalid session " + sessionId + " cannot be closed." }
                        , null );
            }
            return;
        }

        // Removing the token as well makes the ended session unreachable through
        // getSession(String), though getSession(long) can still find it in the dead queue until it
        // is purged.
        activeSessions.remove(sessionId);
        sessionTokenMap.remove(session.getSessionToken());
        deadSessions.add(session);
        purgeOldDeadSessions();

        // Listeners are notified only after the session has left the active maps, so a lookup from
        // a listener will not return it as live.
        fireSessionRemoved(sessionId);

        if (logger.isDebug())
        {
            logger.debug( "Ended session " + sessionId + " for userName=\"" + session.getUserName()
                            + "\" domainName=\"" + session.getDomainName() + "\" hostName=\""
                            + session.getHostName() + "\" ip=\"" + session.getIpAddress()+ "\"." );
        }

        // The end event carries the user id, which the terminate event below does not.
        ServerEvents.logSessionEnd( session.getEventId(), sessionId,
                                    session.getUserId(), session.getUserName(),
                                    session.getDomainName(),
                                    session.getHostName(), session.getIpAddress(),
                                    Session.CLIENT_TYPES[session.getClientType()]);
    }


    /*
     * Terminate a session and remove it from the manager.
     */
    @Override
    public void terminateSession(long sessionId)
    {
        // Same lookup and warning as endSession, so terminating an unknown or already ended id
        // does nothing.
        Session session = activeSessions.get(sessionId);
        if (session == null) {
            if (logger.isWarn()) {
                logger.warn("security", 1900160
                        , new Object[] { "Invalid session " + sessionId + " cannot be terminated." }
                        , null );
            }
            return;
        }

        // The bookkeeping matches endSession; the differences are that the Logger's session
        // thread-local is cleared and a terminate event is written instead of an end event.
        activeSessions.remove(sessionId);
        sessionTokenMap.remove(session.getSessionToken());
        deadSessions.add(session);
        purgeOldDeadSessions();

        // Now remove this session from the Logger thread local
        Logger.clearSessionTL();

        // Listeners cannot tell a terminate from an end; both arrive as sessionRemoved.
        fireSessionRemoved(sessionId);

        if (logger.isDebug())
        {
            logger.debug( "Terminated session " + sessionId + " for userName=\"" + session.getUserName()
                            + "\" domainName=\"" + session.getDomainName() + "\" hostName=\""
                            + session.getHostName() + "\" ip=\"" + session.getIpAddress()+ "\"." );
        }

        // The terminate event has no user id argument, unlike logSessionEnd.
        ServerEvents.logSessionTerminate(session.getEventId(), sessionId,
                                         session.getUserName(), session.getDomainName(),
                                         session.getHostName(), session.getIpAddress(),
                                         Session.CLIENT_TYPES[session.getClientType()]);
    }



    //////////////////////////////////////////////////////////////////////////


    @Override
    public Session startSession(User user, int clientType, int dataSourceId, String hostname, int timeout, SessionEventListener listener, String sessionPassword)
    {
        // Passes null for both the license token and the logged-in user name, and null for both
        // matching flags.
        return startSession(user, clientType, dataSourceId, hostname, timeout, listener, null, sessionPassword, null, null);
    }


    @Override
    public Session startSession(int userId, String userName, String userDomainName, int clientType,
                                int dataSourceId, String hostname, int timeout, SessionEventListener listener, String sessionPassword, String licenseToken,
                                Boolean caseSensitive, Boolean ignoreTrailingSpaces)
    {
        // Fills loggedInUserName with null and hands everything else on to the main overload
        // unchanged.
        return startSession(userId, userName, userDomainName, null, clientType, dataSourceId, hostname, timeout, listener, sessionPassword, licenseToken,
                            caseSensitive, ignoreTrailingSpaces);
    }


    /**
     * startSession() actually creates the new session.
     */
    @Override
    public Session startSession(int userId, String userName, String userDomainName, String loggedInUserName,
                                int clientType, int dataSourceId, String hostname, int timeout,
                                SessionEventListener listener, String sessionPassword, String licenseToken, Boolean caseSensitive, Boolean ignoreTrailingSpaces)
    {
        // The module is final and set in the constructor, so this only fires when the manager was
        // built with a null module.
        if (module == null) {
            throw new IllegalStateException("Session Manager not initialized yet");
        }

        // Type 4 sessions, which are the type createAdminSession and getSystemSession use, skip
        // the wait; other callers block until the module accepts admin sessions (user id -1973) or
        // regular sessions.
        if (clientType != 4)
        {
            if (userId == -1973) {
                module.waitForAcceptAdminSessions();
            }
            else {
                module.waitForAcceptRegularSessions();
            }
        }


        //
        // Step 1: Generate a session id, unique across the server instance.
        //
        long sessionId = generateId();

        if (logger.isDebug())
        {
            logger.debug( "userName=\"" + userName + "\" domainName=\"" + userDomainName
                            + "\" starting session " + sessionId + " on host=\""
                            + hostname + "\" type=\"" + Session.CLIENT_TYPES[clientType] + "\"." );
        }

        //
        // Step 1b: Reject sessions for the dynamic domain unless the
        // client type is one of the allowed ones.
        //
        if (userDomainName.equals("dynamic"))
        {
            // Applies only when the domain name is exactly "dynamic"; userDomainName must not be
            // null here, because equals is called on it.
            switch(clientType) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 6:
                case 7:
                    break;
                // Client type 5, any type of 8 or more, and any negative type are refused here
                // with a null return instead of a session.
                default:
                    logger.log("Users in the dynamic domain cannot log in using Composite tools");
                    return null;
            }
        }

        //
        // Step 2: If trial edition, ensure that we are under the session limit.
        //
        int maxSessions = ((LicenseManager)LicenseManager.Provider.getInstance()).getSessionLimit();
        // A limit of 0 or less means there is no cap, and the whole check is skipped.
        if (maxSessions > 0)
        {
            if (logger.isDebug()) {
                logger.debug("Trial edition enabled.");
            }

            // Types 4 and 5 are never limited; for other types every existing session except those
            // of type 4 counts toward the cap.
            if (clientType != 4 &&
                clientType != 5)
            {
                int connections = 0;
                List<Session> sessions = getSessions();
                if (logger.isDebug())
                {
                    logger.debug( "Enforce max session count=" + maxSessions
                                    + " sessions=" + sessions );
                }

                for (Session session : sessions)
                {
                    // Existing type 4 sessions are left out of the count, so admin and system
                    // sessions never use up the limit.
                    if (session.getClientType() == 4) {
                        continue;
                    }

                    ++connections;
                    // Rejects as soon as the count reaches the limit; with a limit of 3 and three
                    // counted sessions the new one gets null, but with two counted it goes on.
                    if (connections == maxSessions) {
                        ((IdentityService)IdentityService.Provider.getInstance()).beginContext(userId);
                        ServerEvents.logSessionMaxConnectionsExhaust(userName, userDomainName, hostname,
                                    maxSessions);
                        return null;
                    }
                }
            }
        }

        //
        // Step 3: Get the IP address from the host name.
        //
        String ipAddress;
        try {
            // Resolves the caller's host name, which may block on a name lookup; any failure,
            // including a null or unknown host, leaves the address as "unknown".
            ipAddress = InetAddress.getByName(hostname).getHostAddress();
        }
        catch (Exception e)
        {
            // The session still starts when the lookup fails; only the recorded address is a
            // placeholder.
            ipAddress = "unknown";
            logger.warn(e.toString());
            logger.warn("Defaulting ip address for host " + hostname
                        + " to \"" + ipAddress + "\"" );
        }

        //
        // Step 4: Log the Session Start event.
        //
        long eventId = ServerEvents.logSessionStart(sessionId, userId, userName, userDomainName, hostname,
                                    ipAddress, Session.CLIENT_TYPES[clientType]);

        //
        // Step 5: Create the session and add the session to our list.
        //
        Session session = new Session( module.getModuleManager(), this, sessionId, eventId, userId, userName,
                                       userDomainName, loggedInUserName, clientType, dataSourceId,
                                       hostname, timeout, listener, sessionPassword, SessionTlv.getPreSessionSubject());
        session.setLicenseToken(licenseToken);
        session.setCaseSensitive(caseSensitive);
        session.setIgnoreTrailingSpaces(ignoreTrailingSpaces);
        
        // Both maps are filled before the session is returned, so getSession by id or by token
        // finds it at once.
        activeSessions.put(session.getId(), session);
        sessionTokenMap.put(session.getSessionToken(), session.getId());

        totalSessions.incrementAndGet();

        // Clears the thread-local subject and login modules after they have been moved into the
        // session, so a later session started on the same thread does not inherit them.
        SessionTlv.clearPreSessionSubject();
        session.setLoginModules(SessionTlv.getInSessionLoginModules());
        SessionTlv.clearPreSessionLoginModules();
        session.setChannelProperties(SessionTlv.getPreSessionProperties());

        //
        // Step 6: Watch for sessions that run too long (not for the system session)
        //
        if (userId != -1974) trackStaleSession(session, userName, userDomainName, hostname);

        // Returns the live session; the other return paths above give null when the dynamic-domain
        // rule or the session limit refuses the start.
        return session;
    }


    @Override
    public Session startSession(User user, int clientType, int dataSourceId, String hostname, int timeout, SessionEventListener listener, String licenseToken, String sessionPassword, Boolean caseSensitive, Boolean ignoreTrailingSpaces)
    {
        // Unpacks the User into id, name and domain name; user and its domain must be non-null.
        return startSession( user.getId(), user.getName(),
                             user.getDomain().getName(),
                             clientType,
                             dataSourceId, hostname, timeout, listener, sessionPassword, licenseToken,
                             caseSensitive, ignoreTrailingSpaces);
    }

    @Override
    public Session startSession(User user, String loggedInUserName, int clientType, int dataSourceId, String hostname, int timeout, SessionEventListener listener, String licenseToken, String sessionPassword, Boolean caseSensitive, Boolean ignoreTrailingSpaces)
    {
        // Same as the overload above but keeps the given logged-in user name instead of passing
        // null.
        return startSession( user.getId(), user.getName(),
                             user.getDomain().getName(),
                             loggedInUserName,
                             clientType,
                             dataSourceId, hostname, timeout, listener, sessionPassword, licenseToken,
                             caseSensitive, ignoreTrailingSpaces);
    }


    //////////////////////////////////////////////////////////////////////////

    /**
     * Request all sessions that are running to be terminated.
     */
    @Override
    public void terminateAllSessions()
    {
        int numClosed = 0;
        // The concurrent map's view may be changed while looping, for example by sessions removing
        // themselves as they close, without a concurrent-modification failure.
        for (Session s : activeSessions.values())
        {
            terminateSession(  s );
            ++numClosed;
        }

        if (numClosed > 0) {
            logger.info("Closed " + numClosed + " remaining sessions.");
        }
    }


    /**
     * Request all sessions that are not flagged to be kept
     * to be terminated.
     */
    @Override
    public void terminateNonKeepSessions()
    {
        int numClosed = 0;
        for (Session s : activeSessions.values())
        {
            // Sessions whose keep() is true survive; the count only includes sessions asked to
            // close.
            if ( ! s.keep() )
            {
                terminateSession(  s );
                ++numClosed;
            }
        }

        if (numClosed > 0) {
            logger.info("Closed " + numClosed + " sessions.");
        }
    }

    /*
     * Terminate all sessions for the user who was deleted.
     */
    @Override
    public void terminateUserSessions(int id)
    {
        int numClosed = 0;
        for (Session s : activeSessions.values())
        {
            // Matches on the numeric user id; this is the method the repository listener calls for
            // each id in an event.
            if (s.getUserId() == id)
            {
                terminateSession(s);
                ++numClosed;
            }
        }

        if (numClosed > 0) {
            logger.info("Closed " + numClosed + " sessions for user who was deleted.");
        }
    }

    private void terminateSession(Session s) {
        // Closes through the Session with the terminated reason; a failure is swallowed and only
        // logged at debug level, so one bad session does not stop a bulk loop.
        try {
            s.close(Session.REASON_TERMINATED);
        }
        catch (Exception ex) {
            if (logger.isDebug()) {
                logger.debug("Error terminating session", ex);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////

    @Override
    public List<Session> getSessions()
    {
        // Opportunistically purge old sessions now.
        purgeOldDeadSessions();

        // Returns a fresh snapshot list, so callers may change it without touching the live map.
        return new ArrayList<Session>(activeSessions.values());
    }

    @Override
    public List<Session> getAllSessions()
    {
        // Opportunistically purge old sessions now.
        purgeOldDeadSessions();

        // Active sessions come first and finished sessions, oldest first, after them.
        List<Session> allSessions = new ArrayList<Session>(activeSessions.size());
        allSessions.addAll(activeSessions.values());
        allSessions.addAll(deadSessions);
        return allSessions;
    }

    @Override
    public Session getSession(long sessionId)
    {
        Session s;
        if (logger.isDebug())
        {
            logger.debug( "Searching for session " + sessionId + "." );
        }

        // Active sessions are checked first; only on a miss is the finished queue searched in a
        // linear scan.
        s = activeSessions.get(sessionId);
        if (s != null) {
            return s;
        }

        // Finished sessions stay findable by id until purgeOldDeadSessions or
        // purgeCompletedSessions removes them.
        for (Session deadSession: deadSessions)
        {
            if (deadSession.getId() == sessionId) {
                return deadSession;
            }
        }
        return null;
    }

    @Override
    public Session getSession(String sessionToken)
    {
        if (logger.isDebug()) {
            logger.debug("searching for session with token=\"" + sessionToken + "\".");
        }

        // A token only finds an active session; once the session ends the token is gone and null
        // is returned.
        Long sessionId = sessionTokenMap.get(sessionToken);
        if (sessionId == null) {
            if (logger.isDebug()) {
                logger.debug("No session associated with token=\"" + sessionToken + "\".");
            }
            return null;
        }

        // Can still return null if the session was removed between the two lookups.
        return activeSessions.get(sessionId);
    }

    @Override
    public Session createAdminSession()
    {
        // Each call starts a brand new type 4 session with user id -1973, and it is also put on
        // the long-running check.
        return startSession(-1973, "admin", "composite", 4, -1,
                            "localhost", 0, null, null, null, null, null);
    }

    @Override
    public Session getSystemSession()
    {
        // Double-checked locking: the unlocked read avoids taking the lock once the session
        // exists, and the second check inside the lock stops two threads from both creating one.
        if (systemSession == null)
        {
            synchronized(this)
            {
                // User id -1974 is also the id startSession uses to skip the long-running check,
                // so the system session is never reported.
                if (systemSession == null)
                {
                    systemSession = startSession(-1974, "system", "composite",
                                                 4, -1, "localhost",
                                                 0, null, null, null, null, null);
                }
            }
        }

        return systemSession;
    }

    @Override
    public int getNumActiveSessions()
    {
        // Counts live sessions only, not finished ones still held in the dead queue.
        return activeSessions.size();
    }

    @Override
    public int getNumSessionsSinceServerStart()
    {
        // Only goes up, once per successful startSession; it is never lowered when sessions end.
        return totalSessions.get();
    }

    private void purgeOldDeadSessions()
    {
        //=== Dead Sessions Tracking Control
        int deadPurgeInterval = NewConfig.getInteger("/server/processing/sessions/sessionPurgePeriod") * 60 * 1000;   // in ms.
        // Example: a period of 10 minutes gives 600000 ms, so any session that ended more than 10
        // minutes ago is dropped.
        long trimTime = System.currentTimeMillis() - deadPurgeInterval;

        Iterator<Session> iter = deadSessions.iterator();
        while (iter.hasNext()) {
            Session session = iter.next();

            // Stops at the first session that ended recently enough, relying on the queue being in
            // end order, so this step costs little when nothing is old.
            if (session.getEndTime() >= trimTime) {
                break;
            }
            iter.remove();
        }

        // Then caps the count: with 105 held and a maximum of 100, the five oldest are polled;
        // with fewer than the maximum the difference is negative and the loop does not run.
        long deadPurgeMaxSize = NewConfig.getInteger("/server/processing/sessions/maxSessionsTracked");

        for (long num2Delete = deadSessions.size() - deadPurgeMaxSize ; num2Delete-- > 0 ; )
        {
            deadSessions.poll();
        }
    }

    @Override
    public void purgeCompletedSessions() {
        // Drops every finished session at once, whatever the age or size settings are.
        deadSessions.clear();
    }


    //////////////////////////////////////////////////////////////////////////

    @Override
    public boolean canAcceptSessions()
    {
        // Reports only the module's admin-session state, not its regular-session state.
        return module.canAcceptAdminSessions();
    }

    @Override
    public void waitForAcceptSessions()
    {
        // Blocks on the admin gate, which is the same one startSession uses for user id -1973.
        module.waitForAcceptAdminSessions();
    }

    @Override
    public void waitForAcceptWebApiSessions()
    {
        module.waitForAcceptWebApiSessions();
    }


    //////////////////////////////////////////////////////////////////////////

    @Override
    public int getDefaultTimeout()
    {
        // Read from config on each call, so a changed value applies to the next caller.
        return  NewConfig.getInteger("/server/processing/sessions/sessionTimeout");
    }


    //////////////////////////////////////////////////////////////////////////

    @Override
    public void dump()
    {
        System.out.println( "CURRENT SESSIONS (session id, user id, "
                                + "client type, timeout (sec), idle time (sec)):" );

        // Writes straight to standard output, one line per active session using Session's
        // toString, and skips finished ones.
        for (Session s : activeSessions.values())
        {
            System.out.println("  " + s);
        }
    }


    //////////////////////////////////////////////////////////////////////////
    //    
    
    /**
     * This object is put on a queue to check sessions for running longer than a time-out period.
     */
    public final class CheckedSession {
        /**
         * Copies of the session's identity taken at tracking time, so the report can still be made
         * after the Session object has gone.
         */
        public long sessionId;
    	public int minutes;
    	public long checkTime;
    	public String userName, userDomainName, hostname;
    	
    	/**
    	 * staleTime is the absolute time in ms at which the check becomes due; the session itself
    	 * is not kept, only its id.
    	 */
    	public CheckedSession(Session session, String userName, String userDomainName, String hostname, int minutes, long staleTime) {
    		sessionId = session.getId();
    		checkTime = staleTime;
    		this.minutes = minutes;
    		this.userName = userName;
    		this.userDomainName = userDomainName;
    		this.hostname = hostname;
    	}

    	/**
    	 * Do whatever needs to be done when this session is found stale.
    	 * 
    	 * @return true if the stale session request has been dealt with and can be removed 
    	 *    from the stale session queue, or false if it needs to remain on the queue for
    	 *    whatever reason.
    	 */
        public boolean checkedAndGoodToRemove() {
        	// A session that is gone from the active map, or that is closed, ended within its time
        	// and needs no report.
        	Session session = activeSessions.get(sessionId);
        	if (session == null) return true;// session ended normally
        	if (session.isClosed()) return true;// session ended normally
        	
        	// session has not ended in the desired time period
        	ServerEvents.logSessionRunForTooLong(userName, userDomainName, hostname, minutes);
        	// Every path returns true, so each entry is removed after at most one report and is
        	// never checked again.
        	return true;
        }
    }

    /**
     * This thread checks stale sessions, as may be identified through the addition to a Queue.
     */
    private final ServerCheckingThread staleCheckingThread = new ServerCheckingThread("Check Long Running Sessions") {
		@Override
		public void check() {
	        long now = System.currentTimeMillis();
	        CheckedSession s;
	        
	        // Only the head is examined; if it is not yet due, the thread is rescheduled for that
	        // time and every entry behind it waits too.
	        while ( (s = staleSessions.peek()) != null) {
	        	if (s.checkTime > now) {
	        		schedule(s.checkTime);
	        		return;
	        	}
	        	// Each entry is removed right after its check returns true, so the loop moves on
	        	// to the next entry.
	        	if (s.checkedAndGoodToRemove())
	        		staleSessions.remove();
	        }
		}
    };

    /**
     * Schedule a check for a session that runs longer than the configured number of minutes.
     */
    private void trackStaleSession(Session session, String userName, String userDomainName, String hostname) {
    	// Reads the current setting; when it is 0 or less, nothing is queued and the session is
    	// never checked.
    	int inactiveMinutes = inactiveMinutesConfig.getInt();
		if (inactiveMinutes > 0) {
	    	// The due time is measured from the session's start; for example, 30 minutes adds
	    	// 1800000 ms, using long math so large minute values do not overflow int.
	    	long staleTime = session.getStartTime() + inactiveMinutes * 60 * 1000L;
	    	staleSessions.add(new CheckedSession(session, userName, userDomainName, hostname, inactiveMinutes, staleTime));
	
	    	// Asks the checker thread to wake at this session's due time, as well as queuing the
	    	// entry.
	    	staleCheckingThread.schedule(staleTime);
		}
    }

}
