/*
 * Declares the event console data source: the viewable and storable entry limits, and a row fetch
 * that can also collect keys.
 */
package com.telrator.server.services.event;

import java.util.List;

public interface EventsConsoleInterface {
    public int viewableEntries();
    public int storableEntries();
    public List getRows(int maxHistory, long lastUpdate, int id, List keys);
}
