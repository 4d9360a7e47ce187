package com.telrator.common.workflow;

/**
 * One stage of a workflow: its name, the user its threads act for, how many threads run it, how
 * many items may wait between it and the next stage (0 for the last stage), and the factory of its
 * executors.
 */
public class StageSpecification<I, O> {

  public final String name;
  public final int user;
  public final int numberOfThreads;
  public final int outputQueueSize;
  public final TaskExecutorFactory<I, O> factory;

  public StageSpecification(String name, int user, int numberOfThreads, int outputQueueSize,
                            TaskExecutorFactory<I, O> factory) {
    this.name = name;
    this.user = user;
    this.numberOfThreads = numberOfThreads;
    this.outputQueueSize = outputQueueSize;
    this.factory = factory;
  }
}
