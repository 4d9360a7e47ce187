/*
 * Contract for event sinks: enable check, per-flag filter, purge need, batch delivery.
 */
package com.telrator.server.event;

import java.util.List;

public interface EventHandler {
	boolean initHandler() throws Exception;
	boolean isHandleEvent(int flags) throws Exception;
	boolean requiresPurging();
	void handleEvents(List list) throws Exception;
}
