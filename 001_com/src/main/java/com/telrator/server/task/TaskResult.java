/*
 * Carries one batch of results drained from a task, together with the task id, the expected total
 * and whether the task is done; the producing task sets these values and the caller reads them.
 */
package com.telrator.server.task;

import java.util.List;

public abstract class TaskResult<T>
{
  protected long taskId;
  /**
   * Declared as Integer so that null can mean the total is not known yet.
   */
  protected Integer expectedTotalResultCount;
  protected int incrementalResultCount;
  protected boolean completed;

  protected List<T> resultList;

  /*
   * taskId
   */
  public long getTaskId()
  {
    return this.taskId;
  }

  public void setTaskId(long taskId)
  {
    this.taskId = taskId;
  }

  /*
   * expectedTotalResultCount
   */
  public Integer getExpectedTotalResultCount()
  {
    return this.expectedTotalResultCount;
  }

  public void setExpectedTotalResultCount(Integer expectedTotalResultCount)
  {
    this.expectedTotalResultCount = expectedTotalResultCount;
  }

  /*
   * incrementalResultCount
   */
  public int getIncrementalResultCount()
  {
    return incrementalResultCount;
  }

  public void setIncrementalResultCount(int incrementalResultCount)
  {
    this.incrementalResultCount = incrementalResultCount;
  }

  /*
   * completed
   */
  public boolean isCompleted()
  {
    return completed;
  }

  public void setCompleted(boolean completed)
  {
    this.completed = completed;
  }

  /*
   * resultList
   */
  protected void setResultList(List<T> resultList)
  {
    this.resultList = resultList;
  }

  public List<T> getResultList()
  {
    return this.resultList;
  }

  /**
   * Removes the first skip entries in place, so ten entries with skip 3 leave the last seven; a
   * skip larger than the list size makes subList throw.
   */
  public void skipResults(int skip)
  {
    if (this.resultList != null)
    {
      this.resultList.subList(0, skip).clear();
    }
  }
}
