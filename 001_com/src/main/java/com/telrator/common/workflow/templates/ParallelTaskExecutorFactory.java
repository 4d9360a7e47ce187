package com.telrator.common.workflow.templates;

import com.telrator.common.workflow.TaskExecutorFactory;

/**
 * A factory that knows how many executors can run side by side.
 */
public interface ParallelTaskExecutorFactory<I, O> extends TaskExecutorFactory<I, O> {

  int getParallelismLevel();
}
