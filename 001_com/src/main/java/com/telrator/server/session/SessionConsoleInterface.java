/*
 * Contract for the data behind the session console: summary counts, the default timeout, and
 * per-session rows.
 */
package com.telrator.server.session;

import java.util.List;

public interface SessionConsoleInterface
{
	// sessions
	public int getTotalSessions();
	public int getActiveSessions();

	// session timeout
	public long getSessionTimeout();

	//----- session info
	public List getRows(int maxHistory, long lastUpdate, List keys);
}
