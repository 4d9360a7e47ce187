/*
 * Runs one introspection plan against a data source as a task whose progress and outcome live in a
 * shared IntrospectionStatus. A task is either built from a handler and plan or rebuilt from
 * persisted task data, and a rebuilt task that has no data or was not meant to persist only marks
 * itself running and returns. A run uses a caller's connection if one was set beforehand, or else
 * opens its own. It then makes sure the data source exists, loads the resources already
 * introspected, seeds the status and hands the plan to the handler. Cleanup then records the
 * status and, for its own connection only, closes with commit or rollback. createResult,
 * drainResultsTo and isDataSourceChanged all read that same status object.
 */
package com.telrator.cdms.datasource.introspect.task;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.introspect.IntrospectionChangeEntry;
import com.telrator.cdms.datasource.introspect.IntrospectionHandler;
import com.telrator.cdms.datasource.introspect.IntrospectionPlan;
import com.telrator.cdms.datasource.introspect.IntrospectionStatus;
import com.telrator.cdms.datasource.introspect.Introspector2;
import com.telrator.cdms.datasource.introspect.Introspector2Wrapper;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.api.AttributeList;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.PathType;
import com.telrator.common.repository.PathTypeSubtype;
import com.telrator.common.task.TaskStatus;
import com.telrator.server.api.core.ImpactApi;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.api.core.ResourceAttributes;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.request.TransactionContext;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.LinkedBlockingQueue;

public class IntrospectResourcesTask extends IntrospectionHandlerTask<IntrospectResourcesResult>
{
    private static final Logger logger = Logger.getLogger(IntrospectResourcesTask.class);
    public static final String TASK_NAME = "Introspect Datasource";
    /**
     * Null only when a task is restored without task data; cancelOnRestart is then true, so the
     * run returns before the plan is touched.
     */
    private final IntrospectionPlan plan;
    private AttributeList attrList;
    /**
     * Read by result and drain calls while the run thread updates it, and set to waiting as soon
     * as the task exists.
     */
    private IntrospectionStatus status = new IntrospectionStatus();
    /**
     * When set, the task neither runs the impact test nor closes this connection, so committing is
     * left to its owner; it must be set before the run starts.
     */
    private RepositoryConnection externalRepoConn;
    /**
     * True for a restored task with no data or one created with persistTask false; such a task
     * only sets the running status and returns.
     */
    private boolean cancelOnRestart = false;
    /**
     * Set during the run and read by stopTrackingTask; stays null if the run returned early or
     * failed before the data source was loaded.
     */
    private Path dsPath;
    
    public IntrospectResourcesTask(IntrospectionHandler handler, IntrospectionPlan plan, AttributeList attrList, boolean persistTask)
    {
        // The plan, attribute list and persist flag travel as serializable task data so that the
        // restore constructor can rebuild this task.
        super(TASK_NAME, handler, new IntrospectResourcesTaskData(plan, attrList, persistTask));
        // Only this constructor bumps the introspector's waiting-or-running count; the restore
        // constructor does not.
        handler.getIntrospector().incrementWaitingOrRunning();
        status.setWaitingStatus();
        this.plan = plan;
        this.attrList = attrList;
    }

    // This constructor is used only for deserialization
    public IntrospectResourcesTask(String taskName, 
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
        status.setWaitingStatus();
        // objUsedInTask is expected to be the IntrospectResourcesTaskData written by the other
        // constructor; any other type fails the cast with ClassCastException.
        IntrospectResourcesTaskData data = (IntrospectResourcesTaskData) objUsedInTask;
        if (data == null) {
            // No plan was restored, so this task is skipped when run
            plan = null;
            attrList = null;
            cancelOnRestart = true;
            logger.log("Introspection plan not loaded.  Skipping introspection for data source '"+resourceIds+".");
        } else {
            plan = data.getPlan();
            attrList = data.getAttrList();
            // A task created with persistTask false is restored only to be skipped, so it does not
            // rerun after a restart.
            cancelOnRestart = !data.isPersistTask();
        }
    }
    
