package com.telrator.common.task;

/**
 * A task that can be told to stop; the same contract as the workflow's.
 */
public interface Cancellable extends com.telrator.common.workflow.Cancellable {
}
