/*
 * Mutable holder for one row of the transaction console table. getRows in TransactionConsoleData
 * fills every field, and getUpdates copies the fields into table cells in the column order set by
 * getMetaData. All values are plain fields with no checks.
 */
package com.telrator.server.request;

public class TransactionConsoleRow {
	/**
	 * The transaction ID as a string; it serves as the hidden table key and as the key doAction
	 * matches.
	 */
	private String tableKey;
	private long id;
	private String mode;
	private String userName;
	private String domainName;
	/**
	 * Kept as a long here and converted to a string when the row is written.
	 */
	private long sessionId;
	private java.util.Date startTime;
	/**
	 * For an unfinished transaction this holds whatever getEndTime returned, which is zero or
	 * less.
	 */
	private java.util.Date endTime;
	/**
	 * Milliseconds, measured up to the current time when the transaction has not ended.
	 */
	private long duration;

	public TransactionConsoleRow() {
	}
	public String getTableKey() {
		return tableKey;
	}
	public void setTableKey(String tableKey) {
		this.tableKey = tableKey;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getMode() {
		return mode;
	}
	public void setMode(String mode) {
		this.mode = mode;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getDomainName() {
		return domainName;
	}
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}
	public long getSessionId() {
		return sessionId;
	}
	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}
	public java.util.Date getStartTime() {
		return startTime;
	}
	public void setStartTime(java.util.Date startTime) {
		this.startTime = startTime;
	}
	public java.util.Date getEndTime() {
		return endTime;
	}
	public void setEndTime(java.util.Date endTime) {
		this.endTime = endTime;
	}
	public long getDuration() {
		return duration;
	}
	public void setDuration(long duration) {
		this.duration = duration;
	}
}
