/*
 * Defines a session task that lists the fields of one native resource, given by path and resource
 * type. Its result object is built from that type, so the type decides which list the result
 * exposes.
 */
package com.telrator.cdms.datasource.introspect.task;

import com.telrator.cdms.datasource.introspect.IntrospectionHandler;
import com.telrator.common.repository.Path;
import com.telrator.data.DataType;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class GetIntrospectableResourceFieldsTask extends IntrospectionSessionTask<GetIntrospectableResourceFieldsResult> {
    public static String TASK_NAME  = "Get Introspectable Resource Fields";
    private final Path nativeResourcePath;
    private final short nativeResourceType;
    private BlockingQueue fields = new LinkedBlockingQueue<Object>();
    private DataType type;

    /**
     * Takes its task name from the caller rather than from TASK_NAME.
     */
    public GetIntrospectableResourceFieldsTask(String taskName, final IntrospectionHandler handler, final Path nativeResourcePath, final short resourceType) {
        super(taskName, handler);
        this.nativeResourcePath = nativeResourcePath;
        this.nativeResourceType = resourceType;
    }

    @Override
    public void doTaskWithResultsRun() throws Exception {
    }

    @Override
    protected GetIntrospectableResourceFieldsResult createResult() {
        // For example, a type of 2 yields a result whose getColumns is an empty list while
        // getParameters stays null.
        return new GetIntrospectableResourceFieldsResult(nativeResourceType);
    }

    @Override
    protected int drainResultsTo(List incrementalResults) {
        return 0;
    }

    @Override
    protected int drainResultsTo(List incrementalResults, int maxCount) {
        return 0;
    }
}