    public void setExternalRepositoryConnection(RepositoryConnection externalRepoConn)
    {
        this.externalRepoConn = externalRepoConn;
    }
    
    /**
     * Null is ignored; otherwise the context tracks this task and its writable connection becomes
     * the external one, so commit and close are the context's job.
     */
    public void setExternalTransactionContext(TransactionContext externalTransactionContext)
    {
        if (externalTransactionContext != null) {
            externalTransactionContext.trackIntrospectResourcesTask(this);
            this.externalRepoConn = externalTransactionContext.getWritableRepositoryConnection();
        }
    }
    
    @Override
    public void complete(TaskStatus taskStatus)
    {
        // This method is called by the task manager after the task is completed or cancelled
        // Ensure that the status reports completed
        if (taskStatus == TaskStatus.CANCELLED) {
            // Hmm.  The tasks was cancelled, but might not have had a chance to
            // clean us the status object - so do it here.
            boolean canceled = true;
            boolean doCommit = false;
            status.introspectionCompleted(doCommit, canceled);
        }
        // Set for every outcome, cancelled or not.
        setCompleted(true);
    }

    @Override
    protected final void doTaskWithResultsRun()
    {
        // Set before the early return, so a skipped task still leaves the waiting state.
        status.setRunningStatus();
        
        if (cancelOnRestart) {
            return;
        }
        
        RepositoryConnection repoConn;
        if (this.externalRepoConn == null) {
            // A connection taken here belongs to this task and is closed in the last finally
            // block.
            repoConn = RepositoryManager.Provider.getInstance().getReadWriteConnection();
        } else {
            repoConn = this.externalRepoConn;
        }
        // doCommit turns true only when the handler returns normally; dsContainer stays null until
        // metadata is loaded, which tells cleanup whether that step was reached.
        boolean doCommit = false;
        boolean canceled = false;
        Container dsContainer = null;
        try {
            // Must run first, since getDataSource below reads the data source that this call sets
            // up.
            handler.ensureDataSource(repoConn, attrList);
            
            DataSource dataSource = handler.getDataSource();
            dsContainer = dataSource.getMetadata();
    
            // Fills oldRunningIntrospector, which doTaskWithResultsCancel uses to stop a legacy
            // introspector.
            initOldRunningIntrospector(dataSource);
                        
            this.dsPath = dataSource.getPath();
            
            // Existing resources are gathered before the status is seeded, because
            // initializeStatus needs them together with the plan.
            Queue<PathType> introspectedResourceIds = getIntrospectedResourceIds(repoConn);
            
            status.initializeStatus(dsPath, introspectedResourceIds, plan);
            
            // The total is taken only after initializeStatus, since the status computes it from
            // the plan and existing resources.
            setTotalResults(status.getTotalToBeCompletedCount());
            
            List<PathTypeSubtype> adds = plan.getResourcesToBeAdded();
            List<PathTypeSubtype> recursiveAdds = plan.getResourcesToBeAddedRecursively();
            List<PathTypeSubtype> removes = plan.getResourcesToBeRemoved();
            List<ResourceAttributes> resourceAttrs = plan.getResourceAttributesList();
           
            // A null list counts as zero.
            int addCount = (adds == null) ? 0 : adds.size();
            int removeCount = (removes == null) ? 0 : removes.size();
            int resourceAttrCount = (resourceAttrs == null) ? 0 : resourceAttrs.size();
            
            if (logger.isDebug())
            {
                logger.debug("Introspection starting (Datasource ID: "+handler.getDataSourceId()+")  "
                            +"Plan Summary -- Adds: "+addCount+" Recurse Adds: "+recursiveAdds+" "
                            +"Removes: "+removeCount+" "
                            +"Resource Updates (Attributes): "+resourceAttrCount);
                
                logger.debug("Introspection summary: "+status.getCurrentSummary());
            }
            
            // Run the introspection described by the plan.
            handler.runIntrospectResources(repoConn, plan, status);
            
            // Reached only when runIntrospectResources returns without throwing.
            doCommit = true;
            
        } catch (Throwable ex) {
            // On failure, whether anything is committed depends on the plan's commit-on-failure
            // setting. A CancellationException comes back out as a new CancellationException with
            // the same message, and any other throwable is wrapped in CompositeRuntimeException.
            doCommit = plan.isCommitOnFailure();
            if(ex instanceof CancellationException) {
                canceled = true;
                throw new CancellationException(ex.getMessage());
            } else {
                throw new CompositeRuntimeException(ex);
            }

        } finally {
            // Errors in this block are only logged, so the handler cleanup and connection close
            // below still run.
            try {
                // Flush current status with doCommit and canceled flags before it is
                // actually committed by commit call below.
                status.flushCurrentEntry();
                
                // The flag is only touched when metadata was loaded and the container still
                // exists, and it is cleared before the close so that the change is part of the
                // same commit.
                if ((dsContainer != null) && !dsContainer.isDeleted()) {
                    Boolean needReintrospect = (Boolean) dsContainer.getAttribute("reintrospection_recommended");
                    if ((needReintrospect != null) && needReintrospect) {
                        // we are reintrospecting the data source
                        // so clear the advertised flag
                        // clear it now, before the commit or close occurs
                        dsContainer.clearAttribute("reintrospection_recommended");
                    }
                }
                
                // If committing and using local connection, check for repository impact by
                // changes made to any resources.
                if (doCommit && (externalRepoConn == null)) {
                    // Runs only when committing on this task's own connection; an external
                    // connection's owner handles impact itself.
                    ImpactApi.testImpactOfDirty(repoConn);
                }
                
                // Records the outcome before the close; the last finally block reports it again
                // once the commit result is known.
                status.introspectionCompleted(doCommit, canceled);
                handler.setMostRecentIntrospectionStatus(repoConn, status);
            } catch (Throwable ex) {
                logger.log(ex);
            } finally {
                // Runs whatever happened above.
                handler.clearThreadLocalDataSource();
                boolean commitSucceeded = true;
                try {
                    if (this.externalRepoConn == null) {
                        // Commits only when doCommit is true and the plan does not ask for
                        // auto-rollback; for example, a successful run with auto-rollback set
                        // closes with false and rolls back.
                        repoConn.close(doCommit && !plan.isAutoRollback());
                    }
                } catch (Throwable ex) {
                    // A failed close means nothing was committed, so the final status call below
                    // reports no commit before the wrapped exception leaves.
                    commitSucceeded = false;
                    throw new CompositeRuntimeException(ex);
                } finally {
                    // With an external connection commitSucceeded stays true, so success here
                    // means the handler finished and doCommit held.
                    status.introspectionCompleted((doCommit && commitSucceeded), canceled);
                    if (logger.isDebug())
                    {
                        logger.debug("Introspection Report:\n"+status.getFullReport(true));
                        logger.debug("Final Introspection summary: "+status.getCurrentSummary());
                        logger.debug("Introspection completed.  Success = "+(doCommit && commitSucceeded));
                    }
                }
            }
        }
    }
    
