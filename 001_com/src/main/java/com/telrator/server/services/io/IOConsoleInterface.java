/*
 * Declares a fetch of I/O samples limited by a history count and a last-update time.
 */
package com.telrator.server.services.io;

import java.util.List;

public interface IOConsoleInterface {
    public List getIOSamples(int maxHistory, long lastUpdate);
}
