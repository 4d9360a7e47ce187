package com.telrator.server.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Transactional task topology representation. A task graph is built in memory and only handed to the
 * task manager when scheduleAndCommit() is called.
 *
 * To be thread-safe, clients must synchronize when using TaskContexts built by multiple threads.
 */
public class TaskContext {

  int userId;       // id of user committer

  // maps unique id to tasks as added to the task graph, including placeholders for referenced tasks.
  TreeMap<Long,ActiveTask> taskMap;
  /**
   * Both maps must stay in step. Lookup uses the Task's equals and hashCode, so two equal tasks
   * count as one.
   */
  HashMap<Task,Long> reverseTaskMap;

  // generates ids for tasks added to this context
  private long taskCounter;

  // Manager performing actual scheduling.
  private TaskManager taskManager;

  TaskContext(TaskManager taskManager, int userId)
  {
    this.taskManager = taskManager;
    this.userId = userId;
    taskMap = new TreeMap<Long,ActiveTask>();
    reverseTaskMap = new HashMap<Task,Long>();
    taskCounter = 0L;
  }

  public void addTask(Task task)
  {
    addTaskInternal(task);
  }

  public void addTaskIfAbsent(Task task)
  { 
    ActiveTask newTask = addTaskInternal(task);
    newTask.ifAbsent = true;
  }

  public void addChildTask(Task parent, Task task)
  {
    addChildTaskInternal(parent, task);
  }

  public void addChildTaskIfAbsent(Task parent, Task task)
  {
    ActiveTask newTask = addChildTaskInternal(parent, task);
    newTask.ifAbsent = true;
  }

  /**
   * Only a task this context knows as a placeholder can be cancelled. A task never seen here
   * becomes a cancelled placeholder, while one added with addTask is rejected.
   */
  public void cancelTask(Task task) {

    // Find and add placeholder, if necessary, for canceled task.
    ActiveTask activeCanceledTask = getPlaceholder(task);
    if (!activeCanceledTask.isPlaceholder) {
      // not a placeholder: can't cancel something already scheduled
      throw new IllegalArgumentException("Cannot cancel unscheduled task");
    } else {
      // mark cancelation of placeholder
      activeCanceledTask.isCancelled = true;
      return;
    }
  }
  
  public void scheduleAndCommit() {
    taskManager.scheduleAndCommit(this);
  }
  
  private ActiveTask addTaskInternal(Task task)
  {
    if (task == null) {
      throw new NullPointerException();
    }

    // Adding a task that already has a real (non-placeholder) entry throws.
    Long newId = reverseTaskMap.get(task);
    if (newId != null) {
      // Task already exists, signal failure.
      ActiveTask newTask = taskMap.get(newId);
      if (!newTask.isPlaceholder) {
        throw new IllegalArgumentException("Task already added");
      } else {
        // mark placeholder as added task
        newTask.isPlaceholder = false;
        return newTask;
      }
    }
    // Id and add task.
    long id = taskCounter++;
    ActiveTask newTask = new ActiveTask(userId, task, id);
    this.taskMap.put(id, newTask);
    reverseTaskMap.put(task, id);
    return newTask;
  }

  private ActiveTask addChildTaskInternal(Task parentTask, Task childTask)
  {
    if ((parentTask == null) || (childTask == null)) {
      throw new NullPointerException();
    }

    // Unlike addTask, a child cannot take over a placeholder: any earlier mention of the child,
    // even as a parent or a prior task, is rejected.
    if (reverseTaskMap.containsKey(childTask)) {
      // Task already exists, signal failure.
      throw new IllegalArgumentException("Child task already added");
    } else {
      // Find and add placeholder, if necessary, for parent.
      ActiveTask activeParentTask = getPlaceholder(parentTask);

      if (activeParentTask.isCancelled) {
        throw new IllegalArgumentException("Parent task is cancelled");
      } else {
        ActiveTask newTask = addTaskInternal(childTask);
        newTask.parent = activeParentTask;
        if (activeParentTask.children == null) {
          activeParentTask.children = new ArrayList<ActiveTask>();
        }
        activeParentTask.children.add(newTask);
        return newTask;
      }
    }
  }

  /**
   * before must finish before after may run. after has to be added first; before may be unknown,
   * in which case it becomes a placeholder.
   */
  public void addTaskDependency(Task before, Task after)
  {
    if (before == null || after == null) {
      throw new NullPointerException();
    }

    Long afterTaskId = reverseTaskMap.get(after);
    if (afterTaskId == null) {
      throw new IllegalArgumentException("Dependent task not added");
    } else  {
      ActiveTask afterActiveTask = taskMap.get(afterTaskId);
      if (afterActiveTask.isCancelled) {
        throw new IllegalArgumentException("Dependent task is cancelled");
      } else {
        // Add placeholder for the prior task if it doesn't exist already.
        ActiveTask activeBeforeTask = getPlaceholder(before);

        if (activeBeforeTask.isCancelled) {
          throw new IllegalArgumentException("Task is cancelled");
        } else {
          // Add depencency
          if (activeBeforeTask.dependents  == null) {
            activeBeforeTask.dependents = new ArrayList<ActiveTask>();
          }
          activeBeforeTask.dependents.add(taskMap.get(afterTaskId));
        }
      }
    }
  }

  /**
   * Returns the existing entry for the task, or registers the task as a placeholder for one that
   * is referenced but not added in this context.
   */
  private ActiveTask getPlaceholder(Task task) {
    ActiveTask newTask;
    Long id = reverseTaskMap.get(task);
    if (id == null) {
      newTask = addTaskInternal(task);
      newTask.isPlaceholder = true;
    } else {
      newTask = taskMap.get(id);
    }
    return newTask;
  }

}
