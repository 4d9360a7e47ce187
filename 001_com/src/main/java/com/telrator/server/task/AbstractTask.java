/*
 * Stores the values a task is built with and returns them unchanged through getters, while
 * subclasses supply run, cancel, timeRemainingMillis and rowsProcessed. The constructor's
 * parameter order is the signature the repository restore path looks up by reflection, so
 * subclasses need a public constructor with the same parameters.
 */
package com.telrator.server.task;

import com.telrator.common.task.TaskStatus;

import java.util.List;

public abstract class AbstractTask implements Task {

  // Id assigned when the task is added to a task context.
  protected long taskId = -1;
  protected String taskName = null;
  protected List<Integer> resourceIds = null;
  protected List<Integer> fromResourceIds = null;
  protected List<Integer> toResourceIds = null;
  protected int scanId;
  protected int chunkNumber;
  protected long chunkSize;
  protected int flags;

  // Arbitrary object the task works with.
  protected Object objUsedInTask;

  protected AbstractTask(String taskName, List<Integer> resourceIds, List<Integer> fromResourceIds,
                         List<Integer> toResourceIds, Object obj, int scanId, int chunkNumber, long chunkSize, int flags)
  {
    this.taskName = taskName;
    // The lists are kept by reference, so later changes made by the caller show through the
    // getters.
    this.resourceIds = resourceIds;
    this.fromResourceIds = fromResourceIds;
    this.toResourceIds = toResourceIds;
    this.objUsedInTask = obj;
    this.scanId = scanId;
    this.chunkNumber = chunkNumber;
    this.chunkSize = chunkSize;
    this.flags = flags;
  }

  public String getTaskName() {
    return taskName;
  }

  public void setTaskId(long id) {
    this.taskId = id;
  }

  public long getTaskId() {
    return taskId;
  }

  public List<Integer> getResourceIds() {
    return resourceIds;
  }

  public List<Integer> getFromResourceIds() {
    return fromResourceIds;
  }

  public List<Integer> getToResourceIds() {
    return toResourceIds;
  }

  public Object getObjUsedInTask() {
    return objUsedInTask;
  }

  /**
   * Empty by default, as are complete and taskScheduled, so subclasses override only the hooks
   * they need.
   */
  public void scanUpdate() {
  }

  public void complete(TaskStatus status) {
  }

  public int getScanId()
  {
    return scanId;
  }

  public int getChunkNumber()
  {
    return chunkNumber;
  }

  public long getChunkSize()
  {
    return chunkSize;
  }

  public int getFlags()
  {
    return flags;
  }

  @Override
  public void taskScheduled()
  {
  }
}
