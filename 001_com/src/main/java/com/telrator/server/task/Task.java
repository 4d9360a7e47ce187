package com.telrator.server.task;

import com.telrator.common.task.TaskStatus;

import java.util.List;

/**
 * Interface representing tasks that can be submitted to the Task Manager.
 *
 * Implementations restored from the repository need a public constructor taking
 * (String taskName, List<Integer> resourceIds, List<Integer> fromResourceIds, List<Integer> toResourceIds,
 *   Object objUsedInTask, int scanId, int chunkNumber, long chunkSize, int flags).
 */
public interface Task {

    public String getTaskName();
    /**
     * The id is set when the task is added to a context and again when it is restored from the
     * repository.
     */
    public void setTaskId(long id);
    public long getTaskId();
    public List<Integer> getResourceIds();
    public List<Integer> getFromResourceIds();
    public List<Integer> getToResourceIds();
    public Object getObjUsedInTask();

    /**
     * run() performs the work, and cancel() asks it to stop.
     */
    public void run();
    public void cancel();

    // Called when a batch of rows have been scanned.
    public void scanUpdate();
    public void complete(TaskStatus status);
    
    // Time left until the task is done.
    public long timeRemainingMillis();
    
    // Number of rows processed.
    public long rowsProcessed();

    // Scan information
    public int getScanId();
    /**
     * Scan, chunk and flag values are persisted and handed back to the restore constructor.
     */
    public int getChunkNumber();
    public long getChunkSize();
    public int getFlags();
    
    // Perform actions when the TaskManager schedules the task
    public void taskScheduled();
}
