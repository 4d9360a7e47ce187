/*
 * Mutable holder for one session's console values, filled by SessionConsoleData.getRows and read
 * slot by slot by SessionConsole.getUpdates. Idle time, duration and timeout are spans in
 * milliseconds, while startTime is a Date.
 */
package com.telrator.server.session;

import java.util.Date;

/**
 * The session-specific data row for the session console.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class SessionConsoleRow
{
	// The session id as a string; doAction parses it back with Long.valueOf, so it must stay
	// numeric.
	private String  tableKey;
	private long    id;
	// A raw client-type code, turned into display text by Session.getClientTypeName.
	private int     clientType;
	private String  userName;
	private String  domainName;
	private String  hostName;
	private int     numRequests;
	private int     numActiveRequests;
	// Bytes in and out are longs; getUpdates wraps them as estimated byte-size values.
	private long    numBytesIn;
	private long    numBytesOut;
	// Milliseconds since the session's last access, measured when the row was built.
	private long    idleTime;
	private Date    startTime;
	// Milliseconds from start to end, or to row creation when the session has no positive end
	// time.
	private long    duration;
	// The session timeout already converted from seconds to milliseconds.
	private long    timeout;

	public SessionConsoleRow()
	{
	}

	public String getTableKey()
	{
		return(this.tableKey);
	}

	public void setTableKey(String s)
	{
		this.tableKey = s;
	}

	public long getId()
	{
		return(this.id);
	}

	public void setId(long l)
	{
		this.id = l;
	}

	public int getClientType()
	{
		return(this.clientType);
	}

	public void setClientType(int i)
	{
		this.clientType = i;
	}

	public String getUserName()
	{
		return(this.userName);
	}

	public void setUserName(String s)
	{
		this.userName = s;
	}

	public String getDomainName()
	{
		return(this.domainName);
	}

	public void setDomainName(String s)
	{
		this.domainName = s;
	}

	public String getHostname()
	{
		return(this.hostName);
	}

	public void setHostname(String s)
	{
		this.hostName = s;
	}

	public int getNumRequests()
	{
		return(this.numRequests);
	}

	public void setNumRequests(int i)
	{
		this.numRequests = i;
	}

	public int getNumActiveRequests()
	{
		return(this.numActiveRequests);
	}

	public void setNumActiveRequests(int i)
	{
		this.numActiveRequests = i;
	}

	public long getNumBytesIn()
	{
		return(this.numBytesIn);
	}

	public void setNumBytesIn(long l)
	{
		this.numBytesIn = l;
	}

	public long getNumBytesOut()
	{
		return(this.numBytesOut);
	}

	public void setNumBytesOut(long l)
	{
		this.numBytesOut = l;
	}

	public long getIdleTime()
	{
		return(this.idleTime);
	}

	public void setIdleTime(long l)
	{
		this.idleTime = l;
	}

	public Date getStartTime()
	{
		return(this.startTime);
	}

	public void setStartTime(Date d)
	{
		this.startTime = d;
	}

	public long getDuration()
	{
		return(this.duration);
	}

	public void setDuration(long l)
	{
		this.duration = l;
	}

	public long getTimeout()
	{
		return(this.timeout);
	}

	public void setTimeout(long l)
	{
		this.timeout = l;
	}
}