    /**
     * Only when the handler's introspector is an Introspector2Wrapper that reports no
     * Introspector2-style support does this fetch a legacy introspector from the data source;
     * otherwise the field is left as it was.
     */
    private void initOldRunningIntrospector(DataSource dataSource) throws DataSourceException {
        Introspector2 introspector = handler.getIntrospector();
        Introspector2Wrapper wrapper = (introspector instanceof Introspector2Wrapper) ? (Introspector2Wrapper)introspector : null;
        if (wrapper != null) {
            if (!wrapper.isIntrospector2StyleIntrospectionSupported()) {
                oldRunningIntrospector = dataSource.getIntrospector(4098);
            }
        }
    }

    @Override
    protected boolean stopTrackingTask() {
        // After base tracking stops, the task is dropped from its data source's list so that tasks
        // scheduled later no longer queue behind it.
        boolean result = super.stopTrackingTask();
        IntrospectionHandlerManager.getInstance().removeTaskDependency(dsPath, this);
        return result;
    }
    
    /**
     * @return a blocking queue containing the path and type of all resources under this datasource
     */
    private BlockingQueue<PathType> getIntrospectedResourceIds(RepositoryConnection repoConn)
    {
        // The repository fills this queue with the path and type of each resource already
        // introspected under the data source.
        BlockingQueue<PathType> resourcePathTypes = new LinkedBlockingQueue<PathType>();
        int cid = repoConn.getCid();
        int dsId = handler.getDataSourceId();
        // The path is looked up by id on the given connection; this local shadows the dsPath
        // field.
        Path dsPath = repoConn.getResource(dsId).getPath();
        
        RepositoryManager.Provider.getInstance().getRepository().findIntrospectedResourcePathTypes(cid, dsId, dsPath, resourcePathTypes);
        
        return resourcePathTypes;
    }

