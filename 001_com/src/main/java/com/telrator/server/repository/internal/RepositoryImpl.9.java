package com.telrator.server.repository.internal;
import com.telrator.common.ProfileTime;
import com.telrator.common.api.ApiConstants;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.common.security.AuthorizationConstants;
import com.telrator.common.thread.CompositeRunnable;
import com.telrator.server.cluster.ServerNode;
import com.telrator.server.module.ModuleManager;
import com.telrator.server.repository.CommitProgressInfo;
import com.telrator.server.repository.CommitRecord;
import com.telrator.server.repository.Repository;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.request.ServerProfile;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class RepositoryImpl implements Repository, AuthorizationConstants {

    private static final Logger logger = Logger.getLogger(RepositoryImpl.class);

    protected ResourceCache resourceCache;
    protected ConcurrentMap<RepositoryConnection, Integer> connections;
    protected ReentrantReadWriteLock timerLock;
    protected AtomicInteger gcMaxCid = new AtomicInteger();
    protected CommitState commitProgressInfo;

    /**
     * Refreshes the system tables from one transaction's changes. A null change list counts as
     * empty. Each id is read back through the connection's caches, so the lists hold the cached
     * objects.
     */
    public void updateSystemTables(RepositoryConnectionImpl repoConn, TxnContent txn) {

        // 1. Create Lists of MetadataImpl creates, updates and deletes from the ResourceState and MemberState lists
        int createdResCount = txn.createdResources == null ? 0 : txn.createdResources.size();
        List allCreatedResources = new ArrayList(createdResCount);
        for (int i=0; i<createdResCount; ++i) {
            ResourceState rs = txn.createdResources.get(i);
            allCreatedResources.add(repoConn.resourceCache.read(rs.id));
        }

        int updatedResCount = txn.updatedResources == null ? 0 : txn.updatedResources.size();
        List allUpdatedResources = new ArrayList(updatedResCount);
        for (int i=0; i<updatedResCount; ++i) {
            ResourceState rs = txn.updatedResources.get(i);
            allUpdatedResources.add(repoConn.resourceCache.read(rs.id));
        }

        int deletedResCount = txn.deletedResources == null ? 0 : txn.deletedResources.size();
        List allDeletedResources = new ArrayList(deletedResCount);
        for (int i=0; i<deletedResCount; ++i) {
            ResourceState rs = txn.deletedResources.get(i);
            allDeletedResources.add(repoConn.resourceCache.read(rs.id));
        }

        // member type 15 is a user, 16 a group
        int createdMemCount = txn.createdMembers == null ? 0 : txn.createdMembers.size();
        List createdUsers = new ArrayList(createdMemCount);
        List createdGroups = new ArrayList(createdMemCount);
        for (int i=0; i<createdMemCount; ++i) {
            MemberState ms = txn.createdMembers.get(i);
            // Members whose type is neither 15 nor 16 are ignored.
            if (ms.type == 15) {
                createdUsers.add(repoConn.memberCache.read(ms.id));
            } else if (ms.type == 16) {
                createdGroups.add(repoConn.memberCache.read(ms.id));
            }
        }

        int updatedMemCount = txn.updatedMembers == null ? 0 : txn.updatedMembers.size();
        List updatedUsers = new ArrayList(updatedMemCount);
        List updatedGroups = new ArrayList(updatedMemCount);
        for (int i=0; i<updatedMemCount; ++i) {
            MemberState ms = txn.updatedMembers.get(i);
            if (ms.type == 15) {
                updatedUsers.add(repoConn.memberCache.read(ms.id));
            } else if (ms.type == 16) {
                updatedGroups.add(repoConn.memberCache.read(ms.id));
            }

        }

        int deletedMemCount = txn.deletedMembers == null ? 0 : txn.deletedMembers.size();
        List deletedUsers = new ArrayList(deletedMemCount);
        List deletedGroups = new ArrayList(deletedMemCount);
        for (int i=0; i<deletedMemCount; ++i) {
            MemberState ms = txn.deletedMembers.get(i);
            if (ms.type == 15) {
                deletedUsers.add(repoConn.memberCache.read(ms.id));
            } else if (ms.type == 16) {
                deletedGroups.add(repoConn.memberCache.read(ms.id));
            }
        }

        // 2. Segregate the MetadataImpl resources into datasources, catalogs, schemas, tables and routines
        Set<MetadataImpl> createdSystemResources = new HashSet<>();
        Set<MetadataImpl> updatedSystemResources = new HashSet<>();
        Set<MetadataImpl> deletedSystemResources = new HashSet<>();

        Set<MetadataImpl> createdSystemCatalogs = new HashSet<>();
        Set<MetadataImpl> updatedSystemCatalogs = new HashSet<>();
        Set<MetadataImpl> deletedSystemCatalogs = new HashSet<>();

        Set<MetadataImpl> createdSystemDatasources = new HashSet<>();
        Set<MetadataImpl> updatedSystemDatasources = new HashSet<>();
        Set<MetadataImpl> deletedSystemDatasources = new HashSet<>();

        Set<MetadataImpl> createdSystemDomains = new HashSet<>();
        Set<MetadataImpl> updatedSystemDomains = new HashSet<>();
        Set<MetadataImpl> deletedSystemDomains = new HashSet<>();

        Set<MetadataImpl> createdSystemOperations = new HashSet<>();
        Set<MetadataImpl> deletedSystemOperations = new HashSet<>();
        Set<MetadataImpl> updatedSystemOperations = new HashSet<>();

        Set<MetadataImpl> createdSystemProcedures = new HashSet<>();
        Set<MetadataImpl> updatedSystemProcedures = new HashSet<>();
        Set<MetadataImpl> deletedSystemProcedures = new HashSet<>();

        Set<MetadataImpl> createdSystemSchemas = new HashSet<>();
        Set<MetadataImpl> deletedSystemSchemas = new HashSet<>();
        Set<MetadataImpl> updatedSystemSchemas = new HashSet<>();

        Set<MetadataImpl> createdSystemTables = new HashSet<>();
        Set<MetadataImpl> updatedSystemTables = new HashSet<>();
        Set<MetadataImpl> deletedSystemTables = new HashSet<>();

        Set<MetadataImpl> createdSystemRelationships = new HashSet<>();
        Set<MetadataImpl> updatedSystemRelationships = new HashSet<>();
        Set<MetadataImpl> deletedSystemRelationships = new HashSet<>();

        filterSystemTableResources(repoConn, allCreatedResources, createdSystemResources,
                                   createdSystemDatasources, createdSystemCatalogs, createdSystemSchemas, createdSystemTables,
                                   createdSystemProcedures, createdSystemOperations, createdSystemDomains, createdSystemRelationships);

        filterSystemTableResources(repoConn, allUpdatedResources, updatedSystemResources,
                                   updatedSystemDatasources, updatedSystemCatalogs, updatedSystemSchemas, updatedSystemTables,
                                   updatedSystemProcedures, updatedSystemOperations, updatedSystemDomains, updatedSystemRelationships);

        filterSystemTableResources(repoConn, allDeletedResources, deletedSystemResources,
                                   deletedSystemDatasources, deletedSystemCatalogs, deletedSystemSchemas, deletedSystemTables,
                                   deletedSystemProcedures, deletedSystemOperations, deletedSystemDomains, deletedSystemRelationships);

        updateSystemTables(createdSystemDatasources, updatedSystemDatasources, deletedSystemDatasources,
                createdSystemCatalogs, updatedSystemCatalogs, deletedSystemCatalogs,
                           createdSystemSchemas, updatedSystemSchemas, deletedSystemSchemas,
                           createdSystemTables, updatedSystemTables, deletedSystemTables,
                           createdSystemProcedures, updatedSystemProcedures, deletedSystemProcedures,
                           createdSystemOperations, updatedSystemOperations, deletedSystemOperations,
                           createdSystemResources, updatedSystemResources, deletedSystemResources,
                           createdSystemDomains, updatedSystemDomains, deletedSystemDomains,
                           createdSystemRelationships, updatedSystemRelationships, deletedSystemRelationships,
                           createdUsers, updatedUsers, deletedUsers,
                           createdGroups, updatedGroups, deletedGroups,
                           txn.columnPrivilegesMap);
    }

    /**
     * Sorts metadata into one collection per system-table category and adds qualifying entries to
     * resources. The same collection set is passed on recursion, so descendants of renamed
     * containers accumulate alongside the top-level entries.
     */
    private void filterSystemTableResources(RepositoryConnectionImpl repoConn, Collection allResources, Collection resources,
                                            Collection datasources, Collection catalogs, Collection schemas, Collection tables, Collection procedures,
                                            Collection operations, Collection domains, Collection relationships) {
        Iterator metadataIt = allResources.iterator();
        while (metadataIt.hasNext()) {
            MetadataImpl mi = (MetadataImpl)metadataIt.next();
            switch (mi.getType()) {
                case 1:
                    // Subtype -101 is sorted into catalogs and -102 into schemas, but only under
                    // the services databases path. Any other subtype of type 1 still reaches the
                    // resources check below.
                    if (mi.state.subtype == -101) {
                        Path path = mi.getPathInternal();
                        if (path != null && path.startsWith(ApiConstants.PATH_SERVICES_DATABASES)) {
                            catalogs.add(mi);
                            // A rename changes the path of every descendant, even ones this
                            // transaction did not touch, so those are classified too.
                            if (mi.state.renamed) {
                                addDescendentsOfRenamedContainer(mi, repoConn, resources, datasources,
                                                                 catalogs, schemas, tables, procedures, operations, domains, relationships);
                            }
                        }
                    } else if (mi.state.subtype == -102) {
                        Path path = mi.getPathInternal();
                        if (path != null && path.startsWith(ApiConstants.PATH_SERVICES_DATABASES)) {
                            schemas.add(mi);
                            if (mi.state.renamed) {
                                addDescendentsOfRenamedContainer(mi, repoConn, resources, datasources,
                                                                 catalogs, schemas, tables, procedures, operations, domains, relationships);
                            }
                        }
                    }
                    break;
                case 2:
                {
                    Path path = mi.getPathInternal();
                    if (path != null && path.startsWith(ApiConstants.PATH_SERVICES_DATABASES)) {
                        tables.add(mi);
                    } else if (path != null && path.startsWith(ApiConstants.PATH_SERVICES_WEBSERVICES)) {
                        operations.add(mi);
                    }
                    break;
                }
                case 3:
                {
                    Path path = mi.getPathInternal();
                    if (path != null && path.startsWith(ApiConstants.PATH_SERVICES_DATABASES)) {
                        procedures.add(mi);
                    } else if (path != null && path.startsWith(ApiConstants.PATH_SERVICES_WEBSERVICES)) {
                        operations.add(mi);
                    }
                    break;
                }
                // these types are skipped entirely
                case 5:
                case 6:
                case 7:
                case 11:
                case 17:
                case 19:
                    // Unlike break, continue skips the resources check at the end of the loop, so
                    // these types land in no collection at all.
                    continue;
                case 8:
                {
                    Path path = mi.getPathInternal();
                    if (path != null &&
                        (path.startsWith(ApiConstants.PATH_SERVICES_DATABASES) || path.startsWith(ApiConstants.PATH_SERVICES_WEBSERVICES))) {
                        datasources.add(mi);
                        if (mi.state.renamed) {
                            addDescendentsOfRenamedContainer(mi, repoConn, resources, datasources,
                                                             catalogs, schemas, tables, procedures, operations, domains, relationships);
                        }
                    }
                    break;
                }
                case 9:
                {
                    Path path = mi.getPathInternal();
                    if (path != null && path.startsWith(ApiConstants.PATH_SERVICES_DATABASES)) {
                        // A link is classified by its target. Under databases, target type 2 goes
                        // with tables and 3 with procedures, as in the cases above. Any other
                        // target is not placed in a category but still reaches the resources
                        // check. Under webservices, every link counts as an operation.
                        short targetType = ((LinkImpl)mi).getTargetTypeInternal();
                        if (targetType == 2){
                            tables.add(mi);
                        } else if (targetType == 3) {
                            procedures.add(mi);
                        }
                    } else if (path != null && path.startsWith(ApiConstants.PATH_SERVICES_WEBSERVICES)) {
                        operations.add(mi);
                    }
                    break;
                }
                case 14:
                {
                    domains.add(mi);
                    // Domains and relationships leave through continue, so they are never also
                    // added to the resources collection.
                    continue;
                }
                case 18:
                {
                    relationships.add(mi);
                    continue;
                }
                default:
                    break;
            }
            // Deleted entries always go to resources, even with a null or system path. Live ones
            // need a non-null path outside PATH_SYSTEM.
            if (mi.state.deleted) {
                resources.add(mi);
            } else {
                Path path = mi.getPathInternal();
                if (path != null && !path.startsWith(ApiConstants.PATH_SYSTEM)) {
                    resources.add(mi);
                }
            }
        }
    }

    /**
     * Classifies the unchanged descendants of a renamed container into the same collections. It
     * recurses through filterSystemTableResources, so a renamed container found among them is
     * expanded again. The sets merge any duplicates.
     */
    private void addDescendentsOfRenamedContainer(MetadataImpl mi, RepositoryConnectionImpl repoConn,
                                                  Collection resources, Collection datasources, Collection catalogs, Collection schemas, Collection tables,
                                                  Collection procedures, Collection operations, Collection domains, Collection relationships) {
        Set descendents = new HashSet();
        getNonDirtyDescendentsOfResource(repoConn, mi.getIdInternal(), descendents);
        filterSystemTableResources(repoConn, descendents, resources, datasources, catalogs, schemas, tables,
                                   procedures, operations, domains, relationships);
    }
    /**
     * Collects, depth first, the descendants whose state is not dirty. The walk stops at a dirty
     * child and does not descend into its subtree. Children that are not ResourceImpl are skipped.
     */
    private void getNonDirtyDescendentsOfResource(RepositoryConnectionImpl repoConn, int id, Set descendents) {
        ResourceImpl resource = (ResourceImpl)repoConn.getResourceInternal(id, -1, false);
        List children = resource.getChildrenInternal(false);
        Iterator it = children.iterator();
        while (it.hasNext()) {
            MetadataImpl metadata = (MetadataImpl)it.next();
            if (metadata instanceof ResourceImpl) {
                ResourceState state = ((ResourceImpl)metadata).state;
                if (!state.dirty) {
                    descendents.add(metadata);
                    getNonDirtyDescendentsOfResource(repoConn, state.id, descendents);
                }
            }
        }
    }
    @Override
    public List getTimerEntries() {
        // Readers share the lock. Writes and deletes take the write lock and wait for readers to
        // finish.
        timerLock.readLock().lock();
        try {
            return getTimerEntriesInternal();
        } finally {
            timerLock.readLock().unlock();
        }
    }

    @Override
    public void writeTimerEntries(List entries) {
        timerLock.writeLock().lock();
        try {
            writeTimerEntriesInternal(entries);
        } finally {
            timerLock.writeLock().unlock();
        }
    }

    @Override
    public void deleteTimerEntries(List entries) {
        timerLock.writeLock().lock();
        try {
            deleteTimerEntriesInternal(entries);
        } finally {
            timerLock.writeLock().unlock();
        }
    }

    protected List<RepositoryConnection> getConnections() {
        // Returns a snapshot copy, so callers can iterate while connections open and close.
        return new ArrayList<RepositoryConnection>(connections.keySet());
    }
    public class GarbageCollector extends CompositeRunnable {

        protected AtomicInteger modificationCount = new AtomicInteger();
        protected static final int minThreshold = 1;
        protected int lastCid = 0;
        protected int threshold;
        protected Object gcLock = new Object();
        /**
         * A SynchronousQueue holds nothing. A wake-up signal only lands while the collector thread
         * is blocked in take().
         */
        protected BlockingQueue queue = new SynchronousQueue();

        public GarbageCollector() {
            super("Repository Garbage Collector");
            threshold = NewConfig.getInteger("/server/config/metadata/purgeThreshold");
            // A configured threshold of 0 or below is raised to 1, so at least one modification is
            // needed before a collection.
            threshold = Math.max(threshold, minThreshold);
        }

        @Override
        public void run() {
            int cid;
            ModuleManager moduleManager = ((RepositoryManager) RepositoryManager.Provider.getInstance(new Object[0])).getModuleManager();
            while (true) {
                try {
                    while (true) {
                        cid = 0;
                        // The checks short-circuit, so getMaxCid only runs once the other
                        // conditions hold. cid is reset each pass so it is never stale when the
                        // loop breaks. Collection requires the module manager to report level 7 or
                        // higher.
                        if (modificationCount.get() >= threshold && moduleManager != null && moduleManager.getCurrentLevel() >= 7 && (cid = getMaxCid()) > lastCid) {
                            break;
                        }
                        if (logger.isDebug()) {
                            logger.debug("Not ready for garbage collection.");
                        }
                        queue.take();
                    }
                } catch (InterruptedException e) {
                    return;
                }
                performGarbageCollection(cid);
            }
        }

        public void tryGarbageCollection() {
            // offer does not block. It fails and drops the signal if the collector is busy, which
            // is fine because run re-checks its conditions before waiting again. The queue itself
            // is offered because the token only has to be non-null.
            queue.offer(queue);
        }

        public void performGarbageCollection(int cid) {

            ProfileTime totalTime = new ProfileTime();
            ProfileTime collectTime = new ProfileTime();
            ProfileTime deleteTime = new ProfileTime();

            int count = 0;

            totalTime.start();

            synchronized (gcLock) {
                try {
                    try {
                        logger.info("Repository GC started.");

                        logger.info("Repository GC identifying unreachable objects. (cid="+cid+")");
                        // lastCid is recorded before any work, so a failed pass is not retried at
                        // the same cid. The next pass needs a higher one.
                        lastCid = cid;
                        // Rows left in the garbage tables by an earlier pass are cleared first, so
                        // the count after collectGarbage covers only this pass.
                        count = fetchGarbageCount();
                        if (count > 0) {
                            logger.info("Repository GC removing "+count+" rows from garbage tables.");
                            cleanupGarbage();
                        }

                        collectTime.start();
                        collectGarbage(cid);
                        collectTime.stop();

                        count = fetchGarbageCount();
                        logger.info("Repository GC identified "+count+" unreachable objects.");

                        if (count == 0) {
                            // Returning here still runs the finally block, which resets the
                            // counter and logs completion.
                            return;
                        }

                        deleteTime.start();
                        logger.info("Repository GC deleting " + count + " unreachable objects");
                        deleteGarbage();
                        deleteTime.stop();

                        optimize();

                        logger.info("Repository GC purging introspectable resource id caches");
                        purgeExpiredResourceIdCaches(NewConfig.getInteger("/sources/common/introspectableIdCacheExpirationPeriod"));

                    } catch (Throwable t) {
                        logger.log(t);
                        flushCache();
                    }
                } finally {
                    // The counter is reset even on failure or early return, so another pass needs
                    // a fresh threshold of modifications.
                    modificationCount.set(0);
                    totalTime.stop();
                    if (count > 0) {
                        logger.info("Repository GC removed "+count+" metadata objects in "+totalTime.getTime()+" ms.");
                    } else {
                        logger.info("Repository GC completed in " + totalTime.getTime() + " ms.");
                    }
                    if (ServerProfile.isDetailedProfilingOn()) {
                        ServerProfile.setTime("internal.repository.gc", totalTime.getTime());
                        if (collectTime.getTime() != 0) {
                            ServerProfile.setTime("internal.repository.gc.collect", collectTime.getTime());
                        }
                        if (deleteTime.getTime() != 0) {
                            ServerProfile.setTime("internal.repository.delete", deleteTime.getTime());
                        }
                    }
                }
            }
        }

        public void incrementModificationCount(int count) {
            modificationCount.addAndGet(count);
        }

        long getRetentionPeriod() {
            ModuleManager moduleManager = ((RepositoryManager) RepositoryManager.Provider.getInstance(new Object[0])).getModuleManager();
            ServerNode node = moduleManager.getClusterManager().getServerNode();
            return node == null ? 0 : node.getRetentionPeriod();
        }

        /**
         * The limit is the lowest of the current cid and the cid of every open connection. That
         * keeps alive anything an open connection may still read.
         */
        int getMaxCid() {
            int cid = 0;
            cid = getCurrentCid();
            for (RepositoryConnection connection : connections.keySet()) {
                cid = Math.min(cid, connection.getCid());
            }
            // No progress past lastCid, so the retention lookup and the gcMaxCid update are
            // skipped.
            if (cid <= lastCid) {
                return cid;
            }
            long retentionPeriod = getRetentionPeriod();
            // A retention period of 0, which includes having no server node, places no extra
            // limit.
            if (retentionPeriod != 0) {
                int maxCid = getHighestCid(retentionPeriod);
                cid = Math.min(cid, maxCid);
            }
            // gcMaxCid only ever grows.
            gcMaxCid.set(Math.max(cid, gcMaxCid.get()));
            return cid;
        }

    }
    /**
     * The default does nothing. Unless a subclass overrides it, the upgrade loop only advances the
     * recorded version.
     */
    protected void performDatabaseUpgrade(int newVersion) { }

    protected void performUpgrade() {
        int existingVersion = 0;

        try {
            existingVersion = fetchVersion();
        } catch (Exception e) {
            logger.log(e);
        }

        // 26 is the repository version this server expects
        if (existingVersion > 26) {
            logger.info("The metadata repository was created with a newer version of the server. The server can not continue.");
            // An older server must not open a repository from a newer one, so startup stops.
            System.exit(-1);
        } else if (existingVersion < 26) {
            // Upgrades run one version at a time, recording each step as it finishes. From version
            // 24, the loop runs 25 and then 26. If a step fails, the recorded version stays at the
            // last completed step.
            while (existingVersion < 26) {
                int newVersion = existingVersion + 1;
                try {
                    logger.info("Upgrading repository from version " + existingVersion + " to version " + newVersion + '.');
                    performDatabaseUpgrade(newVersion);
                    updateVersion(newVersion);
                    existingVersion = newVersion;
                } catch (Exception e) {
                    logger.log("The repository could not be upgraded from version " +
                             existingVersion + " to version " + newVersion + '.', e);
                    System.exit(1);
                    break;
                }
            }
            logger.info("Repository upgrade complete.");
        }
    }

    @Override
    public void rollbackRepositoryVersion() {
        int newVersion = performDatabaseRollback();
        // A result of 26 means the version is unchanged, so it is not rewritten.
        if (newVersion == 26) {
            logger.info("Repository version rollback requested but is not necessary.");
        } else {
            logger.info("Repository version rollback complete.");
            updateVersion(newVersion);
        }
    }

    protected abstract int performDatabaseRollback();

    @Override
    public CommitRecord getCommitRecord(int cid) {
        return getCommitState(cid);
    }

    @Override
    public CommitProgressInfo getCommitProgressInfo() {
        return commitProgressInfo;
    }

    @Override
    public String getCacheAccessStatus() {
        String hitRate;
        // With no reads yet, this avoids dividing 0 by 0. That case prints a bare "0" with no
        // percent sign.
        if (resourceCache.reads == 0) {
            hitRate = "0";
        } else {
            // For example, 75 hits of 100 reads formats as "75%" in a locale such as US English.
            hitRate = NumberFormat.getPercentInstance().format((double)resourceCache.hits / (double)resourceCache.reads);
        }
        return hitRate + " (" + resourceCache.hits + " hits of " + resourceCache.reads + " accesses)";
    }

    @Override
    public long getCacheAccessCount() {
        return resourceCache.reads;
    }

    @Override
    public long getCacheHitCount() {
        return resourceCache.hits;
    }
}
