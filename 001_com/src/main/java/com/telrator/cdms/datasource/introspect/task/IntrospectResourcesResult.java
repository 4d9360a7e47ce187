/*
 * Collects introspection change entries as a task result and holds the latest status, whose
 * completed count becomes the expected total.
 */
package com.telrator.cdms.datasource.introspect.task;

import com.telrator.cdms.datasource.introspect.IntrospectionChangeEntry;
import com.telrator.cdms.datasource.introspect.IntrospectionStatus;
import com.telrator.server.task.TaskResult;

import java.util.ArrayList;
import java.util.List;

public class IntrospectResourcesResult extends TaskResult<IntrospectionChangeEntry>{
    protected IntrospectionStatus status;
    List<IntrospectionChangeEntry> changeEntries = new ArrayList<IntrospectionChangeEntry>();
    
    public IntrospectResourcesResult() {
        this.setResultList(changeEntries);
    }

    public IntrospectionStatus getStatus() {
        return status;
    }

    public void setStatus(IntrospectionStatus status) {
        this.status = status;
        // Each call resets the expected total; for example, a status with 40 completed sets it to
        // 40. A null status throws NullPointerException here.
        this.setExpectedTotalResultCount(status.getTotalCompletedCount());
    }

    public List<IntrospectionChangeEntry> getChangeEntries() {
        return changeEntries;
    }
}
