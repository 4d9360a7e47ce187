package com.telrator.common.task;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * States of a task. The *_PENDING and *_WAITING states lead to the end states CANCELLED, FAILED
 * and FINISHED.
 */
public enum TaskStatus {
  RUN_PENDING, RUNNING, CANCEL_PENDING, CANCEL_WAITING, CANCELLED, FAIL_WAITING, FAILED, FINISH_WAITING, FINISHED;

  private static final List<TaskStatus> COMPLETED =
      Collections.unmodifiableList(Arrays.asList(CANCELLED, FAILED, FINISHED));

  public static List<TaskStatus> getCompletedStatuses() {
    return COMPLETED;
  }
}
