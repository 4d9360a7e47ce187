package com.telrator.server.api.core;

import com.telrator.common.api.ApiException;
import com.telrator.common.memory.MemoryManager;

/**
 * Used by methods that often consume a large percentage of available memory
 */
public class MemoryChecker
{
	private boolean tooLow = false;
	
	private long minimumRequiredMemory;
	private int numChecks;
	private int totalAffectedItems;
	private int checkInterval;
	
	/**
	 * Creates a new MemoryChecker
	 * 
	 * @param checkInterval How often full memory checks are done.  For example, 
	 * if this is 1000 then every 1000th call to checkMemory() will do a full 
	 * check (i.e., check Runtime memory). Otherwise, the calls are counted, 
	 * but nothing else is done and this method returns false.  If during a 
	 * full check, we find there is not adequate memory to perform the method, 
	 * then all future calls to this method will return true without 
	 * performing a full check.
	 * 
	 * @param minimumRequiredMemory How much memory must be available for the 
	 * caller to continue processing.
	 */
	public MemoryChecker(int checkInterval, long minimumRequiredMemory)
	{
		this.checkInterval = checkInterval;
		this.minimumRequiredMemory = minimumRequiredMemory;
	}
	
	public boolean isTooLow()
	{
		return tooLow;
	}
	
	public void incTotalAffectedItems()
	{
		totalAffectedItems++;
	}
	
	public int getNumChecks()
	{
		return numChecks;
	}
	
	/**
	 * Once tooLow is set, it returns true at once without counting. A checkInterval of 0 makes the
	 * modulo throw ArithmeticException. With an interval of 1000, calls 1000, 2000 and so on do
	 * the full check.
	 */
	public boolean checkMemory()
	{
		if (tooLow) 
			return tooLow;
		
		numChecks++;
		if (numChecks % checkInterval != 0)
			return tooLow;
			
		long freeMemory = Runtime.getRuntime().freeMemory();
		long maxMemory = Runtime.getRuntime().maxMemory();
		long totalMemory = Runtime.getRuntime().totalMemory();
		// All three must be short before memory counts as low: free space in the current heap,
		// room for the heap to grow, and max minus used.
		if ((freeMemory < minimumRequiredMemory) && 
			(maxMemory - totalMemory < minimumRequiredMemory) &&
			(maxMemory - MemoryManager.getJavaUsedMemory() < minimumRequiredMemory))
		{
			tooLow = true;
		}
		
		return tooLow;
	}
	
	/**
	 * Always throws. The reported total counts calls to incTotalAffectedItems.
	 */
	public void throwLowMemoryException(String operation, int numCompletedItems)
	{
		throw new ApiException("ServerError", 9901193, 
			new Object[]{operation, Integer.valueOf(numCompletedItems), Integer.valueOf(totalAffectedItems)});
	}

}
