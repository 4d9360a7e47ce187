package com.telrator.server.session;

/**
 * Registered through SessionManager.addSessionListener. It receives only the id of the removed
 * session.
 */
public interface SessionListener
{
    /**
     * Callback from SessionManager when a session has been removed.
     *
     * @param sessionId is the session id.
    */
    public void sessionRemoved(long sessionId);
}
