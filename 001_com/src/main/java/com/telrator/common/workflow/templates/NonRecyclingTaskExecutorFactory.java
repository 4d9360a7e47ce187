package com.telrator.common.workflow.templates;

import com.telrator.common.workflow.Recycler;
import com.telrator.common.workflow.TaskExecutorFactory;

/**
 * A factory whose items are handed on as they are, with no copying or recycling.
 */
public abstract class NonRecyclingTaskExecutorFactory<I, O> implements TaskExecutorFactory<I, O> {

  public Recycler<I> getInputRecycler() {
    return null;
  }

  public Recycler<O> getOutputRecycler() {
    return null;
  }
}
