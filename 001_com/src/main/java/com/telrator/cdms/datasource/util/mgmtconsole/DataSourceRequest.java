/*
 * Describes one tracked data source operation: its id, data source, action, status, request text,
 * byte counters and timestamps, with calls that finish it as succeeded or failed or add to its
 * byte counts.
 */
package com.telrator.cdms.datasource.util.mgmtconsole;

public interface DataSourceRequest
{


	//Getters
	public long getId();
	public int getDsId();
	public byte getAction();
	public String getActionString();
	public byte getStatus();
	public String getStatusString();
	public String getRequestString();
	public long getBytesIn();
	public long getBytesOut();
	public long getCreationTime();
	public long getModifiedTime();
	
	//Setters
	public void setStatusSucceeded();
	public void setStatusFailed();	
	public void setRequestString(String s);
	public void incrBytesIn(long l);
	public void incrBytesOut(long l);
	

	@Override
	public String toString();

}
