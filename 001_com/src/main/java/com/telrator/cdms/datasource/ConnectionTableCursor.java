package com.telrator.cdms.datasource;

import com.telrator.data.RecordDataType;
import com.telrator.data.cursor.AbstractTableCursor;

/**
 * This class is a base class used by Connection-based table cursor implementations. 
 */
public abstract class ConnectionTableCursor extends AbstractTableCursor {

	protected DataSourceConnection conn = null;
    
	protected static final DataSourceLogger dsLogger = DataSourceLogger.getInstance();
    protected final boolean canLogData = dsLogger.canLogData();
    
    protected final boolean canLogRequest = dsLogger.canLogRequest();
	
    protected boolean checkInConnectionWhenClose = true;
    

	public ConnectionTableCursor() {
		super();
		closed = false;
		conn = null;
	}

	
	public ConnectionTableCursor(RecordDataType dt) {
		this();
		this.dataType = dt;
	}
	
	
	public ConnectionTableCursor(DataSourceConnection conn, RecordDataType dt) {
		this(dt);
		this.conn = conn;
	}
	

	public DataSourceConnection getConnection() {
		return conn;
	}
	
	
	
	public Object getPhysicalDataSourceConnection() {
		return null;
	}



	/**
	 * Identifies the physical connection used by this cursor.
	 * 
	 * @return The hashcode of the physical connection object, or -1 if there is none.
	 */
	public int getPhysicalDataSourceConnectionID() {
		Object ds = getPhysicalDataSourceConnection();
		// hashCode can itself be -1, so a -1 here does not prove there is no physical connection.
		return ds == null ? -1 : ds.hashCode();
	}
	
	
	@Override
	public synchronized void close() {
		// Synchronized and returning once closed is set, so repeated or concurrent calls free
		// resources at most once, provided the superclass marks the cursor closed.
		if (closed)
			return;
		super.close();
		// Empty hook for subclasses; it runs only after the superclass close.
		closeResources();
	}
	
	protected void closeResources() {
	}



	@Override
	public void cancel() {
	}


	public void setCheckInConnectionWhenClose( boolean checkIn ) {
		this.checkInConnectionWhenClose = checkIn;
	}
	
	
}
