/*
 * Manages client sessions through the server's levels. Level 3 creates and initialises the session
 * manager, passing it this module, and level 9 initialises the authentication IP filter. Leaving
 * level 9 ends non-keep sessions on the calling thread. Leaving level 6 ends all sessions on a
 * high-priority pool thread and waits at most SESSION_TIMEOUT before going on. Both down paths
 * report failures to the request manager and log them rather than throwing. The wait methods block
 * on levels 6, 8 and 9 through the module manager.
 */
package com.telrator.server.module;

import com.telrator.common.logging.Logger;
import com.telrator.common.thread.CompositeRunnable;
import com.telrator.common.thread.ThreadPool;
import com.telrator.server.request.RequestManager;
import com.telrator.server.security.services.AuthenticationIpFilterService;
import com.telrator.server.session.DefaultSessionManager;

/**
 * Session server module.
 *
 */
public class SessionModule extends AbstractCompositeModule {
    private static Logger logger = Logger.getLogger(SessionModule.class);

    public static final String MODULE_NAME = "Session";
    /**
     * Used as the upper bound for the join in the level-6 shutdown; when the bound passes, the
     * outcome is only logged.
     */
    public static final long SESSION_TIMEOUT = 10000; //ms (10s)
    /**
     * Created at level 3 and used by both down paths; the level-6 job reads this field when it
     * runs on the pool thread.
     */
    private DefaultSessionManager sessionManager;

    protected SessionModule() {
        super("Session");
    }

    public boolean canAcceptAdminSessions() {
        return moduleManager.checkForLevel(6);
    }

    public void waitForAcceptAdminSessions() {
        moduleManager.waitForLevel(6);
    }
    public void waitForAcceptRegularSessions() {
        moduleManager.waitForLevel(9);
    }
    public void waitForAcceptWebApiSessions() {
        moduleManager.waitForLevel(8);
    }

    @Override
    public void moveUpToLevel(final int level) {
        if (logger.isDebug()) {
            logger.debug("Entering level \"" + LEVEL_NAMES[level] + "\"");
        }

        super.moveUpToLevel(level);

        switch (level) {
            case 3:
                upToInitTwo();
                break;
            case 9:
                upToRunning();
                break;
        }

        if (logger.isDebug()) {
            logger.debug("Exiting level \"" + LEVEL_NAMES[level] + "\"");
        }
    }

    @Override
    public void moveDownFromLevel(final int level, final boolean forced) {
        if (logger.isDebug()) {
            logger.debug("Entering level \"" + LEVEL_NAMES[level] + "\"");
        }

        super.moveDownFromLevel(level, forced);

        switch (level) {
            case 6:
                downFromSafeMode();
                break;
            case 9:
                downFromRunning();
                break;
        }

        if (logger.isDebug()) {
            logger.debug("Exiting level \"" + LEVEL_NAMES[level] + "\"");
        }
    }

    private void upToInitTwo() {
        sessionManager = new DefaultSessionManager(this);
        sessionManager.initialize();
    }

    private void upToRunning() {
        AuthenticationIpFilterService.initialize();
    }

    private void downFromSafeMode() {
        // The job catches Throwable itself because it runs on a pool thread, where an error would
        // not reach this method's caller.
        final CompositeRunnable job = new CompositeRunnable("Session Closer (Shutdown)", -1973) {
            @Override
            public void run() {
                try {
                    sessionManager.terminateAllSessions();
                } catch (final Throwable e) {
                    RequestManager requestManager = RequestManager.Provider.getInstance();
                    requestManager.reportThreadFailure("SessionModule", e);
                    logger.log("Error terminating non-admin sessions", e);
                }
            }
        };
        runSessionThread(job, SESSION_TIMEOUT);
    }

    private void downFromRunning() {
        // terminate non keep sessions
        try {
            sessionManager.terminateNonKeepSessions();
        } catch (final Throwable e) {
            RequestManager requestManager = RequestManager.Provider.getInstance();
            requestManager.reportThreadFailure("SessionModule", e);
            logger.log("Error terminating non-admin sessions", e);
        }
    }

    private void runSessionThread(CompositeRunnable job, long timeoutMs) {
        try {
            ThreadPool.runHighPriorityJob(job);
            // joinWithThread returning false means the timeout passed before the job finished. The
            // level change then goes on while the job may still be running.
            if (!job.joinWithThread(timeoutMs)) {
                logger.log("Sessions did not terminate within " + timeoutMs + " ms.  Continuing with level change.");
            }
        } catch (final Exception ex) {
            logger.log("Session terminate interrupted", ex);
        }
    }
}
