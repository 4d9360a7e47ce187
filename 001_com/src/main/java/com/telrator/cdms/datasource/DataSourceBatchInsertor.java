package com.telrator.cdms.datasource;

/**
 * Callers must treat a negative count from complete() as unknown, not as an error.
 */
public interface DataSourceBatchInsertor {
	public Object getPhysicalConnection();
	public void setCommitRowLimit( int commitLimit );
	public void setBatchRowLimit( int rowLimit );
	public DataSourceConnection getConnection();
	/**
	 * Completes the batch work that has been materialized to this point.
	 * @return the number of rows moved.  If this is less than 0, then we
	 * 	don't know the number. 
	 */
	public int complete();
}
