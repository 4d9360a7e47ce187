/*
 * Holds one row of a persisted task as public fields, filled either by hand through the
 * no-argument constructor or from a JDBC result row.
 */
package com.telrator.server.repository;

import java.sql.ResultSet;
import java.sql.SQLException;

public class PersistedTask {
	public long task_id;
	public String task_category;
	public String task_type;
	public String task_name;
	public String resource_ids;
	public String from_resource_ids;
	public String to_resource_ids;
	public int user_id;
	public long parent_task_id;
	public String dependent_task_ids;
	public String status;
	public long start_time;
	public long end_time;
	public long processing_millis;
	public long rows_processed;
	public int scan_id;
	public int chunk_number;
	public long chunk_size;
	public int flags;
	public int error_code;
	public String error_message;
	public byte[] byteArrayData;

	/**
	 * Not read from the cursor, so it stays false unless set by the caller.
	 */
	public boolean isInsert;

	public PersistedTask() {
	}

	/**
	 * Reads columns 1 through 22 by position, so the cursor must be positioned on a row and its
	 * select list must match this order exactly; SQL NULL in numeric columns becomes 0 per JDBC.
	 */
	public PersistedTask(final ResultSet cursor) throws SQLException {
		task_id = cursor.getLong(1);
		task_category = cursor.getString(2);
		task_type = cursor.getString(3);
		task_name = cursor.getString(4);
		resource_ids = cursor.getString(5);
		from_resource_ids = cursor.getString(6);
		to_resource_ids = cursor.getString(7);
		user_id = cursor.getInt(8);
		parent_task_id = cursor.getLong(9);
		dependent_task_ids = cursor.getString(10);
		status = cursor.getString(11);
		// Timestamps become epoch milliseconds; a NULL timestamp becomes 0.
		start_time = cursor.getTimestamp(12) != null ? cursor.getTimestamp(12).getTime() : 0;
		end_time = cursor.getTimestamp(13) != null ? cursor.getTimestamp(13).getTime() : 0;
		processing_millis = cursor.getLong(14);
		rows_processed = cursor.getLong(15);
		scan_id = cursor.getInt(16);
		chunk_number = cursor.getInt(17);
		chunk_size = cursor.getLong(18);
		flags = cursor.getInt(19);
		error_code = cursor.getInt(20);
		error_message = cursor.getString(21);
		byteArrayData = cursor.getBytes(22);
	}
}