    @Override
    protected IntrospectResourcesResult createResult()
    {
        // The result carries the task's own status object.
        IntrospectResourcesResult result = new IntrospectResourcesResult();
        result.setStatus(status);
        
        return result;
    }
    
    @Override
    protected int drainResultsTo(List incrementalResults)
    {
        // The count returned and the entries added come from the status's incremental fetch.
        return status.fetchIncrementalUpdate(incrementalResults);
    }

    @Override
    protected int drainResultsTo(List incrementalResults, int maxCount)
    {
        // Same as above, with maxCount passed on to the status as a limit.
        return status.fetchIncrementalUpdate(incrementalResults, maxCount);
    }

    /**
     * Returns true at the first ADD or REMOVE entry. An UPDATE counts only when one of its
     * messages lacks "skipped", and other actions are ignored; no entries, or only skipped
     * updates, give false.
     */
    public boolean isDataSourceChanged() {
        Collection<IntrospectionChangeEntry> entries = status.getChangeEntries();
        if (entries.isEmpty())
        {
            //No change...
            return false;
        }
        
        for (IntrospectionChangeEntry entry : entries)
        {
            switch (entry.getAction())
            {
                case ADD :
                case REMOVE :
                {
                    return true;
                }
                
                //TODO?  Care which updates?  (Only those listed in messages or are cardinality updates...)
                case UPDATE :
                {
                    if (hasNonSkipMessage(entry))
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private boolean hasNonSkipMessage(IntrospectionChangeEntry entry)
    {
        // No messages means false. For example, with messages "a skipped" and "b changed" the
        // second returns true; the check is case-sensitive.
        if (entry.getMessages() != null)
        {
            // has messages, but do any not have skipped in them?
            for (MessageEntry message : entry.getMessages())
            {
                if (!message.getMessage().contains("skipped"))
                {
                    return true;
                }
            }
        }
        return false;
    }

    // Returns the introspection status as a string.
    public String getResult()
    {
        return status.toString();
    }

    /**
     * Serializable payload passed to the task framework as objUsedInTask and read back by the
     * restore constructor.
     */
    private static class IntrospectResourcesTaskData implements Serializable
    {
        private IntrospectionPlan plan;
        private AttributeList attrList;
        private boolean persistTask;
        
        public IntrospectResourcesTaskData(IntrospectionPlan plan, AttributeList attrList, boolean persistTask) {
            this.plan = plan;
            this.attrList = attrList;
            this.persistTask = persistTask;
        }
        
        public AttributeList getAttrList() {
            return attrList;
        }
        
        public boolean isPersistTask() {
            return persistTask;
        }
        
        public IntrospectionPlan getPlan() {
            return plan;
        }
    }
}
