/*
 * Checks how ActiveTask is rebuilt from a stored PersistedTask row: the task class is looked up by
 * task_type in the map given, the id lists and dependent ids are parsed from text, the payload is
 * read back from gzip-compressed Java serialization, and the stored status sets the cancel and
 * finish flags. It also checks when a new task is ready to run, and that TaskContext keeps a
 * single entry for a task named as a dependency before it is added.
 */
package com.telrator.server.task;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrator.common.task.TaskStatus;
import com.telrator.server.repository.PersistedTask;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

public class ActiveTaskTest {

  /**
   * A concrete task registered as "sample" so a persisted row can be restored into it; its work
   * methods do nothing.
   */
  public static class SampleTask extends AbstractTask {
    public SampleTask(String name, List<Integer> ids, List<Integer> from, List<Integer> to, Object obj,
                      int scanId, int chunkNumber, long chunkSize, int flags) {
      super(name, ids, from, to, obj, scanId, chunkNumber, chunkSize, flags);
    }
    public void run() { }
    public void cancel() { }
    public long timeRemainingMillis() { return 0; }
    public long rowsProcessed() { return 0; }
  }

  @Test
  public void restoresAPersistedTask() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Closing the stream in try-with-resources writes the gzip trailer, so the bytes taken later
    // form a complete stream.
    try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
      out.writeObject("payload");
    }
    PersistedTask p = new PersistedTask();
    p.task_id = 42;
    p.task_type = "sample";
    p.task_name = "scan";
    // "[3,7]" comes back as the list 3, 7 and "[]" as an empty list, while the from ids, never
    // set, stay null.
    p.resource_ids = "[3,7]";
    p.to_resource_ids = "[]";
    // Comma-separated text, read back as the long array 12, 15.
    p.dependent_task_ids = "12,15";
    // A row stored as CANCEL_WAITING restores as cancelled and finished, but neither complete nor
    // ready to run.
    p.status = TaskStatus.CANCEL_WAITING.name();
    p.chunk_size = 100;
    p.byteArrayData = bytes.toByteArray();
    ConcurrentHashMap<String, Class> types = new ConcurrentHashMap<String, Class>();
    types.put("sample", SampleTask.class);

    ActiveTask t = new ActiveTask(p, types);
    assertEquals(42, t.taskInstance.getTaskId());
    assertEquals("scan", t.taskInstance.getTaskName());
    assertEquals(Arrays.asList(3, 7), t.taskInstance.getResourceIds());
    assertNull(t.taskInstance.getFromResourceIds());
    assertTrue(t.taskInstance.getToResourceIds().isEmpty());
    assertEquals("payload", t.taskInstance.getObjUsedInTask());
    assertEquals(100, t.taskInstance.getChunkSize());
    assertArrayEquals(new long[] {12, 15}, t.dependentIds);
    assertTrue(t.isCancelled && t.isFinished());
    assertFalse(t.isComplete || t.readyToRun());

    // A task_type missing from the map is refused with IllegalStateException.
    p.task_type = "unknown";
    assertThrows(IllegalStateException.class, () -> new ActiveTask(p, types));
  }

  @Test
  public void newTaskRunsOnceItsDependenciesAreDone() {
    ActiveTask t = new ActiveTask(1, new SampleTask("n", null, null, null, null, 0, 0, 0, 0), 7);
    assertEquals(7, t.taskInstance.getTaskId());
    assertTrue(t.readyToRun());
    // One outstanding dependency is enough to hold the task back.
    t.waitingOnDependenciesCount = 1;
    assertFalse(t.readyToRun());
    assertFalse(t.isFinished());
  }

  @Test
  public void addingATaskFirstNamedAsADependencyKeepsOneEntry() {
    TaskContext c = new TaskContext(null, 1);
    SampleTask before = new SampleTask("before", null, null, null, null, 0, 0, 0, 0);
    SampleTask after = new SampleTask("after", null, null, null, null, 0, 0, 0, 0);
    c.addTask(after);
    // The dependency names before while it is not yet in the context; adding it afterwards must
    // reuse that entry, leaving two tasks and before's single dependent.
    c.addTaskDependency(before, after);
    c.addTask(before);
    assertEquals(2, c.taskMap.size());
    assertEquals(1, c.taskMap.get(c.reverseTaskMap.get(before)).dependents.size());
  }
}
