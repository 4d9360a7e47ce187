/*
 * Serves as the base for tasks that drive introspection of one data source through its
 * IntrospectionHandler, whose id is the task's only resource id. A task created directly takes the
 * handler and records the user id in context. A restored task finds its handler through the data
 * source, read on a short-lived read-only connection. Tracking hooks forward to
 * IntrospectionHandlerManager. Cancellation goes to a legacy introspector when a subclass has set
 * one and the handler's wrapper lacks Introspector2-style support; otherwise it goes to the
 * handler.
 */
package com.telrator.cdms.datasource.introspect.task;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.cdms.datasource.Introspector;
import com.telrator.cdms.datasource.introspect.IntrospectionHandler;
import com.telrator.cdms.datasource.introspect.Introspector2;
import com.telrator.cdms.datasource.introspect.Introspector2Wrapper;
import com.telrator.common.logging.Logger;
import com.telrator.common.services.security.IdentityService;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.task.TaskResult;
import com.telrator.server.task.TaskWithResults;

import java.util.Collections;
import java.util.List;

public abstract class IntrospectionHandlerTask<R extends TaskResult> extends TaskWithResults<R>
{
    private static Logger logger = Logger.getLogger(IntrospectionHandlerTask.class);

    protected IntrospectionHandler handler;
    protected int userId; // The ID of the user who started this task
    
    protected IntrospectionHandlerTask(String taskName, IntrospectionHandler handler, Object taskData)
    {
        // The data source id is the only resource id; scanId is -1 and the remaining counts are
        // zero.
        super(taskName, Collections.singletonList(handler.getDataSourceId()), null, null, taskData, -1, 0, 0, 0);
        this.handler = handler;
        // Taken from the calling thread's context when the task is built, not when it runs.
        this.userId = IdentityService.Provider.getInstance().getUserIdInContext();
    }
    
    // This constructor is used only for deserialization
    protected IntrospectionHandlerTask(String taskName,
        List<Integer> resourceIds,
        List<Integer> fromResourceIds,
        List<Integer> toResourceIds,
        Object objUsedInTask,
        int scanId,
        int chunkNumber,
        long chunkSize,
        int flags) throws Exception
    {
        super(taskName, resourceIds, fromResourceIds, toResourceIds, objUsedInTask, scanId, chunkNumber, chunkSize, flags);
        // The assert is checked only when assertions are enabled; otherwise only the first id is
        // used.
        assert resourceIds.size() == 1;
        int dataSourceId = resourceIds.get(0);

        // get a read-only connection since we are only using the datasource to get the handler.
        RepositoryConnection repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
        try {
            DataSource dataSource = DataSourceManager.Provider.getInstance().getDataSource(dataSourceId, repoConn);
            this.handler = dataSource.getIntrospectionHandler();
        } finally {
            // Closed without commit, since the connection was only read.
            repoConn.close(false);
        }
    }
    
    public IntrospectionHandler getHandler()
    {
        return this.handler;
    }

    public int getUserId()
    {
        return userId;
    }

    @Override
    public long timeRemainingMillis()
    {
        // Always 0, whatever progress has been made.
        return 0;
    }

    @Override
    protected boolean startTrackingTask() {
        IntrospectionHandlerManager.startTrackingHandlerTask(this);
        return true;
    }
    
    @Override
    protected boolean stopTrackingTask() {
        IntrospectionHandlerManager.stopTrackingHandlerTask(taskId);
        return true;
    }

    /**
     * Null until a subclass sets it during a run.
     */
    protected Introspector oldRunningIntrospector;

    @Override
    final protected void doTaskWithResultsCancel() {
        Introspector2 introspector = handler.getIntrospector();
        Introspector2Wrapper wrapper = (introspector instanceof Introspector2Wrapper) ? (Introspector2Wrapper)introspector : null;
        // When this branch stops a legacy introspector, it returns without also calling
        // handler.cancelIntrospection.
        if (oldRunningIntrospector != null && wrapper != null) {
            if (!wrapper.isIntrospector2StyleIntrospectionSupported()) {
                oldRunningIntrospector.cancelIntrospection();
                return;
            }
        }
        handler.cancelIntrospection();
    }
}
