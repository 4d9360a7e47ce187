/*
 * Reads live counters and the session list from the SessionManager given at construction and
 * shapes them for the session console. Second-based timeouts are turned into milliseconds. Each
 * session becomes a SessionConsoleRow whose table key is its id as a string. getRows returns a row
 * for every current session and, when given a key list, appends those keys to it.
 */
package com.telrator.server.session;

import com.telrator.common.logging.Logger;

import java.sql.Time;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class SessionConsoleData
implements SessionConsoleInterface
{
	private static Logger logger = Logger.getLogger(SessionConsoleData.class);

	//-------------------------------------  members  -------------------------------------

	private SessionManager                        sessionManager;
	
	
	public SessionConsoleData(SessionManager mgr)
	{
		// The manager is kept for the object's whole life and is queried afresh on each getter
		// call.
		this.sessionManager = mgr;
	}

	@Override
	public int getTotalSessions()
	{
		return sessionManager.getNumSessionsSinceServerStart(); 
	}
	
	@Override
	public int getActiveSessions()
	{
		return sessionManager.getNumActiveSessions(); 
	}

	@Override
	public long getSessionTimeout()
	{
		// value is in seconds, translation to ms
		return(sessionManager.getDefaultTimeout()*1000); 
	}
	
	/**
	 * Builds every row first, then copies the keys, so the keys appear in the same order as the
	 * rows.
	 */
	@Override
	public List getRows(int maxHistory, long lastUpdate, List keys)
	{
		ArrayList al = new ArrayList();
		SessionConsoleRow cr;

		if ( logger.isDebug() )
			logger.debug("getRows(): maxHistory=" + maxHistory + " lastUpdate=" + new Time(lastUpdate));

		  // get all sessions and add to list
		List list = sessionManager.getSessions();
		for ( int i=0; i < list.size(); i++ )
		{
			Session session = (Session)list.get(i);
			cr = new SessionConsoleRow();

			cr.setTableKey("" + session.getId()); // used to map console actions to target sessions

			cr.setId(session.getId());
			cr.setClientType(session.getClientType());
			cr.setUserName(session.getUserName());
			cr.setDomainName(session.getDomainName());
			cr.setHostname(session.getHostName());
			cr.setNumRequests(session.getNumRequests());
			cr.setNumActiveRequests(session.getNumActiveRequests());
			cr.setNumBytesIn(session.getNumBytesIn());
			cr.setNumBytesOut(session.getNumBytesOut());
			// Idle time is measured against the clock at the moment the row is built, so it grows
			// between refreshes.
			cr.setIdleTime(System.currentTimeMillis() - session.getLastAccessTime());
			cr.setStartTime(new Date(session.getStartTime()));
			cr.setDuration(getDuration(session));
			cr.setTimeout(session.getTimeout()*1000); // value is in seconds, translation to ms

			al.add(cr);
		}

		// set keys to be returned in result parameter
		if (keys != null)
		{
			// Keys are appended to the caller's list, not substituted for it, in row order.
			Iterator iter = al.iterator();
			while (iter.hasNext())
			{
				SessionConsoleRow row = (SessionConsoleRow)iter.next();
				keys.add(row.getTableKey());
			}
		}

		return (al);
	}


	/**
	 * The end time is used when it is positive; otherwise the session counts as still running and
	 * now becomes the end. For example, start 1000 and end 0 at now 5000 gives 4000.
	 */
	protected long getDuration(Session session)
	{
		long end = session.getEndTime();
		if (end <= 0)
			end = System.currentTimeMillis();
		return (end - session.getStartTime());
	}

}
