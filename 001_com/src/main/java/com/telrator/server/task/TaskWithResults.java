package com.telrator.server.task;

import com.telrator.cdms.datasource.introspect.task.PageTracker;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.Page;
import com.telrator.common.logging.Logger;

import java.util.List;
import java.util.concurrent.CancellationException;

import org.jetbrains.annotations.Nullable;

/**
 * TaskWithResults represents a Task whose results can be retrieved incrementally, optionally by page.
 */
public abstract class TaskWithResults<R extends TaskResult> extends AbstractTask
{
  private static Logger logger = Logger.getLogger(TaskWithResults.class);

  /**
   * Guards completed and is the monitor that completion waiters block on.
   */
  protected Object TASK_COMPLETE_LOCK = new Object();

  private boolean completed = false;
  protected int rowsProcessed;

  private Throwable taskError;

  // Non null when task running
  protected Thread taskThread;

  // Total results
  // This is nullable to account for an unknown result size
  protected Integer totalResults;

  // Utility for handling page processing
  protected PageTracker pageTracker = new PageTracker();

  protected TaskWithResults(String taskName, List<Integer> resourceIds, List<Integer> fromResourceIds,
                            List<Integer> toResourceIds, Object objUsedInTask, int scanId, int chunkNumber, long chunkSize, int flags)
  {
    super(taskName, resourceIds, fromResourceIds, toResourceIds, objUsedInTask, scanId, chunkNumber, chunkSize, flags);
  }

  /**
   * Lifecycle methods
   */

  public void taskScheduled()
  {
    // Tracking also starts at scheduling time, inside the same setup and restore bracket as run().
    // The result of startTrackingTask is ignored here.
    Object originalState = null;
    try {
      originalState = setupTaskState();
      startTrackingTask();
    } finally {
      restoreTaskState(originalState);
    }
  }

  public boolean isCompleted()
  {
    synchronized (TASK_COMPLETE_LOCK)
    {
      return this.completed;
    }
  }

  public void setCompleted(boolean completed)
  {
    synchronized (TASK_COMPLETE_LOCK)
    {
      this.completed = completed;
      TASK_COMPLETE_LOCK.notifyAll();
    }
  }

  /**
   * Interrupts are swallowed and the wait resumes. The loop exits only once setCompleted(true) has
   * been called.
   */
  public void waitUntilCompleted()
  {
    synchronized (TASK_COMPLETE_LOCK)
    {
      while (!this.isCompleted())
      {
        try
        {
          TASK_COMPLETE_LOCK.wait();
        }
        catch (InterruptedException ignore)
        {
        }
      }
    }
  }

  protected abstract boolean startTrackingTask();

  protected abstract boolean stopTrackingTask();

  public final void run()
  {
    Object originalState = null;
    try
    {
      // Establish thread bound task state
      originalState = setupTaskState();

      // Only run if tracking could be started
      if (startTrackingTask())
      {
        // taskThread is set only after tracking has started; cancel() does nothing while it is
        // null.
        taskThread = Thread.currentThread();
        doTaskWithResultsRun();
      }
    }
    catch (CancellationException caEx)
    {
      taskThread = null;
      taskError = caEx;
    }
    catch (Throwable ex)
    {
      taskThread = null;
      taskError = ex;

      throw new CompositeRuntimeException(ex);
    }
    finally
    {
      // Completion is signalled on every exit path, so callers waiting in waitUntilCompleted or a
      // blocking getIncrementalTaskResults always wake.
      restoreTaskState(originalState);
      setCompleted(true);
    }
  }

  protected abstract void doTaskWithResultsRun()
                   throws Exception;

  public final void cancel()
  {
    cancel(true);  
  }
  
  /**
   * With block true this waits until run() finishes, so calling it from the task's own thread
   * would wait forever.
   */
  public final void cancel(boolean block) 
  {
    Object originalState = null;

    try
    {
      originalState = setupTaskState();
      if (taskThread != null)
      {
        doTaskWithResultsCancel();
        if (block) {
          this.waitUntilCompleted();
        }
      }
    }
    finally
    {
      restoreTaskState(originalState);
    }
  }

