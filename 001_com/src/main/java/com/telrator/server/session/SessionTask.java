package com.telrator.server.session;

import com.telrator.common.services.security.IdentityService;
import com.telrator.common.services.security.SecurityContext;
import com.telrator.server.task.TaskResult;
import com.telrator.server.task.TaskWithResults;
import com.telrator.server.task.TransientTask;

import java.util.List;

/**
 * A Task that is tracked by the session it runs in.
 *
 * @param <R> The task result specific to this task
 */

public abstract class SessionTask <R extends TaskResult>
    extends TaskWithResults<R>
    implements TransientTask
{
    /**
     * Captured on the thread that creates the task, so the task body runs under the creator's
     * identity even on another thread.
     */
    private SecurityContext invokingSecurityContext;


    /**
     * All arguments go unchanged to TaskWithResults. The security context is captured after that
     * constructor returns.
     */
    protected SessionTask(String taskName,
            List<Integer> resourceIds,
            List<Integer> fromResourceIds,
            List<Integer> toResourceIds,
            Object objUsedInTask,
            int scanId,
            int chunkNumber,
            long chunkSize,
            int flags)
    {
        super(taskName, resourceIds, fromResourceIds, toResourceIds, objUsedInTask, scanId, chunkNumber, chunkSize, flags);
        
        this.invokingSecurityContext =
            IdentityService.Provider.getInstance().getCurrentContext();
    }

    /**
     * Provide an implementation of this method to do any state setup in the task prior
     * to running the task. The returned object will be passed into "restoreTaskState(Object)"
     * immediately after the run() method has completed.
     *
     * @return The object that holds the state of the thread *before* the task runs.
     */
    @Override
    protected Object setupTaskState()
    {
        // switch to the security context the task was created in
        return IdentityService.Provider.getInstance()
            .setContext(invokingSecurityContext);
    }

    /**
     * Provide an implementation of this method to do the opposite of setupTaskState().
     * When this method is called, the task has run, so state can be restored.
     *
     * @param runData The data needed to restore state, previously returned from "setupTaskState()".
    */
    @Override
    protected void restoreTaskState(Object runData)
    {
        // restore the security context
        IdentityService.Provider.getInstance()
            .setContext((SecurityContext)runData);
    }

    /**
     * Called prior to executing the task, as part of running it within a thread.
     *    
     * @return Always true.
     */
    @Override
    protected boolean startTrackingTask()
    {
        // track the task with the session set in the current thread, if any
        final Session session = SessionTlv.getSessionInThread();

        // With no open session on the thread, the task runs untracked. It still returns true so
        // execution goes ahead.
        if (session == null || session.isClosed())
            return true;
            
        // The session in the running thread's TLV, not the creator's, is the one that tracks the
        // task.
        session.startTrackingSessionTask(this);
        return true;
    }

    /**
     * Called after executing the task, as part of running it within a thread.
     *
     * @return Should return true if task was successfully stopped tracking, or false otherwise.
     */
    @Override
    protected boolean stopTrackingTask()
    {
        // stop tracking the task with the session set in the current thread, if any
        final Session session = SessionTlv.getSessionInThread();
        // Returns false when there is no open session to untrack from, for example when the
        // session closed while the task ran.
        if (session == null || session.isClosed())
            return false;
            
        // Removal is by task id, matching the task registered in startTrackingTask.
        session.stopTrackingSessionTask(this.taskId);
        return true;
    }
}
