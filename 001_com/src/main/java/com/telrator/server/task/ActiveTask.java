package com.telrator.server.task;

import com.telrator.common.logging.Logger;
import com.telrator.common.task.TaskStatus;
import com.telrator.server.repository.PersistedTask;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

// Internal data structure for active tasks.
class ActiveTask {

  private static Logger logger = Logger.getLogger(ActiveTask.class);

  // ------------- In-heap fields

  // known, set or transferred on task submission
  long taskId;
  Task taskInstance;
  int userId;

  // In-heap parent task.
  ActiveTask parent;

  // In-heap children and dependents.
  ArrayList<ActiveTask> children;
  ArrayList<ActiveTask> dependents;

  // Task-scheduler internal status.
  TaskStatus status;
  TaskStatus pendingStatus;           // if pending update, final status
  long startTime;                     // initialized from persisted task
  int waitingOnDependenciesCount;     // zero when no dependencies are outstanding
  boolean isComplete;                 // initialized from persisted task
  boolean isCancelled;                // sticky
  long endTime;                       // initialized from persisted task
  long rowsProcessed;                 // initialized from persisted task
  int errorCode;                      // initialized from persisted task
  String errorMessage;                // initialized from persisted task

  // ------------- In-DB fields

  // Fields that contain references to other tasks as long ids (as used in the DB).
  // The dependent list is encoded by comma.
  long parentTaskId;
  long[] dependentIds;

  // Set when the task was added with an "if absent" request.
  boolean ifAbsent;

  // proxy for task member, indicates task id only
  boolean isPlaceholder;

  // some state for committing to the repository
  boolean needInsert;
  boolean needParentUpdate;
  boolean needDependentsUpdate;

  // output fields for polling
  long timeRemainingMillis;
  long rowsProcessedSnapshot;
  long rowsProcessedRollup;
  boolean isTimeFinished;
  boolean isTimeComplete;
  int timeDependencyCount;
  long timeDependencyOffsetMillis;


  ActiveTask(int userId, Task taskInstance, long taskId) {
    this.userId = userId;
    this.taskInstance = taskInstance;
    this.taskId = taskId;
    // New tasks always start as RUN_PENDING. readyToRun() also needs waitingOnDependenciesCount to
    // be zero.
    this.status = TaskStatus.RUN_PENDING;

    // Need to set the task id on the TaskInstance so that it knows it's own id.
    taskInstance.setTaskId(taskId);
  }

