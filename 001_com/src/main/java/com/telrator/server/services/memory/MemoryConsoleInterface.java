/*
 * Declares the memory-sample lookup, returning an untyped List, that MemoryConsoleData implements.
 */
package com.telrator.server.services.memory;

import java.util.List;

public interface MemoryConsoleInterface {
    
    public List getMemorySamples(int maxHistory, long lastUpdate);

}
