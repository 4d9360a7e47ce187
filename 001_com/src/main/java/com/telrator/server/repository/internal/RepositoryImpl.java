package com.telrator.server.repository.internal;
import com.telrator.common.ProfileTime;
import com.telrator.common.api.AttributeList;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.TypeSubtypePair;
import com.telrator.common.security.AuthorizationConstants;
import com.telrator.common.thread.ThreadPool;
import com.telrator.server.api.core.ImpactApi;
import com.telrator.server.cluster.ServerNode;
import com.telrator.server.repository.LockState;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Repository;
import com.telrator.server.repository.RepositoryChangeListener;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryException;
import com.telrator.server.repository.Sequence;
import com.telrator.server.repository.Validator;
import com.telrator.server.repository.listener.ImpactApiListener;
import com.telrator.server.repository.listener.ImpactApiListenerNew;
import com.telrator.server.security.PrivilegeEntry;
import com.telrator.server.security.PrivilegeTable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class RepositoryImpl implements Repository, AuthorizationConstants {

    /**
     * FIFO gate for threads. A thread calls queue(), then waitUntilFirst() to block until it is at
     * the head, then remove() to let the next thread through. The fair lock hands the monitor over
     * in arrival order.
     */
    class EventQueue {

        private final transient ReentrantLock lock = new ReentrantLock(true);
        private final transient Condition available = lock.newCondition();

        private final LinkedList q = new LinkedList();

        void queue() {
            final ReentrantLock lock = this.lock;
            lock.lock();
            try {
                q.addLast(Thread.currentThread());
                available.signalAll();
            } finally {
                lock.unlock();
            }
        }

        /**
         * Blocks until the caller is at the head of the queue. A thread that never called queue()
         * is never at the head, so it waits until interrupted.
         */
        void waitUntilFirst() throws InterruptedException {
            final ReentrantLock lock = this.lock;
            lock.lock();
            try {
                // The loop re-checks after every wakeup because signalAll wakes all waiters and
                // only the head may go on.
                while (q.peek() != Thread.currentThread())
                    available.await();

            } finally {
                lock.unlock();
            }
        }

        void remove() {
            final ReentrantLock lock = this.lock;
            lock.lock();
            try {
                // Removes the caller's last entry, so a thread queued twice keeps its earlier
                // place. If the caller is not queued, lastIndexOf gives -1 and remove(-1) throws
                // IndexOutOfBoundsException.
                q.remove(q.lastIndexOf(Thread.currentThread()));
                // Wakes all waiters so the new head can see that it is now first.
                available.signalAll();
            } finally {
                lock.unlock();
            }
        }
    }

    static class TxnContent {

        int cid;

        List<ResourceState> createdResources;
        List<ResourceState> updatedResources;
        List<ResourceState> deletedResources;
        List<MemberState> createdMembers;
        List<MemberState> updatedMembers;
        List<MemberState> deletedMembers;
        List<MemberState> changedGroups;
        AttributeList configAttributes;

        List<ResourceState> dirtyResources;
        List<ResourceState> mutableResources;
        List<MemberState> dirtyMembers;
        List<MemberState> mutableMembers;

        List<PrivilegeEntry> dirtyPrivileges;
        List<PrivilegeTable> dirtyPrivilegesOnNonDirtyResources;
        Map<Integer, Boolean> columnPrivilegesMap;

        TxnContent(int cid) {
            this.cid = cid;
        }

        /**
         * Sorts each non-null list by ascending resource id. A null list means no entries of that
         * kind.
         */
        void sortResources() {
            Comparator comparator = new ResourceStateIdComparator();
            if (createdResources != null) {
                Collections.sort(createdResources, comparator);
            }
            if (updatedResources != null) {
                Collections.sort(updatedResources, comparator);
            }
            if (deletedResources != null) {
                Collections.sort(deletedResources, comparator);
            }
            if (dirtyResources != null) {
                Collections.sort(dirtyResources, comparator);
            }
            if (mutableResources != null) {
                Collections.sort(mutableResources, comparator);
            }
        }
    }

    static class ResourceStateIdComparator implements Comparator<ResourceState> {

        @Override
        public int compare(ResourceState r1, ResourceState r2) {
            return r1.id - r2.id;
        }
    }

    private static class InProgressTwoPhaseCommit {
        private final RepositoryConnectionImpl repoConn;
        private final TxnContent txn;
        private final CommitState commitState;

        private InProgressTwoPhaseCommit(RepositoryConnectionImpl repoConn, TxnContent txn, CommitState commitState) {
            this.repoConn = repoConn;
            this.txn = txn;
            this.commitState = commitState;
        }
    }

    private static final Logger logger = Logger.getLogger(RepositoryImpl.class);

    /**
     * Orders privilege entries by ascending resId with an explicit three-way comparison.
     */
    private static final Comparator c = new Comparator<PrivilegeEntry>() {
        @Override
        public int compare(PrivilegeEntry o1, PrivilegeEntry o2) {
            int thisVal = o1.resId;
            int anotherVal = o2.resId;
            return (thisVal < anotherVal ? -1 : (thisVal == anotherVal ? 0 : 1));
        }
    };

    protected static final int INVALID_GLOBAL_CID = -1;
    protected static final int INVALID_SERVER_ID = -1;

    protected boolean initialized;
    protected Map decoratorClasses = new HashMap();
    protected static final Class[] decoratorCtorParams = { Metadata.class };

    protected Set preCommitChangeListeners = new HashSet();
    protected Set changeListeners = new HashSet();
    /**
     * LinkedHashSet keeps validators in registration order.
     */
    private final Set<ValidatorEntry> validators = new LinkedHashSet();

    protected MemberCidCache memberCidCache;
    protected MemberCache memberCache;
    protected CidCache resourceCidCache;
    protected ResourceCache resourceCache;
    protected CommitCache commitCache;
    protected PrivilegeTableCache privTableCache;
    protected RepositoryDataTypeCache dataTypeCache;

    protected ConcurrentMap<RepositoryConnection, Integer> connections = new ConcurrentHashMap<RepositoryConnection, Integer>();
    protected AtomicInteger nextConnId = new AtomicInteger();

    protected Sequence cidSequence;
    protected Sequence memberIdSequence;
    protected Sequence idSequence;
    protected Sequence globalCidSequence;
    protected Sequence introspectionCacheSequence;
    protected Sequence introspectionCacheIdSequence;

    protected AtomicInteger currentCid = new AtomicInteger();
    protected Map sequenceCache = new HashMap();

    private final ReentrantLock commitLock = new ReentrantLock();
    protected ReentrantReadWriteLock securityLock = new ReentrantReadWriteLock(false);
    protected ReentrantReadWriteLock resourceLock = new ReentrantReadWriteLock(false);
    protected ReentrantReadWriteLock resourceIdLock = new ReentrantReadWriteLock(false);
    protected ReentrantReadWriteLock listenersLock = new ReentrantReadWriteLock(false);

    private final ReentrantReadWriteLock validatorsLock = new ReentrantReadWriteLock();

    protected ReentrantReadWriteLock timerLock = new ReentrantReadWriteLock(false);
    protected GarbageCollector gcThread;
    protected AtomicInteger gcMaxCid = new AtomicInteger();

    protected CommitState commitProgressInfo;
    protected Object commitProgressLock = new Object();

    protected Logger changeLog;
    protected static final int version = 26;

    private int maxDeleted = -1;
    private List changeTokenLogs = null;
    private Object tokenLogLock = new Object();

    protected int cidOfLastGroupMembershipChange;

    protected EventQueue eventNotificationQueue = new EventQueue();

    protected Map<Integer, LockState> lockedResources;
    protected ReentrantReadWriteLock lockStateLock = new ReentrantReadWriteLock(false);

    private InProgressTwoPhaseCommit inProgressTwoPhaseCommit;
    private final Condition noTwoPhaseCommitInProgress = commitLock.newCondition();

    static class FilterSpecification {
        protected String name;
        protected int events;
        protected TypeSubtypePair[] typeSubtypes;

        /**
         * Reports matches by appending to the parallel lists: events.get(i) and ids.get(i)
         * describe the same change. The return value is true only for a config change (bit 0x40
         * with at least one config attribute), so callers must also check the lists for resource
         * and member matches.
         */
        boolean findMatches(TxnContent txn, ArrayList<Short> events, ArrayList<Integer> ids) {
            ProfileTime totalTime = new ProfileTime();
            totalTime.start();
            int matches = 0;
            // Event bits: 1 created, 2 updated and 4 deleted resources; 8, 0x10 and 0x20 do the
            // same for members; 0x40 config. A mask of 255 selects all of them.
            if ((this.events & 1) > 0) {
                if (txn.createdResources != null) {
                    Iterator it2 = txn.createdResources.iterator();
                    while (it2.hasNext()) {
                        ResourceState rs = (ResourceState) it2.next();
                        // Resources of type 11 are never reported, whatever the filter.
                        if (rs.type == 11) {
                            continue;
                        }
                        // One entry is added per matching pair, so a resource matched by two pairs
                        // appears twice in the lists. Type 32000 matches any type and subtype
                        // 32100 matches any subtype.
                        for (TypeSubtypePair typeSubtype : typeSubtypes) {
                            if (typeSubtype.type == 32000
                                    || (typeSubtype.type == rs.type)) {
                                if (typeSubtype.subtype == 32100
                                        || (typeSubtype.subtype == rs.subtype)) {
                                    events.add(Short.valueOf((short) 1));
                                    ids.add(Integer.valueOf(rs.id));
                                    matches++;
                                }
                            }
                        }
                    }
                }
            }

            if ((this.events & 8) > 0) {
                if (txn.createdMembers != null) {

                    Iterator it2 = txn.createdMembers.iterator();
                    while (it2.hasNext()) {
                        MemberState ms = (MemberState) it2.next();
                        for (TypeSubtypePair typeSubtype : typeSubtypes) {
                            // For members, type 32003 is a wildcard as well as 32000. The subtype
                            // is not checked.
                            if ((typeSubtype.type == 32000)
                                    || (typeSubtype.type == 32003)
                                    || (typeSubtype.type == ms.type)) {
                                events.add(Short.valueOf((short) 8));
                                ids.add(Integer.valueOf(ms.id));
                                matches++;
                            }
                        }
                    }
                }
            }

            if ((this.events & 2) > 0) {

                if (txn.updatedResources != null) {

                    Iterator it2 = txn.updatedResources.iterator();
                    while (it2.hasNext()) {
                        ResourceState rs = (ResourceState) it2.next();
                        if (rs.type == 11) {
                            continue;
                        }
                        for (TypeSubtypePair typeSubtype : typeSubtypes) {
                            if (typeSubtype.type == 32000
                                    || (typeSubtype.type == rs.type)) {
                                if (typeSubtype.subtype == 32100
                                        || (typeSubtype.subtype == rs.subtype)) {

                                    events.add(Short.valueOf((short) 2));
                                    ids.add(Integer.valueOf(rs.id));
                                    matches++;
                                }
                            }
                        }
                    }
                }
            }

            if ((this.events & 0x10) > 0) {
                if (txn.updatedMembers != null) {

                    Iterator it2 = txn.updatedMembers.iterator();
                    while (it2.hasNext()) {
                        MemberState ms = (MemberState) it2.next();
                        for (TypeSubtypePair typeSubtype : typeSubtypes) {
                            if ((typeSubtype.type == 32000)
                                    || (typeSubtype.type == 32003)
                                    || (typeSubtype.type == ms.type)) {
                                events.add(Short.valueOf((short) 16));
                                ids.add(Integer.valueOf(ms.id));
                                matches++;
                            }
                        }
                    }

                    // Changed groups are reported as event 16 only inside the 0x10 branch, and
                    // only when updatedMembers is non-null. A filter of type 32000, 32003 or 16
                    // selects them, once per such pair.
                    for (TypeSubtypePair typeSubtype : typeSubtypes) {
                        if ((typeSubtype.type == 32000)
                                || (typeSubtype.type == 32003)
                                || (typeSubtype.type == 16)) {

                            if (txn.changedGroups != null) {

                                Iterator it21 = txn.changedGroups.iterator();
                                while (it21.hasNext()) {
                                    events.add(Short.valueOf((short) 16));
                                    ids.add(Integer.valueOf(((MemberState) it21.next()).id));
                                    matches++;
                                }
                            }
                        }
                    }
                }
            }

            if ((this.events & 4) > 0) {
                if (txn.deletedResources != null) {

                    Iterator it2 = txn.deletedResources.iterator();
                    while (it2.hasNext()) {
                        ResourceState rs = (ResourceState) it2.next();
                        if (rs.type == 11) {
                            continue;
                        }
                        for (TypeSubtypePair typeSubtype : typeSubtypes) {
                            if (typeSubtype.type == 32000
                                    || (typeSubtype.type == rs.type)) {
                                if (typeSubtype.subtype == 32100
                                        || (typeSubtype.subtype == rs.subtype)) {
                                    events.add(Short.valueOf((short) 4));
                                    ids.add(Integer.valueOf(rs.id));
                                    matches++;
                                }
                            }
                        }
                    }
                }
            }

            if ((this.events & 0x20) > 0) {
                if (txn.deletedMembers != null) {
                    Iterator it2 = txn.deletedMembers.iterator();
                    while (it2.hasNext()) {
                        MemberState ms = (MemberState) it2.next();
                        for (TypeSubtypePair typeSubtype : typeSubtypes) {
                            if ((typeSubtype.type == 32000)
                                    || (typeSubtype.type == 32003)
                                    || (typeSubtype.type == ms.type)) {
                                events.add(Short.valueOf((short) 32));
                                ids.add(Integer.valueOf(ms.id));
                                matches++;
                            }
                        }
                    }
                }
            }

            boolean configMatch = ((this.events & 0x40) > 0)
                    && (txn.configAttributes != null)
                    && (txn.configAttributes.size() > 0);

            return configMatch;
        }
    }

    static class ChangeListenerEntry extends FilterSpecification {
        RepositoryChangeListener listener;
    }

    /**
     * Starts the garbage collector on the shared thread pool. It then registers the impact
     * listener for every type, subtype and event (32000, 32100, 255). When ImpactApi.IS_DISABLE is
     * true, a second listener is also registered under the same name.
     */
    public RepositoryImpl() {
        gcThread = new GarbageCollector();
        ThreadPool.getInstance().runJob(gcThread);
        registerPreCommitChangeListener(ImpactApiListener.INSTANCE,
                (short) 32000, (short) 32100, 255, "ImpactApi");

        if (ImpactApi.IS_DISABLE) {
            registerPreCommitChangeListener(ImpactApiListenerNew.INSTANCE,
                    (short) 32000, (short) 32100, 255, "ImpactApi");
        }
    }

    public void init() {
        final boolean performRepair = NewConfig.getBoolean("/server/config/database/performRepair");
        if (performRepair) {
            repair();
        }
        final String databaseHost = NewConfig.getString("/server/config/database/databaseHost");
        final int databasePort = NewConfig.getInteger("/server/config/database/databasePort");
        final String driverName = NewConfig.getString("/server/config/database/driverName");
        logger.info("Using " + driverName + " database on host " + databaseHost + ":" + databasePort);

        // Configured cache sizes are floored. A resource cache size of 100 becomes 501, and a user
        // or commit cache size of 50 becomes 101. The privilege table cache uses the resource
        // size.
        int resourceCacheSize = NewConfig.getInteger("/server/config/metadata/resourceCacheSize");
        if (resourceCacheSize < 501) {
            resourceCacheSize = 501;
        }
        resourceCidCache = new CidCache(resourceCacheSize);
        resourceCache = new ResourceCache(resourceCacheSize);
        privTableCache = new PrivilegeTableCache(resourceCacheSize);

        int memberCacheSize = NewConfig.getInteger("/server/config/metadata/userCacheSize");
        if (memberCacheSize < 101) {
            memberCacheSize = 101;
        }
        memberCidCache = new MemberCidCache(memberCacheSize);
        memberCache = new MemberCache(memberCacheSize);

        int commitCacheSize = NewConfig.getInteger("/server/config/metadata/commitCacheSize");
        if (commitCacheSize < 101) {
            commitCacheSize = 101;
        }
        commitCache = new CommitCache(commitCacheSize);
        // Built on resourceCache, so it must come after it.
        dataTypeCache = new RepositoryDataTypeCache(resourceCache);
        // The upgrade runs after the caches exist and before any sequence is read.
        performUpgrade();

        idSequence = getSequence("repository.id", 10000, 100L);
        memberIdSequence = getSequence("repository.memberId", 200, 100L);
        cidSequence = getSequence("repository.cid", 200, 2L);
        // The current cid starts from the stored sequence value, and the last group membership
        // change is taken to be that cid.
        currentCid.set((int) cidSequence.getCurrentValue());
        globalCidSequence = getSequence("global.cid", 1, 1L);
        introspectionCacheSequence = getSequence("introspection_cache.id", 10000, 1100000L);
        introspectionCacheIdSequence = getSequence("introspection_cache_id.id", 10000, 1100000L);
        cidOfLastGroupMembershipChange = getCurrentCid();

        // Rolled back only after the sequences and current cid are set.
        rollback();

        boolean optimizeTables = NewConfig.getBoolean("/server/config/metadata/optimizeDatabaseOnStartup");
        if (optimizeTables) {
            logger.info("Optimizing metadata repository.");
            optimize();
        }
        checkSpace(true);

        lockedResources = loadLockedResources();

        // Adds threshold + 1 modifications so the count is past the threshold before the startup
        // collection attempt below.
        gcThread.incrementModificationCount(gcThread.threshold + 1);
        gcThread.tryGarbageCollection();

        // Set last: if any earlier step throws, getConnection keeps refusing connections.
        initialized = true;
    }

    @Override
    public Map<String, Integer> getTableSizes() {
        String names[] = { "metadata", "metadata_attributes", "metadata_commits", "metadata_dependencies",
                "metadata_garbage", "metadata_datatype", "metadata_sequences", "metadata_version",
                "probe_samples", "security_group_members", "security_group_members_garbage",
                "security_privileges", "timer_log", "transaction_log" };

        Map<String, Integer> results = new HashMap<String, Integer>();
        for (String n : names) {
            results.put(n, fetchRowCount(n));
        }
        return results;
    }

    @Override
    public void invokeGarbageCollection() {
        gcThread.tryGarbageCollection();
    }

    void checkChildReferenceCids(ResourceState state, int referenceCid) {
    }

    @Override
    public Sequence getSequence(String name, int defaultBlockSize, long defaultValue) {
        // Synchronized so each name maps to one SequenceImpl. Only the first lookup uses the
        // defaults, and only when the store has no such sequence. Later calls return the cached
        // one and ignore the defaults.
        synchronized (sequenceCache) {
            SequenceImpl sequence = (SequenceImpl) sequenceCache.get(name);
            if (sequence == null) {
                sequence = fetchSequence(name, defaultBlockSize);
                if (sequence == null) {
                    sequence = new SequenceImpl(name, defaultValue, defaultBlockSize, true);
                }
                sequenceCache.put(name, sequence);
            }

            return sequence;
        }
    }

    @Override
    public void registerDecorator(short type, short subType, Class decoratorClass) {
        // A null class is rejected before anything is stored.
        if (decoratorClass == null) {
            throw new IllegalArgumentException();
        }
        decoratorClasses.put(new TypeSubtypePair(type, subType), decoratorClass);
    }

    @Override
    public RepositoryConnection getConnection(boolean readOnly, boolean reserveCommitLock) {
        return getConnection(readOnly, reserveCommitLock, getCurrentCid());
    }

    @Override
    public RepositoryConnection getConnection(boolean readOnly, boolean reserveCommitLock, int cid) {
        // Without a reservation this is a plain connection. With one, the commit lock is held
        // before the connection exists and is marked reserved on it.
        if (!reserveCommitLock)  return getConnection(readOnly, cid);   // use default behavior

        acquireCommitLock();
        RepositoryConnectionImpl result = (RepositoryConnectionImpl)getConnection(readOnly, cid);
        result.reserveCommitLock(true);
        return result;
    }

    /**
     * The cluster is prepared before the local lock is taken. releaseCommitLock undoes these steps
     * in reverse order, and the two must stay mirrored.
     */
    private void acquireCommitLock() {
        prepareClusterForCommit(true);
        commitLock.lock();
    }

    private void releaseCommitLock() {
        // The local lock is released before the cluster is told the commit is done.
        commitLock.unlock();
        final ServerNode clusterNode = prepareClusterForCommit(false);
        if(clusterNode != null) {
            clusterNode.commitDone();
        }
    }

    @Override
    public RepositoryConnection getConnection(boolean readOnly) {
        return getConnection(readOnly, getCurrentCid());
    }

    @Override
    public RepositoryConnection getConnection(boolean readOnly, int cid) {
        // Connections are refused until init() has finished, and for cids older than gcMaxCid
        // (error 2900013).
        if (!initialized) {
            throw new IllegalStateException("Cannot create a connection before the repository is initialized");
        } else if (cid < gcMaxCid.get()) {
            throw new RepositoryException(2900013, Integer.valueOf(cid));
        }

        RepositoryConnectionImpl rc = new RepositoryConnectionImpl(this, cid, readOnly, 0);
        // Every connection gets a distinct id from the counter and is tracked in connections.
        rc.setConnectionId(nextConnId.getAndIncrement());
        connections.put(rc, 1);
        // The data type cache is expunged each time a connection is created.
        dataTypeCache.expunge();

        return rc;
    }

    @Override
    public void registerPreCommitChangeListener(RepositoryChangeListener listener, short type,
                                                short subtype, int events, String name) {
        registerChangeListener(preCommitChangeListeners, listener,
                new TypeSubtypePair[] { new TypeSubtypePair(type, subtype) }, events, name);
    }

    @Override
    public void unregisterPreCommitChangeListener(RepositoryChangeListener listener) {
        unregisterChangeListener(preCommitChangeListeners, listener);
    }

    @Override
    public void registerChangeListener(RepositoryChangeListener listener, short type,
                                       short subtype, int events, String name) {
        registerChangeListener(changeListeners, listener,
                new TypeSubtypePair[] { new TypeSubtypePair(type, subtype) }, events, name);
    }

    @Override
    public void registerChangeListener(RepositoryChangeListener listener, int events,
                                       String name, TypeSubtypePair... types) {
        registerChangeListener(changeListeners, listener, types, events, name);
    }

    @Override
    public void unregisterChangeListener(RepositoryChangeListener listener) {
        unregisterChangeListener(changeListeners, listener);
    }

    /**
     * A null listener is rejected and a null name becomes "other". ChangeListenerEntry keeps
     * identity equality, so registering the same listener twice adds two entries.
     */
    private void registerChangeListener(Set listenersSet, RepositoryChangeListener listener,
                                        TypeSubtypePair[] typeSubtypes, int events, String name) {
        if (listener == null) {
            throw new IllegalArgumentException();
        }

        ChangeListenerEntry cle = new ChangeListenerEntry();
        cle.listener = listener;
        cle.events = events;
        cle.typeSubtypes = typeSubtypes;
        if (name != null) {
            cle.name = name;
        } else {
            cle.name = "other";
        }
        listenersLock.writeLock().lock();
        try {
            listenersSet.add(cle);
        } finally {
            listenersLock.writeLock().unlock();
        }
    }

    /**
     * Matches by identity and removes one entry per call: the last one the iteration finds. With
     * no match, remove(null) changes nothing.
     */
    private void unregisterChangeListener(Set listenersSet, RepositoryChangeListener listener) {

        ChangeListenerEntry cleToRemove = null;
        listenersLock.writeLock().lock();
        try {
            for (Iterator it = listenersSet.iterator(); it.hasNext(); ) {
                ChangeListenerEntry cle = (ChangeListenerEntry) it.next();
                if (cle.listener == listener) {
                    cleToRemove = cle;
                }
            }
            listenersSet.remove(cleToRemove);
        } finally {
            listenersLock.writeLock().unlock();
        }
    }

    /**
     * Equality and hash use the validator alone. This lets unregisterValidator remove an entry by
     * building a probe with only the validator set. It also means re-registering a validator with
     * another filter keeps the first entry.
     */
    static class ValidatorEntry extends FilterSpecification {
        Validator validator;

        @Override
        public int hashCode() {
            // A null validator makes hashCode throw NullPointerException when the entry is added
            // to or removed from the set.
            return validator.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ValidatorEntry)) {
                return false;
            }
            ValidatorEntry other = (ValidatorEntry) o;
            return validator == null ? other == null : validator.equals(other.validator);
        }
    }

    @Override
    public void registerValidator(Validator validator, short type, short subtype, int events, String name) {

        ValidatorEntry validatorEntry = new ValidatorEntry();
        validatorEntry.validator = validator;
        validatorEntry.name = name;
        validatorEntry.events = events;
        validatorEntry.typeSubtypes = new TypeSubtypePair[] { new TypeSubtypePair(type, subtype) };

        validatorsLock.writeLock().lock();
        try {
            validators.add(validatorEntry);
        } finally {
            validatorsLock.writeLock().unlock();
        }
    }

    @Override
    public boolean unregisterValidator(Validator validator) {
        ValidatorEntry validatorEntry = new ValidatorEntry();
        validatorEntry.validator = validator;

        validatorsLock.writeLock().lock();
        try {
            return validators.remove(validatorEntry);
        } finally {
            validatorsLock.writeLock().unlock();
        }
    }

}