  /**
   * Called to cancel the task while it is running.
   */
  protected abstract void doTaskWithResultsCancel();

  /**
   * Hooks bracketing each lifecycle call. The value from setupTaskState goes to restoreTaskState,
   * which still runs, with null, if setup throws.
   */
  protected Object setupTaskState()
  {
    return null;
  }

  protected void restoreTaskState(Object runData)
  {
  }

  public Integer getExpectedTotalResults()
  {
    return this.totalResults;
  }

  public Integer getTotalResults()
  {
    return this.totalResults;
  }

  protected void setTotalResults(Integer totalResults)
  {
    this.totalResults = totalResults;
  }

  public Throwable getTaskError()
  {
    return taskError;
  }

  @Override
  public long rowsProcessed() {
    return rowsProcessed;
  }

  /**
   * A non-cancellation error stops tracking and is rethrown on every call. With block true, this
   * waits for completion before draining.
   */
  public final R getIncrementalTaskResults(boolean block, @Nullable Page page)
  {
    // Checks for task error; a cancelled task still returns its remaining results.
    if (this.taskError != null && ! (this.taskError instanceof CancellationException))
    {
      this.stopTrackingTask();

      throw new CompositeRuntimeException(this.taskError);
    }

    synchronized (TASK_COMPLETE_LOCK)
    {
      while (block && !this.isCompleted())
      {
        try
        {
          TASK_COMPLETE_LOCK.wait();
        }
        catch (InterruptedException ignore)
        {
        }
      }
    }

    R result = this.doGetIncrementalTaskResults(page);
    if (result.isCompleted())
    {
      this.stopTrackingTask();
    }

    // Add number of rows returned to book keeping
    this.rowsProcessed += result.getIncrementalResultCount();

    return result;
  }

  protected final R doGetIncrementalTaskResults(@Nullable Page page)
  {
    // This is necessary to handle cases where dynamic paging adjustment is done
    this.pageTracker.adjustNextPositionToReport(page);

    R result = this.createResult();

    // Completion is read before draining so rows added just before completion are not skipped
    boolean completedBeforeDrain = this.isCompleted();

    int resultCount;
    int pageSize = 0;
    int skipCount = 0;
    int maxPosition = 0;
    
    if (page != null)
    {
      pageSize = page.getSize();
      // Page start is a page index, not a row offset. Example: size 50 and start 2 give skipCount
      // 100 and maxPosition 150.
      skipCount = pageSize * page.getStart().intValue();
    }

    // A null page or a page size of 0 drains everything.
    if (pageSize == 0)
    {
      // skip count = 0 for all results
      // max position = 0 for all results
      resultCount = this.drainResultsTo(result.getResultList());
    }
    else
    {
      // Note we use a max position to avoid pulling additional results
      // in certain cases of producer/consumer skew
      maxPosition = skipCount + pageSize;

      resultCount = this.drainResultsTo(result.getResultList(), maxPosition);
    }

    // Now we skip the appropriate number of entries
    int actualSkip = this.pageTracker.adjustPosition(resultCount);
    
    result.skipResults(actualSkip);

    // Mark result completed for task no error condition and no more results
    // if error, canceled with no more results
    boolean completedAndExhausted = false;
    // With no error, the result is complete only when the task has finished and the batch is
    // empty, so the last call returns no rows. After cancellation, completion alone is enough;
    // other errors never mark it complete.
    if (this.taskError == null)
    {
      completedAndExhausted = completedBeforeDrain && result.getResultList().isEmpty();
    }
    else if (this.taskError instanceof CancellationException)
    {
      completedAndExhausted = completedBeforeDrain;
    }

    result.setCompleted(completedAndExhausted);

    result.setTaskId(getTaskId());
    result.setExpectedTotalResultCount(this.getExpectedTotalResults());

    List resultList = result.getResultList();
    if (resultList != null)
    {
      result.setIncrementalResultCount(resultList.size());
    }
    else
    {
      result.setIncrementalResultCount(0);
    }

    return result;
  }

  protected abstract R createResult();

  protected abstract int drainResultsTo(List resultList);

  protected abstract int drainResultsTo(List resultList, int maxPosition);
}
