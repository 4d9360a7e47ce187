package com.lanlelix.discovery.util;

/**
 * SimpleMemoryManager allocate and release memory for term set and term map
 * 
 *
 */


public interface SimpleMemoryManager {

    // returns whether the requested memory could be allocated
	
	boolean allocateMemory(long numBytes, boolean isTermSet);


    // gives back memory obtained through allocateMemory
	
	void releaseMemory(long numBytes, boolean isTermSet);
}
