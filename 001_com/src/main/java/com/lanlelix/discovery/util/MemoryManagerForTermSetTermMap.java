package com.lanlelix.discovery.util;

import com.telrator.common.memory.MemoryResourceInfo;
import com.lanlelix.discovery.DiscoveryManager;

/**
 * Allocates and releases memory for term sets and term maps against the
 * memory resource of the discovery manager. Term set allocations are padded
 * by a quarter of the requested size.
 */

public class MemoryManagerForTermSetTermMap implements SimpleMemoryManager {

    private MemoryResourceInfo memoryResourceInfo;
    /**
     * Built eagerly at class load, so the discovery manager must already hold a memory resource
     * when this class is first touched. Otherwise class initialization fails with the
     * IllegalStateException.
     */
    private static MemoryManagerForTermSetTermMap instance = 
  		   new MemoryManagerForTermSetTermMap();

    private MemoryManagerForTermSetTermMap() {
    	memoryResourceInfo = DiscoveryManager.Provider
				.getInstance().getMemoryResourceInfo();
    	if (memoryResourceInfo == null) {
    		throw new IllegalStateException(
    				"Discovery manager is not initialized or has been shut down");
    	}
    }

    public static MemoryManagerForTermSetTermMap getInstance() {
	return instance;
    }

    @Override
    public boolean allocateMemory(long numBytes, boolean isTermSet) {
           // term sets reserve an extra quarter of the requested size
           if (isTermSet) {
               // Example: 1000 bytes reserve 1250. Integer division rounds down, so 3 bytes
               // reserve just 3. A release must pass the same numBytes and flag to give back the
               // same amount.
               return (memoryResourceInfo
                       .allocateMemory(numBytes * 5 / 4,
                               false));
            } else {
                return (memoryResourceInfo.allocateMemory(numBytes, false));
	    }

	}

    @Override
    public void releaseMemory(long numBytes, boolean isTermSet) {
	// must mirror the padding applied in allocateMemory
            if (isTermSet) {
                memoryResourceInfo
                        .releaseMemory(numBytes * 5 / 4, false);
            } else {
		memoryResourceInfo.releaseMemory(numBytes, false);
	    }
	}
    
}
