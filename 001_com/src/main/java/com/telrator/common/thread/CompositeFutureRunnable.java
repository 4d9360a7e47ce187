package com.telrator.common.thread;

import java.util.concurrent.FutureTask;

/**
 * The future a ThreadPool makes for a CompositeRunnable handed to submit.
 */
public class CompositeFutureRunnable<V> extends FutureTask<V> {

  private final CompositeRunnable job;

  public CompositeFutureRunnable(CompositeRunnable job, V result) {
    super(job, result);
    this.job = job;
  }

  public CompositeRunnable getCompositeRunnable() {
    return job;
  }
}
