package com.telrator.server.task;

/**
 * Marker interface indicating that a task should not be persisted to the task repository.
 */
public interface TransientTask {
}
