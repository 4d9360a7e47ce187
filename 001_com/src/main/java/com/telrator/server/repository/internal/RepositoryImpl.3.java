package com.telrator.server.repository.internal;
import com.telrator.common.ProfileTime;
import com.telrator.common.api.Attribute;
import com.telrator.common.api.AttributeList;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.TypeSubtypePair;
import com.telrator.common.security.AuthorizationConstants;
import com.telrator.common.services.security.IdentityService;
import com.telrator.server.cluster.ChangeToken;
import com.telrator.server.cluster.ClusterLog;
import com.telrator.server.cluster.ServerNode;
import com.telrator.server.module.CompositeModule;
import com.telrator.server.repository.BuiltInProcedure;
import com.telrator.server.repository.Catalog;
import com.telrator.server.repository.CommitRecord;
import com.telrator.server.repository.CompositeWebService;
import com.telrator.server.repository.Connector;
import com.telrator.server.repository.DelimitedTable;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.NativeFunction;
import com.telrator.server.repository.POISheetTable;
import com.telrator.server.repository.Relational;
import com.telrator.server.repository.Repository;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryException;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.SQLProcedure;
import com.telrator.server.repository.SQLScriptProcedure;
import com.telrator.server.repository.SQLTable;
import com.telrator.server.repository.Schema;
import com.telrator.server.repository.SystemTable;
import com.telrator.server.repository.TransformProcedure;
import com.telrator.server.repository.WsDataServicePort;
import com.telrator.server.repository.WsDataSourcePort;
import com.telrator.server.repository.WsDefinitions;
import com.telrator.server.repository.WsImplementation;
import com.telrator.server.repository.WsOperation;
import com.telrator.server.repository.WsService;
import com.telrator.server.repository.XQueryScriptProcedure;
import com.telrator.server.repository.XSLTScriptProcedure;
import com.telrator.server.request.ServerProfile;
import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class RepositoryImpl implements Repository, AuthorizationConstants
{
    private static final Logger logger = Logger.getLogger(RepositoryImpl.class);

    protected Map decoratorClasses;

    /**
     * Constructor signature every custom decorator class must provide.
     */
    protected static final Class<?>[] decoratorCtorParams = new Class<?>[] { Metadata.class };

    protected Set preCommitChangeListeners;

    private final Set<ValidatorEntry> validators;

    protected CommitCache commitCache;

    protected ConcurrentMap<RepositoryConnection, Integer> connections;

    protected AtomicInteger currentCid = new AtomicInteger();

    private final ReentrantLock commitLock;

    protected ReentrantReadWriteLock securityLock;
    protected ReentrantReadWriteLock resourceLock;

    private final ReentrantReadWriteLock validatorsLock;

    protected GarbageCollector gcThread;

    protected CommitState commitProgressInfo;
    protected Object commitProgressLock;

    private InProgressTwoPhaseCommit inProgressTwoPhaseCommit;

    private final Condition noTwoPhaseCommitInProgress;

    /**
     * State of a participant commit that has been prepared but not yet finished: its connection,
     * transaction content and commit record.
     */
    private static class InProgressTwoPhaseCommit
    {
        private final RepositoryConnectionImpl repoConn;
        private final TxnContent txn;
        private final CommitState commitState;

        private InProgressTwoPhaseCommit(RepositoryConnectionImpl repoConn, TxnContent txn, CommitState commitState)
        {
            this.repoConn = repoConn;
            this.txn = txn;
            this.commitState = commitState;
        }
    }

    /**
     * Wraps raw metadata in its typed class by type and subtype. Null gives null. A pair not
     * listed in the built-in switch falls through to the custom decorators, and if none matches, m
     * itself is returned unwrapped.
     */
    Metadata decorate(Metadata m)
    {
        if (m == null)
            return null;

        short type = m.getType();
        short subtype = m.getSubType();
        switch (type)
        {
            case 1:
                switch (subtype)
                {
                    case -305:
                        return new Connector(m);
                    case -304:
                        return new WsImplementation(m);
                    case -302:
                        String path = m.getPath();
                        // Subtype -302 picks the data service port class when the path lies under
                        // PATH_SERVICES, and the data source port class otherwise.
                        return (path.startsWith(NamespaceConstants.PATH_SERVICES) ? new WsDataServicePort(m) : new WsDataSourcePort(m));
                    case -301:
                        return new WsService(m);
                    case -102:
                        return new Schema(m);
                    case -101:
                        return new Catalog(m);
                    case -100:
                        return new Relational(m);
                }
                break;
            case 2:
                switch (subtype)
                {
                    case -3916:
                        return new POISheetTable(m);
                    case -3903:
                        return new DelimitedTable(m);
                    case -125:
                        return new SystemTable(m);
                    case -121:
                        return new SQLTable(m);
                }
                break;
            case 3:
                switch (subtype)
                {
                    case -303:
                        return new WsOperation(m);
                    case -132:
                        return new XSLTScriptProcedure(m);
                    case -131:
                        return new XQueryScriptProcedure(m);
                    case -130:
                        return new NativeFunction(m);
                    case -127:
                    case -126:
                    case -118:
                    case -117:
                    case -116:
                        return new TransformProcedure(m);
                    case -119:
                        return new BuiltInProcedure(m);
                    case -115:
                        return new SQLScriptProcedure(m);
                    case -112:
                    case -111:
                        return new SQLProcedure(m);
                }
                break;
            case 8:
                switch (subtype)
                {
                    case -4000:
                        return new CompositeWebService(m);
                    case -300:
                        return new WsDefinitions(m);
                    case -100:
                        return new Relational(m);
                }
                break;
        }

        // Check for custom decorators
        if (decoratorClasses.isEmpty())
            return m; // Optimize by avoiding allocation and constructor for the pair

        Class<?> cls = null;
        cls = (Class<?>) decoratorClasses.get(new TypeSubtypePair(m.getType(), m.getSubType()));
        if (cls == null)
            return m;

        try
        {
            // A custom decorator class must have a public constructor taking a single Metadata.
            // Any reflection or constructor failure surfaces as a RepositoryException.
            Constructor<?> ctor = cls.getConstructor(decoratorCtorParams);
            return (Metadata) ctor.newInstance(m);
        }
        catch (Exception e)
        {
            throw new RepositoryException(e);
        }
    }

    /**
     * A reserved commit lock is given back, and its flag cleared, before the connection is
     * dropped. Only then does garbage collection run, with this connection no longer counted.
     */
    void closeConnection(RepositoryConnectionImpl repoConn)
    {
        if (repoConn.hasReservedCommitLock())
        {
            repoConn.reserveCommitLock(false);
            releaseCommitLock();
        }
        connections.remove(repoConn);
        gcThread.tryGarbageCollection();
    }

    private void oldTagConnectionWithNextGCID(RepositoryConnectionImpl repoConn, ServerNode clusterNode)
    {
        ChangeToken changeToken = new ChangeToken(clusterNode.getServerId(), getNextGlobalCid());
        repoConn.changeToken = changeToken;
    }

    private void tagConnectionWithNextGCID(RepositoryConnectionImpl repoConn, ServerNode clusterNode)
    {
        // This reads the current global cid plus one without advancing it, so the token only names
        // the cid this commit expects to take.
        ChangeToken changeToken = new ChangeToken(clusterNode.getServerId(), getCurrentGlobalCid() + 1);
        repoConn.changeToken = changeToken;
    }

    private static void prepareAfterConnection(RepositoryConnectionImpl currentConnection, RepositoryConnection afterConnection)
    {
        afterConnection.setChangeToken(currentConnection.getChangeTokenInternal());
        afterConnection.setChangeArchive(currentConnection.getChangeArchiveInternal());
        afterConnection.setBypassClusterCheck(currentConnection.bypassClusterCheck());
    }

    /**
     * For each attribute the transaction changes, the before-connection gets the value configured
     * now, so it holds old values for exactly the changed names.
     */
    private static void loadCurrentConfigAttributes(RepositoryConnectionImpl before, AttributeList attributeList)
    {
        AttributeList currentAttributeList = new AttributeList();
        for (Iterator it = attributeList.iterator(); it.hasNext();)
        {
            Attribute attribute = (Attribute) it.next();
            currentAttributeList.add(NewConfig.getAttribute(attribute.getName()));
        }
        before.configAttributes = currentAttributeList;
    }

    /**
     * Null collections are skipped. Config attributes receive the token's raw value. The token
     * must not be null when configAttributes is present.
     */
    private static void applyChangeTokenToTxnContent(ChangeToken changeToken, TxnContent txn)
    {
        if (txn.createdResources != null)
            setChangeTokenOnCommit(changeToken, txn.createdResources);
        if (txn.updatedResources != null)
            setChangeTokenOnCommit(changeToken, txn.updatedResources);
        if (txn.deletedResources != null)
            setChangeTokenOnCommit(changeToken, txn.deletedResources);
        if (txn.createdMembers != null)
            setChangeTokenOnCommit(changeToken, txn.createdMembers);
        if (txn.updatedMembers != null)
            setChangeTokenOnCommit(changeToken, txn.updatedMembers);
        if (txn.deletedMembers != null)
            setChangeTokenOnCommit(changeToken, txn.deletedMembers);
        if (txn.changedGroups != null)
            setChangeTokenOnCommit(changeToken, txn.changedGroups);
        if (txn.configAttributes != null)
            for (Iterator it = txn.configAttributes.iterator(); it.hasNext();)
            {
                Attribute attr = (Attribute) it.next();
                attr.setChangeToken(changeToken.getValue());
            }
    }

    CommitRecord twoPhaseCommitConnection(RepositoryConnectionImpl repoConn)
    {
        // Unless the connection bypasses cluster checks, commits are refused while the module
        // manager's level is below 8. The error names the current level.
        if (!repoConn.bypassClusterCheck()
                && ((RepositoryManager) RepositoryManager.Provider.getInstance()).getModuleManager().getCurrentLevel() < 8)
            throw new RepositoryException(1900365, CompositeModule.LEVEL_NAMES[((RepositoryManager) RepositoryManager.Provider
                    .getInstance()).getModuleManager().getCurrentLevel()]);

        ProfileTime totalTime = new ProfileTime();
        ProfileTime databaseTime = new ProfileTime();
        ProfileTime resourceDatabaseTime = new ProfileTime();
        ProfileTime memberDatabaseTime = new ProfileTime();
        ProfileTime privilegeDatabaseTime = new ProfileTime();
        ProfileTime waitTime = new ProfileTime();
        ProfileTime eventsTime = new ProfileTime();
        ProfileTime changeLogTime = new ProfileTime();
        ProfileTime processingTime = new ProfileTime();
        ProfileTime systemTablesTime = new ProfileTime();
        ProfileTime clusterTime = new ProfileTime();

        RepositoryConnectionImpl eventBeforeConn = null;
        RepositoryConnectionImpl eventAfterConn = null;

        ServerNode clusterNode = null;

        totalTime.start();
        try
        {
            CommitState cs = null;
            TxnContent txn = null;

            waitTime.start();
            if (!repoConn.bypassClusterCheck())
            {
                // Whether the connection already holds a reserved commit lock decides the flag
                // passed to prepareClusterForCommit.
                if (repoConn.hasReservedCommitLock())
                    clusterNode = prepareClusterForCommit(false);
                else
                    clusterNode = prepareClusterForCommit(true);
            }
            if (clusterNode != null)
                tagConnectionWithNextGCID(repoConn, clusterNode);

            if (!repoConn.hasReservedCommitLock())
            {
                commitLock.lock();
            }

            try
            {
                // prepareOnParticipant records a prepared participant commit here. No local commit
                // may start until that record is cleared. awaitUninterruptibly gives up the
                // Condition's owning lock while waiting and takes it back before returning, so the
                // loop re-checks the field after every wakeup.
                while (inProgressTwoPhaseCommit != null)
                {
                    noTwoPhaseCommitInProgress.awaitUninterruptibly();
                }

                // Both commit paths take the resource write lock before the security write lock,
                // and release them in reverse order. Keep that order everywhere so the two paths
                // cannot deadlock each other.
                this.resourceLock.writeLock().lock();
                this.securityLock.writeLock().lock();
                try
                {
                    waitTime.stop();
                    // Nothing else can commit under these locks, so this matches the cid that
                    // createCommitState assigns. For example, currentCid 41 gives candidate and
                    // commit cid 42.
                    int candidateCid = currentCid.get() + 1;

                    // build commit record
                    eventBeforeConn = (RepositoryConnectionImpl) getConnection(true, currentCid.get());

                    if (repoConn.configAttributes != null)
                        loadCurrentConfigAttributes(eventBeforeConn, repoConn.configAttributes);

                    if (!repoConn.bypassClusterCheck())
                    {
                        if (this.preCommitChangeListeners.size() > 0)
                        {
                            // The connection is marked open only while the pre-commit listeners
                            // run, so they can read it, and closed again afterwards.
                            repoConn.closed = false;
                            fireChangeEvents(this.preCommitChangeListeners, eventBeforeConn, repoConn, getTxnContent(repoConn,
                                    candidateCid, true));
                            repoConn.closed = true;
                        }

                        repoConn.flushOptimisticCaches();

                        processingTime.start();
                        // A gap above 1 means other commits landed after this connection's
                        // snapshot. For example, connCid 40 with candidate 42 has one intervening
                        // commit to check, while connCid 41 with candidate 42 has none. The
                        // partial content (false) is only used for that check; the full log (true)
                        // is rebuilt afterwards because checkForConcurrentModifications adds
                        // changes to repoConn.
                        if (candidateCid - repoConn.connCid > 1)
                        {
                            txn = getTxnContent(repoConn, candidateCid, false);

                            // check for concurrent modifications and add the ones that occurred to the repoConn
                            checkForConcurrentModifications(repoConn, txn);

                            // now get the full transaction log since we're committing
                            txn = getTxnContent(repoConn, candidateCid, true);
                        }
                        else
                        {
                            txn = getTxnContent(repoConn, candidateCid, true);
                        }
                        processingTime.stop();

                        // don't allow commit if validation has errors
                        boolean hasValidators = false;
                        // Only the emptiness test runs under validatorsLock; validation itself
                        // runs after the read lock is released.
                        this.validatorsLock.readLock().lock();
                        try
                        {
                            hasValidators = !this.validators.isEmpty();
                        }
                        finally
                        {
                            this.validatorsLock.readLock().unlock();
                        }
                        if (hasValidators == true)
                            try
                            {
                                // The after-view is a read-only copy at the current cid, so
                                // validators compare the before and after states without touching
                                // repoConn. The field is reset so the copy is not kept once
                                // validation passes.
                                eventAfterConn = repoConn.getReadableImmutableCopy(currentCid.get());
                                validate(eventBeforeConn, eventAfterConn, txn);
                                eventAfterConn = null;
                            }
                            catch (Exception e)
                            {
                                if (logger.isDebug())
                                    logger.debug(e);

                                // Errors map the same way as in wrapAndThrowAbortException:
                                // 2900003 carries the cause's message, and 2900002 is used when
                                // the message is null.
                                if (e.getMessage() != null)
                                    throw new RepositoryException(e, 2900003, e.getMessage());

                                throw new RepositoryException(e, 2900002);
                            }
                    }
                    else
                    {
                        repoConn.flushOptimisticCaches();
                        txn = getTxnContent(repoConn, candidateCid, true);
                    }

                    // cluster mode special handling - apply cluster change token to commit
                    if (repoConn.getChangeTokenInternal() != null)
                    {
                        processingTime.start();
                        applyChangeTokenToTxnContent(repoConn.getChangeTokenInternal(), txn);
                        processingTime.stop();
                    }

                    // commit
                    cs = prepare(eventBeforeConn, repoConn, txn, clusterNode, processingTime, databaseTime);
                }
                finally
                {
                    this.securityLock.writeLock().unlock();
                    this.resourceLock.writeLock().unlock();
                    // Progress is cleared whether prepare succeeded or threw, under the same lock
                    // that createCommitState used to publish it.
                    synchronized (commitProgressLock)
                    {
                        commitProgressInfo = null;
                    }
                }

                if (ClusterLog.isEnabled(2))
                    if (clusterNode != null)
                        ClusterLog.write(2, "Repo commit on CID " + cs.cid + ", Global CID " + cs.globalCid
                                + ", serverId " + cs.serverId + " - Is complete");
                    else
                        logClusterCommitInfo("LOCAL", cs, txn);
            }
            finally
            {
                // The commit lock is unlocked only under the same condition it was locked. A
                // reserved lock stays held until closeConnection releases it.
                if (!repoConn.hasReservedCommitLock())
                    commitLock.unlock();
            }
            return cs;
        }
        finally
        {
            // commitDone pairs with prepareClusterForCommit and is skipped while the connection
            // still holds its reserved commit lock.
            if (clusterNode != null && !repoConn.hasReservedCommitLock())
                clusterNode.commitDone();

            totalTime.stop();
            if (ServerProfile.isDetailedProfilingOn())
            {
                ServerProfile.setTime("internal.repository.commit", totalTime.getTime());
                ServerProfile.setTime("internal.repository.commit.database", databaseTime.getTime());
                ServerProfile.setTime("internal.repository.commit.database.resource", resourceDatabaseTime.getTime());
                ServerProfile.setTime("internal.repository.commit.database.privilege", privilegeDatabaseTime.getTime());
                ServerProfile.setTime("internal.repository.commit.database.member", memberDatabaseTime.getTime());
                ServerProfile.setTime("internal.repository.commit.wait", waitTime.getTime());
                ServerProfile.setTime("internal.repository.commit.events", eventsTime.getTime());
                ServerProfile.setTime("internal.repository.commit.changelog", changeLogTime.getTime());
                ServerProfile.setTime("internal.repository.commit.systemtables", systemTablesTime.getTime());
                ServerProfile.setTime("internal.repository.commit.processing", processingTime.getTime());
                ServerProfile.setTime("internal.repository.commit.cluster", clusterTime.getTime());
            }
            if (logger.isDebug())
                logger.debug("Commit Times: total=" + totalTime.getTime() + ", db=" + databaseTime.getTime() + ", events="
                        + eventsTime.getTime() + ", sysTables=" + systemTablesTime.getTime() + ", wait=" + waitTime.getTime()
                        + ", cluster=" + clusterTime.getTime());
            // The before-snapshot is always closed, and close failures are ignored so they cannot
            // replace the commit result or exception.
            if (eventBeforeConn != null)
                try
                {
                    eventBeforeConn.close(false);
                }
                catch (Exception e1)
                {
                    // ignore
                }
        }
    }

    /**
     * With a cluster node, prepare and abort are passed as callbacks and the node decides when to
     * run them. Locally, prepare runs at once and any exception aborts the commit. The commit
     * state is created and inserted before either path runs.
     */
    private CommitState prepare(final RepositoryConnectionImpl beforeConnection, final RepositoryConnectionImpl repoConn,
            final TxnContent txn, ServerNode clusterNode, final ProfileTime processingTime, final ProfileTime databaseTime)
    {
        final CommitState result = createCommitState(repoConn, databaseTime);

        if (clusterNode != null)
        {
            final Callable<Void> localPrepare = new Callable<Void>()
            {
                @Override
                public Void call()
                    throws Exception
                {
                    doPrepare(repoConn, txn, processingTime, databaseTime);
                    return null;
                }
            };
            // configure stores the failure before call runs. With a null exception, doAbort rolls
            // back and marks the record without throwing.
            final ConfigurableSafeCallable<Exception, Void> localAbort = new ConfigurableSafeCallable<Exception, Void>()
            {
                private Exception e;

                @Override
                public void configure(Exception e)
                {
                    this.e = e;
                }

                @Override
                public Void call()
                {
                    doAbort(result, e, databaseTime);
                    return null;
                }
            };

            // The event arrays are sized from the dirty sets and changed groups. For example, 2
            // dirty resources, 1 dirty member, 0 groups and 1 privilege change give 4 slots, with
            // ids[i] kept parallel to events[i].
            int eventCount = (txn.dirtyResources == null ? 0 : txn.dirtyResources.size())
                    + (txn.dirtyMembers == null ? 0 : txn.dirtyMembers.size()) + (txn.changedGroups == null ? 0 : txn.changedGroups.size())
                    + (txn.dirtyPrivilegesOnNonDirtyResources == null ? 0 : txn.dirtyPrivilegesOnNonDirtyResources.size());
            short[] events = new short[eventCount];
            int[] ids = new int[events.length];
            generateEvents(txn.createdResources, txn.updatedResources, txn.deletedResources, txn.createdMembers,
                    txn.updatedMembers, txn.deletedMembers, txn.changedGroups, txn.dirtyPrivilegesOnNonDirtyResources,
                    events, ids);

            RepositoryConnection afterConnection = repoConn.getReadableImmutableCopy(currentCid.get());
            clusterNode.prepare(localPrepare, localAbort, events, ids, beforeConnection, afterConnection, txn.configAttributes);
        }
        else
        { // local prepare
            try
            {
                doPrepare(repoConn, txn, processingTime, databaseTime);
            }
            catch (Exception e)
            {
                doAbort(result, e, databaseTime);
            }
        }

        return result;
    }

    /**
     * Builds the record for the commit about to happen: cid is the current cid plus one, and
     * status 1 is the in-progress state. currentCid is not advanced here. The record goes to the
     * shared commit cache before the database insert and is published as commitProgressInfo.
     */
    private CommitState createCommitState(RepositoryConnectionImpl repoConn, ProfileTime databaseTime)
    {
        // insert commit record for in progress commit
        CommitState cs = new CommitState();
        cs.cid = currentCid.get() + 1;
        cs.status = 1;
        cs.created = System.currentTimeMillis();
        cs.uid = ((IdentityService) IdentityService.Provider.getInstance()).getUserIdInContext();
        cs.annotation = repoConn.getAnnotation();

        // Only a connection with a change token records a global cid and server id.
        if (repoConn.getChangeTokenInternal() != null)
        {
            cs.globalCid = repoConn.getChangeTokenInternal().getCid();
            cs.serverId = repoConn.getChangeTokenInternal().getServerId();
        }

        // push cs to the shared commit cache
        commitCache.write(cs);

        synchronized (commitProgressLock)
        {
            commitProgressInfo = cs;
            commitProgressInfo.updateProgress();
        }

        databaseTime.start();
        insertCommitState(cs);
        databaseTime.stop();
        return cs;
    }

    private void doPrepare(RepositoryConnectionImpl repoConn, final TxnContent txn, final ProfileTime processingTime,
            final ProfileTime databaseTime)
    {
        processingTime.start();
        updateCache(repoConn, txn);
        processingTime.stop();

        databaseTime.start();
        updateDatabase(txn);
        databaseTime.stop();
    }

    /**
     * Caches are flushed first so no partly applied state stays visible. Rollback and the status
     * update to 3 are best effort and their failures are swallowed. The method throws only when e
     * is non-null.
     */
    private void doAbort(CommitState commitState, Exception e, ProfileTime databaseTime)
    {
        // Flush all caches before anything else.
        flushCachesInternal();

        // try to remove inserts from the db
        try
        {
            databaseTime.start();
            rollback(commitState.cid);
            databaseTime.stop();
        }
        catch (Exception ignore)
        { /* ignore */
        }

        // try to mark the commit record as rolled back in the db
        try
        {
            commitState.status = 3;
            databaseTime.start();
            updateCommitState(commitState);
            databaseTime.stop();
        }
        catch (Exception ignore)
        { /* ignore */
        }

        if (e != null)
            wrapAndThrowAbortException(e);
    }

    private static void wrapAndThrowAbortException(Exception e)
    {
        if (logger.isDebug())
            logger.debug("Aborted commit." + e);

        // Concurrent-modification failures are rethrown as they are, so callers see that type
        // rather than a generic abort code.
        if (e instanceof RepositoryConcurrentModificationException)
            throw (RepositoryException) e;

        if (e.getMessage() != null)
            throw new RepositoryException(e, 2900003, e.getMessage());

        throw new RepositoryException(e, 2900002);
    }

    /**
     * This prepares a commit sent by the cluster coordinator. It runs no module-level check,
     * pre-commit listeners, concurrent-modification check or validators. It always takes
     * commitLock itself, and the connection must carry a change token. Only a successful prepare
     * is recorded in inProgressTwoPhaseCommit, which then blocks local commits in
     * twoPhaseCommitConnection.
     */
    void prepareOnParticipant(RepositoryConnectionImpl repoConn)
    {
        ProfileTime totalTime = new ProfileTime();
        ProfileTime databaseTime = new ProfileTime();
        ProfileTime processingTime = new ProfileTime();
        ProfileTime waitTime = new ProfileTime();

        CommitState cs = null;
        TxnContent txn = null;

        totalTime.start();

        waitTime.start();

        commitLock.lock();
        try
        {
            this.resourceLock.writeLock().lock();
            this.securityLock.writeLock().lock();
            try
            {
                waitTime.stop();
                int candidateCid = currentCid.get() + 1;

                repoConn.flushOptimisticCaches();
                txn = getTxnContent(repoConn, candidateCid, true);

                // cluster mode special handling - apply cluster change token to commit
                applyChangeTokenToTxnContent(repoConn.getChangeTokenInternal(), txn);

                cs = createCommitState(repoConn, databaseTime);

                try
                {
                    doPrepare(repoConn, txn, processingTime, databaseTime);
                    inProgressTwoPhaseCommit = new InProgressTwoPhaseCommit(repoConn, txn, cs);
                }
                catch (Exception e)
                {
                    doAbort(cs, e, databaseTime);
                }
            }
            finally
            {
                this.securityLock.writeLock().unlock();
                this.resourceLock.writeLock().unlock();
            }
        }
        finally
        {
            commitLock.unlock();
            totalTime.stop();
            if (ServerProfile.isDetailedProfilingOn())
            {
                ServerProfile.setTime("internal.repository.commit", totalTime.getTime());
                ServerProfile.setTime("internal.repository.commit.database", databaseTime.getTime());
                ServerProfile.setTime("internal.repository.commit.wait", waitTime.getTime());
                ServerProfile.setTime("internal.repository.commit.processing", processingTime.getTime());
            }
        }
    }
}
