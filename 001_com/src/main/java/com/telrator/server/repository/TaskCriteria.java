/*
 * Holds optional task search filters: a list of task statuses and a set of type strings. Both are
 * public, mutable and may be null.
 */
package com.telrator.server.repository;

import com.telrator.common.task.TaskStatus;

import java.util.List;
import java.util.Set;

/**
 * Criteria used for searching tasks.
 */
public class TaskCriteria {

    public List<TaskStatus> statuses;
    public Set<String> types;

    public TaskCriteria() {}

    public TaskCriteria(List<TaskStatus> statuses, Set<String> types) {
        this.statuses = statuses;
        this.types = types;
    }

    /**
     * Null and empty collections count the same, so the criteria are empty only when neither
     * filter has any entry.
     */
    public boolean isEmpty() {
        return (types == null || types.size() == 0) &&
               (statuses == null || statuses.size() == 0);
    }
}
