/*
 * Contract for one stage of a data-shipping pipeline. Data enters through addToQueue, done marks
 * the end of input, and a stage whose needWorker returns true can take over the caller's thread
 * through beWorker.
 */
package com.telrator.cdms.datasource.dataship;

public interface CisProxyTransferTask extends TransferTask
{
	/**
	 * Keys that getProperty accepts for the text format exchanged between stages.
	 */
	static public String KEY_LAST_COLUMN_NEED_DELIMITER     = "LastColumnNeedDelimiter";
	static public String KEY_EMPTYSTR_INDICATOR             = "EmptyStringIndicator";
	static public String KEY_NULL_INDICATOR                 = "NullIndicator";
	static public String KEY_COLUMN_DELIMITER               = "ColumnDelimiter";
	static public String KEY_ROW_DELIMITER                  = "RowDelimiter";
	static public String KEY_ESCAPE_CHAR			    	= "EscapeChar";

	static public enum WorkerModel {
		NOWORKERS, CREATEWORKERS, ACCEPTVOLUNTEERWORKERS
	};

	boolean needWorker();
	void beWorker() throws CisProxyTransferTaskException;
	void addToQueue(Object consumable) throws CisProxyTransferTaskException;
	void done();
	
	public CisProxyTransferTaskException getTransferException();	
	public String getProperty(String key);
}
