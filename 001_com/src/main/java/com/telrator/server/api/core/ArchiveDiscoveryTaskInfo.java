/*
 * Holds one task record as a mutable bean with a getter and setter for each of its fields. Nothing
 * here validates, derives or links one field to another, so callers may fill and read the fields
 * in any order.
 */
package com.telrator.server.api.core;

import com.telrator.common.logging.Logger;

import java.util.Date;

public class ArchiveDiscoveryTaskInfo {
	private static Logger logger = Logger.getLogger(ArchiveDiscoveryTaskInfo.class.getName());

	/**
	 * Fields are package-private, so code in the same package can read or write them directly
	 * without the accessors. Numeric fields start at 0 and object fields at null until set.
	 */
	long task_id;
	String task_type;
	String task_name;
	String task_category;
	/**
	 * The resource id fields are kept as raw strings. Nothing here splits or checks them, so their
	 * format is whatever the filling code puts in.
	 */
	String resource_ids;
	String from_resource_ids;
	String to_resource_ids;
	long parent_task_id;
	String dependent_task_ids;
	String status;
	/**
	 * Start time, end time and duration are stored independently. Setting either Date never
	 * recomputes duration, and setting duration never changes the times.
	 */
	Date start_time;
	Date end_time;
	long duration;
	int scan_id;
	int rows_processed;
	int owner_id;
	String owner;
	String error_message;
	int flags;
	int cleared;
	long cid;

	public long getTaskId() { return task_id; }
	public void setTaskId(long taskId) { task_id = taskId; }

	public String getTaskType() { return task_type; }
	public void setTaskType(String taskType) { task_type = taskType; }

	public String getTaskName() { return task_name; }
	public void setTaskName(String taskName) { task_name = taskName; }

	public String getTaskCategory() { return task_category; }
	public void setTaskCategory(String taskCategory) { task_category = taskCategory; }

	public String getResourceIds() { return resource_ids; }
	public void setResourceIds(String resourceIds) { resource_ids = resourceIds; }

	public String getFromResourceIds() { return from_resource_ids; }
	public void setFromResourceIds(String fromResourceIds) { from_resource_ids = fromResourceIds; }

	public String getToResourceIds() { return to_resource_ids; }
	public void setToResourceIds(String toResourceIds) { to_resource_ids = toResourceIds; }

	public String getDependentTaskIds() { return dependent_task_ids; }
	public void setDependentTaskIds(String dependentTaskIds) { dependent_task_ids = dependentTaskIds; }

	public String getStatus() { return status;}
	public void setStatus(String status) { this.status = status; }

	/**
	 * The getter returns the stored Date itself and the setter keeps the passed reference.
	 * Mutating that Date object later therefore changes this record's start time as well.
	 */
	public Date getStartTime() { return start_time;}
	public void setStartTime(Date startTime) { start_time = startTime; }

	public Date getEndTime() { return end_time;}
	public void setEndTime(Date endTime) { end_time = endTime; }

	public long getParentTaskId() { return parent_task_id; }
	public void setParentTaskId(long parentTaskId) { parent_task_id = parentTaskId; }

	public long getDuration() { return duration; }
	public void setDuration(long duration) { this.duration = duration; }

	public int getScanId() { return scan_id; }
	public void setScanId(int scanId) { scan_id = scanId; }

	public int getRowsProcessed() { return rows_processed; }
	public void setRowsProcessed(int rowsProcessed) { rows_processed = rowsProcessed; }

	public int getOwnerId() { return owner_id; }
	public void setOwnerId(int ownerId) { owner_id = ownerId; }

	public String getOwner() { return owner; }
	public void setOwner(String owner) { this.owner = owner; }

	public String getErrorMessage() { return error_message; }
	public void setErrorMessage(String errorMessage) { error_message = errorMessage; }

	public int getFlags() { return flags; }
	public void setFlags(int flags) { this.flags = flags; }

	public int getCleared() { return cleared; }
	public void setCleared(int cleared) { this.cleared = cleared; }

	public long getCid() { return cid; }
	public void setCid(long cid) { this.cid = cid; }
}
