package com.telrator.common.workflow;

/**
 * Creates one executor per thread of a stage.
 */
public interface TaskExecutorFactory<I, O> {

  TaskExecutor<I, O> createTaskExecutor() throws Exception;

  /** Copies and recycles the items this stage takes in, or null. */
  Recycler<I> getInputRecycler();

  /** Copies and recycles the items this stage hands on, or null. */
  Recycler<O> getOutputRecycler();
}
