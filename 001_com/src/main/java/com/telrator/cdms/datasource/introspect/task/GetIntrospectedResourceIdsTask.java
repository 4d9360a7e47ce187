/*
 * Runs a task that lists the resources already introspected under the handler's data source and
 * queues their path and type for callers to drain. The run resolves the data source from the
 * attribute list, looks up its path, lets DataSourceApi fill the queue and records the total.
 */
package com.telrator.cdms.datasource.introspect.task;

import com.telrator.cdms.datasource.introspect.IntrospectionHandler;
import com.telrator.common.api.AttributeList;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.PathType;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;

import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

public class GetIntrospectedResourceIdsTask extends IntrospectionSessionTask<GetIntrospectedResourceIdsResult> {
    public static final String TASK_NAME = "Get Introspected Resource Ids";

    BlockingQueue<PathType> resourceIds = new LinkedBlockingDeque<PathType>();
    Date lastUpdate = null;
    private AttributeList attrList;

    public GetIntrospectedResourceIdsTask(IntrospectionHandler handler, AttributeList attrList) {
        super(TASK_NAME, handler);
        this.attrList            = attrList;
    }

    @Override
    public void doTaskWithResultsRun() throws Exception {
        //This connection comes directly from the repository manager, so this task is responsible for
        //closing it.
        RepositoryConnection repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
        try {
            try {
                // Must come before getDataSourceId, which depends on the data source this call
                // resolves.
                handler.ensureDataSource(repoConn, attrList);
                int dsId = handler.getDataSourceId();
                Path dsPath        = repoConn.getResource(dsId).getPath();
                int totalResults = DataSourceApi.internalGetIntrospectedResourceIds(repoConn, dsPath, resourceIds);
                this.setTotalResults(totalResults);
            } finally {
                // Runs on failure too. lastUpdate becomes the finish time, and the thread-local
                // data source is cleared so it does not carry over to the next task run on this
                // thread.
                lastUpdate = new Date();
                handler.clearThreadLocalDataSource();
            }
        } finally {
            repoConn.close(false);
        }
    }

    @Override
    protected GetIntrospectedResourceIdsResult createResult() {
        GetIntrospectedResourceIdsResult result = new GetIntrospectedResourceIdsResult();
        result.setLastUpdate(lastUpdate);
        return result;
    }

    @Override
    protected int drainResultsTo(List incrementalResults) {
        // Drains ids in insertion order and returns the number moved.
        return resourceIds.drainTo(incrementalResults);
    }

    @Override
    protected int drainResultsTo(List incrementalResults, int maxCount) {
        return resourceIds.drainTo(incrementalResults, maxCount);
    }
}
