package com.telrator.server.task;

import java.util.Comparator;

// Comparator ordering active tasks by task id.
class ActiveTaskComparator implements Comparator<ActiveTask> {

  /**
   * Sorts active tasks in ascending taskId order.
   */
  @Override
  public int compare(ActiveTask info1, ActiveTask info2) {
    return (int)(info1.taskId - info2.taskId);
  }

}
