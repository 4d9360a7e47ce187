/*
 * Supplies EventsConsole with event entries and two configured limits. getRows reads entries from
 * EventLogger, optionally collects their event ids as string keys, and falls back to an empty list
 * on any failure. After a failure only the first one is logged, until a later success.
 */
package com.telrator.server.services.event;

import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.server.event.EventEntry;
import com.telrator.server.event.EventLogger;

import java.sql.Time;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EventsConsoleData implements EventsConsoleInterface {
    private static Logger logger = Logger.getLogger(EventsConsoleData.class);

    /**
     * This flag is static, so it is shared by the fresh instance each console call creates. A run
     * of failures logs once, and a success re-arms the logging.
     */
    private static boolean seenConnectionException = false;

    public EventsConsoleData() {
    }

    public int viewableEntries() {
	return NewConfig.getInteger("/server/event/logging/memory/maxViewableEntries");
    }

    public int storableEntries() {
	return NewConfig.getInteger("/server/event/logging/database/maxLogEntries");
    }

    /**
     * A non-null keys list forces lastUpdate to 0. For example, keys requested with lastUpdate
     * 5000 fetches from 0, and keys then gets every event id in list order.
     */
    public List getRows(int maxHistory, long lastUpdate, int id, List keys) {
	if (keys != null) {
	    lastUpdate = 0;
	}

	List list = null;
	try {
            if (logger.isDebug()) {
                logger.debug("getRows(): maxHistory="+maxHistory+" lastUpdate="+new Time(lastUpdate)+" id="+id);
            }

	    list = EventLogger.getInstance().getEventEntries(maxHistory, lastUpdate, id);

            seenConnectionException = false; // reset to permit logging again in case connect fails

            if (logger.isDebug()) {
                logger.debug("getSamples(): total samples retrieved=" + list.size());
            }
	} catch (Throwable e) {
            if (!seenConnectionException) {
                logger.log(e);
                logger.log("Defaulting to empty list");
                seenConnectionException = true; // mark after the log done..
            }
	    list = new ArrayList();
	}

	if (keys != null) {
	    for (Iterator iter = list.iterator(); iter.hasNext();) {
		EventEntry row = (EventEntry) iter.next();
		keys.add(Long.toString(row.getEventId()));
	    }
	}

	return list;
    }
}
