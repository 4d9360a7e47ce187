/*
 * Refreshes the caches of a set of repository resources in parallel while respecting the
 * dependencies between them. The factory hands out one executor per task id, in list order. Each
 * executor gets a latch counting the dependencies it must wait for, plus the latches of the tasks
 * that depend on it. An executor blocks on its own latch, then refreshes or loads the resource's
 * cache, waits for the load and checks its status. Only then does it count down each dependent
 * latch so those tasks can start, and these shared latches are the only state passed between
 * executors.
 */
package com.telrator.server.cache.executor;

import com.telrator.common.cache.CacheConstants;
import com.telrator.common.logging.Logger;
import com.telrator.common.primitives.CollectionPrimitives;
import com.telrator.common.workflow.TaskExecutor;
import com.telrator.common.workflow.templates.CancellableTaskExecutor;
import com.telrator.common.workflow.templates.NonRecyclingTaskExecutorFactory;
import com.telrator.server.api.core.CacheMetaInfo;
import com.telrator.server.cache.CacheException;
import com.telrator.server.cache.CacheKey;
import com.telrator.server.cache.CacheManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.request.TransactionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class InterdependentExecutors {

    static Logger logger = Logger.getLogger(InterdependentExecutors.class.getName());

    /**
     * Builds the latch graph once, in the constructor, and every executor it creates shares those
     * latch objects, so a countDown in one executor is seen by tasks waiting in others.
     */
    public static class Factory extends NonRecyclingTaskExecutorFactory<Void, Boolean> {
        private final List<Integer> taskIds;
        /**
         * Position of the next task id to hand out; atomic so that concurrent createTaskExecutor
         * calls each get a distinct id.
         */
        private final AtomicInteger taskIndex = new AtomicInteger(0);
        private final Set<Integer> forceTaskSet;
        /**
         * dependencies maps a task id to the ids it waits for; dependents is used the other way
         * round, giving the ids whose latches a task counts down when it finishes.
         */
        private final Map<Integer, Set<Integer>> dependencies, dependents;
        private final TransactionContext tcontext;
        private final Map<Integer, CountDownLatch> dependencyLatches;

        public Factory(final TransactionContext tcontext,
                       final List<Integer> taskIds,
                       final Map<Integer, Set<Integer>> dependencies,
                       final Set<Integer> forceTaskSet) {
            this.tcontext = tcontext;
            this.taskIds = taskIds;
            this.dependencies = dependencies;
            dependents = CollectionPrimitives.invert(dependencies);
            this.forceTaskSet = forceTaskSet;
            // one latch per task, counting the dependencies it still waits for
            dependencyLatches = new HashMap<>();
            // Example: if task 3 depends on {1, 2}, its latch starts at 2 and opens once tasks 1
            // and 2 have both counted it down. A task absent from this map gets no latch and
            // starts at once. Every dependency id must also be in taskIds, since a dependency that
            // never runs leaves its dependents waiting.
            for (final Map.Entry<Integer, Set<Integer>> entry : dependencies.entrySet()) {
                dependencyLatches.put(entry.getKey(), new CountDownLatch(entry.getValue().size()));
            }
        }

        /**
         * Each call takes the next id from taskIds, so the number of calls must not exceed
         * getTaskCount(); a further call reads past the end of the list.
         */
        public TaskExecutor<Void, Boolean> createTaskExecutor() throws Exception {
            final Integer taskId = taskIds.get(taskIndex.getAndIncrement());
            final List<CountDownLatch> taskDependentLatches = new ArrayList<>();
            final Set<Integer> taskDependents = dependents.get(taskId);
            if (taskDependents != null) {
                for (final Integer taskDependent : taskDependents) {
                    taskDependentLatches.add(dependencyLatches.get(taskDependent));
                }
            }
            return new Executor(tcontext, taskId, dependencyLatches.get(taskId),
                                taskDependentLatches, forceTaskSet.contains(taskId));
        }

        public int getTaskCount() {
            return taskIds.size();
        }
    }

    public static class Executor extends CancellableTaskExecutor<Void, Boolean>
                                  implements TaskExecutor<Void, Boolean> {

        private final int taskId;
        private final boolean forceTask;
        private final TransactionContext tcontext;
        private final CountDownLatch dependencyLatch;
        private final List<CountDownLatch> dependentLatches;

        private Executor(final TransactionContext tcontext,
                         final int taskId,
                         final CountDownLatch dependencyLatch,
                         final List<CountDownLatch> dependentLatches,
                         final boolean forceTask) {
            this.taskId = taskId;
            this.forceTask = forceTask;
            this.tcontext = tcontext;
            this.dependencyLatch = dependencyLatch;
            this.dependentLatches = dependentLatches;
        }

        @Override protected Boolean doExecute(Void input) throws Exception {
            final Resource resource = tcontext.getRepositoryConnection().getResource(taskId);
            // A null latch means the task has no dependencies; a latch whose count is already zero
            // also returns from await immediately.
            if (dependencyLatch != null) {
                if (logger.isDebug()) {
                    logger.log("Refresh of Resource " + resource.getPath() + " (id " + taskId + ") is " +
                               "waiting on dependency resources to be refreshed...");
                }
                dependencyLatch.await();
            }
            if (logger.isDebug()) {
                logger.log("Resource " + resource.getPath() + " (id " + taskId + ") is about to refresh...");
            }
            final CacheManager cacheManager =
                    CacheManager.Provider.getInstance();
            final CacheKey cacheKey;
            // Tasks in forceTaskSet always trigger a refresh by resource id, while other tasks
            // only ensure a cache is loaded; either way the returned key is then used to wait for
            // the load and to look up its status.
            if (forceTask) {
                cacheKey = cacheManager.refreshCache(tcontext, resource.getId(), null, CacheConstants.MANUAL);
            } else {
                 cacheKey = cacheManager.ensureCacheIsLoaded(tcontext, resource, null);
            }
            cacheManager.waitForCacheToBeLoaded(tcontext, resource, null, cacheKey.cacheKey, null);
            final CacheMetaInfo cacheMetaInfo = new CacheMetaInfo(resource);
            final CacheManager.CacheStatusInfo cacheStatusInfo =
                    cacheManager.getCacheStatusByKey(tcontext, cacheMetaInfo, cacheKey.cacheKey);
            // A status of "A" becomes a CacheException carrying the resource name and status
            // message, which also means the dependents below are never released by this task.
            if (cacheStatusInfo.status == "A") {
                throw new CacheException(1900025, resource.getName(), cacheStatusInfo.message);
            }
            if (logger.isDebug()) {
                logger.log("Resource " + resource.getPath() + " (id " + taskId + ") refreshed.");
            }
            // release the tasks that depend on this one
            for (final CountDownLatch dependentLatch : dependentLatches) {
                dependentLatch.countDown();
            }
            return null;
        }

        /**
         * The executor holds nothing of its own to release.
         */
        public void destroy(boolean success) {
        }
    }
}
