/*
 * Runs an introspection session task that lists the identifiers of resources that can be
 * introspected, optionally under one container and recursively. It feeds them into a queue that
 * callers drain in batches. The run opens a repository connection, records a total count, lets
 * DataSourceApi fill the queue and then stamps the cache's last-update time, which createResult
 * reports.
 */
package com.telrator.cdms.datasource.introspect.task;

import com.telrator.cdms.datasource.introspect.IntrospectionHandler;
import com.telrator.cdms.datasource.introspect.Introspector2;
import com.telrator.cdms.datasource.introspect.Introspector2Wrapper;
import com.telrator.common.api.AttributeList;
import com.telrator.common.repository.LinkableResourceId;
import com.telrator.common.repository.PathTypeSubtype;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;

import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GetIntrospectableResourceIdsTask extends IntrospectionSessionTask<GetIntrospectableResourceIdsResult> {
    public static String TASK_NAME = "Get Introspectable Resource Identifiers";
    BlockingQueue<LinkableResourceId> resourceIds = new LinkedBlockingQueue<LinkableResourceId>();
    Date lastUpdate;
    private AttributeList attrList;
    private final PathTypeSubtype dsContainerId;
    private boolean recurse;

    public GetIntrospectableResourceIdsTask(@NotNull IntrospectionHandler handler, @Nullable AttributeList attrList, @Nullable PathTypeSubtype dsContainerId, boolean recurse) {
        super(TASK_NAME, handler);

        this.attrList            = attrList;
        this.dsContainerId       = dsContainerId;
        this.recurse             = recurse;

        // Seeds lastUpdate with the cache time, so a result created before the run still carries a
        // value.
        this.lastUpdate = handler.getIntrospectableResourceIdCacheLastUpdate();
    }

    @Override
    public void doTaskWithResultsRun() throws Exception {

        Introspector2 introspector = handler.getIntrospector();
        RepositoryConnection repoConn;
        // A read-write connection is taken only when the introspector is an Introspector2Wrapper;
        // any other introspector gets a read-only one.
        if (introspector instanceof Introspector2Wrapper) {
            repoConn = RepositoryManager.Provider.getInstance().getReadWriteConnection();
        } else {
            repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
        }

        try {
            // With no container, the full count comes from the handler first and is then replaced
            // by the count the listing call returns.
            if (dsContainerId == null) {
                this.totalResults = handler.getIntrospectableResourceIdCount(repoConn);
            }

            try {
                int totalResults = DataSourceApi.internalGetIntrospectableResourceIds(repoConn, handler, attrList, dsContainerId, recurse, resourceIds, false);
                this.setTotalResults(totalResults);
            } finally {
                // Runs even when the listing fails, so lastUpdate reflects the cache time after
                // the attempt.
                lastUpdate = handler.getIntrospectableResourceIdCacheLastUpdate();
            }
        } finally {
            // Closes the connection this task opened on every path, including failures.
            repoConn.close(false);
        }

    }

    @Override
    protected GetIntrospectableResourceIdsResult createResult() {
        GetIntrospectableResourceIdsResult result = new GetIntrospectableResourceIdsResult();
        result.setLastUpdate(lastUpdate);
        return result;
    }

    @Override
    protected int drainResultsTo(List incrementalResults) {
        // Moves all queued ids into the caller's list and returns how many moved. The queue is
        // thread-safe, so draining can happen while the run still adds ids.
        return resourceIds.drainTo(incrementalResults);
    }

    @Override
    protected int drainResultsTo(List incrementalResults, int maxCount) {
        return resourceIds.drainTo(incrementalResults, maxCount);
    }
}
