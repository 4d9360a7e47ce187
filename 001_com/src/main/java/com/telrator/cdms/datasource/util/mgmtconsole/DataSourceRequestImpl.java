/*
 * Holds the state of one data source request and reports changes to the DataSourceRequestManager
 * singleton. Byte increments are passed on as deltas to the manager's totals, and the first move
 * to a final status tells the manager to drop the request from its active set.
 */
package com.telrator.cdms.datasource.util.mgmtconsole;

public class DataSourceRequestImpl implements DataSourceRequest
{

	private long id;
	private int dsId;
	private byte action;
	private byte status;
	private String reqStr;
	private long bytesIn;
	private long bytesOut;
	private long creationTime;
	private long modifiedTime;

	
	public DataSourceRequestImpl(long id, int dsId, byte action, long bytesIn, long bytesOut, long creationTime) {
		this.id = id;
		this.dsId = dsId;
		// Status codes: 0 is ACTIVE, 1 SUCCEEDED, -1 FAILED, and any other value prints as OTHER.
		// modifiedTime stays 0 until the first setter runs.
		this.status = 0;
		this.action = action;
		this.reqStr = null;
		this.bytesIn = bytesIn;
		this.bytesOut = bytesOut;
		this.creationTime = creationTime;
	}

	//Getters
	public long getId() 
	{
		return this.id;
	}
	
	public int getDsId() 
	{
		return this.dsId;
	}
	
	public byte getAction() 
	{
		return this.action;
	}
	
	public String getActionString() 
	{
		switch(this.action)
		{
			case 0:
				return "FETCH";
			case 1:
				return "PROCEDURE CALL";
			case 2:
				return "INSERT";
			case 3:
				return "UPDATE";
			case 4:
				return "DELETE";
			case 5:
				return "EXECUTE";
			default:
				return "OTHER";
		}
	}
	
	public byte getStatus() 
	{
		return this.status;
	}
	
	public String getStatusString() 
	{
		switch(this.status)
		{
			case -1:
				return "FAILED";
			case 0:
				return "ACTIVE";
			case 1:
				return "SUCCEEDED";
			default:
				return "OTHER";
		}
	}
		
	public String getRequestString() 
	{
		return this.reqStr;
	}
	
	public long getBytesIn() 
	{
		return this.bytesIn;
	}
	
	public long getBytesOut() 
	{
		return this.bytesOut;
	}
	
	public long getCreationTime() 
	{
		return this.creationTime;
	}
	
	public long getModifiedTime() 
	{
		return this.modifiedTime;
	}
	
	//Setters
	public void setStatusSucceeded() 
	{
		// Success and failure are final: once either is set, both setters return at once, so these
		// setters report at most one completion to the manager.
		if(this.status == -1 || this.status == 1)
			return;
		this.status = 1;
		setModifiedTime();
		DataSourceRequestManager.getInstance().updateRequest(this);
	}
	
	public void setStatusFailed()
	{
		if(this.status == -1 || this.status == 1)
			return;
		this.status = -1;
		setModifiedTime();
		DataSourceRequestManager.getInstance().updateRequest(this);
	}
	
	
	public void setRequestString(String s) 
	{
		// Unlike the other setters, this one does not notify the manager.
		reqStr = s;
		setModifiedTime();
	}

	public void incrBytesIn(long l) 
	{
		// The same delta goes to this request and, through the manager, to the global and
		// per-data-source totals; a negative value lowers all of them.
		bytesIn += l;
		setModifiedTime();
		DataSourceRequestManager.getInstance().incrTotalBytesIn(this, l);
	}
	
	public void incrBytesOut(long l) 
	{
		bytesOut += l;
		setModifiedTime();
		DataSourceRequestManager.getInstance().incrTotalBytesOut(this, l);
	}
	
	
	public void setModifiedTime() 
	{
		this.modifiedTime = System.currentTimeMillis();
	}
	
	
	/**
	 * Builds one line such as "Request id=7; DataSource id=3; Action=FETCH; Status=ACTIVE", with a
	 * Request string part added only when the text is not null.
	 */
	public String toString() 
	{
		StringBuffer buf = new StringBuffer();
		buf.append("Request id=").append(this.id).append("; ");
		buf.append("DataSource id=").append(this.dsId).append("; ");
		switch(this.action)
		{
		    case 0:
		    	buf.append("Action=").append("FETCH").append("; ");
		    	break;
		    case 1:
		    	buf.append("Action=").append("PROCEDURE CALL").append("; ");
		    	break;
		    case 2:
		    	buf.append("Action=").append("INSERT").append("; ");
		    	break;
		    case 3:
		    	buf.append("Action=").append("UPDATE").append("; ");
		    	break;
		    case 4:
		    	buf.append("Action=").append("DELETE").append("; ");
		    	break;
		    case 5:
		    	buf.append("Action=").append("EXECUTE").append("; ");
		    	break;
		    default:
		    	buf.append("Action=").append("OTHER").append("; ");
		    	break;
		}
		
		if(this.reqStr != null )
			buf.append("Request string='").append(this.reqStr).append("'; ");
		
		switch(this.status)
		{
		    case -1:
		    	buf.append("Status=").append("FAILED");
		    	break;
		    case 0:
		    	buf.append("Status=").append("ACTIVE");
		    	break;
		    case 1:
		    	buf.append("Status=").append("SUCCEEDED");
		    	break;
		    default:
		    	buf.append("Status=").append("OTHER");
		    	break;
		}
			   
        return buf.toString();
	}
}
