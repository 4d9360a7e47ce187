package com.telrator.common.workflow.templates;

import com.telrator.common.workflow.Cancellable;
import com.telrator.common.workflow.TaskExecutor;

/**
 * An executor that stops once cancelled: execute throws a CancellationException instead of doing
 * more work. Subclasses do the work in doExecute and may set cancelled themselves.
 */
public abstract class CancellableTaskExecutor<I, O> implements TaskExecutor<I, O>, Cancellable {

  protected volatile boolean cancelled;

  public O execute(I input) throws Exception {
    if (cancelled) {
      throw new CancellationException("Task was cancelled.");
    }
    return doExecute(input);
  }

  protected abstract O doExecute(I input) throws Exception;

  public void cancel() {
    cancelled = true;
  }

  public boolean isCancelled() {
    return cancelled;
  }
}
