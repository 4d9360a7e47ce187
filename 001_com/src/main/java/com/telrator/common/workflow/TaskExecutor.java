package com.telrator.common.workflow;

/**
 * Does one stage's work on one thread. In the first stage of a workflow execute is called with
 * null until it returns null; in a later stage it is called once per item of the stage before.
 */
public interface TaskExecutor<I, O> {

  O execute(I input) throws Exception;

  /**
   * Called once when the thread of this executor ends; success is false when the workflow failed
   * or was cancelled.
   */
  void destroy(boolean success);
}
