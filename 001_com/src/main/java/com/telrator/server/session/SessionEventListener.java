package com.telrator.server.session;

/**
 * Callback a session's owner supplies through startSession, invoked when that session closes.
 */
public interface SessionEventListener
{
    /**
     * Callback when a session is closing; can be used to clean-up user resources.
     *
     * @param session is the active session
    */
    public boolean closeSession(Session session);
}
