/*
 * Writes batches of events to the repository's event table when database logging is enabled, the
 * debug switch disabling connection safety checks is off and the flags carry bit 1; it reports
 * that its entries need purging.
 */
package com.telrator.server.event;

import com.telrator.common.config.ConfigValue;
import com.telrator.server.repository.RepositoryManager;

import java.util.List;

/**
 * Server implementation of writing messages into the event database table.
 *
 */
public class DbEventHandler implements EventHandler {

	private static ConfigValue turboCv = ConfigValue.get("/server/config/debug/disableAllConnectionSafetyChecks");
	private static ConfigValue enabled = ConfigValue.get("/server/event/logging/database/enableDatabaseLogging");
	private static ConfigValue maxWrite = ConfigValue.get("/server/event/logging/database/maxLogEntries");
	
	public boolean initHandler() throws Exception {
		return enabled.getBoolean() && !turboCv.getBoolean();
	}
	public boolean isHandleEvent(int flags) throws Exception {
		// 1 is the database handler exposure flag
		return !turboCv.getBoolean() && enabled.getBoolean() && ( (flags & 1) != 0);
	}
	public boolean requiresPurging() { return true; }
	public void handleEvents(List events) throws Exception {
		try {
			// Keeps only the last maxLogEntries events of the list: with 150 events and a limit of
			// 100, startValue is 50 and entries 50 to 149 are written; with fewer events than the
			// limit it is 0.
			int startValue = Math.max(0, events.size()-maxWrite.getInteger());
			List subList = events.subList(startValue, events.size());
			
			RepositoryManager.Provider.getInstance().getRepository().insertEventEntries(subList);
		} catch (Throwable t) {
			EventLogException exc = new EventLogException("eventlog", 1900130, new Object[]{"Error sending event to database."}, t );
			throw exc;
		}
	}
}
