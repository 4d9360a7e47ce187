package com.telrator.server.session;

import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.thread.CompositeRunnable;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.TransactionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Background thread that periodically closes sessions which have been
 * idle longer than their timeout (a common occurrence when a client
 * fails to close the session gracefully).
 */
public final class SessionReaperThread
extends CompositeRunnable
{
	private static Logger logger = Logger.getLogger(SessionReaperThread.class);

	private final SessionManager sessionManager;


	/**
	 * The reaper holds one SessionManager for its whole life and asks it for the session list on
	 * every pass.
	 */
	SessionReaperThread(SessionManager mgr)
	{
		super("Session Reaper", -1974);
		sessionManager = mgr;
	}

	/**
	* Periodically closes idle sessions that have no active transactions.
	*/
	@Override
	public void run()
	{
		ArrayList<Session> stopList = new ArrayList<Session>();

		// Never exits on its own. Each pass sleeps, scans and closes, and any failure is reported
		// before the next pass.
		for (;;)
		{
			try
			{
				try
				{
					// The purge period is configured in minutes, e.g. 5 gives 300,000 ms. An
					// interrupt only shortens the wait. Any other failure reading the setting
					// falls back to a one-minute wait.
					Thread.sleep(NewConfig.getInteger("/server/processing/sessions/sessionPurgeIdlePeriod") * 60 * 1000);
				}
				catch ( InterruptedException ex )  { /* ignore */ }
				catch ( Exception ex )
				{
					try
					{
						Thread.sleep(60 * 1000);
					}
					catch ( InterruptedException e )  { /* ignore */ }
				}

				// check sessions to see if they have timed out
				List<Session> sessions = sessionManager.getSessions();
				for ( int i=0; i < sessions.size(); i++ )
				{
					Session session = sessions.get(i);

					// check to see if the session is within its timeout limits
					// if the timeout is 0 then it never comes-out-of timeout, skip checking it
					if ( session.getTimeout() != 0 )
					{
						// if the last access time is > timeout, then add session to list for closing
						long idleTime = System.currentTimeMillis() - session.getLastAccessTime();
						// Timeout in seconds compared with idle milliseconds. Example: 600 s times
						// out after more than 600,000 ms idle.
						if ( idleTime > (session.getTimeout() * 1000) )
						{
							// Idle sessions that still have active transactions are left open and
							// checked again on the next pass.
							if ( TransactionManager.getActiveTransactionsBySession(session).isEmpty() )
							{
								stopList.add(session);
								sessions.remove(session);
								i--;
							}
						}
					}

				} // for sessions

				// close any sessions that are timed-out
				for ( Session session : stopList )
				{
					// Sessions are closed only after the scan, so closing never runs while the
					// session list is being walked.
					session.close(Session.REASON_TIMEOUT);
				}

				// Cleared so that sessions already closed are not closed again on the next pass.
				stopList.clear();
			}
			catch ( Throwable t )
			{
				RequestManager.Provider.getInstance().reportThreadFailure(
						"Session reaper detected failure", t);
				// Catching Throwable keeps the reaper loop alive after any failure.
				logger.log(t);
			}
		}
	}

}
