/*
 * Carries one data source's line on the console: name, path, category and type, a status string,
 * an enabled flag, request and byte counters, and pool sizes and counts, each read and written
 * through a getter and setter pair. A new row starts as NOT TESTED and disabled, with every number
 * at 0 and every string other than status null.
 */
package com.telrator.cdms.datasource;

public class DataSourceConsoleRow
{

	/**
	 * This is the key that DataSourceConsoleData.getRows adds to its key collector.
	 */
	private String tableKey;
	private String name;
	private String path;
	/**
	 * DataSourceConsoleData.getStatus counts only the exact strings DISABLED, UP, NOT TESTED and
	 * DOWN; setStatus stores any string, including null, without checking it.
	 */
	private String status = "NOT TESTED";
	private boolean enabled = false;
	private String category;
	private String type;
	private int totalRequests = 0;
	private int activeRequests = 0;
	private long bytesIn = 0;
	private long bytesOut = 0;
	
	/**
	 * Pool sizes are stored as given; no setter checks that in-use stays within allocated or that
	 * allocated stays within max.
	 */
	private int inUsePoolSize = 0;
	private int allocatedPoolSize = 0;
	private int maxPoolSize = 0;
	/**
	 * Unlike the other pool fields, utilization is kept as a string and stays null until it is
	 * set.
	 */
	private String poolUtilization;
	private int poolObjCreationCnt = 0;
	private int poolObjDestroyedCnt = 0;

	
	public String getTableKey()
	{
		return tableKey;
	}

	public void setTableKey( String tableKey )
	{
		this.tableKey = tableKey;
	}

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath( String path )
	{
		this.path = path;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus( String status )
	{
		this.status = status;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled( boolean enabled )
	{
		this.enabled = enabled;
	}

	public String getCategory()
	{
		return category;
	}

	public void setCategory( String category )
	{
		this.category = category;
	}

	public String getType()
	{
		return type;
	}

	public void setType( String type )
	{
		this.type = type;
	}

	public int getTotalRequests()
	{
		return totalRequests;
	}

	public void setTotalRequests( int totalRequests )
	{
		this.totalRequests = totalRequests;
	}

	public int getActiveRequests()
	{
		return activeRequests;
	}

	public void setActiveRequests( int activeRequests )
	{
		this.activeRequests = activeRequests;
	}

	public long getBytesIn()
	{
		return bytesIn;
	}

	public void setBytesIn( long bytesIn )
	{
		this.bytesIn = bytesIn;
	}

	public long getBytesOut()
	{
		return bytesOut;
	}

	public void setBytesOut( long bytesOut )
	{
		this.bytesOut = bytesOut;
	}
	
	
	
	public int getAllocatedPoolSize()
	{
		return allocatedPoolSize;
	}

	public void setAllocatedPoolSize( int poolSize )
	{
		this.allocatedPoolSize = poolSize;
	}

	public int getInUsePoolSize()
	{
		return inUsePoolSize;
	}

	public void setInUsePoolSize( int inUsePoolSize )
	{
		this.inUsePoolSize= inUsePoolSize;
	}

	public int getMaxPoolSize()
	{
		return maxPoolSize;
	}

	public void setMaxPoolSize( int maxPoolSize )
	{
		this.maxPoolSize = maxPoolSize;
	}

	public String getPoolUtilization()
	{
		return poolUtilization;
	}

	public void setPoolUtilization( String poolUtilization )
	{
		this.poolUtilization = poolUtilization;
	}

	public int getPoolObjCreationCnt()
	{
		return poolObjCreationCnt;
	}

	public void setPoolObjCreationCnt( int poolObjCreationCnt )
	{
		this.poolObjCreationCnt = poolObjCreationCnt;
	}

	public int getPoolObjDestroyedCnt()
	{
		return poolObjDestroyedCnt;
	}

	public void setPoolObjDestroyedCnt( int poolObjDestroyedCnt )
	{
		this.poolObjDestroyedCnt = poolObjDestroyedCnt;
	}

}
