/*
 * Runnable that, on each run, trims the repository's event entries to the configured maxLogEntries
 * limit, the same limit DbEventHandler uses to cap each write.
 */
package com.telrator.server.event;

import com.telrator.common.config.NewConfig;
import com.telrator.common.thread.CompositeRunnable;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.request.RequestManager;

/**
 * Performs purging of events for event log database.
 *
 */
public class EventLogPurgeThread extends CompositeRunnable {

	public EventLogPurgeThread() { super("Event Log Purge Thread"); }

	private void purge() {
		try {
			int maxEventEntries = NewConfig.getInteger("/server/event/logging/database/maxLogEntries");
			RepositoryManager.Provider.getInstance().getRepository().purgeEventEntries(maxEventEntries);
		} catch (Throwable t) {
			// Failures are reported to the request manager and logged, not rethrown, so run
			// returns normally.
			RequestManager.Provider.getInstance().reportThreadFailure(
					"Event log thread detected failure", t);
			EventLogger.log(t);
		}
	}

	@Override
	public void run() {
		purge();
	}
}