  // Rebuilds an active task from its persisted form.
  ActiveTask(PersistedTask ptask, ConcurrentHashMap<String, Class> taskTypes) {

    this.taskId = ptask.task_id;

    // Create instance of task based on class defined by task type.
    Class cls = taskTypes.get(ptask.task_type);

    if (cls == null) {
      throw new IllegalStateException("Unknown task type: " + ptask.task_type);

    } else {
      try {
        // This currently assumes a particular constructor signature.
        Class[] constructorArgTypes = {String.class, List.class, List.class, List.class, Object.class, Integer.TYPE, Integer.TYPE, Long.TYPE, Integer.TYPE};
        Constructor constructor = cls.getConstructor(constructorArgTypes);
        Object objUsedInTask;

        // A payload that cannot be deserialized does not stop the restore; the task is built with
        // a null object instead.
        try {
          objUsedInTask = parseObject(ptask.task_type, ptask.byteArrayData);
        } catch (IOException ex) {
          if (logger.isDebug()) {
            logger.debug("IOException when parsing an object from database.(Converting blob data to byte array, and then to object)");
          }
          objUsedInTask = null;
        } catch (ClassNotFoundException ex) {
          if (logger.isDebug()) {
            logger.debug("IOException when parsing an object from database.(Converting blob data to byte array, and then to object)");
          }
          objUsedInTask = null;
        }

        // Null id columns become null lists, not empty ones.
        this.taskInstance = (Task)constructor.newInstance(ptask.task_name, parseResourceIds(ptask.resource_ids),
                parseResourceIds(ptask.from_resource_ids), parseResourceIds(ptask.to_resource_ids), objUsedInTask,
                ptask.scan_id, ptask.chunk_number, ptask.chunk_size, ptask.flags);

        // Need to set the task id on the TaskInstance so that it knows it's own id.
        this.taskInstance.setTaskId(this.taskId);
      }  catch (NoSuchMethodException ex) {
        // Every reflection failure, including an exception thrown by the task constructor itself,
        // is rethrown unchecked.
        throw new IllegalStateException(ex);
      } catch (InvocationTargetException ex) {
        throw new IllegalStateException(ex);
      } catch (InstantiationException ex) {
        throw new IllegalStateException(ex);
      } catch (IllegalAccessException ex) {
        throw new IllegalStateException(ex);
      }
    }

    this.userId = ptask.user_id;

    // Parent and dependent ids are long ids that are meaningful to the DB.
    this.parentTaskId = ptask.parent_task_id;
    // A null column leaves dependentIds null. Tokens are split on commas only, so "12,15" becomes
    // {12, 15}, and a non-numeric token throws NumberFormatException.
    if (ptask.dependent_task_ids != null) {
      StringTokenizer st = new StringTokenizer(ptask.dependent_task_ids, ",");
      this.dependentIds = new long[st.countTokens()];
      for (int i = 0; i < dependentIds.length; i++) {
        dependentIds[i] = Long.parseLong(st.nextToken());
      }
    }
    // Set internal state.
    this.status = TaskStatus.valueOf(ptask.status);
    this.startTime = ptask.start_time;
    this.endTime = ptask.end_time;
    this.rowsProcessed = ptask.rows_processed;
    this.errorCode = ptask.error_code;
    this.errorMessage = ptask.error_message;
    // Only the three terminal states count as complete; the *_WAITING states do not, unlike in
    // isFinished().
    this.isComplete = this.status == TaskStatus.FINISHED || this.status == TaskStatus.CANCELLED || this.status == TaskStatus.FAILED;
    // CANCEL_PENDING and CANCEL_WAITING already count as cancelled.
    this.isCancelled = this.status == TaskStatus.CANCEL_PENDING || this.status == TaskStatus.CANCEL_WAITING || this.status == TaskStatus.CANCELLED;
  }

  private Object parseObject(String taskType, byte[] byteArray) throws IOException, ClassNotFoundException {
    Object obj_in = null;

    // Handle null data.
    if (byteArray == null) {
      return null;
    }

    try {
      // Read back as binary objects.
      InputStream is = new ByteArrayInputStream(byteArray);
      // Detect GZIP streams by magic header.
      if (byteArray.length >= 2 && byteArray[0] == (byte) 0x1f && byteArray[1] == (byte) 0x8b) {
        is = new GZIPInputStream(is);
      }
      try {
        ObjectInputStream obj = new ObjectInputStream(is);
        // If class is missing error will be thrown.
        obj_in = obj.readObject();
      } finally {
        is.close();
      }

    } catch (IOException e) {
      throw e;
    } catch (ClassNotFoundException e) {
      throw e;
    }

    return obj_in;
  }

  private List<Integer> parseResourceIds(String resource_ids) {
    if (resource_ids == null) {
      return null;
    } else {
      List<Integer> ids = new ArrayList<Integer>();
      // Brackets and commas are both delimiters, so "[3,7]" and "3,7" both give [3, 7], and "[]"
      // gives an empty list. Spaces are not stripped, so "[3, 7]" makes parseInt throw.
      StringTokenizer st = new StringTokenizer(resource_ids, "[,]");
      while (st.hasMoreTokens()) {
        ids.add(Integer.parseInt(st.nextToken()));
      }
      return ids;
    }
  }

  /**
   * A task is runnable only while it is still pending and has no outstanding dependency.
   */
  boolean readyToRun() {
    return status == TaskStatus.RUN_PENDING && waitingOnDependenciesCount == 0;
  }

  /**
   * Also true for the *_WAITING states, which isComplete excludes.
   */
  boolean isFinished() {
    switch (status) {
      case FINISH_WAITING:
      case FINISHED:
      case CANCEL_WAITING:
      case CANCELLED:
      case FAIL_WAITING:
      case FAILED:
        return true;
      default:
        return false;
    }
  }

}
