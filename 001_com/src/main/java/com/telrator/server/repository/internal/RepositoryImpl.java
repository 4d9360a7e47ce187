/*
 * Keeps a multi-version metadata repository. Resources, members and privilege tables are stored
 * per commit id (cid), read through shared caches under the resourceLock and securityLock
 * read/write locks, and persisted through abstract fetch and insert methods that a subclass
 * supplies. A commit holds commitLock and then both write locks; it gathers the connection's
 * changes into a TxnContent, merges concurrent commits, validates, writes caches, store and system
 * tables, and only then advances currentCid. EventQueue then makes committing threads log and fire
 * change events in commit order. Cluster change tokens, resource locks, connection-bounded garbage
 * collection and relationship SQL queries sit alongside.
 */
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
import com.telrator.common.repository.LinkableResourceId;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.PathType;
import com.telrator.common.repository.PathTypeSubtype;
import com.telrator.server.request.ServerProfile;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.telrator.common.api.Attribute;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.services.security.IdentityService;
import com.telrator.server.cluster.ChangeToken;
import com.telrator.server.cluster.ClusterLog;
import com.telrator.server.module.CompositeModule;
import com.telrator.server.repository.BuiltInProcedure;
import com.telrator.server.repository.Catalog;
import com.telrator.server.repository.CommitRecord;
import com.telrator.server.repository.CompositeWebService;
import com.telrator.server.repository.Connector;
import com.telrator.server.repository.DelimitedTable;
import com.telrator.server.repository.NativeFunction;
import com.telrator.server.repository.POISheetTable;
import com.telrator.server.repository.Relational;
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
import java.lang.reflect.Constructor;
import java.util.concurrent.Callable;
import com.telrator.data.RecordDataType;
import com.telrator.server.api.core.Archive;
import com.telrator.server.security.CisIdentity;
import com.telrator.server.session.SessionTlv;
import java.lang.ref.SoftReference;
import com.telrator.common.IntArray;
import com.telrator.common.config.ConfigValue;
import com.telrator.common.repository.NameTypePair;
import com.telrator.server.repository.LockStateUpdate;
import com.telrator.common.api.ConvertApi;
import com.telrator.server.repository.Domain;
import com.telrator.server.repository.Group;
import com.telrator.server.repository.User;
import com.telrator.server.session.Session;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ListIterator;
import com.telrator.server.cluster.ClusterException;
import com.telrator.server.module.ModuleManager;
import com.telrator.server.repository.Resource;
import java.util.Arrays;
import com.telrator.common.api.ApiConstants;
import com.telrator.common.thread.CompositeRunnable;
import com.telrator.server.repository.CommitProgressInfo;
import java.text.NumberFormat;
import java.util.concurrent.SynchronousQueue;
import com.telrator.server.cluster.ChangeTokenLog;
import com.telrator.server.repository.ClusterMember;
import com.telrator.common.repository.DiscoveryDataObject;
import com.telrator.common.repository.RelationshipCardinality;
import com.telrator.common.repository.RelationshipCriteria;
import com.telrator.common.repository.RelationshipStatus;
import com.telrator.common.repository.RelationshipType;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.server.api.core.ArchiveDiscoveryTaskInfo;
import com.telrator.server.repository.PersistedTask;
import com.telrator.server.repository.SystemQuery;
import com.telrator.server.repository.TaskCriteria;
import com.telrator.server.repository.UpdateInfo;
import java.io.File;
import java.io.PrintWriter;
import java.util.Queue;

/**
 * Subclasses supply storage through the abstract methods at the end. The constructor already
 * starts the garbage collector job and registers the impact listener, but init must finish before
 * getConnection hands out connections. The commit and lock paths take commitLock, resourceLock,
 * securityLock and lockStateLock in that order, skipping the ones they do not need.
 */
public abstract class RepositoryImpl implements Repository, AuthorizationConstants {

    /**
     * Orders post-commit work by commit order. commitConnection calls queue() while it still holds
     * commitLock, right after advancing currentCid, so threads enter the list in cid order. After
     * releasing the locks each thread blocks in waitUntilFirst until it is at the head, writes its
     * change log entries and fires events, then calls remove() so the next thread can proceed.
     */
    class EventQueue {

        /**
         * Fair mode hands the lock to the longest-waiting thread, which suits threads that
         * repeatedly queue, wait and remove.
         */
        private final transient ReentrantLock lock = new ReentrantLock(true);
        private final transient Condition available = lock.newCondition();

        /**
         * Holds Thread objects in queue order. It is a raw LinkedList, so peek returns null when
         * the list is empty, and the head is compared with the current thread by identity.
         */
        private final LinkedList q = new LinkedList();

        /**
         * Appends the calling thread and wakes every waiter, so each one re-checks whether it is
         * now at the head.
         */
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
         * The caller must have called queue() first: a thread that is not in the list never sees
         * itself at the head and waits until it is interrupted. The loop re-checks after every
         * signal because signalAll wakes all waiters but only one is at the head.
         * InterruptedException propagates, and commitConnection then calls remove() itself.
         */
        void waitUntilFirst() throws InterruptedException {
            final ReentrantLock lock = this.lock;
            lock.lock();
            try {
                while (q.peek() != Thread.currentThread())
                    available.await();

            } finally {
                lock.unlock();
            }
        }

        /**
         * Removes the caller's last occurrence from the list. If the thread is not in the list,
         * lastIndexOf returns -1 and LinkedList.remove(-1) throws IndexOutOfBoundsException.
         * signalAll lets the new head thread leave waitUntilFirst.
         */
        void remove() {
            final ReentrantLock lock = this.lock;
            lock.lock();
            try {
                q.remove(q.lastIndexOf(Thread.currentThread()));
                available.signalAll();
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Describes what one commit changes; getTxnContent builds it from a connection's private
     * caches. Lists stay null rather than empty when nothing falls into them, so every reader
     * null-checks. Each dirty resource or member lands in exactly one of created, updated or
     * deleted, and also in the matching dirty list; non-dirty states the connection holds go to
     * the mutable lists.
     */
    static class TxnContent {

        /**
         * The cid the commit will be written at, whether a candidate (currentCid + 1) or a
         * sequence value. updateCache stamps it on every dirty state.
         */
        int cid;

        /**
         * Created means the state's cid was still 0, so it was never committed; otherwise a state
         * is deleted if flagged deleted, and updated in every other case.
         */
        List<ResourceState> createdResources;
        List<ResourceState> updatedResources;
        List<ResourceState> deletedResources;
        List<MemberState> createdMembers;
        List<MemberState> updatedMembers;
        List<MemberState> deletedMembers;
        /**
         * Parent group states whose membership changed according to getChangedGroups. The list is
         * only filled when getTxnContent runs in full mode, and its groups are reported to
         * listeners as member-updated (16) events.
         */
        List<MemberState> changedGroups;
        /**
         * Holds the connection's own configAttributes list, not a copy. commitConnection applies
         * it to NewConfig after the commit record is marked done.
         */
        AttributeList configAttributes;

        /**
         * dirtyResources is the union of the three resource lists and drives database writes and
         * cid-cache updates. mutableResources holds cached states that are not dirty; updateCache
         * still refreshes their reference cids and writes them into the shared cache.
         */
        List<ResourceState> dirtyResources;
        List<ResourceState> mutableResources;
        List<MemberState> dirtyMembers;
        List<MemberState> mutableMembers;

        /**
         * dirtyPrivileges gathers the entries of every privilege table in the connection's cache,
         * row and column entries alike, for insertPrivileges. dirtyPrivilegesOnNonDirtyResources
         * keeps the tables whose resource is not itself dirty; these produce privilege (128)
         * events and privilege change log entries.
         */
        List<PrivilegeEntry> dirtyPrivileges;
        List<PrivilegeTable> dirtyPrivilegesOnNonDirtyResources;
        /**
         * Maps a column element id to whether a column privilege entry exists. Every column of a
         * table loaded during collection is first put as false, then columns that have entries are
         * set to true. The map is passed to the abstract updateSystemTables.
         */
        Map<Integer, Boolean> columnPrivilegesMap;

        TxnContent(int cid) {
            this.cid = cid;
        }

        /**
         * Sorts each non-null resource list by ascending id, so the store receives, and listeners
         * see, resources in id order whatever the connection cache's iteration order was. Member
         * lists are not sorted.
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

    /**
     * Orders by subtracting ids, so a negative result puts r1 first; TxnContent.sortResources
     * relies on it.
     */
    static class ResourceStateIdComparator implements Comparator<ResourceState> {

        @Override
        public int compare(ResourceState r1, ResourceState r2) {
            return r1.id - r2.id;
        }
    }

    /**
     * Remembers a participant-side commit that prepareOnParticipant has written to caches and
     * store but that is not yet finished. While it is set, twoPhaseCommitConnection waits on
     * noTwoPhaseCommitInProgress. abortOnParticipant undoes it when the coordinator's change token
     * matches, then clears it.
     */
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
     * Orders privilege entries by resId using explicit comparisons. writeChangeLogEntries sorts
     * its privilege copy with this comparator, and logUpdatedResourceChanges must binary-search
     * with the same comparator for the search to be valid.
     */
    private static final Comparator c = new Comparator<PrivilegeEntry>() {
        @Override
        public int compare(PrivilegeEntry o1, PrivilegeEntry o2) {
            int thisVal = o1.resId;
            int anotherVal = o2.resId;
            return (thisVal < anotherVal ? -1 : (thisVal == anotherVal ? 0 : 1));
        }
    };

    /**
     * Sentinels for a missing global cid or server id.
     */
    protected static final int INVALID_GLOBAL_CID = -1;
    protected static final int INVALID_SERVER_ID = -1;

    /**
     * Set only as the last step of init; getConnection throws IllegalStateException while it is
     * false.
     */
    protected boolean initialized;
    /**
     * Maps a TypeSubtypePair to the decorator class registered through registerDecorator. decorate
     * consults it only for pairs that its built-in switch does not handle.
     */
    protected Map decoratorClasses = new HashMap();
    /**
     * The constructor signature every decorator class must declare publicly: a single Metadata
     * argument, looked up with getConstructor.
     */
    protected static final Class[] decoratorCtorParams = { Metadata.class };

    /**
     * Both sets hold ChangeListenerEntry objects and are changed or copied only under
     * listenersLock. Pre-commit listeners run inside the commit locks before data is written;
     * change listeners run after the commit.
     */
    protected Set preCommitChangeListeners = new HashSet();
    protected Set changeListeners = new HashSet();
    /**
     * The LinkedHashSet keeps registration order. Because ValidatorEntry equality goes by
     * validator, registering an equal validator again leaves the first entry and its filter in
     * place.
     */
    private final Set<ValidatorEntry> validators = new LinkedHashSet();

    /**
     * Shared caches. The cid caches map an id to the ascending array of cids at which that object
     * was written; the state caches hold versions by id and cid. resourceLock guards the resource,
     * resource-cid and commit caches; securityLock guards the member, member-cid and privilege
     * caches. init sizes them.
     */
    protected MemberCidCache memberCidCache;
    protected MemberCache memberCache;
    protected CidCache resourceCidCache;
    protected ResourceCache resourceCache;
    protected CommitCache commitCache;
    protected PrivilegeTableCache privTableCache;
    protected RepositoryDataTypeCache dataTypeCache;

    /**
     * Every open connection is a key here, and the value is always 1. getLowestVisibleCid, the
     * cache cleanup in updateCache and GarbageCollector.getMaxCid read it to keep old versions
     * alive while a connection can still see them. closeConnection removes the entry.
     */
    protected ConcurrentMap<RepositoryConnection, Integer> connections = new ConcurrentHashMap<RepositoryConnection, Integer>();
    /**
     * Source of connection ids. The internal delete connection built during concurrent
     * modification checks also draws from it.
     */
    protected AtomicInteger nextConnId = new AtomicInteger();

    /**
     * Sequences loaded in init through getSequence. cidSequence allocates commit cids in
     * commitConnection, globalCidSequence numbers cluster-wide changes, and idSequence and
     * memberIdSequence back generateId and generateMemberId.
     */
    protected Sequence cidSequence;
    protected Sequence memberIdSequence;
    protected Sequence idSequence;
    protected Sequence globalCidSequence;
    protected Sequence introspectionCacheSequence;
    protected Sequence introspectionCacheIdSequence;

    /**
     * The last committed cid, and the default cid for new connections. commitConnection sets it
     * only after the commit record is marked done; the two-phase paths read it to derive candidate
     * cids.
     */
    protected AtomicInteger currentCid = new AtomicInteger();
    /**
     * Maps a name to its SequenceImpl. getSequence guards it by synchronizing on the map itself.
     */
    protected Map sequenceCache = new HashMap();

    /**
     * Serializes commits. A connection opened with reserveCommitLock holds this lock from
     * getConnection until closeConnection, and the commit methods then neither lock nor unlock it
     * again. noTwoPhaseCommitInProgress is a condition of this lock.
     */
    private final ReentrantLock commitLock = new ReentrantLock();
    /**
     * Non-fair read/write locks. Code that needs both takes resourceLock before securityLock, as
     * flushCache, the commit methods and the lock methods do.
     */
    protected ReentrantReadWriteLock securityLock = new ReentrantReadWriteLock(false);
    protected ReentrantReadWriteLock resourceLock = new ReentrantReadWriteLock(false);
    /**
     * Guards the introspectable resource id cache methods: reads share it, while inserts and
     * deletes take the write lock.
     */
    protected ReentrantReadWriteLock resourceIdLock = new ReentrantReadWriteLock(false);
    protected ReentrantReadWriteLock listenersLock = new ReentrantReadWriteLock(false);

    /**
     * Guards validators. validate copies the set under the read lock and calls the validators
     * without holding it.
     */
    private final ReentrantReadWriteLock validatorsLock = new ReentrantReadWriteLock();

    /**
     * Guards timer entries: reads share it, while writes and deletes take the write lock.
     */
    protected ReentrantReadWriteLock timerLock = new ReentrantReadWriteLock(false);
    /**
     * The constructor starts it on the shared thread pool before init runs.
     */
    protected GarbageCollector gcThread;
    /**
     * The highest cid the garbage collector has been allowed to collect up to; it only grows.
     * getConnection rejects any cid below it, because versions visible only there may already be
     * removed.
     */
    protected AtomicInteger gcMaxCid = new AtomicInteger();

    /**
     * The commit currently being written. It is published under commitProgressLock and cleared
     * once the commit's locks are released; getCommitProgressInfo returns it without taking the
     * lock.
     */
    protected CommitState commitProgressInfo;
    protected Object commitProgressLock = new Object();

    protected Logger changeLog;
    /**
     * The repository schema version that performUpgrade upgrades to and that
     * rollbackRepositoryVersion compares against.
     */
    protected static final int version = 26;

    /**
     * Cached result of fetchMaxDeletedCid, where -1 means not fetched yet; resetMaxDeletedCid
     * forces a refetch.
     */
    private int maxDeleted = -1;
    /**
     * Change token log kept newest first, because entries are inserted at index 0. It is loaded
     * lazily from the store and guarded by tokenLogLock.
     */
    private List changeTokenLogs = null;
    private Object tokenLogLock = new Object();

    /**
     * Cid of the latest commit that changed group membership or any member. init sets it to the
     * starting cid, and commitConnection updates it.
     */
    protected int cidOfLastGroupMembershipChange;

    /**
     * Shared by every committing thread so post-commit work runs in cid order.
     */
    protected EventQueue eventNotificationQueue = new EventQueue();

    /**
     * Maps a resource id to its direct lock. init loads it, lockStateLock guards it, and
     * replaceLockStates swaps in a whole new map.
     */
    protected Map<Integer, LockState> lockedResources;
    protected ReentrantReadWriteLock lockStateLock = new ReentrantReadWriteLock(false);

    /**
     * There is at most one participant-side two-phase commit at a time; this field is read and
     * written only while commitLock is held.
     */
    private InProgressTwoPhaseCommit inProgressTwoPhaseCommit;
    private final Condition noTwoPhaseCommitInProgress = commitLock.newCondition();

    /**
     * Filter shared by listeners and validators: an events bit mask plus type/subtype patterns.
     * Bits 1, 2 and 4 select created, updated and deleted resources; 8, 0x10 and 0x20 select
     * created, updated and deleted members; 0x40 selects configuration changes. findMatches has no
     * branch for 0x80, which fireChangeEvents handles.
     */
    static class FilterSpecification {
        protected String name;
        protected int events;
        protected TypeSubtypePair[] typeSubtypes;

        /**
         * Resource patterns match when the pattern type is 32000 or equals the state's type, and
         * the subtype is 32100 or equal. Member patterns test the type only, accepting 32000,
         * 32003 or an exact match. Type 11 resources never match. An object matching two patterns
         * is added twice: patterns (32000, 32100) and (2, 32100) against a created type 2 resource
         * add (1, id) twice.
         */
        boolean findMatches(TxnContent txn, ArrayList<Short> events, ArrayList<Integer> ids) {
            ProfileTime totalTime = new ProfileTime();
            totalTime.start();
            int matches = 0;
            if ((this.events & 1) > 0) {
                if (txn.createdResources != null) {
                    Iterator it2 = txn.createdResources.iterator();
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

                    // Changed groups are appended as updates only inside the 0x10 branch, only
                    // when updatedMembers is non-null, and once for each pattern that accepts
                    // group type 16 or a wildcard.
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

            // A configuration match needs the 0x40 bit and a non-empty attribute list. It is
            // returned rather than appended, so validate passes the attributes only when it is
            // true.
            boolean configMatch = ((this.events & 0x40) > 0)
                    && (txn.configAttributes != null)
                    && (txn.configAttributes.size() > 0);

            return configMatch;
        }
    }

    /**
     * Adds the listener to the filter. There is no equals override, so entries compare by identity
     * and one listener can be registered several times.
     */
    static class ChangeListenerEntry extends FilterSpecification {
        RepositoryChangeListener listener;
    }

    /**
     * Starting the garbage collector before init is harmless, because its run loop waits on its
     * queue until tryGarbageCollection is called. ImpactApiListener is then registered as a
     * pre-commit listener for any type and subtype with event mask 255, which covers bits 1
     * through 0x80. When ImpactApi.IS_DISABLE is true, a second pre-commit listener is registered
     * under the same name.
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

    /**
     * Order matters. rollback() writes to commitCache, so the caches are built first. Sequences
     * are read after performUpgrade has brought the schema to the current version, and currentCid
     * comes from cidSequence. rollback() then undoes any commit left in progress, before
     * optimization, the space check, loading locks and the first garbage collection. initialized
     * is set last, so no connection sees a half-built repository.
     */
    public void init() {
        final boolean performRepair = NewConfig.getBoolean("/server/config/database/performRepair");
        if (performRepair) {
            repair();
        }
        final String databaseHost = NewConfig.getString("/server/config/database/databaseHost");
        final int databasePort = NewConfig.getInteger("/server/config/database/databasePort");
        final String driverName = NewConfig.getString("/server/config/database/driverName");
        logger.info("Using " + driverName + " database on host " + databaseHost + ":" + databasePort);

        int resourceCacheSize = NewConfig.getInteger("/server/config/metadata/resourceCacheSize");
        // Cache sizes have floors: a configured resourceCacheSize of 100 becomes 501, and the same
        // size is used for the resource cid and privilege caches.
        if (resourceCacheSize < 501) {
            resourceCacheSize = 501;
        }
        resourceCidCache = new CidCache(resourceCacheSize);
        resourceCache = new ResourceCache(resourceCacheSize);
        privTableCache = new PrivilegeTableCache(resourceCacheSize);

        int memberCacheSize = NewConfig.getInteger("/server/config/metadata/userCacheSize");
        // The member caches and, below, the commit cache get a floor of 101 entries.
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
        // Wraps the resource cache; getConnection calls its expunge on every new connection.
        dataTypeCache = new RepositoryDataTypeCache(resourceCache);
        performUpgrade();

        // Arguments are name, default block size and default initial value. The block size also
        // goes to fetchSequence, and the default value applies only when the store has no such
        // sequence.
        idSequence = getSequence("repository.id", 10000, 100L);
        memberIdSequence = getSequence("repository.memberId", 200, 100L);
        cidSequence = getSequence("repository.cid", 200, 2L);
        // The current cid starts at the sequence's current value; with a value of 120, the first
        // twoPhaseCommitConnection candidate is 121.
        currentCid.set((int) cidSequence.getCurrentValue());
        globalCidSequence = getSequence("global.cid", 1, 1L);
        introspectionCacheSequence = getSequence("introspection_cache.id", 10000, 1100000L);
        introspectionCacheIdSequence = getSequence("introspection_cache_id.id", 10000, 1100000L);
        // Initialized to the starting cid, because no membership change has been seen since
        // startup.
        cidOfLastGroupMembershipChange = getCurrentCid();

        // Undoes the last commit if its record still has status 1 and marks it 3; this must run
        // before any connection is allowed.
        rollback();

        boolean optimizeTables = NewConfig.getBoolean("/server/config/metadata/optimizeDatabaseOnStartup");
        if (optimizeTables) {
            logger.info("Optimizing metadata repository.");
            optimize();
        }
        checkSpace(true);

        // Must be loaded before initialized becomes true, because cleanupLockState and the lock
        // methods read lockedResources without null checks.
        lockedResources = loadLockedResources();

        // Adding threshold + 1 makes the modification count meet the threshold.
        // SynchronousQueue.offer succeeds only if the collector thread is waiting in take at that
        // moment. The raised count persists, so a later signal such as a connection close can
        // still start the first collection once the module level and max cid allow it.
        gcThread.incrementModificationCount(gcThread.threshold + 1);
        gcThread.tryGarbageCollection();

        initialized = true;
    }

    /**
     * Returns the row count of each listed repository table, keyed by table name, with one
     * fetchRowCount call per name.
     */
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

    /**
     * Only signals the collector. The collection itself happens on the collector thread once its
     * conditions hold.
     */
    @Override
    public void invokeGarbageCollection() {
        gcThread.tryGarbageCollection();
    }

    /**
     * Empty hook, called with the access's reference cid whenever a resource state is served from
     * or written to the shared cache. Subclasses in this package can override it.
     */
    void checkChildReferenceCids(ResourceState state, int referenceCid) {
    }

    /**
     * A sequence is created once per name and then reused, so later calls ignore the defaults. The
     * block size is passed to fetchSequence, and the default value is used only when the store has
     * no such sequence.
     */
    @Override
    public Sequence getSequence(String name, int defaultBlockSize, long defaultValue) {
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

    /**
     * A null class is rejected, and registering again for the same type and subtype replaces the
     * earlier class. The public Metadata constructor is checked only when decorate uses the class.
     */
    @Override
    public void registerDecorator(short type, short subType, Class decoratorClass) {
        if (decoratorClass == null) {
            throw new IllegalArgumentException();
        }
        decoratorClasses.put(new TypeSubtypePair(type, subType), decoratorClass);
    }

    /**
     * Opens the connection at the current cid.
     */
    @Override
    public RepositoryConnection getConnection(boolean readOnly, boolean reserveCommitLock) {
        return getConnection(readOnly, reserveCommitLock, getCurrentCid());
    }

    /**
     * With reserveCommitLock, the cluster global lock and commitLock are taken before the
     * connection exists and stay held until closeConnection. The commit methods check
     * hasReservedCommitLock and then neither lock nor unlock them.
     */
    @Override
    public RepositoryConnection getConnection(boolean readOnly, boolean reserveCommitLock, int cid) {
        if (!reserveCommitLock)  return getConnection(readOnly, cid);   // use default behavior

        acquireCommitLock();
        RepositoryConnectionImpl result = (RepositoryConnectionImpl)getConnection(readOnly, cid);
        result.reserveCommitLock(true);
        return result;
    }

    /**
     * Takes the cluster lock first, then the local lock; releaseCommitLock undoes them in reverse
     * order.
     */
    private void acquireCommitLock() {
        prepareClusterForCommit(true);
        commitLock.lock();
    }

    private void releaseCommitLock() {
        // commitDone runs only on a clustered node, because prepareClusterForCommit(false) returns
        // null otherwise and takes no lock either way.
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

    /**
     * Rejects cids below gcMaxCid with 2900013: with gcMaxCid 500, cid 480 fails and 500 succeeds.
     * The new connection is registered in connections, so its cid holds back garbage collection
     * and cache cleanup until it is closed.
     */
    @Override
    public RepositoryConnection getConnection(boolean readOnly, int cid) {
        if (!initialized) {
            throw new IllegalStateException("Cannot create a connection before the repository is initialized");
        } else if (cid < gcMaxCid.get()) {
            throw new RepositoryException(2900013, Integer.valueOf(cid));
        }

        RepositoryConnectionImpl rc = new RepositoryConnectionImpl(this, cid, readOnly, 0);
        rc.setConnectionId(nextConnId.getAndIncrement());
        connections.put(rc, 1);
        dataTypeCache.expunge();

        return rc;
    }

    /**
     * Wraps the single type and subtype in a one-element pattern array.
     */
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

    /**
     * Accepts several patterns at once; an object matching more than one of them is reported once
     * per matching pattern.
     */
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
     * A null listener is rejected and a null name becomes "other". The name is the suffix of the
     * profiling key internal.repository.commit.events.<name> that fireChangeEvents writes.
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
     * Scans every entry and keeps the last match, so one call removes one registration of a
     * listener registered several times. With no match, remove(null) changes nothing.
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
     * Equality and hash go by the validator object alone, so unregisterValidator can probe the set
     * with a fresh entry that holds only the validator.
     */
    static class ValidatorEntry extends FilterSpecification {
        Validator validator;

        @Override
        public int hashCode() {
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

    /**
     * Unlike change listeners, there are no null checks and no default name; the single type and
     * subtype become a one-element pattern array. If an equal validator is already present, its
     * earlier filter stays, because the set ignores the new entry.
     */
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

    /**
     * Returns true only when an entry with an equal validator was present and has been removed.
     */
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

  /**
   * Streams cached ids into the caller's queue under the read lock. The path and recurse filters
   * and the returned count are handled entirely by the abstract fetch method.
   */
  public int getIntrospectableResourceIdCache(int userId, int dataSourceId, @Nullable Path path, boolean recurse, @NotNull BlockingQueue<LinkableResourceId> nativeResourceIds) {
   this.resourceIdLock.readLock().lock();
   try {
     return fetchIntrospectableResourceIdCacheByUserAndDataSource(userId, dataSourceId, path, recurse, nativeResourceIds);
   }
   finally {
     this.resourceIdLock.readLock().unlock();
   }
  }

  /**
   * Insertion takes the write lock, so it cannot interleave with reads, clears or purges of the
   * same cache.
   */
  public void addIntrospectableResourceIdsToCache(int userId, int dataSourceId, LinkedBlockingQueue<LinkableResourceId> cacheEntryList) {
   this.resourceIdLock.writeLock().lock();
   try {
     insertIntrospectableResourceIdsCache(userId, dataSourceId, cacheEntryList);
   }
   finally {
     this.resourceIdLock.writeLock().unlock();
   }
  }

  /**
   * Read-locked size lookup for one user and data source.
   */
  public Integer getIntrospectableResourceIdCacheSize(int userId, int dataSourceId) {
    this.resourceIdLock.readLock().lock();
    try {
      return fetchIntrospectableResourceIdCacheSizeByUserAndDataSource(userId, dataSourceId);
    } finally {
      this.resourceIdLock.readLock().unlock();
    }
  }

  /**
   * Drops every cached entry for the data source under the write lock.
   */
  public void clearIntrospectableResourceIdCacheForDatasource(int datasourceId) {
    this.resourceIdLock.writeLock().lock();
    try {
      deleteIntrospectableResourceIdCacheForDatasource(datasourceId);
    } finally {
      this.resourceIdLock.writeLock().unlock();
    }
  }

  /**
   * Removes expired entries under the write lock; performGarbageCollection calls it with the
   * configured expiration period.
   */
  public void purgeExpiredResourceIdCaches(int expirationPeriod) {
    this.resourceIdLock.writeLock().lock();
    try {
      deleteExpiredIntrospectableResourceIdCaches(expirationPeriod);
    } finally {
      this.resourceIdLock.writeLock().unlock();
    }
  }

  /*************************************************************************************************
   * Use cache to retrieve the specified resource. If not in cache, retrieve it from database and
   * put it to the cache.
   */
  ResourceState getResourceState(int id, int referenceCid) {
    // Resolves the version first: findResourceCid returns the newest cid at or below referenceCid.
    // A result of -1 means the resource did not exist yet at that cid, and the method returns
    // null.
    int cid = findResourceCid(id, referenceCid);
    if (cid == -1) {
      return null;
    }
    return getResourceState(id, cid, referenceCid);
  }

  /**
   * Double-checked read. The read lock serves cache hits; on a miss it is released before the
   * write lock is taken, because ReentrantReadWriteLock cannot upgrade a held read lock. Under the
   * write lock the cache is checked again, and only then is the state fetched and cached. A null
   * fetch is returned without caching. Profiling timers exist only when detailed profiling is on.
   */
  ResourceState getResourceState(int id, int cid, int referenceCid) {
    boolean profile = ServerProfile.isDetailedProfilingOn();
    ProfileTime totalTime = null;
    ProfileTime databaseTime = null;
    ProfileTime waitTime = null;
    if (profile) {
      totalTime = new ProfileTime();
      databaseTime =  new ProfileTime();
      waitTime =  new ProfileTime();
    }
    try {
      if (profile) {
        totalTime.start();
        waitTime.start();
      }
      resourceLock.readLock().lock();
      if (profile) {
        waitTime.stop();
      }
      ResourceState rs;
      try {
        rs = resourceCache.read(id, cid, referenceCid);
      } finally {
        resourceLock.readLock().unlock();
      }
      if (rs == null) {
        if (profile) {
          waitTime.start();
        }
        resourceLock.writeLock().lock();
        if (profile) {
          waitTime.stop();
        }
        try {
          rs = resourceCache.read(id, cid, referenceCid);//it may have been put while we were waiting for the lock
          if (rs == null) {//if this thread was the lucky one it goes in here
            if (profile) {
              databaseTime.start();
            }
            rs = fetchResourceState(id, cid, referenceCid);
            if (profile) {
              databaseTime.stop();
            }
            if (rs != null) {
              checkChildReferenceCids(rs, referenceCid);
              resourceCache.write(rs);
            }
          }
          else {
            checkChildReferenceCids(rs, referenceCid);
          }
        } finally {
          resourceLock.writeLock().unlock();
        }
      }
      else {
        checkChildReferenceCids(rs, referenceCid);
      }
      return rs;
    } finally {
      if (profile) {
        totalTime.stop();
        ServerProfile.setTime("internal.repository.get.resource", totalTime.getTime());
        ServerProfile.setTime("internal.repository.get.resource.wait", waitTime.getTime());
        if (databaseTime.getTime() > 0L)
        ServerProfile.setTime("internal.repository.get.resource.database", databaseTime.getTime());
      }
    }
  }

  /*************************************************************************************************
   * Use cache to retrieve the specified privilege tables. Tables not in cache are then loaded from
   * database in one call and put to the cache.
   */
  public Map<IdCidPair,PrivilegeTable> getResourcePrivilegeTables(List<IdCidPair> idCids, int referenceCid) {
    // Pre-filling the LinkedHashMap with null values fixes the result order to the input order.
    // Twice the size at load factor 1.0 avoids rehashing. Pairs found neither in cache nor in
    // store stay mapped to null.
    Map<IdCidPair,PrivilegeTable> privTables = new LinkedHashMap<>(idCids.size() << 1, 1.0f);
    for (IdCidPair idCid : idCids)
      privTables.put(idCid, null);
    List<IdCidPair> idCidsToLoad = null;
    boolean profile = ServerProfile.isDetailedProfilingOn();
    ProfileTime totalTime = null;
    ProfileTime databaseTime = null;
    ProfileTime waitTime = null;
    if (profile) {
      totalTime = new ProfileTime();
      databaseTime =  new ProfileTime();
      waitTime =  new ProfileTime();
    }
    try {
      if (profile) {
        totalTime.start();
        waitTime.start();
      }
      // This batch privilege lookup locks on securityLock, like the single-table
      // getResourcePrivilegeTable.
      securityLock.readLock().lock();
      if (profile) {
        waitTime.stop();
      }
      try {
        for (Iterator ii = idCids.iterator(); ii.hasNext(); ) {
          IdCidPair idCid = (IdCidPair)ii.next();
          PrivilegeTable pt = privTableCache.read(idCid.id, idCid.cid, referenceCid);
          if (pt != null) { // if available in cache, put it directly in the return list
            privTables.put(idCid, pt);
          }
          else { // collect the IdCid pairs that need to be loaded from database
            if (idCidsToLoad == null) idCidsToLoad = new ArrayList<>();
            idCidsToLoad.add(idCid);
          }
        }
      } finally {
        securityLock.readLock().unlock();
      }
      // Unlike the single-table lookup, the batch path does not re-read the cache after taking the
      // write lock, so every pair missed under the read lock is fetched.
      if (idCidsToLoad != null) {
        if (profile) {
          waitTime.start();
        }
        securityLock.writeLock().lock();
        if (profile) {
          waitTime.stop();
        }
        try {
          if (profile) {
            databaseTime.start();
          }
          Collection fetchedPrivTables = fetchResourcePrivilegeTables(idCidsToLoad, referenceCid);
          if (profile) {
            databaseTime.stop();
          }
          for (Iterator ii = fetchedPrivTables.iterator(); ii.hasNext(); ) {
            PrivilegeTable pt = (PrivilegeTable)ii.next();
            privTableCache.write(pt);
            // Fetched tables are keyed by their own resource id and cid, so they replace the
            // requested null entries only when IdCidPair equality matches those values.
            privTables.put(new IdCidPair(pt.getResourceId(), pt.getResourceCid()), pt);
          }
        } finally {
          securityLock.writeLock().unlock();
        }
      }
    } finally {
      if (profile) {
        totalTime.stop();
        ServerProfile.setTime("internal.repository.get.resources", totalTime.getTime());
        ServerProfile.setTime("internal.repository.get.resources.wait", waitTime.getTime());
        if (databaseTime.getTime() > 0L)
        ServerProfile.setTime("internal.repository.get.resources.database", databaseTime.getTime());
      }
    }
    return privTables;
  }

  /*************************************************************************************************
   * Use cache to retrieve the specified resources. Resources not in cache are then loaded from
   * database in one call and put to the cache.
   */
  Collection getResourceStates(List idCids, int referenceCid, EnumSet<RepositoryConnection.Hint> hints) {
    // Same two-step shape as getResourcePrivilegeTables: cache hits under the read lock, then one
    // batch fetch for the misses under the write lock. The result is the map's value view in
    // request order, holding null for pairs that could not be loaded.
    Map states = new LinkedHashMap(idCids.size() << 1, 1.0f);
    for (Iterator ii = idCids.iterator(); ii.hasNext(); ) {
      states.put(ii.next(), null);
    }
    List<IdCidPair> idCidsToLoad = null;
    boolean profile = ServerProfile.isDetailedProfilingOn();
    ProfileTime totalTime = null;
    ProfileTime databaseTime = null;
    ProfileTime waitTime = null;
    if (profile) {
      totalTime = new ProfileTime();
      databaseTime =  new ProfileTime();
      waitTime =  new ProfileTime();
    }
    try {
      if (profile) {
        totalTime.start();
        waitTime.start();
      }
      resourceLock.readLock().lock();
      if (profile) {
        waitTime.stop();
      }
      try {
        for (Iterator ii = idCids.iterator(); ii.hasNext(); ) {
          IdCidPair idCid = (IdCidPair)ii.next();
          ResourceState rs = resourceCache.read(idCid.id, idCid.cid, referenceCid);
          if (rs != null) { // if available in cache, put it directly in the return list
            checkChildReferenceCids(rs, referenceCid);
            states.put(idCid, rs);
          }
          else { // collect the IdCid pairs that need to be loaded from database
            if (idCidsToLoad == null) idCidsToLoad = new ArrayList<>();
            idCidsToLoad.add(idCid);
          }
        }
      } finally {
        resourceLock.readLock().unlock();
      }
      if (idCidsToLoad != null) {
        if (profile) {
          waitTime.start();
        }
        resourceLock.writeLock().lock();
        if (profile) {
          waitTime.stop();
        }
        try {
          if (profile) {
            databaseTime.start();
          }
          Collection fetchedStates = fetchResourceStates(idCidsToLoad, referenceCid, hints);
          if (profile) {
            databaseTime.stop();
          }
          // With the LAZY_LOAD_DATATYPE hint the fetched states are returned but neither checked
          // nor written to the shared cache, so a later lookup fetches them again.
          boolean lazyLoadDatatype = hints != null && hints.contains(RepositoryConnection.Hint.LAZY_LOAD_DATATYPE);
          for (Iterator ii = fetchedStates.iterator(); ii.hasNext(); ) {
            ResourceState rs = (ResourceState)ii.next();
            if (!lazyLoadDatatype) {
              checkChildReferenceCids(rs, referenceCid);
              resourceCache.write(rs);
            }
            states.put(new IdCidPair(rs.id, rs.cid), rs);
          }
        } finally {
          resourceLock.writeLock().unlock();
        }
      }
    } finally {
      if (profile) {
        totalTime.stop();
        ServerProfile.setTime("internal.repository.get.resources", totalTime.getTime());
        ServerProfile.setTime("internal.repository.get.resources.wait", waitTime.getTime());
        if (databaseTime.getTime() > 0L)
        ServerProfile.setTime("internal.repository.get.resources.database", databaseTime.getTime());
      }
    }
    return states.values();
  }

  /**
   * Read-locked delegation to the store; no cache is consulted.
   */
  public int[] getResourceIdsByOwner(int userId, int referenceCid, short type) {
    resourceLock.readLock().lock();
    try {
      return fetchResourceIdsByOwner(userId, type, referenceCid);
    } finally {
      resourceLock.readLock().unlock();
    }
  }

  protected List getResourceByPattern(String pattern, int referenceCid, int maxResults, boolean ignoreCase, boolean checkPrivileges,
                                      String groupIds) {
    resourceLock.readLock().lock();
    try {
      return fetchResourceByPattern(pattern, referenceCid, maxResults, ignoreCase, checkPrivileges, groupIds);
    } finally {
      resourceLock.readLock().unlock();
    }
  }

  /*************************************************************************************************
   * Use cache to retrieve the specified privilege table. If not in cache, retrieve it from database
   * and put it to the cache.
   */
  public PrivilegeTable getResourcePrivilegeTable(int id, int cid, int referenceCid) {
    // A cid of -1 is resolved to the newest resource cid at or below referenceCid, and an unknown
    // resource returns null before securityLock is touched. findResourceCid takes and releases
    // resourceLock itself, which keeps the resource-before-security order.
    boolean profile = ServerProfile.isDetailedProfilingOn();
    ProfileTime totalTime = null;
    ProfileTime databaseTime = null;
    ProfileTime waitTime = null;
    if (profile) {
      totalTime = new ProfileTime();
      databaseTime =  new ProfileTime();
      waitTime =  new ProfileTime();
    }
    try {
      if (profile) {
        totalTime.start();
      }
      if (cid == -1) {
        cid = findResourceCid(id, referenceCid);
        if (cid == -1) {
          return null;
        }
      }
      if (profile) {
        waitTime.start();
      }
      securityLock.readLock().lock(); //also lock for reading when looking at privTables in cache
      if (profile) {
        waitTime.stop();
      }
      PrivilegeTable privTable;
      try {
        privTable = privTableCache.read(id, cid, referenceCid);
      } finally {
        securityLock.readLock().unlock();
      }
      if (privTable == null) {
        if (profile) {
          waitTime.start();
        }
        // Takes the write lock and then reads the cache again, so only the first of several
        // waiting threads reaches the store.
        securityLock.writeLock().lock();
        if (profile) {
          waitTime.stop();
        }
        try {
          privTable = privTableCache.read(id, cid, referenceCid);//it may have been put while we were waiting for the lock
          if (privTable == null) {//if this thread was the lucky one it goes in here
            if (profile) {
              databaseTime.start();
            }
            privTable = fetchResourcePrivilegeTable(id, cid, referenceCid);
            if (profile) {
              databaseTime.stop();
            }
            if (privTable != null) {
              privTableCache.write(privTable);
            }
          }
        } finally {
          securityLock.writeLock().unlock();
        }
      }
      return privTable;
    } finally {
      if (profile) {
        totalTime.stop();
        ServerProfile.setTime("internal.repository.get.privileges", totalTime.getTime());
        ServerProfile.setTime("internal.repository.get.privileges.wait", waitTime.getTime());
        if (databaseTime.getTime() > 0L)
        ServerProfile.setTime("internal.repository.get.privileges.database", databaseTime.getTime());
      }
    }
  }

  public int[] getResourceIdsByType(int referenceCid, short type) {
    resourceLock.readLock().lock();
    try {
      // 32100 is passed as the subtype when no subtype is given
      return fetchResourceIdsByType(type, (short) 32100, referenceCid);
    } finally {
      resourceLock.readLock().unlock();
    }
  }

  public int[] getResourceIdsByType(int referenceCid, short type, short subType) {
    resourceLock.readLock().lock();
    try {
      return fetchResourceIdsByType(type, subType, referenceCid);
    } finally {
      resourceLock.readLock().unlock();
    }
  }

  public List getResourceIdsByAttribute(int referenceCid, short type, String attributeName) {
    resourceLock.readLock().lock();
    try {
      return fetchResourceIdsByAttribute(type, attributeName, referenceCid);
    } finally {
      resourceLock.readLock().unlock();
    }
  }

  /**
   * Fills the caller's queue from the store under the resource read lock; the int result comes
   * straight from the abstract fetch.
   */
  @Override
  public int findIntrospectedResourcePathTypes(int referenceCid, int datasourceId, Path dataSourcePath,
                                  BlockingQueue<PathType> resourcePathTypes) {
    resourceLock.readLock().lock();
    try {
      return fetchIntrospectedResourcePathTypes(datasourceId, dataSourcePath, resourcePathTypes, referenceCid);
    } finally {
      resourceLock.readLock().unlock();
    }
  }

  /**
   * Variant whose queue receives PathTypeSubtype entries.
   */
  @Override
  public int findIntrospectedResourcePathTypes2(int referenceCid, int datasourceId, Path dataSourcePath,
                                               BlockingQueue<PathTypeSubtype> resourcePathTypes) {
    resourceLock.readLock().lock();
    try {
      return fetchIntrospectedResourcePathTypes2(datasourceId, dataSourcePath, resourcePathTypes, referenceCid);
    } finally {
      resourceLock.readLock().unlock();
    }
  }

  /**
   * Rejects ranges that start below the newest deletion cid with 2900013: with a max deleted cid
   * of 300, lowCid 299 throws and 300 is accepted.
   */
  @Override
  public List getUpdatedResources(int lowCid, int highCid) {
    resourceLock.readLock().lock();
    try {
      int localMaxDeleted = getMaxDeletedCid();
      if (lowCid < localMaxDeleted)
        throw new RepositoryException(2900013, Integer.valueOf(lowCid));
      return fetchUpdatedResources(lowCid, highCid);
    } finally {
      resourceLock.readLock().unlock();
    }
  }

  /*************************************************************************************************
   * Return the commit CID of the most recently deleted resource or member of the repository,
   * fetched once and then kept until reset.
   */
  int getMaxDeletedCid() {
    // Not synchronized. The value is fetched on first use and reused until resetMaxDeletedCid sets
    // it back to -1; a fetch that itself returns -1 is repeated on every call.
    if (maxDeleted == -1) maxDeleted = fetchMaxDeletedCid();
    return maxDeleted;
  }

  /*************************************************************************************************
   * Reset the max deleted CID to -1.
   */
  protected void resetMaxDeletedCid() {
    maxDeleted = -1;
  }

  /*************************************************************************************************
   * Returns a list of all the members that have been deleted or created since the given cid.
   */
  @Override
  public List getUpdatedMembers(int lowCid, int highCid) {
    // Here a lowCid equal to the max deleted cid is also rejected: with 300 stored, lowCid 300
    // throws and 301 is accepted.
    resourceLock.readLock().lock();
    try {
      int localMaxDeleted = getMaxDeletedCid();
      if (lowCid <= localMaxDeleted)
        throw new RepositoryException(2900013, Integer.valueOf(lowCid));
      return fetchUpdatedMembers(lowCid, highCid);
    } finally {
      resourceLock.readLock().unlock();
    }
  }

  /*************************************************************************************************
   * Use cache to retrieve the specified member state. If not in cache, retrieve it from database
   * and put it to the cache.
   */
  MemberState getMemberState(int id, int cid, int referenceCid) {
    // Member counterpart of getResourceState under securityLock. A cid of -1 is resolved through
    // the member cid cache, an unknown member returns null, and a miss is loaded once under the
    // write lock after a second cache check.
    boolean profile = ServerProfile.isDetailedProfilingOn();
    ProfileTime totalTime = null;
    ProfileTime databaseTime = null;
    ProfileTime waitTime = null;
    if (profile) {
      totalTime = new ProfileTime();
      databaseTime =  new ProfileTime();
      waitTime =  new ProfileTime();
    }
    try {
      if (profile) {
        totalTime.start();
      }
      if (cid == -1) {
        cid = findMemberCid(id, referenceCid);
        if (cid == -1) {
          return null;
        }
      }
      if (profile) {
        waitTime.start();
      }
      securityLock.readLock().lock(); //also lock membercache for reading when looking at memberstates in cache
      if (profile) {
        waitTime.stop();
      }
      MemberState rs;
      try {
        rs = memberCache.read(id, cid, referenceCid);
      } finally {
        securityLock.readLock().unlock();
      }
      if (rs == null) {
        if (profile) {
          waitTime.start();
        }
        securityLock.writeLock().lock(); //must be a write-lock because acquired upgradeable read-lock can deadlock
        if (profile) {
          waitTime.stop();
        }
        try {
          rs = memberCache.read(id, cid, referenceCid); //it may have been put while we were waiting for the lock
          if (rs == null) { //if this thread was the first one it goes in here
            if (profile) {
              databaseTime.start();
            }
            rs = fetchMemberState(id, cid, referenceCid);
            if (profile) {
              databaseTime.stop();
            }
            if (rs != null) {
              memberCache.write(rs);
            }
          }
        } finally {
          securityLock.writeLock().unlock();
        }
      }
    return rs;
    } finally {
      if (profile) {
        totalTime.stop();
        ServerProfile.setTime("internal.repository.get.member", totalTime.getTime());
        ServerProfile.setTime("internal.repository.get.member.wait", waitTime.getTime());
        if (databaseTime.getTime() > 0L)
        ServerProfile.setTime("internal.repository.get.member.database", databaseTime.getTime());
      }
    }
  }

  /*************************************************************************************************
   * Use cache to retrieve the specified member state. If not in cache, retrieve it from database
   * and put it to the cache.
   */
  public MemberState getMemberState(int domainId, String name, short subtype, int referenceCid) {
    // Looks a member up by domain, name and subtype rather than by id. The cid comes from the
    // name-keyed cid list, and both the cache and the store are queried with the same key plus
    // that cid.
    boolean profile = ServerProfile.isDetailedProfilingOn();
    ProfileTime totalTime = null;
    ProfileTime databaseTime = null;
    ProfileTime waitTime = null;
    if (profile) {
      totalTime = new ProfileTime();
      databaseTime =  new ProfileTime();
      waitTime =  new ProfileTime();
    }
    try {
      if (profile) {
        totalTime.start();
      }
      int cid = findMemberCid(domainId, name, subtype, referenceCid);
      if (cid == -1) {
        return null;
      }
      if (profile) {
        waitTime.start();
      }
      securityLock.readLock().lock(); //also lock membercache for reading when looking at memberstates in cache
      if (profile) {
        waitTime.stop();
      }
      MemberState rs;
      try {
        rs = memberCache.read(domainId, name, subtype, cid, referenceCid);
      } finally {
        securityLock.readLock().unlock();
      }
      if (rs == null) {
        if (profile) {
          waitTime.start();
        }
        securityLock.writeLock().lock(); //must be a write-lock because acquired upgradeable read-lock can deadlock
        if (profile) {
          waitTime.stop();
        }
        try {
          rs = memberCache.read(domainId, name, subtype, cid, referenceCid); //it may have been put while we were waiting for the lock
          if (rs == null) { //if this thread was the first one it goes in here
            if (profile) {
              databaseTime.start();
            }
            rs = fetchMemberState(domainId, name, subtype, cid, referenceCid);
            if (profile) {
              databaseTime.stop();
            }
            if (rs != null) {
              memberCache.write(rs);
            }
          }
        } finally {
          securityLock.writeLock().unlock();
        }
      }
    return rs;
    } finally {
      if (profile) {
        totalTime.stop();
        ServerProfile.setTime("internal.repository.get.member", totalTime.getTime());
        ServerProfile.setTime("internal.repository.get.member.wait", waitTime.getTime());
        if (databaseTime.getTime() > 0L)
        ServerProfile.setTime("internal.repository.get.member.database", databaseTime.getTime());
      }
    }
  }

  /*************************************************************************************************
   * Use cache to retrieve the specified member states. Member states not in cache are then loaded
   * from database in one call and put to the cache.
   */
  List getMemberStates(List idCids, int referenceCid) {
    // Cache hits are added first in request order and store results are appended after them, so
    // the list is not in request order when some pairs miss. Pairs the store cannot find are
    // simply absent.
    List states = new ArrayList(idCids.size());
    List idCidsToLoad = null;
    boolean profile = ServerProfile.isDetailedProfilingOn();
    ProfileTime totalTime = null;
    ProfileTime databaseTime = null;
    ProfileTime waitTime = null;
    if (profile) {
      totalTime = new ProfileTime();
      databaseTime =  new ProfileTime();
      waitTime =  new ProfileTime();
    }
    try {
      if (profile) {
        totalTime.start();
        waitTime.start();
      }
      securityLock.readLock().lock(); //also lock membercache for reading when looking at memberstates in cache
      if (profile) {
        waitTime.stop();
      }
      try {
        for (Iterator ii = idCids.iterator(); ii.hasNext(); ) {
          IdCidPair idCid = (IdCidPair)ii.next();
          MemberState rs = memberCache.read(idCid.id, idCid.cid, referenceCid);
          if (rs != null) { // if available in cache, put it directly in the return list
            states.add(rs);
          }
          else { // collect the IdCid pairs that need to be loaded from database
            if (idCidsToLoad == null) idCidsToLoad = new ArrayList();
            idCidsToLoad.add(idCid);
          }
        }
      } finally {
        securityLock.readLock().unlock();
      }
      if (idCidsToLoad != null) {
        if (profile) {
          waitTime.start();
        }
        securityLock.writeLock().lock(); //must be a write-lock because acquired upgradeable read-lock can deadlock
        if (profile) {
          waitTime.stop();
        }
        try {
          if (profile) {
            databaseTime.start();
          }
          Collection fetchedStates = fetchMemberStates(idCidsToLoad, referenceCid);
          if (profile) {
            databaseTime.stop();
          }
          for (Iterator ii = fetchedStates.iterator(); ii.hasNext(); ) {
            MemberState rs = (MemberState)ii.next();
            memberCache.write(rs);
          }
          states.addAll(fetchedStates);
        } finally {
          securityLock.writeLock().unlock();
        }
      }
    return states;
    } finally {
      if (profile) {
        totalTime.stop();
        ServerProfile.setTime("internal.repository.get.members", totalTime.getTime());
        ServerProfile.setTime("internal.repository.get.members.wait", waitTime.getTime());
        if (databaseTime.getTime() > 0L)
        ServerProfile.setTime("internal.repository.get.members.database", databaseTime.getTime());
      }
    }
  }

    /**
     * Wraps a raw Metadata in the class that matches its type and subtype; null in gives null out.
     * Built-in pairs always win over registered decorators, and a pair with neither is returned
     * unwrapped.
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
                        // Subtype -302 picks the wrapper by path: a data service port under
                        // NamespaceConstants.PATH_SERVICES, and a data source port elsewhere.
                        Path path = m.getPath();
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

        // Reflection failures, such as a missing Metadata constructor, surface as a
        // RepositoryException wrapping the cause.
        Class<?> cls = null;
        cls = (Class<?>) decoratorClasses.get(new TypeSubtypePair(m.getType(), m.getSubType()));
        if (cls == null)
            return m;

        try
        {
            Constructor<?> ctor = cls.getConstructor(decoratorCtorParams);
            return (Metadata) ctor.newInstance(m);
        }
        catch (Exception e)
        {
            throw new RepositoryException(e);
        }
    }

    /**
     * Releases a reserved commit lock exactly once by clearing the flag first. It then unregisters
     * the connection so the lowest visible cid can advance, and signals the collector.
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

    /**
     * Consumes a global cid, because getNextGlobalCid advances the sequence; commitConnection uses
     * this form.
     */
    private void oldTagConnectionWithNextGCID(RepositoryConnectionImpl repoConn, ServerNode clusterNode)
    {
        ChangeToken changeToken = new ChangeToken(clusterNode.getServerId(), getNextGlobalCid());
        repoConn.changeToken = changeToken;
    }

    /**
     * Only peeks: the token gets the current global cid + 1 without advancing the sequence. A
     * current value of 40 gives 41, and a second call before any change also gives 41.
     * twoPhaseCommitConnection uses this form.
     */
    private void tagConnectionWithNextGCID(RepositoryConnectionImpl repoConn, ServerNode clusterNode)
    {
        ChangeToken changeToken = new ChangeToken(clusterNode.getServerId(), getCurrentGlobalCid() + 1);
        repoConn.changeToken = changeToken;
    }

    /**
     * Copies the committing connection's change token, change archive and bypass flag, so
     * listeners reading the after connection see the same cluster context.
     */
    private static void prepareAfterConnection(RepositoryConnectionImpl currentConnection, RepositoryConnection afterConnection)
    {
        afterConnection.setChangeToken(currentConnection.getChangeTokenInternal());
        afterConnection.setChangeArchive(currentConnection.getChangeArchiveInternal());
        afterConnection.setBypassClusterCheck(currentConnection.bypassClusterCheck());
    }

    /**
     * Replaces the before connection's attributes with NewConfig's current value for each
     * attribute name being changed, so listeners can compare old values against new ones.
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
     * Stamps the token on every state in each non-null list, and the token's value on each
     * configuration attribute, so written rows and applied configuration carry the same cluster
     * change id.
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

    /**
     * Cluster-aware commit whose write is delegated to prepare(). Locally that writes caches and
     * store at once; in a cluster, ServerNode.prepare receives callables that write or abort.
     * Unlike commitConnection, the cid is currentCid + 1 rather than a sequence value and the
     * global cid is only peeked. This method does not mark the record done, advance currentCid,
     * write the change log or fire post-commit listeners.
     */
    CommitRecord twoPhaseCommitConnection(RepositoryConnectionImpl repoConn)
    {
        // Commits are refused with 1900365 and the current level's name while the module manager
        // is below level 8, unless the connection bypasses cluster checks.
        if (!repoConn.bypassClusterCheck()
                && RepositoryManager.Provider.getInstance().getModuleManager().getCurrentLevel() < 8)
            throw new RepositoryException(1900365, CompositeModule.LEVEL_NAMES[RepositoryManager.Provider
                    .getInstance().getModuleManager().getCurrentLevel()]);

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
            // A reserved commit lock means the cluster global lock is already held, so the node is
            // only looked up.
            if (!repoConn.bypassClusterCheck())
            {
                if (repoConn.hasReservedCommitLock())
                    clusterNode = prepareClusterForCommit(false);
                else
                    clusterNode = prepareClusterForCommit(true);
            }
            if (clusterNode != null)
                tagConnectionWithNextGCID(repoConn, clusterNode);

            // Acquisition order is cluster lock, commitLock, waiting out any participant commit,
            // resourceLock, then securityLock.
            if (!repoConn.hasReservedCommitLock())
            {
                commitLock.lock();
            }

            try
            {
                // awaitUninterruptibly releases commitLock while waiting and re-acquires it
                // afterwards, so abortOnParticipant can take the lock and signal. The loop guards
                // against spurious wakeups.
                while (inProgressTwoPhaseCommit != null)
                {
                    noTwoPhaseCommitInProgress.awaitUninterruptibly();
                }

                this.resourceLock.writeLock().lock();
                this.securityLock.writeLock().lock();
                try
                {
                    waitTime.stop();
                    // The cid this commit will get: currentCid 120 gives 121, and
                    // createCommitState computes the same value.
                    int candidateCid = currentCid.get() + 1;

                    // build commit record
                    eventBeforeConn = (RepositoryConnectionImpl) getConnection(true, currentCid.get());

                    // The before snapshot opened just above at the current cid is registered like
                    // any connection, so its versions stay visible until the outer finally closes
                    // it.
                    if (repoConn.configAttributes != null)
                        loadCurrentConfigAttributes(eventBeforeConn, repoConn.configAttributes);

                    if (!repoConn.bypassClusterCheck())
                    {
                        // Pre-commit listeners see the uncommitted connection as their after view.
                        // closed is cleared only for the call so they can read it, and a full
                        // TxnContent is built for them.
                        if (this.preCommitChangeListeners.size() > 0)
                        {
                            repoConn.closed = false;
                            fireChangeEvents(this.preCommitChangeListeners, eventBeforeConn, repoConn, getTxnContent(repoConn,
                                    candidateCid, true));
                            repoConn.closed = true;
                        }

                        repoConn.flushOptimisticCaches();

                        processingTime.start();
                        // A gap between the candidate cid and the connection's cid means other
                        // commits landed since the connection opened: connCid 118 and candidate
                        // 121 means 119 and 120 happened. A partial content drives the merge,
                        // which can add child references and deletions, so the full content is
                        // rebuilt afterwards.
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
                        // Only checks whether any validator exists, under the lock; validate takes
                        // its own snapshot.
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
                                // Validators get a readable immutable copy as their after view.
                                // Any exception becomes RepositoryException 2900003 carrying the
                                // message, or 2900002 when there is none, and aborts before
                                // anything is written.
                                eventAfterConn = repoConn.getReadableImmutableCopy(currentCid.get());
                                validate(eventBeforeConn, eventAfterConn, txn);
                                eventAfterConn = null;
                            }
                            catch (Exception e)
                            {
                                if (logger.isDebug())
                                    logger.debug(e);

                                if (e.getMessage() != null)
                                    throw new RepositoryException(e, 2900003, e.getMessage());

                                throw new RepositoryException(e, 2900002);
                            }
                    }
                    else
                    {
                        // Bypassing connections skip listeners, merging and validation, and only
                        // gather the full content.
                        repoConn.flushOptimisticCaches();
                        txn = getTxnContent(repoConn, candidateCid, true);
                    }

                    // cluster mode special handling - apply cluster change token to commit
                    if (repoConn.getChangeTokenInternal() != null)
                    {
                        // Tagging happens after validation and before prepare, so the commit
                        // record, states and attributes that prepare writes all carry the cluster
                        // token.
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
                    // Progress info is cleared only after both write locks are released, whether
                    // or not prepare threw.
                    synchronized (commitProgressLock)
                    {
                        commitProgressInfo = null;
                    }
                }

                // With cluster logging at level 2, a clustered commit logs a one-line summary, and
                // a local one logs every changed object under the label LOCAL.
                if (ClusterLog.isEnabled(2))
                    if (clusterNode != null)
                        ClusterLog.write(2, "Repo commit on CID " + cs.cid + ", Global CID " + cs.globalCid
                                + ", serverId " + cs.serverId + " - Is complete");
                    else
                        logClusterCommitInfo("LOCAL", cs, txn);
            }
            finally
            {
                if (!repoConn.hasReservedCommitLock())
                    commitLock.unlock();
            }
            return cs;
        }
        finally
        {
            // For a reserved lock, releaseCommitLock at connection close calls commitDone instead.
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
            // Close errors are swallowed so they cannot mask the commit's own result.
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
     * Creates the in-progress commit record, then writes either locally or through the cluster
     * node, and returns the record.
     */
    private CommitState prepare(final RepositoryConnectionImpl beforeConnection, final RepositoryConnectionImpl repoConn,
            final TxnContent txn, ServerNode clusterNode, final ProfileTime processingTime, final ProfileTime databaseTime)
    {
        final CommitState result = createCommitState(repoConn, databaseTime);

        if (clusterNode != null)
        {
            // In a cluster, the write and the abort are handed to ServerNode.prepare as callables.
            // localAbort receives the failure through configure before call, and doAbort then
            // rolls back and rethrows.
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

            // Event arrays are sized from the dirty counts, changed groups and privilege tables.
            // generateEvents skips type 11 resources, so slots can stay zero: three dirty
            // resources, one of type 11, and nothing else leave the last slot as event 0 with id
            // 0.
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
            // Locally, a failed write is undone at once. doAbort always throws for a non-null
            // exception, so the record is returned only after success.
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

    private CommitState createCommitState(RepositoryConnectionImpl repoConn, ProfileTime databaseTime)
    {
        // insert commit record for in progress commit
        CommitState cs = new CommitState();
        // Same cid as twoPhaseCommitConnection's candidate. Status 1 marks the commit in progress;
        // commitConnection sets 2 when it is done, and rollback paths set 3.
        cs.cid = currentCid.get() + 1;
        cs.status = 1;
        cs.created = System.currentTimeMillis();
        cs.uid = IdentityService.Provider.getInstance().getUserIdInContext();
        cs.annotation = repoConn.getAnnotation();

        if (repoConn.getChangeTokenInternal() != null)
        {
            cs.globalCid = repoConn.getChangeTokenInternal().getCid();
            cs.serverId = repoConn.getChangeTokenInternal().getServerId();
        }

        // push cs to the shared commit cache
        commitCache.write(cs);

        // The record is already in the shared commit cache, so getCommitState can return it while
        // the commit runs. Inserting it into the store before any data means a crash mid-write
        // leaves a status 1 record, which init's rollback() undoes.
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

    /**
     * Caches are written before the store. If the store write throws, doAbort flushes every cache
     * so the in-memory changes do not outlive the failed write.
     */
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
     * Cleanup failures are swallowed so the original exception is the one reported. With a null
     * exception, as from abortOnParticipant, it returns normally after rolling back.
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

    /**
     * Concurrent modification errors pass through unchanged, so callers keep their specific codes
     * and paths.
     */
    private static void wrapAndThrowAbortException(Exception e)
    {
        if (logger.isDebug())
            logger.debug("Aborted commit." + e);

        if (e instanceof RepositoryConcurrentModificationException)
            throw (RepositoryException) e;

        if (e.getMessage() != null)
            throw new RepositoryException(e, 2900003, e.getMessage());

        throw new RepositoryException(e, 2900002);
    }

    /**
     * Participant side of a cluster two-phase commit. It applies a connection's changes, already
     * tagged with the coordinator's token, without listeners, merging or validation. On success it
     * records the pending commit, so local two-phase commits wait until it is finished or aborted.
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
                    // Set only after the write succeeded; a failure goes to doAbort, which throws
                    // and leaves the field untouched.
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

    
    //-------------------------- abort an in progress two phase commit on a participant -----------------

	public void abortOnParticipant(ChangeToken changeToken, String reason) {
        // Undoes the pending participant commit only when its connection's change token equals the
        // given one; when nothing is pending or the token differs, it only logs at debug level. On
        // a match the commit is rolled back and marked 3, its connection is closed, and waiting
        // committers are released.
        ProfileTime totalTime = new ProfileTime();
        ProfileTime databaseTime = new ProfileTime();
        ProfileTime waitTime = new ProfileTime();
        totalTime.start();
        waitTime.start();
        commitLock.lock();
        try {
            resourceLock.writeLock().lock();
            securityLock.writeLock().lock();
            try {
                waitTime.stop();
                if(inProgressTwoPhaseCommit == null) {
                	if(logger.isDebug()) {
                		logger.debug("No in progress two phase commit found to abort.");
                	}
                	return;
                }
                if(changeToken.equals(inProgressTwoPhaseCommit.repoConn.changeToken)) {
                	doAbort(inProgressTwoPhaseCommit.commitState, null, databaseTime);
                	inProgressTwoPhaseCommit.repoConn.close(false);
                	inProgressTwoPhaseCommit = null;
                	noTwoPhaseCommitInProgress.signalAll();
                	if(logger.isDebug()) {
                		logger.debug("Aborted commit. Reason: " + reason);
                	}
                	return;
                }
            	if(logger.isDebug()) {
            		logger.debug("Ignoring abort signal as requested change token "
            			+ changeToken + " does not match change token of in progress two phase commit " 
            			+ inProgressTwoPhaseCommit.repoConn.changeToken);
            	}
            } finally {
                securityLock.writeLock().unlock();
                resourceLock.writeLock().unlock();
            }
        } finally {
            commitLock.unlock();
            totalTime.stop();
            if(ServerProfile.isDetailedProfilingOn()) {
                ServerProfile.setTime("internal.repository.commit", totalTime.getTime());
                ServerProfile.setTime("internal.repository.commit.database", databaseTime.getTime());
                ServerProfile.setTime("internal.repository.commit.wait", waitTime.getTime());
            }
        }		
	}

	
	//-------------------------- commitConnection --------------------------
	CommitRecord commitConnection(RepositoryConnectionImpl repoConn) {
        // Main commit path. Under the locks it allocates the cid, inserts the in-progress record,
        // fires pre-commit listeners, opens before and after snapshots, gathers and merges the
        // content, validates, writes caches, store and system tables, clears lock states, marks
        // the record done, applies configuration and advances currentCid. Outside the locks it
        // waits its EventQueue turn, writes the change log and fires change listeners.
        if (!repoConn.bypassClusterCheck()) {
            RepositoryManager rm = RepositoryManager.Provider.getInstance();
            int moduleLevel = rm.getModuleManager().getCurrentLevel();
            if (moduleLevel < 8) {
                throw new RepositoryException(1900365, CompositeModule.LEVEL_NAMES[moduleLevel]);
            }
        }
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
        int resourceCacheCapacity = resourceCache.getCapacity();
        int resourceCidCacheCapacity = resourceCidCache.getCapacity();
        int memberCacheCapacity = memberCache.getCapacity();
        int memberCidCacheCapacity = memberCidCache.getCapacity();

        totalTime.start();
        try {
            // Raise the cache capacities to the maximum for the duration of the commit.
            resourceCache.setCapacity(Integer.MAX_VALUE);
            // The capacities read above are restored in the outer finally, whether the commit
            // succeeds or fails.
            resourceCidCache.setCapacity(Integer.MAX_VALUE);
            memberCache.setCapacity(Integer.MAX_VALUE);
            memberCidCache.setCapacity(Integer.MAX_VALUE);

            CommitState cs = null;
            TxnContent txn = null;

            // Prepare cluster for commit
            waitTime.start();

            // Clustered commits take the global lock unless the connection already reserved it.
            if (!repoConn.bypassClusterCheck()) {
                if (repoConn.hasReservedCommitLock()) {
                	clusterNode = prepareClusterForCommit(false);
                } else {
                    clusterNode = prepareClusterForCommit(true);
                }
            }

            if(clusterNode != null) {
            	// Here the global cid is consumed from the sequence rather than peeked.
            	oldTagConnectionWithNextGCID(repoConn, clusterNode);
            }

            if(!repoConn.hasReservedCommitLock()) {
            	commitLock.lock();
            }
            try {
                resourceLock.writeLock().lock();
                securityLock.writeLock().lock();
                try {
                    waitTime.stop();

                    cs = new CommitState();
                    // Cids come from the sequence, so a failed commit keeps its cid, marked 3, and
                    // the next commit gets a later one. Committed cids therefore need not be
                    // consecutive.
                    cs.cid = generateCid();
                    cs.status = 1;

                    cs.created = System.currentTimeMillis();

                    cs.uid = IdentityService.Provider.getInstance().getUserIdInContext();

                    cs.annotation = repoConn.getAnnotation();

                    if(repoConn.getChangeTokenInternal() != null) {
                        cs.globalCid = repoConn.getChangeTokenInternal().getCid();
                        cs.serverId = repoConn.getChangeTokenInternal().getServerId();
                    }
                    
                    commitCache.write(cs);

                    synchronized (commitProgressLock) {
                        commitProgressInfo = cs;
                        commitProgressInfo.updateProgress();
                    }

                    databaseTime.start();
                    insertCommitState(cs);
                    databaseTime.stop();

                    // Pre-commit listeners get a before snapshot at cs.cid - 1, and repoConn,
                    // marked open only for the call, as the after view. The snapshot is closed
                    // right after, and its close errors are ignored.
                    if(preCommitChangeListeners.size() > 0) {
                    	repoConn.closed = false;
                    	RepositoryConnectionImpl before = (RepositoryConnectionImpl) getConnection(true, cs.cid - 1);
                    	fireChangeEvents(preCommitChangeListeners,before,repoConn,getTxnContent(repoConn, cs.cid, true));
                    	try {
                    		before.close(false);
                    	}catch(Exception e) {
                    		//ignore.
                    	}
                    	repoConn.closed = true;
                    }
                    
                    repoConn.flushOptimisticCaches();
                    // The after snapshot is opened at the cid that is not yet committed; by the
                    // time listeners read it, caches and store already hold the commit. Both
                    // snapshots carry the committing session.
                    eventBeforeConn = (RepositoryConnectionImpl)getConnection(true,cs.cid - 1);
                    eventBeforeConn.setSession(repoConn.getSession());
                    eventAfterConn = (RepositoryConnectionImpl)getConnection(true,cs.cid);
                    eventAfterConn.setSession(repoConn.getSession());

                    if(repoConn.configAttributes != null) {
                    	// load the current config through the before connection; the after connection
                    	// shares the same attributes object.
                    	loadCurrentConfigAttributes(eventBeforeConn,repoConn.configAttributes);
                    	eventAfterConn.configAttributes = repoConn.configAttributes;
                    }

                    processingTime.start();
                    // Check for concurrent modifications.
                    if (cs.cid - repoConn.connCid > 1) {
                    	// A gap of more than one between the allocated cid and the connection's
                    	// cid means others committed in between. The partial content drives the
                    	// merge, and the full content is rebuilt after it.
                    	txn = getTxnContent(repoConn, cs.cid, false);
                        checkForConcurrentModifications(repoConn, txn);
                        txn = getTxnContent(repoConn, cs.cid, true);  // Now go get everything
                    }
                    else {
                        txn = getTxnContent(repoConn, cs.cid, true);
                    }
                    processingTime.stop();

                    // Run validators
                    boolean hasValidators = false;
                	validatorsLock.readLock().lock();
                	try {
                		hasValidators = !validators.isEmpty();
                	} finally {
                		validatorsLock.readLock().unlock();
                	}
                    // Validators here read repoConn itself, reopened for the call, as the after
                    // view, and run only for connections that do not bypass cluster checks. An
                    // exception falls into the catch below and rolls the commit back.
                    if (hasValidators && !repoConn.bypassClusterCheck()) {
                    	repoConn.closed = false;
                    	validate(eventBeforeConn,repoConn,txn);
                    	repoConn.closed = true;
                    }
                    
                    // Tagging comes after validation and before any cache or store write.
                    if(repoConn.getChangeTokenInternal() != null) {
                    	applyChangeTokenToTxnContent(repoConn.getChangeTokenInternal(), txn);
                    }
                    
                    // Set up new cache entries
                    prepareAfterConnection(repoConn, eventAfterConn);

                    // Update the cache.
                    processingTime.start();
                    updateCache(repoConn, txn);
                    processingTime.stop();

                    // Update the database.
                    databaseTime.start();
                    updateDatabase(txn);
                    databaseTime.stop();

                    // reset oldParentGroupIds
                    if(txn.mutableMembers != null) {
                        // getChangedGroups needed the old parent ids during collection; clearing
                        // them after the writes means the next transaction's comparison starts
                        // from the committed parents.
                        Iterator it = txn.mutableMembers.iterator();
                        while(it.hasNext()) {
                            MemberState ms = (MemberState) it.next();
                            ms.oldParentGroupIds = null;
                        }
                    }
                    if(txn.dirtyMembers != null) {
                        Iterator it = txn.dirtyMembers.iterator();
                        while(it.hasNext()) {
                            MemberState ms = (MemberState) it.next();
                            ms.oldParentGroupIds = null;
                        }
                    }

                    systemTablesTime.start();
                    // System tables are updated before the renamed flags are reset below, because
                    // filterSystemTableResources uses renamed to pull in descendants of renamed
                    // containers.
                    updateSystemTables(repoConn, txn);
                    systemTablesTime.stop();

                    // Reset modification flags
                    if(txn.dirtyResources != null) {
                        // Clearing renamed and created marks these states as committed now that
                        // they live in the shared caches.
                        Iterator it = txn.dirtyResources.iterator();
                        while(it.hasNext()) {
                            ResourceState rs = (ResourceState) it.next();
                            rs.renamed = false;
                        }
                    }
                    if(txn.dirtyMembers != null) {
                        Iterator it = txn.dirtyMembers.iterator();
                        while(it.hasNext()) {
                            MemberState ms = (MemberState) it.next();
                            ms.created = false;
                        }
                    }

                    // Locks on deleted resources and locks owned by deleted members are dropped
                    // inside the commit.
                    cleanupLockState(txn);

                    // Mark this transaction as committed.
                    cs.status = 2;
                    // The done status is written before configuration and currentCid change, so
                    // any failure up to this point still rolls back.
                    databaseTime.start();
                    updateCommitState(cs);
                    databaseTime.stop();
                    
                    // update the configuration in memory
                    if(txn.configAttributes != null) {
                    	// When a token is present, its value is passed as a Long so NewConfig can
                    	// record which cluster change set the attributes.
                    	ChangeToken repoConnToken = repoConn.getChangeTokenInternal();
                    	Long changeToken = null;
                    	if(repoConnToken != null) {
                    		changeToken = new Long(repoConnToken.getValue());
                    	}
                    	NewConfig.setAttributes(txn.configAttributes,changeToken, false);
                    }
                    
                    // Any dirty member counts as a membership change, not only changed groups.
                    if ((txn.changedGroups != null && txn.changedGroups.size() > 0) || (txn.dirtyMembers != null && txn.dirtyMembers.size() > 0)) {
                        cidOfLastGroupMembershipChange = cs.cid;
                    }

                    // Advancing currentCid last means new connections start seeing this cid only
                    // once everything is written. queue() follows while commitLock is still held,
                    // so EventQueue order equals cid order.
                    currentCid.set(cs.cid);
                    
                    eventNotificationQueue.queue();
                } catch (Exception e) {
                	// Failure undo: flush every shared cache, delete the rows written for this cid
                	// and mark the record 3, ignoring errors in both steps. Concurrent
                	// modification errors are then rethrown as they are; others are wrapped as
                	// 2900003 with their message, or 2900002.
                	if(logger.isDebug()) 
                        logger.debug(e);
                        
                    // Clear the cache.
                    flushCachesInternal();
                    try {
                        databaseTime.start();
                        rollback(cs.cid);
                        databaseTime.stop();
                    } catch (Exception e2){
                        // Ignore; we can't do anything about it.
                    }
                    try {
                        cs.status = 3;
                        databaseTime.start();
                        updateCommitState(cs);
                        databaseTime.stop();
                    } catch (Exception e2){
                        // Ignore; we can't do anything about it.
                    }
                    if(e instanceof RepositoryConcurrentModificationException) {
                        // rethrow the exception
                        throw (RepositoryException) e;
                    }
                    if(e.getMessage() != null)
                        throw new RepositoryException(e, 2900003, e.getMessage());
                    throw new RepositoryException(e, 2900002);
                } finally {
                    securityLock.writeLock().unlock();
                    resourceLock.writeLock().unlock();
                    synchronized (commitProgressLock) {
                        commitProgressInfo = null;
                    }
                }
                if (clusterNode != null && ClusterLog.isEnabled(2)) {
                	ClusterLog.write(2, "Repo commit on CID " + cs.cid
                			+ ", Global CID " + cs.globalCid + ", serverId " + cs.serverId + " - Is complete");
                }
            } finally {
                // Release the commit lock
                if(!repoConn.hasReservedCommitLock()) {
                	commitLock.unlock();
                }
            }

            try {
            	// By now the commit is durable. If the wait is interrupted, the thread leaves the
            	// queue so later commits are not blocked, and the exception reports only that
            	// change log entries and events were skipped.
            	eventNotificationQueue.waitUntilFirst();
            }catch(InterruptedException e) {
            	// remove the queued notification
            	eventNotificationQueue.remove();
            	logger.log("Interrupted while waiting for eventNotificationSemaphore.  Unable to write change log entries.  Unable to fire change events.",e);
                throw new RepositoryException(e);
            }
            
            try {
            	// change log entries
            	try {
	               	// Change log failures are logged and never fail the commit.
	               	boolean enableChangeLog = NewConfig.getBoolean("/server/config/metadata/changeLog/enable");
	               	if (enableChangeLog) {
	               		changeLogTime.start();
	               		writeChangeLogEntries(cs, txn, repoConn.getSession(), repoConn.getCid());
	               		changeLogTime.stop();
	               	}
            	} catch(Exception e) {
            		logger.log("Error writing change log entries.", e);
            		// just log the error, don't let it stop the commit
            	}

            	// fire events
            	eventsTime.start();
            	// Change listeners run one at a time on this thread, and fireChangeEvents logs
            	// their exceptions. Closed snapshots are set to null so the outer finally does not
            	// close them again.
            	fireChangeEvents(changeListeners, eventBeforeConn, eventAfterConn, txn);
            	if(eventBeforeConn != null) {
                	try {
                		eventBeforeConn.close(false);
                		eventBeforeConn = null;
                	}catch(Exception e) {
                		//ignore.
                	}
            	}
            	if(eventAfterConn != null) {
                	try {
                		eventAfterConn.close(false);
                		eventAfterConn = null;
                	}catch(Exception e) {
                		//ignore.
                	}
            	}
            	
            	// Deleted resource ids are evicted from the shared resource cache only after the
            	// listeners have run.
            	clearDeletedResources(txn, repoConn);
            	eventsTime.stop();
            } finally {
            	// Removal in finally lets the next queued commit proceed even if logging or
            	// clearing throws.
            	eventNotificationQueue.remove();
            }

            // report the number of modified, not newly created, resources to the garbage collector
            int updCount = (txn.dirtyResources == null? 0 : txn.dirtyResources.size()) - (txn.createdResources == null? 0 : txn.createdResources.size());
            gcThread.incrementModificationCount(updCount);

            return cs;
        } finally {
            resourceCache.setCapacity(resourceCacheCapacity);
            resourceCidCache.setCapacity(resourceCidCacheCapacity);
            memberCache.setCapacity(memberCacheCapacity);
            memberCidCache.setCapacity(memberCidCacheCapacity);
            
            if (clusterNode!=null && !repoConn.hasReservedCommitLock()) {
            	clusterNode.commitDone();
            }

            totalTime.stop();
            if(ServerProfile.isDetailedProfilingOn()) {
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
            if(logger.isDebug()) {
                logger.debug("Commit Times: total=" + totalTime.getTime() + ", db=" + databaseTime.getTime()
                    + ", events=" + eventsTime.getTime() + ", sysTables=" + systemTablesTime.getTime()
                    + ", wait=" + waitTime.getTime() + ", cluster=" + clusterTime.getTime());
            }
	        if (eventBeforeConn != null){
	        	try{
	        		eventBeforeConn.close(false);
	        	}catch(Exception e) {
	        		//ignore.
	        	}
	        }
	        if (eventAfterConn != null){
	        	try{
	        		eventAfterConn.close(false);
	        	}catch(Exception e) {
	        		//ignore.
	        	}
	        }
        }
    }

    //-------------------------- validate --------------------------
    private void validate(RepositoryConnection before, RepositoryConnection after,TxnContent txn) throws Exception {
     	
    	// Validators are copied under the read lock and run without it. Each one gets only the
    	// events it matched and is skipped when it matched nothing, configuration included;
    	// attributes are passed only on a configuration match. The first exception stops
    	// validation and propagates.
    	List<ValidatorEntry> validatorEntries = null;
    	validatorsLock.readLock().lock();
    	try {
    		validatorEntries = new ArrayList<ValidatorEntry>(validators);
    	} finally {
    		validatorsLock.readLock().unlock();
    	}
    	for(ValidatorEntry validatorEntry: validatorEntries) {
	 		// check for matches on a per validator basis; if no matches do not validate but
	 		// the next validator might match and so on.
	    	ArrayList<Short> events = new ArrayList<Short>();
	    	ArrayList<Integer> ids = new ArrayList<Integer>();
	    	boolean configMatches = validatorEntry.findMatches(txn,events,ids);
	    	if(events.isEmpty() && !configMatches) continue;
	    	validatorEntry.validator.validate(
	    			events.toArray(new Short[]{}),
	    			ids.toArray(new Integer[]{}),
	    			before,
	    			after,
	    			configMatches?txn.configAttributes:null);
    	}
	}

    private static TxnContent getTxnContent(RepositoryConnectionImpl repoConn, int commitCid, boolean full) {
        // Builds the content from the connection's private caches. Types 5 and 7 are only checked
        // for empty names, types 6 and 17 are skipped, and every other type is partitioned.
        // Without full, the method returns after the members, leaving out changed groups,
        // privileges, configuration and sorting; that partial form only feeds the concurrent
        // modification checks. Every resource gets prepareForCommit, so a two-pass commit calls it
        // twice.
        TxnContent txn = new TxnContent(commitCid);

        // Make a list of all new and modified resource states
        // including creating the new "create" and "delete" resource lists.
        // Check for null column and parameter names while looping through as well.
        Iterator it = repoConn.resourceCache.iterator();
        while(it.hasNext()) {
            MetadataImpl mi = (MetadataImpl)it.next();
            mi.prepareForCommit();
            switch(mi.getType()) {
                case 5:        // Direct fallthrough intentional!
                case 7:
                     if (!mi.isDeleted()) checkForNullColumnOrParamName(repoConn, mi);
                     continue;

                case 6:        continue;
                case 17:       continue;

                default:  // every other type is collected below
            }

            ResourceState rs = mi.state;
            if (rs.dirty) {
                if (txn.dirtyResources == null) txn.dirtyResources = new ArrayList<>();
                txn.dirtyResources.add(rs);
                // cid 0 means never committed, so created wins over deleted: a resource created
                // and deleted within one connection is reported as created.
                if (rs.cid == 0) {
                    if (txn.createdResources == null) txn.createdResources = new ArrayList<>();
                    txn.createdResources.add(rs);
                } else if (rs.deleted) {
                    if (txn.deletedResources == null) txn.deletedResources = new ArrayList<>();
                    txn.deletedResources.add(rs);
                } else {
                    if (txn.updatedResources == null) txn.updatedResources = new ArrayList<>();
                    txn.updatedResources.add(rs);
                }

                // A modified privilege-controlled resource marks its privilege table
                // dirty and moves it to the commit CID.
                if ((full) && (MetadataImpl.matchType((short) 32002, rs.type))) {
                    // This runs only in full mode, and only for types that MetadataImpl.matchType
                    // accepts against pattern 32002. The table is read at the state's old cid,
                    // before updateCache restamps it.
                    PrivilegeTable privTable = repoConn.getResourcePrivilegeTableInternal(rs.id, rs.cid);
                    if (privTable != null) {
                        repoConn.markPrivilegeTableDirtyInternal(privTable);
                        privTable.setResourceCid(txn.cid);
                    }
                }
            } else {
                if (txn.mutableResources == null) txn.mutableResources = new ArrayList<>();
                txn.mutableResources.add(rs);
            }
        }

        if (logger.isDebug()) {
            if (txn.mutableResources!=null) logger.debug("["+repoConn.getConnectionId()+"] WRITE " + txn.mutableResources.size()+ " mutable objects.");
            if (txn.dirtyResources  !=null) logger.debug("["+repoConn.getConnectionId()+"] WRITE " + txn.dirtyResources.size()  + " dirty objects.");
        }

        // Make a list of all new and modified member states.
        if (repoConn.memberCache != null) {
            Iterator it2 = repoConn.memberCache.iterator();
            while (it2.hasNext()) {
                MemberImpl mi = (MemberImpl)it2.next();
                MemberState ms = mi.state;
                if (ms.dirty) {
                    // Move the state to the dirty pile...
                    if (txn.dirtyMembers == null) txn.dirtyMembers = new ArrayList<>();
                    txn.dirtyMembers.add(ms);
                    // Keep a list of just the created ones too
                    if (ms.cid == 0) {
                        if (txn.createdMembers == null) txn.createdMembers = new ArrayList<>();
                        txn.createdMembers.add(ms);
                    }
                    else if (ms.deleted) {
                        if (txn.deletedMembers == null) txn.deletedMembers = new ArrayList<>();
                        txn.deletedMembers.add(ms);
                    }
                    else {
                        if (txn.updatedMembers == null) txn.updatedMembers = new ArrayList<>();
                        txn.updatedMembers.add(ms);
                    }
                } 
                else {
                    if (txn.mutableMembers == null) txn.mutableMembers = new ArrayList<>();
                    txn.mutableMembers.add(ms);
                }
            }
        }

        if (!full) return txn;

        // Collect the groups changed by the dirty and the mutable members.
        if (txn.dirtyMembers != null) {
            // Changed groups come from both dirty and mutable members, and the two results are
            // concatenated without removing duplicates, so a group can appear twice.
            txn.changedGroups = getChangedGroups(repoConn, txn.dirtyMembers);
        }
        if (txn.mutableMembers != null) {
            List changed = getChangedGroups(repoConn, txn.mutableMembers);
            if (txn.changedGroups == null || changed == null) {
                if (txn.changedGroups == null) txn.changedGroups = changed;
            }
            else txn.changedGroups.addAll(changed);
        }
        if (repoConn.privTableCache != null) {
            Iterator it2 = repoConn.privTableCache.iterator();
            while (it2.hasNext()) {
                PrivilegeTable privTable = (PrivilegeTable)it2.next();
                // Drop privilege tables whose resource no longer exists.
                MetadataImpl res = repoConn.resourceCache.read(privTable.getResourceId());
                // A table whose resource is not in the connection cache is loaded through
                // getResourceInternal. Only when even that fails is the table removed from the
                // connection's privilege cache and skipped.
                MetadataImpl mi  = null;
                if (res == null) {
                    mi = (MetadataImpl)repoConn.getResourceInternal(privTable.getResourceId(), -1, false);
                    if (mi == null) {
                        it2.remove();
                        continue;
                    }
                }
                updatePrivilegeTableResourceCid(repoConn, txn, privTable);
                List privs = privTable.getPrivileges();
                if (privs != null) {
                    if (txn.dirtyPrivileges == null) txn.dirtyPrivileges = new ArrayList<>();
                    txn.dirtyPrivileges.addAll(privs);
                }
                // res is null when the resource was not in the connection cache, so such tables
                // always count as privileges on non-dirty resources.
                if (res == null || !res.isDirtyInternal()) {
                    if (txn.dirtyPrivilegesOnNonDirtyResources == null) txn.dirtyPrivilegesOnNonDirtyResources = new ArrayList<>();
                    txn.dirtyPrivilegesOnNonDirtyResources.add(privTable);
                }

                if ((mi != null) && (mi.getType() == 2)) {
                    // Pre-insert a false entry for every column of the table.
                    TableImpl ti = (TableImpl)mi;
                    // mi is set only when the resource had to be loaded, so false column entries
                    // are pre-inserted only for tables outside the connection cache.
                    RecordDataType tableType = ti.getTableDataTypeInternal();
                    if (tableType != null) {
                        int numElements = tableType.getNumElements();
                        for (int i=0; i<numElements; i++) {
                            if (txn.columnPrivilegesMap == null) 
                                txn.columnPrivilegesMap = new HashMap<>();
                            txn.columnPrivilegesMap.put(new Integer(tableType.getElementId(i)), Boolean.FALSE);
                        }
                    }
                }

                // Put the column privileges on there as well.
                List colPrivs = privTable.getColumnPrivileges();
                // Column entries join the privilege list and mark their column ids true,
                // overriding the false pre-insert: columns 7 and 9 pre-inserted as false, plus an
                // entry on column 9, leave {7=false, 9=true}.
                if (colPrivs != null) {
                    txn.dirtyPrivileges.addAll(colPrivs);
                    Iterator colPrivsIt = colPrivs.iterator();
                    while (colPrivsIt.hasNext()) {
                        PrivilegeEntry colPriv = (PrivilegeEntry)colPrivsIt.next();
                        if (txn.columnPrivilegesMap == null) txn.columnPrivilegesMap = new HashMap<>();
                        txn.columnPrivilegesMap.put(new Integer(colPriv.colId), Boolean.TRUE);
                    }
                }
            }
        }

        // Copy any configuration attributes
        txn.configAttributes = repoConn.configAttributes;

        // Sort the resources before returning them.
        txn.sortResources();

        return txn;
    }

    /**
     * Publishes a commit into the shared caches under both write locks. It stamps commit and
     * reference cids on the connection's states, updates parents' child references, appends the
     * commit cid to cid lists, writes states and privilege tables into the shared caches, then
     * cleans out old versions. It runs before updateDatabase, and any later failure leads to a
     * full cache flush.
     */
    private void updateCache(RepositoryConnectionImpl repoConn, TxnContent txn) {
        int i;

        // Stamp the commit CID on the connection's resource states;
        // dirty ones also get their path cached.
        Iterator it = repoConn.resourceCache.iterator();
        // Types 5, 6, 7 and 17 are skipped, as in getTxnContent. Dirty states take the commit cid
        // and a cached path. Every state gets low and high reference cids equal to the commit cid,
        // and each later commit's cleanup extends highReferenceCid while the entry stays current.
        while(it.hasNext()) {
            MetadataImpl mi = (MetadataImpl)it.next();
            ResourceState rs = mi.state;

            switch(mi.getType()) {
                case 5:       continue;
                case 6:       continue;
                case 7:       continue;
                case 17:      continue;
                default: {
                    if (rs.dirty) {
                        rs.cid             = txn.cid;
                        rs.cachedPath      = mi.getPathInternal();
                        rs.cachedPathCid   = txn.cid;
                    }
                    rs.lowReferenceCid  = txn.cid;
                    rs.highReferenceCid = txn.cid;
                }
            }

        }

        // Loop through the dirty resources and update the parent.
        if (txn.dirtyResources!=null) {
            // Deleted states are skipped. For the rest, the parent in the connection cache gets
            // the child's new cid, name, type and subtype; a parent that is not in the connection
            // cache is left untouched.
            it = txn.dirtyResources.iterator();
            while (it.hasNext()) {
                ResourceState rs = (ResourceState)it.next();
                if (rs.deleted) continue;
    
                // Update the parent state so that any child information
                // is up to date in the cache.
                MetadataImpl pmi = repoConn.resourceCache.read(rs.pid);
                if (pmi != null) {
                    pmi.state.updateChildReferenceCid(rs.id, rs.cid, rs.name, rs.type, rs.subtype);
                }
    
                rs.reset();
            }
        }

        // Stamp the commit CID on the connection's member states.
        it = null;
        // Member states take the commit cid when dirty, and reference cids the same way resources
        // do.
        if (repoConn.memberCache!=null) {
            it = repoConn.memberCache.iterator();
        }
        if (it!=null) {
            while(it.hasNext()) {
                MemberImpl mi = (MemberImpl)it.next();
                MemberState ms = mi.state;
                if (ms.dirty) {
                    ms.cid = txn.cid;
                }
                ms.lowReferenceCid  = txn.cid;
                ms.highReferenceCid = txn.cid;
            }
        }

        // Update the parent groups so that their child information
        // is up to date in the cache.
        if (txn.dirtyMembers!=null) {
            // Each non-deleted dirty member refreshes its reference in every parent group present
            // in the connection's member cache.
            it = txn.dirtyMembers.iterator();
            while (it.hasNext()) {
                MemberState ms = (MemberState)it.next();
                if (ms.deleted) continue;
                if (ms.parentGroupIds == null) continue;
                for (i = 0; i < ms.parentGroupIds.size(); i++) {
                    int id = ms.parentGroupIds.getAt(i);
                    MemberImpl pmi = repoConn.memberCache.read(id);
                    if (pmi != null) {
                        pmi.state.updateChildReferenceCid(ms.id, ms.cid, ms.name, ms.type, ms.domainId);
                    }
                }
            }
        }

        // Stamp the commit CID on the connection's privilege tables.
        if (repoConn.privTableCache!=null) {
            // Privilege tables are marked current at the commit cid.
            it = repoConn.privTableCache.iterator();
            while (it.hasNext()) {
                PrivilegeTable privTable = (PrivilegeTable)it.next();
                privTable.setHighReferenceCid(txn.cid);
                privTable.setLowReferenceCid(txn.cid);
            }
        }


        // Add the commit CID of every dirty resource to the CID cache.
        int resCount = txn.dirtyResources == null ? 0 : txn.dirtyResources.size();
        // idList is sized for the larger of the two dirty lists because it is reused for members.
        int memCount = txn.dirtyMembers == null ? 0 : txn.dirtyMembers.size();
        List idList = new ArrayList(Math.max(resCount, memCount));
        if (txn.dirtyResources != null) {
            it = txn.dirtyResources.iterator();
            while (it.hasNext()) {
                ResourceState rs = (ResourceState)it.next();
                idList.add(new Integer(rs.id));
            }

            // Look up the existing CIDs of the dirty resources.
            Map cidMap = getResourceCids(idList);

            // Append the commit CID to each resource's CID list,
            // or start a new list if the resource has none yet.
            it = txn.dirtyResources.iterator();
            // The commit cid is appended at the end, which keeps each list ascending as
            // findResourceCid's binary search requires: [100, 150] becomes [100, 150, 200] for
            // commit 200, and a resource with no list gets [200]. Deleted resources get the entry
            // too, so lookups at or after 200 resolve to the deleted version.
            while (it.hasNext()) {
                ResourceState rs = (ResourceState)it.next();
                int[] cids = (int[])cidMap.get(new Integer(rs.id));
                int[] newcids = null;
                if (cids == null) {
                    newcids = new int[]{rs.cid};
                }
                else {
                    newcids = new int[cids.length + 1];
                    System.arraycopy(cids, 0, newcids, 0, cids.length);
                    newcids[newcids.length-1] = rs.cid;
                }
    
                resourceCidCache.write(rs.id, newcids);
            }

            // Write the non-deleted dirty states into the shared resource cache.
            it = txn.dirtyResources.iterator();
            // Only live states enter the shared cache, with dirty and mutable cleared; deleted
            // states are not written here.
            while (it.hasNext()) {
                ResourceState rs = (ResourceState)it.next();
                if (!rs.deleted) {
                    rs.dirty   = false;
                    rs.mutable = false;
                    checkChildReferenceCids(rs, txn.cid);
                    resourceCache.write(rs);
                }
            }
        }

        // Write all the mutable objects into the shared resource cache.
        if (txn.mutableResources != null) {
            // Mutable states are written as well, since they now carry the commit cid as their
            // reference range.
            it = txn.mutableResources.iterator();
            while (it.hasNext()) {
                ResourceState rs = (ResourceState)it.next();
                rs.mutable = false;
                checkChildReferenceCids(rs, txn.cid);
                resourceCache.write(rs);
            }
        }

        // Add the commit CID of every dirty member to the CID cache.
        idList.clear();
        if (txn.dirtyMembers != null) {
            it = txn.dirtyMembers.iterator();
            while (it.hasNext()) {
                MemberState ms = (MemberState)it.next();
                idList.add(new Integer(ms.id));
            }

            // Look up the existing CIDs of the dirty members.
            Map cidMap = getMemberCids(idList);
    
            // Append the commit CID to each member's CID lists,
            // both by id and by domain, name and type.
            it = txn.dirtyMembers.iterator();
            // Members keep two cid lists, one by id and one by domain, name and type, and both get
            // the commit cid appended the same way.
            while (it.hasNext()) {
                MemberState ms = (MemberState)it.next();
    
                int[] cids = (int[])cidMap.get(new Integer(ms.id));
                int[] newcids = null;
                if (cids == null) {
                    newcids = new int[]{ms.cid};
                }
                else {
                    newcids = new int[cids.length + 1];
                    System.arraycopy(cids, 0, newcids, 0, cids.length);
                    newcids[newcids.length-1] = ms.cid;
                }
                memberCidCache.write(ms.id, newcids);
    
                // Get the other id map and update it.
                cids = memberCidCache.read(ms.domainId, ms.name, ms.type);
                newcids = null;
                if (cids == null) {
                    newcids = new int[]{ms.cid};
                }
                else {
                    newcids = new int[cids.length + 1];
                    System.arraycopy(cids, 0, newcids, 0, cids.length);
                    newcids[newcids.length-1] = ms.cid;
                }
                memberCidCache.write(ms.domainId, ms.name, ms.type, newcids);

                // If the member is not deleted, its state is cached as well.
                if (!ms.deleted) {
                    ms.dirty   = false;
                    ms.mutable = false;
                    memberCache.write(ms);
                }
            }
        }

        // Write all the mutable objects into the shared member cache.
        if (txn.mutableMembers != null) {
            it = txn.mutableMembers.iterator();
            while (it.hasNext()) {
                MemberState ms = (MemberState)it.next();
                ms.mutable = false;
                memberCache.write(ms);
            }
        }

        // Save all the privilege tables back in the shared cache.
        if (repoConn.privTableCache!=null) {
            // Each table takes the commit cid as its resource cid when its resource is dirty, then
            // replaces the shared copy.
            it = repoConn.privTableCache.iterator();
            while (it.hasNext()) {
                PrivilegeTable privTable = (PrivilegeTable)it.next();
                updatePrivilegeTableResourceCid(repoConn, txn, privTable);
                privTableCache.write(privTable);
            }
        }

        // Clean the cache: entries not touched by this connection that were current
        // up to the previous CID move to the commit CID; entries older than the
        // lowest CID still visible to any connection are removed.
        int lowConnCid = repoConn.getCid();
        // Worked example for commit 200 with lowConnCid 180: an untouched entry with
        // highReferenceCid 199 becomes 200, one with 150 is dropped, and one with 190 is kept. The
        // bound covers the committing connection's own cid as well as every open connection's.
        lowConnCid = Math.min(lowConnCid, getLowestVisibleCid());
        it = resourceCache.getCache().values().iterator();
        while (it.hasNext()) {
            Object o = it.next();
            // A value is either a SoftReference to one state or a List of SoftReferences for
            // several versions. A cleared reference yields null, and that entry is left as it is.
            if (o instanceof SoftReference) {
                o = ((SoftReference)o).get();
            }
            if (o instanceof ResourceState) {
                ResourceState rs = (ResourceState)o;
                // A state whose id the connection cache holds was superseded by this commit, so it
                // is not extended to the new cid and only the age test applies.
                boolean dirtyOrMutable = repoConn.resourceCache.contains(rs.id);
                if (!dirtyOrMutable && rs.highReferenceCid==txn.cid-1) {
                    rs.highReferenceCid = txn.cid;
                } else if (rs.highReferenceCid < lowConnCid) {
                    it.remove();
                    resourceCache.decrementSize(rs);
                }
            } else if (o instanceof List) {
                List list = (List)o;
                Iterator it2 = list.iterator();
                while (it2.hasNext()) {
                    Object oRef = it2.next();
                    oRef = ((SoftReference)oRef).get();
                    ResourceState rs = (ResourceState)oRef;
                    if (rs==null) continue;
                    boolean dirtyOrMutable = repoConn.resourceCache.contains(rs.id);
                    if (!dirtyOrMutable && rs.highReferenceCid==txn.cid-1) {
                        rs.highReferenceCid = txn.cid;
                    } else if (rs.highReferenceCid < lowConnCid) {
                        it2.remove();
                        resourceCache.decrementSize(rs);
                    }
                }
                // Empty version lists are removed so the map does not keep empty keys.
                if (list.size()==0) {
                    it.remove();
                }
            }
        }
        if (repoConn.memberCache!=null) {
            // Member cleanup runs only when the connection had a member cache. Its values are
            // states or plain lists without soft references, and the cache size is decremented
            // directly.
            it = memberCache.getCache().values().iterator();
            while (it.hasNext()) {
                Object o = it.next();
                if (o instanceof MemberState) {
                    MemberState ms = (MemberState)o;
                    boolean dirtyOrMutable = repoConn.memberCache.contains(ms.id);
                    if (!dirtyOrMutable && ms.highReferenceCid==txn.cid-1) {
                        ms.highReferenceCid = txn.cid;
                    } else if (ms.highReferenceCid < lowConnCid) {
                        it.remove();
                        memberCache.size--;
                    }
                } else if (o instanceof List) {
                    List list = (List)o;
                    Iterator it2 = list.iterator();
                    while (it2.hasNext()) {
                        MemberState ms = (MemberState)it2.next();
                        boolean dirtyOrMutable = repoConn.memberCache.contains(ms.id);
                        if (!dirtyOrMutable && ms.highReferenceCid==txn.cid-1) {
                            ms.highReferenceCid = txn.cid;
                        } else if (ms.highReferenceCid < lowConnCid) {
                            it2.remove();
                            memberCache.size--;
                        }
                    }
                    if (list.size()==0) {
                        it.remove();
                    }

                }
            }
        }
        // Tables that the connection itself holds are left alone; others are extended or dropped
        // by the same rule.
        if (repoConn.privTableCache!=null) {
            it = privTableCache.getCache().values().iterator();
            while (it.hasNext()) {
                Object o = it.next();
                if (o instanceof PrivilegeTable) {
                    PrivilegeTable pt = (PrivilegeTable)o;
                    if (repoConn.privTableCache.contains(pt.getResourceId())) {
                        // In active cache - nothing to do
                    } else if (pt.getHighReferenceCid()==txn.cid-1) {
                        pt.setHighReferenceCid(txn.cid);
                    } else if (pt.getHighReferenceCid() < lowConnCid) {
                        it.remove();
                        privTableCache.size--;
                    }
                } else if (o instanceof List) {
                    List list = (List)o;
                    Iterator it2 = list.iterator();
                    while (it2.hasNext()) {
                        PrivilegeTable pt = (PrivilegeTable)it2.next();
                        if (repoConn.privTableCache.contains(pt.getResourceId())) {
                            // In active cache - nothing to do
                        } else if (pt.getHighReferenceCid()==txn.cid-1) {
                            pt.setHighReferenceCid(txn.cid);
                        } else if (pt.getHighReferenceCid() < lowConnCid) {
                            it2.remove();
                            privTableCache.size--;
                        }
                    }
                    if (list.size()==0) {
                        it.remove();
                    }
                }
            }
        }

    }

    /**
     * A table follows its resource to the commit cid only when the connection holds that resource
     * dirty.
     */
    private static void updatePrivilegeTableResourceCid(RepositoryConnectionImpl repoConn, TxnContent txn, PrivilegeTable privTable) {
        MetadataImpl res = repoConn.resourceCache.read(privTable.getResourceId());
        if (res!=null && res.isDirtyInternal()) {
            privTable.setResourceCid(txn.cid);
        }
    }

    /**
     * Writes a commit's rows: resources with updated modification stamps, member states, group
     * memberships for dirty and mutable members, then privilege entries. Large commits get the
     * full space check with autoDelete: more than 1000 dirty resources or members, or more than
     * 10000 privileges, so 1001 dirty resources qualify.
     */
    private void updateDatabase(TxnContent txn) {

        // Check first for running out of space; large transactions get the full check.
        if ( (txn.dirtyResources  !=null && txn.dirtyResources.size()>1000) ||
             (txn.dirtyMembers    !=null && txn.dirtyMembers.size()  >1000) ||
             (txn.dirtyPrivileges !=null && txn.dirtyPrivileges.size()>10000)) checkSpace(true);
        else {
            // Smaller commits still get a space check, without autoDelete.
            checkSpace(false);
            
        }

        if (txn.dirtyResources != null) {
            updateResourceModifiedTimestamp(txn.dirtyResources);
            insertResourceStates(txn.dirtyResources);
        }

        if (txn.dirtyMembers != null) {
            insertMemberStates(txn.dirtyMembers);
        }

        if (txn.dirtyMembers != null) {
            insertGroupMembers(txn.cid, txn.dirtyMembers);
        }

        if (txn.mutableMembers != null) {
            insertGroupMembers(txn.cid, txn.mutableMembers);
        }

        if (txn.dirtyPrivileges != null) {
            insertPrivileges(txn.cid, txn.dirtyPrivileges);
        }

    }

    /**
     * Skipped while a backup, import or cluster archive is being applied. Otherwise, when the
     * thread's identity has both a user name and a domain name, every dirty state with an
     * attribute map gets the same timestamp and modifier; states without attributes are left
     * unchanged.
     */
    private static void updateResourceModifiedTimestamp(List<ResourceState> dirtyResources) {

        if (Archive.userIsApplyingBackupArchive()  ||
            Archive.userIsApplyingImportArchive()  ||
            Archive.userIsApplyingClusterArchive()) {
            // Do NOT update the modification timestamp in these cases.
            return;
        }

        // Set the last modified user name and domain (and the modified timestamp).
        // Do NOT set the created user name and domain.
        // Get the name of the user that is making the modifications.
        CisIdentity ci = SessionTlv.getIdentityInThread(false);
        if (ci!=null) {
            String userName = ci.getUserName();
            String userDomain = ci.getDomainName();
            if (userName!=null && userDomain!=null) {
                long ts = System.currentTimeMillis();
                for ( ResourceState rs : dirtyResources ) {
                    if (rs!=null && rs.attributes!=null) {
                        rs.attributes.put("lastModifiedUserName", userName);
                        rs.attributes.put("lastModifiedUserDomain", userDomain);
                        rs.attributes.put("lastModifiedDate", ts);
                    }
                }
            }
        }
    }

    /**
     * Applies to the types 5 and 7 that getTxnContent checks. A null or empty name fails with
     * 1900005 for subtype 5 and 1900006 otherwise, reporting the parent's path.
     */
    private static void checkForNullColumnOrParamName(RepositoryConnectionImpl repoConn, MetadataImpl mi) {
        // Check for null column and parameter names.
        String name = mi.getNameInternal();
        if (name == null || "".equals(name)) {
            MetadataImpl pmi = (MetadataImpl)repoConn.getResourceInternal(mi.getParentIdInternal(),-1,false);
            if (mi.getSubTypeInternal()==5) {
                throw new RepositoryException(1900005, pmi.getPathInternal());
            } else {
                throw new RepositoryException(1900006, pmi.getPathInternal());
            }
        }
    }

    /**
     * Members are merged before resources.
     */
    protected void checkForConcurrentModifications(RepositoryConnectionImpl repoConn, TxnContent txn) {

        // Check the members first, then the resources.
        checkForConcurrentMemberModifications(repoConn, txn);

        checkForConcurrentResourceModifications(repoConn, txn);

    }

	/**
	 * Compares three versions per resource: base at the connection's cid, the connection's own
	 * dirty or mutable state, and latest at commit cid - 1. Mutable containers and dirty resources
	 * are merged or rejected as below. Ids that the merges say must go are finally deleted through
	 * a connection at the commit cid.
	 */
	protected void checkForConcurrentResourceModifications(
			RepositoryConnectionImpl repoConn,
			TxnContent txn) {

		IntArray ensureDeletedIds = new IntArray();

		if (txn.mutableResources != null) {
			for (ResourceState mutableState : txn.mutableResources) {
				ResourceState baseState =
					getResourceState(mutableState.id, repoConn.connCid);
				ResourceState latestState =
					getResourceState(mutableState.id, txn.cid - 1);

				if (baseState == null) {
					// Resource did not exist when the connection started,
					// so there is nothing to compare it against.
					continue;
				}

				// A base state whose reference range does not end at the connection's cid is
				// re-read straight from the store at that cid; the re-read bypasses the cache and
				// is not cached.
				if (baseState.highReferenceCid != repoConn.connCid) {
					baseState = fetchResourceState(mutableState.id,
							findResourceCid(mutableState.id, repoConn.connCid),
							repoConn.connCid);
				}

				// A mutable resource deleted by another commit is dropped from the connection's
				// caches, together with its cached descendants and their privilege tables.
				if (latestState == null) {
					removeDescendents(repoConn.resourceCache, mutableState.id,
							repoConn.privTableCache);

					continue;
				}

				// Only container types 1 and 8 are merged here, followed by refreshing their child
				// reference cids.
				if (mutableState.type == 1 ||
						mutableState.type == 8) {
					// Perform a three-way comparison of the latest
					// child references with respect to the base and
					// mutable states. This allows concurrent child
					// reference additions/deletions.
					performThreeWayMergeOfContainerChildren(repoConn, txn.cid,
							(ContainerState) baseState,
							(ContainerState) mutableState,
							(ContainerState) latestState,
							ensureDeletedIds);

					updateChildReferenceCids(txn.cid, mutableState);
				}
			}
		}

		if (txn.dirtyResources != null) {
			for (ResourceState dirtyState : txn.dirtyResources) {
				ResourceState baseState =
					getResourceState(dirtyState.id, repoConn.connCid);

				if (baseState == null) {
					// The resource has been created within the same repository connection.
					// So, there is nothing to compare it against.
					continue;
				}

				if (baseState.highReferenceCid != repoConn.connCid) {
					baseState = fetchResourceState(dirtyState.id,
							findResourceCid(dirtyState.id, repoConn.connCid),
							repoConn.connCid);
				}

				ResourceState latestState =
					getResourceState(dirtyState.id, txn.cid - 1);

				// A dirty resource that no longer exists at the latest cid fails with 1900002. The
				// reported path is the connection's path, or else the base state's cached path, or
				// else its name.
				if (latestState == null) {
					MetadataImpl mi = repoConn.resourceCache.read(dirtyState.id);
					String path;
					if (mi != null) {
						path = mi.getPathInternal().toString();
					} else {
						path = (baseState.cachedPath != null)
								? baseState.cachedPath.toString()
								: baseState.name;
					}

					throw new RepositoryConcurrentModificationException(
							1900002,
							path);
				}

				// Concurrently modified means another commit wrote a newer version than the
				// connection's base. A name clash needs all of: a concurrent change, no deletion,
				// base and latest names that differ, and a name in this transaction that differs
				// from latest. Base "A", latest "B", dirty "C" throws 1900003; dirty "B" passes,
				// as does base "A" with latest "A".
				boolean concurrentlyModified = baseState.cid != latestState.cid;

				if (concurrentlyModified &&
						! dirtyState.deleted &&
						!(baseState.name == null
						? latestState.name == null
						: baseState.name.equals(latestState.name)) &&
						!(dirtyState.name == null
						? latestState.name == null
						: dirtyState.name.equals(latestState.name))) {
					// The name was concurrently changed in the latest resource state,
					// and the name in this transaction differs from it.
					MetadataImpl mi = repoConn.resourceCache.read(dirtyState.id);
					throw new RepositoryConcurrentModificationException(
							1900003,
							mi.getPathInternal(),
							MetadataImpl.getMetadataTypeName(dirtyState.type));
				}

				switch (dirtyState.type) {
					case 1 :
					case 8 :
						performThreeWayMergeOfContainerChildren(repoConn, txn.cid,
								(ContainerState) baseState,
								(ContainerState) dirtyState,
								(ContainerState) latestState,
								ensureDeletedIds);

						updateChildReferenceCids(txn.cid, dirtyState);
						break;

					case 2 :
					case 3 :
						// Trigger checks for types 2 and 3 run only when the resource was
						// concurrently modified.
						if (concurrentlyModified) {
							checkForConcurrentModificationOfChildTrigger(repoConn,
									txn.cid - 1, baseState, dirtyState,
									latestState, ensureDeletedIds, txn.dirtyResources);
						}
						break;

					default:
						break;
				}
			}
		}

		RepositoryConnectionImpl deleteConn = null;

		// Create a connection against this commit.
		deleteConn = new RepositoryConnectionImpl(txn.cid,
				nextConnId.getAndIncrement(),
				repoConn);

		// Ensure any required deletes take place.
		int len = ensureDeletedIds.size();
		// deleteConn wraps repoConn at the commit cid and is not registered in connections. Each
		// collected id is deleted and unlinked from its parent, in the order collected.
		for (int i = 0; i < len; i++) {
			ensureResourceIsDeleted(deleteConn, txn.cid, ensureDeletedIds.getAt(i));
		}
}

	/**
	 * Performs a three-way merge of the containers' children, using the
	 * specified base, mutable/dirty, and latest states. If the latest
	 * state contains (at the latest commit) children that are not in the
	 * base state, then these children are simply added to the container
	 * state (provided it isn't being deleted in the current commit).
	 * The container state ("dirtyState") is modified appropriately to have
	 * the necessary child references to represent this three-way merge.
	 */
	protected void performThreeWayMergeOfContainerChildren(RepositoryConnectionImpl repoConn,
			int commitCid, ContainerState baseState, ContainerState dirtyState,
			ContainerState latestState, IntArray ensureDeletedIds) {

		// If the container is being deleted, then the children that were
		// concurrently added must be deleted as well.

		for (ChildReference latestRef : latestState.getChildReferences()) {
			// Worked merge with distinct child names: base children {1, 2}, latest {1, 3}, dirty
			// {1, 2, 4}. Child 3 is new in latest and is added; child 2 vanished from latest and
			// is removed; child 4 is this transaction's own and is kept, giving {1, 3, 4}. Both
			// passes compare ids with nested loops.
			boolean found = false;
			for (ChildReference baseRef : baseState.getChildReferences()) {
				if (latestRef.id == baseRef.id) {
					found = true;
					break;
				}
			}

			if (! found) {
				// The child is in the latest state but not in the base state,
				// so it was concurrently added by another commit.

				IdCidPair idCid;

				// A deleted container cannot take in concurrently added children, so they and
				// their descendants, including triggers, are queued for deletion.
				if (dirtyState.deleted) {
					// If the parent container is being deleted, then check that the
					// children are also being deleted.
					ensureDeletedIds.add(latestRef.id);

					// Collect the descendents of the newly-added reference.
					getIdsOfDescendents(latestRef.id, commitCid - 1, ensureDeletedIds);

				} else if ((idCid = dirtyState.children.get(new NameTypePair(latestRef.name, latestRef.type))) != null) {
					// There is already a child in the dirty state with the same
					// name and type as the concurrently committed one, so the
					// one in the dirty state gets replaced by the committed one.

					if (idCid.cid == 0) {
						// The existing child was never committed, so the caller is
						// trying to add a child with a name that already exists.
						MetadataImpl mi = repoConn.resourceCache.read(dirtyState.id);
						// A same-named child with cid 0 was never committed, so this transaction
						// tried to add a name that another commit took; the error is 1900004 with
						// the would-be path and type.
						throw new RepositoryConcurrentModificationException(
								1900004,
								new Path(mi.getPathInternal(), latestRef.name),
								MetadataImpl.getMetadataTypeName(latestRef.type));

					} else {

						// Recursively remove the "old" entity from the cache in the
						// current transaction.
						removeDescendents(
								repoConn.resourceCache,
								idCid.id,
								repoConn.privTableCache);

						// Now replace the "old" reference with the one recently committed.
						dirtyState.removeChildReference(idCid.id, idCid.cid,
								latestRef.name, latestRef.type, (short) 0);

						// The committed child replaces the connection's older version, which has
						// first been removed with its descendants from the connection caches.
						dirtyState.addChildReference(latestRef.id, latestRef.cid,
								latestRef.name, latestRef.type, (short) 0);
					}

				} else {
					// The latest reference wasn't already in base, or deleted, or added.
					dirtyState.addChildReference(latestRef.id, latestRef.cid,
							latestRef.name, latestRef.type, (short) 0);
				}
			}
		}

		// Removals apply only to containers that survive; a deleted container's references no
		// longer matter.
		if (! dirtyState.deleted) {
			// Now iterate through the children that were in the base state, in
			// order to see which of them (if any) are not in the latest state.
			// If there are any, then we will remove them from the dirty or
			// mutable state references, since they must have been concurrently
			// removed.

			for (ChildReference baseRef : baseState.getChildReferences()) {
				boolean found = false;
				for (ChildReference latestRef : latestState.getChildReferences()) {
					if (baseRef.id == latestRef.id) {
						found = true;
						break;
					}
				}

				if (! found) {
					dirtyState.removeChildReference(
							baseRef.id, baseRef.cid, baseRef.name, baseRef.type, (short) 0);
				}
			}
		}
	}

	/**
	 * Updates the cids for all the child references in the specified dirty/mutable
	 * state to the latest cid found before the specified commit.
	 */
	protected void updateChildReferenceCids(int commitCid, ResourceState dirtyOrMutableState) {

		// Keeps each child's cid at the newer of its own cid and the latest one committed before
		// this commit. A reference at 90 whose child was written at 120 becomes 120, while -1 from
		// findResourceCid leaves it unchanged.
		for (ChildReference dirtyRef : dirtyOrMutableState.getChildReferences()) {
			int cid = Math.max(dirtyRef.cid, findResourceCid(dirtyRef.id, commitCid - 1));

			dirtyOrMutableState.updateChildReferenceCid(dirtyRef.id, cid,
					dirtyRef.name, dirtyRef.type,
					(short) 0);
		}
	}

	/**
	 * Removes a resource and its cached descendants from the connection caches; for types 2 and 3
	 * it also removes the resource named by the triggerId attribute. Recursion follows only
	 * resources present in the cache.
	 */
	private void removeDescendents(ConnectionResourceCache cache, int id,
			ConnectionPrivilegeTableCache privCache) {

		MetadataImpl m = cache.read(id);

		if (m != null) {
			for (ChildReference child : m.state.getChildReferences()) {
				removeDescendents(cache, child.id, privCache);
			}

			if (m.state.type == 2 ||
					m.state.type == 3) {

				if (m.state.attributes != null) {
					Integer triggerId = (Integer) m.state.attributes.get("triggerId");
					if (triggerId != null) {
						cache.remove(triggerId);
						if (privCache != null) {
							privCache.remove(triggerId);
						}
					}
				}
			}

			cache.remove(id);

			if (privCache != null) {
				privCache.remove(id);
			}
		}
	}

	/**
	 * Finds the ids of all descendants (and referenced triggers) reachable
	 * from the resource with the specified id.
	 * 
	 * @param id id of the resource to start from
	 * @param ids an accumulator for all ids found
	 */
	protected void getIdsOfDescendents(int id, int referenceCid, IntArray ids) {
		// Works on committed states at referenceCid: it adds each resource's trigger, then the
		// resource itself, then recurses into the children. Unknown ids add nothing.
		ResourceState state = getResourceState(id, referenceCid);

		if (state != null) {
			if (state.attributes != null) {
				Integer triggerId = (Integer) state.attributes.get("triggerId");
				if (triggerId != null) {
					ids.add(triggerId);
				}
			}

			ids.add(id);

			for (ChildReference childRef : state.getChildReferences()) {
				getIdsOfDescendents(childRef.id, referenceCid, ids);
			}
		}
	}

	/**
	 * Reconciles the triggerId attribute of a concurrently modified table or procedure across
	 * base, dirty and latest states. Any trigger that no state will keep is added to
	 * ensureDeletedIds.
	 */
	protected void checkForConcurrentModificationOfChildTrigger(
			RepositoryConnectionImpl repoConn, int latestCid,
			ResourceState baseState, ResourceState dirtyState,
			ResourceState latestState,
			IntArray ensureDeletedIds,
			List<ResourceState> dirtyResourceStates) {

		Integer dirtyId = null;
		if (dirtyState.attributes != null) {
			dirtyId = (Integer) dirtyState.attributes.get("triggerId");
		}

		Integer latestId = null;
		if (latestState.attributes != null) {
			latestId = (Integer) latestState.attributes.get("triggerId");
		}

		Integer baseId = null;
		if (baseState.attributes != null) {
			baseId = (Integer) baseState.attributes.get("triggerId");
		}

		// If the base state had a trigger reference and the latest state
		// doesn't (because the trigger was deleted), throw an exception.

		if (baseId != null && latestId == null) {
			MetadataImpl mi = repoConn.resourceCache.read(dirtyState.id);
			throw new RepositoryConcurrentModificationException(
					1900011,
					mi.getPathInternal());
		}

		// With no trigger of its own, the dirty state adopts the latest attributes it lacks, which
		// brings in triggerId; keys it already has win.
		if (dirtyId == null && latestId != null) {
			// If the dirty state has no trigger, but the latest committed state
			// has a trigger, we need it for our dirty state.
			if (dirtyState.attributes == null) {
				dirtyState.attributes = new HashMap<String, Object>(latestState.attributes);
			} else {
				for (Map.Entry<String, Object> entry : latestState.attributes.entrySet()) {
					if (! dirtyState.attributes.containsKey(entry.getKey())) {
						dirtyState.attributes.put(entry.getKey(), entry.getValue());
					}
				}
			}

			return;
		}

		// Example: latest trigger 10 and dirty trigger 12 queue 10 for deletion. Trigger 12 is
		// then kept only if it is committed at latestCid or live in this transaction's dirty list.
		if (latestId != null && ! latestId.equals(dirtyId)) {
			// Mark the concurrently added trigger (that we're replacing) as
			// needing to be deleted
			ensureDeletedIds.add(latestId);

			// If the trigger referenced by the dirty state is not committed
			// and is not kept as a live dirty state in this transaction,
			// drop the reference to it.

			if (dirtyId != null && getResourceState(dirtyId, latestCid) == null) {

				// Looks for the dirty trigger's state; a deleted state does not count as kept.
				boolean found = false;
				for (ResourceState dirtyTriggerState : dirtyResourceStates) {
					if (dirtyTriggerState.id != dirtyId) {
						continue;
					}
					if (! dirtyTriggerState.deleted) {
						found = true;
					}
					break;
				}

				if (! found) {
					dirtyState.attributes.remove("triggerId");
				}
			}
		}

		// Example: base trigger 10 with dirty trigger 12 queues 10 for deletion as well.
		if (baseId != null && ! baseId.equals(dirtyId)) {
			// Mark the base trigger as needing to be deleted if the base resource
			// state's trigger is different than the current dirty state's trigger.
			ensureDeletedIds.add(baseId);
		}
	}

	/**
	 * Deletes the resource through the connection, using the cached copy or one loaded from
	 * committed data, then removes its reference from its parent. A cached parent always loses the
	 * reference but is made mutable only when it is type 1; a parent found only in committed data
	 * is handled only when it is type 1.
	 */
	protected void ensureResourceIsDeleted(RepositoryConnectionImpl repoConn, int commitCid, int id) {
		// Search the cache or the commit data for a resource with the
		// specified id. If there is one, make sure it is deleted and
		// remove it from its parent.

		ResourceState foundState = null;

		MetadataImpl foundResource = repoConn.resourceCache.read(id);

		if (foundResource != null) {
			// If the resource was in the cache and wasn't deleted, make it deleted.
			if (! foundResource.isDeleted()) {
				foundResource.deleteInternal();
			}
			foundState = foundResource.state;

		} else {
			// Otherwise, search in the commit data for the resource.
			foundState = getResourceState(id, commitCid - 1);

			if (foundState != null) {
				// Create a Metadata instance for the found state
				// and make its state deleted.
				foundResource = MetadataImpl.createMetadata(repoConn, foundState);
				foundResource.deleteInternal();
				foundState = foundResource.state;
			}
		}

		if (foundState != null)	{
			// If we found the resource, we need to remove its reference
			// from its parent. But the parent could be in the cache or in
			// the commit data.
			ResourceState parentState = null;

			MetadataImpl parentResource = repoConn.resourceCache.read(foundState.pid);

			if (parentResource != null) {
				// First check to make sure that the parent is in "mutable" mode.
				if (! parentResource.state.mutable &&
						parentResource.state.type == 1) {

					parentResource.setMutable();
				}

				// There is a parent in the cache, so we need to remove the child reference.
				parentState = parentResource.state;

				parentState.removeChildReference(
						foundState.id, foundState.cid, foundState.name, foundState.type,
						foundState.subtype);

			} else {
				// Find parent in commit data and remove the child reference,
				// storing the parent in the current connection's cache.

				parentState = getResourceState(foundState.pid, commitCid - 1);

				if (parentState != null && parentState.type == 1) {

					parentResource = MetadataImpl.createMetadata(repoConn, parentState);
					parentResource.setMutable();

					parentState = parentResource.state;

					parentState.removeChildReference(
							foundState.id, foundState.cid, foundState.name, foundState.type,
							foundState.subtype);
				}
			}
		}
	}

	/**
	 * Performs a search through the list of resource states for the one that has the
	 * specified resource id, returning <code>null</code> if the resource state was
	 * not in the list.
	 */
	protected ResourceState findResourceState(List<ResourceState> stateList, int id) {
		// Linear scan that returns the first state with the id, or null.
		for (ResourceState state : stateList) {
			if (state.id == id) {
				return state;
			}
		}
		return null;
	}

	/**
	 * Member counterpart of the resource checks, comparing base at the connection cid, the
	 * connection's own state, and latest at commit cid - 1.
	 */
	protected void checkForConcurrentMemberModifications(
			RepositoryConnectionImpl repoConn,
			TxnContent txn) {

		if (txn.mutableMembers != null) {
			for (MemberState mutableState : txn.mutableMembers) {
				MemberState baseState =
					getMemberState(mutableState.id, mutableState.cid, repoConn.connCid);

				if (baseState.highReferenceCid != repoConn.connCid) {
					baseState = fetchMemberState(mutableState.id, mutableState.cid, repoConn.connCid);
				}

				MemberState latestState = getMemberState(mutableState.id, -1, txn.cid - 1);

				// A member deleted by another commit is dropped from the connection cache. For a
				// group, each cached child loses it as a parent and records it as an old parent,
				// so getChangedGroups sees the change; for a user, each cached parent group loses
				// the child reference.
				if (latestState == null) {
					// Remove the mutable member from the cache
					repoConn.memberCache.remove(mutableState.id);

					if (mutableState.type == 16) {

						for (MemberReference child : mutableState.getMemberReferences()) {
							MemberImpl m = repoConn.memberCache.read(child.id);

							if (m != null) {
								m.state.removeParentReference(mutableState.id);
								m.state.addOldParentReference(mutableState.id);
							}
						}

					} else {
						for (Integer i : mutableState.getParentReferences()) {
							MemberImpl m = repoConn.memberCache.read(i.intValue());

							if (m != null) {
								m.state.removeChildReference(
										mutableState.id, mutableState.cid, mutableState.name,
										mutableState.type, mutableState.domainId);
							}
						}
					}
					continue;
				}

				// Groups merge their member lists; users merge their parent lists.
				if (mutableState.type == 16) {
					mergeGroupMembers(repoConn, txn.cid, baseState,
							mutableState, latestState, txn.deletedMembers);

					updateMemberReferenceCids(txn.cid, mutableState);

				} else {

					// Perform a three way comparison of the latest 
					// parent references with respect to the base and
					// mutable states.  This allows concurrent additions
					// and deletions.
					mergeMemberParents(repoConn, txn.cid, baseState,
							mutableState, latestState, txn.deletedMembers);
				}
			}
		}

		if (txn.dirtyMembers != null) {
			for (MemberState dirtyState : txn.dirtyMembers) {
				MemberState baseState =
					getMemberState(dirtyState.id, dirtyState.cid, repoConn.connCid);

				MemberState latestState = getMemberState(dirtyState.id, -1, txn.cid - 1);

				// No base state means the member was created in this transaction. If a member with
				// the same domain, name and type exists at the latest cid and is not being deleted
				// here, the creation clashes: 1900007 for type 15, 1900008 otherwise.
				if (baseState == null) {
					latestState = getMemberState(dirtyState.domainId, dirtyState.name,
							dirtyState.type, txn.cid - 1);

					if (latestState != null) {
						boolean rollback = true;

						if (txn.deletedMembers != null) {
							// We need to check if the member has been deleted
							for (MemberState deletedState : txn.deletedMembers) {
								if (deletedState.id == latestState.id) {
									rollback = false;
									break;
								}
							}
						}

						if (rollback) {
							MemberImpl dirtyMember = new MemberImpl(repoConn, dirtyState);
							if (dirtyState.type == 15) {
								throw new RepositoryConcurrentModificationException(
										1900007,
										dirtyMember.getQualifiedName());

							} else {
								throw new RepositoryConcurrentModificationException(
										1900008,
										dirtyMember.getQualifiedName());
							}
						}
					}
					continue;
				}

				if (baseState.highReferenceCid != repoConn.connCid) {
					baseState = fetchMemberState(dirtyState.id, dirtyState.cid, repoConn.connCid);
				}

				// This transaction changed a member that another commit deleted: 1900009 for type
				// 15 and 1900010 otherwise, naming the member.
				if (latestState == null) {
					// Could be modified and deleted by someone
					MemberImpl mi = dirtyState.deleted
					? repoConn.memberCache.read(dirtyState.id)
							: repoConn.getMemberInternal(dirtyState.id, -1);

					int code = (dirtyState.type == 15)
					? 1900009
							: 1900010;
					String name = mi.getQualifiedName(); 
					throw new RepositoryConcurrentModificationException(code, name);
				}

				if (dirtyState.type == 16) {
					mergeGroupMembers(repoConn, txn.cid, baseState,
							dirtyState, latestState, txn.deletedMembers);

					updateMemberReferenceCids(txn.cid, dirtyState);

				} else {

					// Perform a three way comparison of the latest 
					// parent references with respect to the base and
					// mutable states.  This allows concurrent additions
					// and deletions.
					mergeMemberParents(repoConn, txn.cid, baseState,
							dirtyState, latestState, txn.deletedMembers);
				}
			}
		}			
	}

	/**
	 * Three-way merge of a group's member list. Members added concurrently are ignored when this
	 * transaction deletes them. If the group itself is deleted, each such member is made mutable
	 * and loses the group as a parent; otherwise the group gains them. Members removed
	 * concurrently are removed from the group.
	 */
	protected void mergeGroupMembers(
			RepositoryConnectionImpl repoConn, int commitCid,
			MemberState baseState, MemberState dirtyGroup,
			MemberState latestState,
			List<MemberState> deletedMemberStates) {

		for (MemberReference latestRef : latestState.getMemberReferences()) {
			boolean found = false;
			for (MemberReference baseRef : baseState.getMemberReferences()) {
				if (latestRef.id == baseRef.id) {
					found = true;
					break;
				}
			}

			if (! found) {
				if (deletedMemberStates != null) {
					// Skip members that are deleted in this transaction.
					for (MemberState deletedState : deletedMemberStates) {
						if (deletedState.id == latestRef.id) {
							found = true;
							break;
						}
					}
				}

				if (! found) {
					if (dirtyGroup.deleted) {
						MemberState ms = getMemberState(latestRef.id, latestRef.cid, commitCid - 1);
						MemberImpl mi = new MemberImpl(repoConn, ms);
						mi.setMutableInternal();
						mi.state.removeParentReference(dirtyGroup.id);

					} else {
						dirtyGroup.addChildReference(latestRef.id, latestRef.cid,
								latestRef.name, latestRef.type, latestRef.domainId);
					}
				}
			}
		}

		for (MemberReference baseRef : baseState.getMemberReferences()) {
			boolean found = false;
			for (MemberReference latestRef : latestState.getMemberReferences()) {
				if (baseRef.id == latestRef.id) {
					found = true;
					break;
				}
			}

			if (! found) {
				dirtyGroup.removeChildReference(
						baseRef.id, baseRef.cid, baseRef.name, baseRef.type, baseRef.domainId);
			}
		}
	}

	/**
	 * This code is similar in function to the updateChildReferenceCids method.
	 */
	protected void updateMemberReferenceCids(int commitCid, MemberState dirtyOrMutableState) {
		// Example: a member reference at cid 50 whose member was written at 80 before this commit
		// becomes 80.
		for (MemberReference dirtyOrMutableRef : dirtyOrMutableState.getMemberReferences()) {
			int cid = Math.max(dirtyOrMutableRef.cid,
					findMemberCid(dirtyOrMutableRef.id, commitCid - 1));

			dirtyOrMutableState.updateChildReferenceCid(
					dirtyOrMutableRef.id, cid, 
					dirtyOrMutableRef.name, dirtyOrMutableRef.type,
					dirtyOrMutableRef.domainId);
		}
	}

	/**
	 * Collects deleted resources that carry a lock and locks owned by deleted members, then saves
	 * one update removing them with loggable false, so no change log lines are written.
	 * lockStateLock is reentrant, so saveLockStateUpdate can take it again. An id is listed twice
	 * when both conditions apply.
	 */
	protected void cleanupLockState(TxnContent txn) {
		// Remove any locks from lock state that belong to
		// resources or owners that are being removed.
		List<Integer> removedLocks = null;

		// First lock the lock state so that nothing else will
		// happen to it in the process.
		lockStateLock.writeLock().lock();

		try {
			if (txn.deletedResources != null) {
				for (ResourceState resource : txn.deletedResources) {
					int resourceId = resource.id;

					if (lockedResources.get(resourceId) != null) {

						if (removedLocks == null) {
							removedLocks = new ArrayList<Integer>();
						}

						removedLocks.add(resourceId);
					}
				}
			}

			if (txn.deletedMembers != null) {
				for (MemberState member : txn.deletedMembers) {
					for (LockState lockState : lockedResources.values()) {
						if (member.id == lockState.getOwnerId()) {

							if (removedLocks == null) {
								removedLocks = new ArrayList<Integer>();
							}

							removedLocks.add(lockState.getResourceId());
						}
					}
				}
			}

			if (removedLocks != null) {
				LockStateUpdate lockUpdate =
					new LockStateUpdate(null, removedLocks, "Repository metadata change");

				saveLockStateUpdate(lockUpdate, false);
			}

		} finally {
			lockStateLock.writeLock().unlock();
		}
	}

	/**
	 * Three-way merge of a member's parent groups. A parent added concurrently, unless deleted in
	 * this transaction, is recorded as both old and current parent, so getChangedGroups does not
	 * report it again; if the member itself is deleted, it is removed from that parent instead.
	 * Parents removed concurrently are dropped from both lists.
	 */
	protected void mergeMemberParents(RepositoryConnectionImpl repoConn, int commitCid,
			MemberState baseState, MemberState dirtyOrMutableUser,
			MemberState latestState,
			List<MemberState> deletedMemberStates) {

		for (Integer latestId : latestState.getParentReferences()) {
			if (baseState.containsParentReference(latestId)) {
				// Both contain it, don't care
				continue;
			}

			if (deletedMemberStates != null) {
				// Skip parents that are deleted in this transaction.
				boolean removedByLatestCommit = false;
				for (MemberState parentState : deletedMemberStates) {
					if (parentState.id == latestId) {
						removedByLatestCommit = true;
						break;
					}
				}

				if (removedByLatestCommit) {
					continue;
				}
			}

			// Add to list of user's previous parents
			dirtyOrMutableUser.addOldParentReference(latestId);

			if (dirtyOrMutableUser.deleted) {
				MemberState ms = getMemberState(latestId, -1, commitCid - 1);
				MemberImpl parent = new MemberImpl(repoConn, ms);
				MemberImpl deletedChild = new MemberImpl(repoConn, dirtyOrMutableUser);
				parent.removeMemberInternal(deletedChild);
			} else {
				dirtyOrMutableUser.addParentReference(latestId);
			}
		}

		for (Integer baseId : baseState.getParentReferences()) {
			if (latestState.containsParentReference(baseId)) {
				// Both contain it, don't care
				continue;
			}

			// It was in the base state and is not in the latest state,
			// so it was concurrently removed. Remove the parent from the
			// user's parents and previous parents.
			dirtyOrMutableUser.removeOldParentReference(baseId);
			dirtyOrMutableUser.removeParentReference(baseId);			
		}
	}

	/**
	 * Lazy initialization; every writer checks changeLog for null first.
	 */
	private void initChangeLog() {
		changeLog = Logger.getLogger("metadata.RepositoryImpl"); //$NON-NLS-1$
	}

	/**
	 * Checked through getBoolean each time privilege changes are about to be logged.
	 */
	ConfigValue enablePrivilegeLogging =
		ConfigValue.get("/server/config/security/enablePrivilegeLogging"); //$NON-NLS-1$

    /**
     * Writes the changes of a committed transaction to the change log.
     * 
     * @param cs the commit state of the transaction
     * @param txn the content of the transaction
     * @param session the session that committed, or null
     * @param baseCid the cid the transaction was based on
     */
    public void writeChangeLogEntries(CommitState cs, TxnContent txn, Session session, int baseCid) {
        // Opens snapshots at cs.cid - 1 and cs.cid to resolve names, and closes both in finally.
        // It writes the header, a line with the base and commit cids, resources with their
        // privilege entries, members, and, when privilege logging is enabled, privilege changes on
        // non-dirty resources. The privilege copy is sorted with c so the per-resource binary
        // search works.
        if(changeLog == null)
            initChangeLog();
        
        // Short-circuit if we don't have anything to report
        if(txn.createdResources == null && txn.updatedResources == null && txn.deletedResources == null && 
           txn.createdMembers == null && txn.updatedMembers == null && txn.deletedMembers == null &&
           txn.dirtyPrivileges == null && txn.dirtyPrivilegesOnNonDirtyResources == null) {
            return;
        }
        RepositoryConnection oldConn = null, newConn = null;
        try {
            oldConn = getConnection(true, cs.cid - 1);
            newConn = getConnection(true, cs.cid);
            String userName = getUserName(newConn, oldConn, cs.uid);

            logTransaction(userName, cs, txn, session);
            changeLog.info(baseCid + " " + cs.getCid());
            List privilegeCopy = null;
            if(txn.dirtyPrivileges != null){
                privilegeCopy = new ArrayList(txn.dirtyPrivileges);
                Collections.sort(privilegeCopy, c);
            }
            if(txn.createdResources != null) {
                logUpdatedResourceChanges(oldConn, newConn, privilegeCopy, "CREATED", txn.createdResources);
            }
    
            if(txn.updatedResources != null) {
                logUpdatedResourceChanges(oldConn, newConn, privilegeCopy, "UPDATED", txn.updatedResources);
            }
            
            if(txn.deletedResources != null) {
                logResourceChanges("DELETED", txn.deletedResources);
            }
    
            if(txn.createdMembers != null) {
                logMemberChanges(newConn, oldConn, "CREATED", txn.createdMembers);
            }
            if(txn.updatedMembers != null) {
                logMemberChanges(newConn, oldConn, "UPDATED", txn.updatedMembers);
            }
    
            if(txn.deletedMembers != null) {
                logMemberChanges(newConn, oldConn, "DELETED", txn.deletedMembers);
            }
            
            
            if(enablePrivilegeLogging.getBoolean() && txn.dirtyPrivilegesOnNonDirtyResources != null) {
                for(PrivilegeTable pt : txn.dirtyPrivilegesOnNonDirtyResources) {
                    if(pt == null)
                        continue;
                    List<PrivilegeEntry> peList = pt.getLogEntries();
                    for(PrivilegeEntry pe : peList) {
                        if(pe != null) {
                            logPrivilegeChange(newConn, oldConn, pe);
                        }
                    }
                }
            }        
        } finally {
            if(oldConn != null)
                oldConn.close(true);
            if(newConn != null)
                newConn.close(true);
        }
    }

    
    /**
     * Writes one lock or unlock entry. The acting user is named domain/name, or #domainId/name
     * when the domain resource is gone. Missing cached paths are computed through a temporary
     * connection and stored on the shared state. A lock entry also lists the locks it replaced; an
     * unlock entry describes only the first removed id.
     */
    public void writeChangeLogEntriesForLocks(LockStateUpdate lockUpdate) {
        if(changeLog == null)
            initChangeLog();
        
        IdentityService is = IdentityService.Provider.getInstance();
        int userId = is.getUserIdInContext();
        MemberState user = getMemberState(userId, -1, currentCid.get());
        String userName = user.name;
        ResourceState domain = getResourceState(user.domainId, currentCid.get());
        if(domain == null)
            userName = "#" + user.domainId + "/" + user.name;
        else
            userName = domain.name + "/" + user.name;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String changeTime = dateFormat.format(new Date(System.currentTimeMillis()));
        if(lockUpdate.getAddedLock() != null) {
            LockState addedLock = lockUpdate.getAddedLock();
            ResourceState lockedResource = getResourceState(addedLock.getResourceId(), currentCid.get());
            if(lockedResource.cachedPath == null) {
                RepositoryConnectionImpl repoConn = null;
                try {
                    repoConn = (RepositoryConnectionImpl)getConnection(true);
                    MetadataImpl mi = new MetadataImpl(repoConn, lockedResource);
                    lockedResource.cachedPath = mi.getPathInternal();
                } finally {
                    repoConn.close(false);
                }
            }
            Object[] params = new Object[] {changeTime, userName, 
                    MetadataImpl.getMetadataTypeName(lockedResource.type), 
                    singleQuote(lockedResource.cachedPath), lockUpdate.getComment()};
            String msg = "{0} {1} LOCKED {2} {3}";
            changeLog.info(MessageFormat.format(msg, params));
            if(lockUpdate.getComment() != null && lockUpdate.getComment().length() > 0) {
                changeLog.info("Comment: " + lockUpdate.getComment());
            }
            
            if(lockUpdate.getRemovedLocks() != null && lockUpdate.getRemovedLocks().size() > 0) {
                changeLog.info("The new lock replaced the following locks:");
                for(Integer resourceId : lockUpdate.getRemovedLocks()) {
                    ResourceState resource = getResourceState(resourceId, currentCid.get());
                    if(resource.cachedPath == null) {
                        RepositoryConnectionImpl repoConn = null;
                        try {
                            repoConn = (RepositoryConnectionImpl)getConnection(true);
                            MetadataImpl mi = new MetadataImpl(repoConn, resource);
                            resource.cachedPath = mi.getPathInternal();
                        } finally {
                            repoConn.close(false);
                        }
                    }
                    params = new Object[] {MetadataImpl.getMetadataTypeName(resource.type), singleQuote(resource.cachedPath)};
                    msg = "{0} {1}";
                    changeLog.info(MessageFormat.format(msg, params));
                }
            }
        } else if(lockUpdate.getRemovedLocks() != null && lockUpdate.getRemovedLocks().size() > 0) {
            int id = lockUpdate.getRemovedLocks().get(0);
            ResourceState unlockedResource = getResourceState(id, currentCid.get());
            if(unlockedResource.cachedPath == null) {
                RepositoryConnectionImpl repoConn = null;
                try {
                    repoConn = (RepositoryConnectionImpl)getConnection(true);
                    MetadataImpl mi = new MetadataImpl(repoConn, unlockedResource);
                    unlockedResource.cachedPath = mi.getPathInternal();
                } finally {
                    repoConn.close(false);
                }
            }
            Object[] params = new Object[] {changeTime, userName, 
                    MetadataImpl.getMetadataTypeName(unlockedResource.type), 
                    singleQuote(unlockedResource.cachedPath), lockUpdate.getComment()};
            String msg = "{0} {1} UNLOCKED {2} {3} Comment: {4}";
            changeLog.info(MessageFormat.format(msg, params));
        }
    }

    
    /**
     * Header line with the commit time, the user and, when a session exists, its host and IP
     * address, followed by the annotation as a comment line.
     */
    protected void logTransaction(String userName, CommitState cs, TxnContent txn, Session session) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String commitTime = dateFormat.format(new Date(cs.created));
        if(session == null) {
            Object[] params = new Object[] {commitTime, userName};
            String msg = "{0} {1} saved following changes: ";
            changeLog.info(MessageFormat.format(msg, params));
        } else {
            Object [] params = new Object[] {commitTime, userName, session.getHostName(), session.getIpAddress()};
            String msg = "{0} {1} at {2}/{3} saved following changes: ";
            changeLog.info(MessageFormat.format(msg, params));
        }
        if(cs.annotation != null) {
            changeLog.info("Comment: " + cs.annotation);
        }
    }

    protected void logUpdatedResourceChanges(RepositoryConnection oldConn, RepositoryConnection newConn, List<PrivilegeEntry> copy, String changeType, List<ResourceState> resourceStates) {
        PrivilegeEntry temp = new PrivilegeEntry(0,0,0,0,0);
        for(ResourceState rs : resourceStates) {
            StringBuilder s = new StringBuilder(changeType).append(' ');
            Object[] params = null;
            if(rs.type == 14) {
                s.append("DOMAIN ").append(rs.name);
            } else {
                s.append(MetadataImpl.getMetadataTypeName(rs.type)).append(' ').append(rs.cachedPath);
            }
            s.append(" (").append(rs.id).append(')');
            changeLog.info(s);
            s = null;
            if(rs.type != 14 && copy != null) {
                temp.resId = rs.id;
                int index = Collections.binarySearch(copy, temp, c);
                if(index >= 0){
                    // rewind to the first entry of this resource, then log and remove all of its entries
                    ListIterator<PrivilegeEntry> it = copy.listIterator(index);
                    PrivilegeEntry entry;
                    while(it.hasPrevious()){
                        entry = it.previous();
                        if(entry.resId != rs.id){
                            it.next();
                            break;
                        }
                    }
                    while(it.hasNext()){
                        entry = it.next();
                        if(entry.resId != rs.id)
                            break;
                        index++;
                        it.remove();
                        String msg = getPrivilegeString(newConn, oldConn, entry.memberId, entry.priv);
                        if(msg != null) {
                            changeLog.info("    " + msg);
                        }
                    }
                }
            }
        }
    }

    protected String getPrivilegeString(RepositoryConnection newConn, RepositoryConnection oldConn, int memberId, int privs) {
        String memberName = getMemberName(newConn, oldConn, memberId);
        if(memberName == null)
            return null;
        return "PRIVILEGE " + memberName + " " + ConvertApi.convertToPrivilegeString(privs);
    }

    protected String getMemberName(RepositoryConnection newConn, RepositoryConnection oldConn, int memberId) {
        String member = getUserName(newConn, oldConn, memberId);
        if(member == null || member.startsWith("?/#"))
            member = getGroupName(newConn, oldConn, memberId);
        return member != null && !member.startsWith("?/#") ? member : null;
    }

    protected void logPrivilegeChange(RepositoryConnection newConn, RepositoryConnection oldConn, PrivilegeEntry pe) {
        Metadata m = newConn.getResource(pe.resId);
        if(m != null) {
            if(pe.colId != -1 && m instanceof SQLTable) {
                m = ((SQLTable)m).getColumnById(pe.colId);
            }
            String privString = getPrivilegeString(newConn, oldConn, pe.memberId, pe.priv);
            if(privString != null) {
                StringBuilder s = new StringBuilder();
                if(m.getType() == 14) {
                    s.append("DOMAIN ");
                } else {
                    s.append(MetadataImpl.getMetadataTypeName(m.getType())).append(' ');
                }
                s.append(singleQuote(m.getPath().toString()));
                s.append(" (").append(m.getId()).append(") ");
                if(m instanceof ResourceImpl) {
                    s.append(singleQuote(((ResourceImpl)m).state.cachedPath));
                }
                changeLog.info(s.toString() + " \n\t  " + privString);
            }
        }
    }

    protected void logResourceChanges(String changeType, List resourceStates) {
        for(Iterator it = resourceStates.iterator(); it.hasNext(); ) {
            ResourceState rs = (ResourceState)it.next();
            StringBuilder s = new StringBuilder(changeType).append(' ');
            if(rs.type == 14) {
                s.append("DOMAIN ").append(singleQuote(rs.name));
            } else {
                s.append(MetadataImpl.getMetadataTypeName(rs.type)).append(' ').append(singleQuote(rs.cachedPath));
            }
            s.append(" (").append(rs.id).append(')');
            changeLog.info(s);
        }
    }

    protected void logMemberChanges(RepositoryConnection newConn, RepositoryConnection oldConn, String changeType, List memberStates) {
        for(Iterator it = memberStates.iterator(); it.hasNext(); ) {
            MemberState ms = (MemberState)it.next();
            String memberType = null, memberName = null, diff = null;
            if(ms.type == 15) {
                memberType = "USER";
                memberName = getUserName(newConn, oldConn, ms);
            } else if(ms.type == 16) {
                memberType = "GROUP";
                memberName = getGroupName(newConn, oldConn, ms);
                if(!"DELETED".equals(changeType) && memberName.startsWith("composite")){
                    diff = getGroupDiff(newConn, oldConn, ms.id);
                } else {
                    diff = getGroupDeletes(newConn, oldConn, ms.id);
                }
            } else {
                memberType = "UNKNOWN";
                memberName = "#" + ms.domainId + "/#" + ms.id;
            }
            String msg = (diff == null ? "{0} {1} {2}" : "{0} GROUP {2} {3}");
            changeLog.info(MessageFormat.format(msg, changeType, memberType, singleQuote(memberName), diff));
        }
    }

    protected String singleQuote(Object o) {
        if(o == null) {
            return "''";
        }
        return "'" + o.toString() + "'";
    }

    
    protected String getUserName(RepositoryConnection newConn, RepositoryConnection oldConn, MemberState ms){
        String domain = null;
        if(ms.domainId == 11) {
            domain = "composite";
        } else if(ms.domainId == 12) {
            domain = "dynamic";
        } else {
            Domain d =  newConn.getDomain(ms.domainId);
            if(d == null) {
                d = oldConn.getDomain(ms.domainId);
            }
            domain = d.getName();
        }
        StringBuilder s = new StringBuilder();
        s.append(domain).append('/').append(ms.name).append(" (").append(ms.id).append(')');
        return s.toString();
    }

    
    protected String getGroupName(RepositoryConnection newConn, RepositoryConnection oldConn, MemberState ms){
        return getUserName(newConn, oldConn, ms);        
    }

    
    protected String getUserName(RepositoryConnection newConn, RepositoryConnection oldConn, int uid) {
        User user = newConn.getUser(uid);
        if(user == null)
            user = oldConn.getUser(uid);
        if(user != null) {
            Domain domain = user.getDomain();
            if(domain == null)
                return "#" + user.getDomainId() + "/" + user.getName();
            return domain.getName() + '/' + user.getName() + " (" + uid + ')';
        } else {
            // not found in either snapshot
            return "?/#" + uid;
        }
    }

    
    protected String getGroupName(RepositoryConnection newConn, RepositoryConnection oldConn, int uid) {
        Group group = newConn.getGroup(uid);
        if(group == null)
            group = oldConn.getGroup(uid);
        if(group != null) {
            Domain domain = group.getDomain();
            if(domain == null)
                return "#" + group.getDomainId() + "/" + group.getName();
            return domain.getName() + '/' + group.getName() + " (" + uid + ')';
        } else {
            // not found in either snapshot
            return "?/#" + uid;
        }
    }

    //same as getGroupDiff(), except this is when the group was deleted and could have happened due to the member being deleted
    protected String getGroupDeletes(RepositoryConnection newConn, RepositoryConnection oldConn, int uid) {
        Group oldGroup = oldConn.getGroup(uid);
        if(oldGroup == null) {
            return null;
        }
        List<User> members = (List<User>)oldGroup.getMembers();
        
        StringBuilder s = new StringBuilder("Removed ");
        for(User u : members) {
            User newUser = newConn.getUser(u.getId());
            if(newUser == null) {
                s.append(getUserName(newConn, oldConn, u.getId())).append(" (deleted) ");
            } else {
                //we should already know that the group no longer is a group that this user is a member of - but just in case....
                if(newUser.getMemberGroupIds().contains(uid)) {
                    s.append(getUserName(newConn, oldConn, u.getId())).append(" (failure) ");
                } else {
                    s.append(getUserName(newConn, oldConn, u.getId())).append(" (success) ");
                }
            }
        }

        return s.toString();
    }

    protected String getGroupDiff(RepositoryConnection newConn, RepositoryConnection oldConn, int uid) {
        StringBuilder out = null;
        Group newGroup = newConn.getGroup(uid);
        Group oldGroup = oldConn.getGroup(uid);
        List<MemberImpl> u1 = (List<MemberImpl>) newGroup.getMembers();
        List<MemberImpl> u2 = oldGroup != null ? (List<MemberImpl>) oldGroup.getMembers() : Collections.EMPTY_LIST;
        List<MemberState> n1 = new ArrayList<MemberState>();
        List<MemberState> n2 = new ArrayList<MemberState>();
        
        List<MemberImpl> temp = new ArrayList<MemberImpl>(u1);
        temp.removeAll(u2); //Users in new list that don't exist in old list
        if(temp.isEmpty() == false) {
            out = new StringBuilder();
            out.append("New Users: ");
            for(MemberImpl u : temp) {
                out.append(getUserName(newConn, oldConn, u.state)).append(' ');
            }
        }
        temp.clear();
        temp.addAll(u2);
        temp.removeAll(u1); //Users in old list that don't exist in the new list.
        if(temp.isEmpty() == false) {
            if(out == null)
                out = new StringBuilder();
            out.append("Removed Users: ");
            for(MemberImpl u : temp) {
                out.append(getUserName(newConn, oldConn, u.state));
                //If the user has been deleted or no longer contains the current group as a member group
                //then record this information as you could get the same effect by removing the user from group directly
                // or if the user you had attempted to remove no longer exists.
                User newUser = newConn.getUser(u.getId());
                if(newUser == null) {
                    out.append(" (deleted)");
                } else {
                    if(newUser.getMemberGroupIds().contains(uid)) {
                        out.append(" (failure)");
                    } else {
                        out.append(" (success)");
                    }
                }
                out.append(' ');
            }
        }
        return  (out != null ? out.toString() : null);
    }

    
    protected String getUserDiff(RepositoryConnection newConn, RepositoryConnection oldConn, int uid) {
        StringBuilder out = null;
        User newUser = newConn.getUser(uid);
        User oldUser = oldConn.getUser(uid);
        List<Group> u1 = newUser.getMemberGroups();
        List<Group> u2 = oldUser != null ? (List<Group>) oldUser.getMemberGroups() : Collections.EMPTY_LIST;
        List<MemberImpl> n1 = new ArrayList<MemberImpl>();
        List<MemberImpl> n2 = new ArrayList<MemberImpl>();
        
        List<Group> temp = new ArrayList<Group>(u1);
        temp.removeAll(u2); //Groups in new list that don't exist in old list
        if(temp.isEmpty() == false) {
            out = new StringBuilder();
            out.append("New Users: ");
            for(Group u : temp) {
                out.append(getGroupName(newConn, oldConn, u.getId())).append(' ');
            }
        }
        temp.clear();
        temp.addAll(u2);
        temp.removeAll(u1);
        if(temp.isEmpty() == false) {
            if(out == null)
                out = new StringBuilder();
            out.append("Removed Users: ");
            for(Group g : temp) {
                out.append(getGroupName(newConn, oldConn, g.getId())).append(' ');
            }
        }
        return  (out != null ? out.toString() : null);
    }

    
    public void logClusterCommitInfo(String message, CommitState cs, TxnContent txn) {
        StringBuffer buf = new StringBuffer();
        buf.append("Repo commit on CID ").append(cs.cid);
        buf.append(", Global CID ").append(cs.globalCid);
        buf.append(", Server ID ").append(cs.serverId);
        buf.append(" - ").append(message);
        logClusterResourceInfo(buf, "CREATED", txn.createdResources);
        logClusterResourceInfo(buf, "UPDATED", txn.updatedResources);
        logClusterResourceInfo(buf, "DELETED", txn.deletedResources);
        logClusterMemberInfo(buf, "CREATED", txn.createdMembers);
        logClusterMemberInfo(buf, "UPDATED", txn.updatedMembers);
        logClusterMemberInfo(buf, "DELETED", txn.deletedMembers);
        if(txn.configAttributes != null) {
            for(Iterator ii = txn.configAttributes.iterator(); ii.hasNext();) {
                Attribute a = (Attribute)ii.next();
                buf.append("\n - UPDATED ATTRIBUTE ").append(a.getName());
            }
        }
        ClusterLog.write(2, buf.toString());
    }

    protected void logClusterResourceInfo(StringBuffer buf, String change, List states) {
        if(states == null)
            return;
        for(Iterator ii = states.iterator(); ii.hasNext();) {
            ResourceState rs = (ResourceState)ii.next();
            buf.append("\n - ").append(change).append(" ");
            if(rs.type == 14) {
                buf.append("DOMAIN ").append(rs.name);
            } else {
                buf.append(MetadataImpl.getMetadataTypeName(rs.type)).append(" ").append(rs.cachedPath);
            }
        }
    }

    protected void logClusterMemberInfo(StringBuffer buf, String change, List states) {
        if(states == null)
            return;
        for(Iterator ii = states.iterator(); ii.hasNext();) {
            MemberState ms = (MemberState)ii.next();
            buf.append("\n - ").append(change);
            if(ms.type == 16) {
                buf.append(" GROUP ");
            } else {
                buf.append(" USER ");
            }
            buf.append(ms.name);
        }
    }

    
    protected void clearDeletedResources(TxnContent txn, RepositoryConnection repoConn) {
        if(txn.deletedResources == null || txn.deletedResources.isEmpty())
            return;
        int[] array = new int[txn.deletedResources.size()];
        int i = 0;
        for(Iterator it2 = txn.deletedResources.iterator(); it2.hasNext(); ) {
            ResourceState rs = (ResourceState)it2.next();
            array[i++] = rs.id;
        }
        resourceCache.removeDeletedResources(array);

    }

    /**
     * Delivers events to registered change listeners.
     *
     * @param listenersSet the listeners to notify.
     * @param before a repository connection opened before any changes
     * @param after a repository connection opened after all changes
     * @param txn transaction object.
     */
    protected void fireChangeEvents(final Set listenersSet, final RepositoryConnection before, final RepositoryConnection after, final TxnContent txn) {

        // the list of events and resource ids
        int eventCount = (txn.dirtyResources == null ? 0 : txn.dirtyResources.size()) +
                         (txn.dirtyMembers   == null ? 0 : txn.dirtyMembers.size()) +
                         (txn.changedGroups  == null ? 0 : txn.changedGroups.size()) +
                         (txn.dirtyPrivilegesOnNonDirtyResources == null ? 0 : txn.dirtyPrivilegesOnNonDirtyResources.size());
        short[] events = new short[eventCount];
        int[] ids = new int[eventCount];
        int matches = 0;

        List listeners = null;
        listenersLock.readLock().lock();
        try {
            listeners = new ArrayList(listenersSet);
        } finally {
            listenersLock.readLock().unlock();
        }

        Iterator it = listeners.iterator();
        while(it.hasNext()) {
            ChangeListenerEntry cle = (ChangeListenerEntry)it.next();

            // if the transaction was performed by the cluster itself, do not
            // relay the changes back to the cluster node listener
            if (cle.listener instanceof ServerNode && after.bypassClusterCheck())
                continue;

            ProfileTime totalTime = new ProfileTime();
            totalTime.start();

            // generate the events - resource created, updated, deleted
            // and member created, updated, deleted
            matches = 0;
            int capacity = eventCount * cle.typeSubtypes.length;
            if (events.length < capacity) {
                events = new short[capacity];
                ids = new int[capacity];
            }

            // resource created
            if ((cle.events & 1) > 0 && txn.createdResources != null) {
                Iterator createdResIt = txn.createdResources.iterator();
                while (createdResIt.hasNext()) {
                    ResourceState rs = (ResourceState)createdResIt.next();
                    if (rs.type == 11)
                        continue;
                    for (TypeSubtypePair typeSubtype : cle.typeSubtypes) {
                        if ((typeSubtype.type == 32000 || typeSubtype.type == rs.type) &&
                            (typeSubtype.subtype == 32100 || typeSubtype.subtype == rs.subtype) ) {
                            events[matches] = 1;
                            ids[matches] = rs.id;
                            matches++;
                        }
                    }
                }
            }

            // member created
            if ((cle.events & 8) > 0 && txn.createdMembers != null) {
                Iterator createdMemIt = txn.createdMembers.iterator();
                while (createdMemIt.hasNext()) {
                    MemberState ms = (MemberState)createdMemIt.next();
                    for (TypeSubtypePair typeSubtype : cle.typeSubtypes) {
                        if (typeSubtype.type == 32000 || typeSubtype.type == 32003 || typeSubtype.type == ms.type) {
                            events[matches] = 8;
                            ids[matches] = ms.id;
                            matches++;
                        }
                    }
                }
            }

            // resource updated
            if ((cle.events & 2) > 0 && txn.updatedResources != null) {
                Iterator updatedResIt = txn.updatedResources.iterator();
                while (updatedResIt.hasNext()) {
                    ResourceState rs = (ResourceState)updatedResIt.next();
                    if (rs.type == 11)
                        continue;
                    for (TypeSubtypePair typeSubtype : cle.typeSubtypes) {
                        if ((typeSubtype.type == 32000 || typeSubtype.type == rs.type) &&
                            (typeSubtype.subtype == 32100 || typeSubtype.subtype == rs.subtype) ) {
                            events[matches] = 2;
                            ids[matches] = rs.id;
                            matches++;
                        }
                    }
                }
            }

            // privilege modified
            if ((cle.events & 0x80) > 0 && txn.dirtyPrivilegesOnNonDirtyResources != null) {
                Iterator privIt = txn.dirtyPrivilegesOnNonDirtyResources.iterator();
                while (privIt.hasNext()) {
                    PrivilegeTable pt = (PrivilegeTable)privIt.next();
                    Resource rs = after.getResource(pt.getResourceId());
                    for (TypeSubtypePair typeSubtype : cle.typeSubtypes) {
                        if ((typeSubtype.type == 32000 || typeSubtype.type == rs.getType()) &&
                            (typeSubtype.subtype == 32100 || typeSubtype.subtype == rs.getSubType()) ) {
                            events[matches] = 128;
                            ids[matches] = pt.getResourceId();
                            matches++;
                        }
                    }
                }
            }

            // member updated
            if ((cle.events & 0x10) > 0 && txn.updatedMembers != null) {
                Iterator updatedMemIt = txn.updatedMembers.iterator();
                while (updatedMemIt.hasNext()) {
                    MemberState ms = (MemberState)updatedMemIt.next();
                    for (TypeSubtypePair typeSubtype : cle.typeSubtypes) {
                        if (typeSubtype.type == 32000 || typeSubtype.type == 32003 || typeSubtype.type == ms.type) {
                            events[matches] = 16;
                            ids[matches] = ms.id;
                            matches++;
                        }
                    }
                }

                // changed groups
                for (TypeSubtypePair typeSubtype : cle.typeSubtypes) {
                    if (typeSubtype.type == 32000 || typeSubtype.type == 32003 || typeSubtype.type == 16) {
                        if (txn.changedGroups != null) {
                            Iterator groupIt = txn.changedGroups.iterator();
                            while (groupIt.hasNext()) {
                                events[matches] = 16;
                                ids[matches] = ((MemberState)groupIt.next()).id;
                                matches++;
                            }
                        }
                    }
                }
            }

            // resource deleted
            if ((cle.events & 4) > 0 && txn.deletedResources != null) {
                Iterator deletedResIt = txn.deletedResources.iterator();
                while (deletedResIt.hasNext()) {
                    ResourceState rs = (ResourceState)deletedResIt.next();
                    if (rs.type == 11)
                        continue;
                    for (TypeSubtypePair typeSubtype : cle.typeSubtypes) {
                        if ((typeSubtype.type == 32000 || typeSubtype.type == rs.type) &&
                            (typeSubtype.subtype == 32100 || typeSubtype.subtype == rs.subtype) ) {
                            events[matches] = 4;
                            ids[matches] = rs.id;
                            matches++;
                        }
                    }
                }
            }

            // member deleted
            if ((cle.events & 0x20) > 0 && txn.deletedMembers != null) {
                Iterator deletedMemIt = txn.deletedMembers.iterator();
                while (deletedMemIt.hasNext()) {
                    MemberState ms = (MemberState)deletedMemIt.next();
                    for (TypeSubtypePair typeSubtype : cle.typeSubtypes) {
                        if (typeSubtype.type == 32000 || typeSubtype.type == 32003 || typeSubtype.type == ms.type) {
                            events[matches] = 32;
                            ids[matches] = ms.id;
                            matches++;
                        }
                    }
                }
            }

            // config attributes modified
            boolean configMatch = (cle.events & 0x40) > 0 &&
                                  txn.configAttributes != null && txn.configAttributes.size() > 0;

            // do not notify listeners unless events were generated
            if (matches == 0 && !configMatch) {
                totalTime.stop();
                continue;
            }

            // copy the results
            short[] matchedEvents = new short[matches];
            System.arraycopy(events, 0, matchedEvents, 0, matches);
            int[] matchedIds = new int[matches];
            System.arraycopy(ids, 0, matchedIds, 0, matches);

            // deliver the events to the listener
            try {
                cle.listener.changeEvent(matchedEvents, matchedIds, before, after, txn.configAttributes);
            } catch (Exception e) {
                logger.log("Exception in repository event listener.", e);
            } finally {
                totalTime.stop();
                ServerProfile.setTime("internal.repository.commit.events." + cle.name, totalTime.getTime());
            }
        }
    }

    /**
     * Prepares the cluster for the commit operation.
     *
     * @return the current node of the cluster or null if the cluster
     * is not configured.
     */
    private ServerNode prepareClusterForCommit(final boolean acquireGlobalLock) {

        // the cluster global lock is only requested when asked for
        final ModuleManager moduleManager = RepositoryManager.Provider.getInstance().getModuleManager();
        final ServerNode node = moduleManager.getClusterManager().getServerNode();
        if (node != null && node.getClusterDefinition() != null) {
            if (acquireGlobalLock) {
                try {
                    node.prepareCommit(true);
                } catch (ClusterException ex) {
                    throw new RepositoryException(ex, 2900014);
                }
            }
            return node;
        } else {
            return null;
        }
    }

    /**
     * Tags all modified objects with the change token.
     *
     * @param changeToken the change token to assign.
     * @param objects a list of modified objects to mark.
     */
    private static void setChangeTokenOnCommit(ChangeToken changeToken, List objects) {
        Iterator it = objects.iterator();
        while(it.hasNext()) {
            Object obj = it.next();
            if (obj instanceof ResourceState) {
                ((ResourceState)obj).changeToken = changeToken;
            } else if (obj instanceof MemberState) {
                ((MemberState)obj).changeToken = changeToken;
            }
        }
    }

    /**
     * Fills two arrays with the event type and resource or member
     * id for each modified object.
     *
     * @param events the event type
     * @param ids the resource or member id
     */
    private static void generateEvents(
                            List createdResources, List updatedResources, List deletedResources,
                            List createdMembers, List updatedMembers, List deletedMembers,
                            List changedGroups, List dirtyPrivilegesOnNonDirtyResource,
                            short[] events, int[] ids) {

        int index = 0;
        if (createdResources != null) {
            Iterator it = createdResources.iterator();
            while(it.hasNext() && index < events.length) {
                ResourceState rs = (ResourceState)it.next();
                if (rs.type == 11)
                    continue;
                events[index] = 1;
                ids[index] = rs.id;
                index++;
            }
        }
        if (updatedResources != null) {
            Iterator it = updatedResources.iterator();
            while(it.hasNext() && index < events.length) {
                ResourceState rs = (ResourceState)it.next();
                if (rs.type == 11)
                    continue;
                events[index] = 2;
                ids[index] = rs.id;
                index++;
            }
        }
        if (deletedResources != null) {
            Iterator it = deletedResources.iterator();
            while(it.hasNext() && index < events.length) {
                ResourceState rs = (ResourceState)it.next();
                if (rs.type == 11)
                    continue;
                events[index] = 4;
                ids[index] = rs.id;
                index++;
            }
        }
        if (createdMembers != null) {
            Iterator it = createdMembers.iterator();
            while(it.hasNext() && index < events.length) {
                MemberState ms = (MemberState)it.next();
                events[index] = 8;
                ids[index] = ms.id;
                index++;
            }
        }
        if (updatedMembers != null) {
            Iterator it = updatedMembers.iterator();
            while(it.hasNext() && index < events.length) {
                MemberState ms = (MemberState)it.next();
                events[index] = 16;
                ids[index] = ms.id;
                index++;
            }
        }
        if (deletedMembers != null) {
            Iterator it = deletedMembers.iterator();
            while(it.hasNext() && index < events.length) {
                MemberState ms = (MemberState)it.next();
                events[index] = 32;
                ids[index] = ms.id;
                index++;
            }
        }
        if (changedGroups != null) {
            Iterator it = changedGroups.iterator();
            while(it.hasNext() && index < events.length) {
                MemberState ms = (MemberState)it.next();
                events[index] = 16;
                ids[index] = ms.id;
                index++;
            }
        }
        if (dirtyPrivilegesOnNonDirtyResource != null) {
            Iterator it = dirtyPrivilegesOnNonDirtyResource.iterator();
            while(it.hasNext() && index < events.length) {
                PrivilegeTable pt = (PrivilegeTable)it.next();
                events[index] = 128;
                ids[index] = pt.getResourceId();
                index++;
            }
        }
    }

    /**
     * Returns the states of the parent groups which were removed from or
     * added to the members' parent group ids.
     *
     * @param repoConn the repository connection.
     * @param members the member states.
     *
     * @return a list containing the changed parent group states or
     * null if none changed.
     */
    private static List getChangedGroups(RepositoryConnectionImpl repoConn, List members) {

        // find the parent group ids that changed
        List changedGroups = null;
        Iterator it = members.iterator();
        while(it.hasNext()) {
            MemberState ms = (MemberState)it.next();
            for (int i=0; i < ms.oldParentGroupIds.size(); i++) {
                int id = ms.oldParentGroupIds.getAt(i);
                if (!ms.parentGroupIds.contains(id)) {
                    MemberImpl parentGroup = repoConn.getMemberInternal(id, repoConn.getCid());
                    if (parentGroup != null && (changedGroups == null || !changedGroups.contains(parentGroup.state))) {
                        if (changedGroups == null)
                            changedGroups = new ArrayList();
                        changedGroups.add(parentGroup.state);
                    }
                }
            }
            for (int i=0; i< ms.parentGroupIds.size(); i++) {
                int id = ms.parentGroupIds.getAt(i);
                if (!ms.oldParentGroupIds.contains(id)) {
                    MemberImpl parentGroup = repoConn.getMemberInternal(id, repoConn.getCid());
                    if (parentGroup != null && (changedGroups == null || !changedGroups.contains(parentGroup.state))) {
                        if (changedGroups == null)
                            changedGroups = new ArrayList();
                        changedGroups.add(parentGroup.state);
                    }
                }
            }
        }

        return changedGroups;
    }

    public int generateId() {
        return (int)idSequence.getNextValue();
    }

    public void generateIds(long[] ids) {
        idSequence.getNextValues(ids);
    }

    public int generateMemberId() {
        return (int)memberIdSequence.getNextValue();
    }

    /**
     * Generates a new commit id.
     * @return a new commit id.
     */
    protected int generateCid() {
        final long nextCid = cidSequence.getNextValue();
        if (nextCid > Integer.MAX_VALUE)
            throw new IllegalStateException("Panic: cannot allocate new cid");
        return (int)nextCid;
    }

    /**
     * Gets all committed cids for a resource
     *
     * @param id the resource id.
     * @return an array of cids.
     */
    protected int[] getResourceCids(int id) {
        int[] cids = null;

        // check the cache first
        resourceLock.readLock().lock();
        try {
            cids = resourceCidCache.read(id);
        } finally {
            resourceLock.readLock().unlock();
        }

        // not in the cache so we need to cache it
        if (cids == null) {
            resourceLock.writeLock().lock();
            try {
                // need to check again to avoid race condition where another
                // thread in front of us queried the same resource cids.
                cids = resourceCidCache.read(id);
                if (cids == null) {
                    cids = fetchResourceCids(id);
                    resourceCidCache.write(id, cids);
                }
            } finally {
                resourceLock.writeLock().unlock();
            }
        }

        return cids;
    }

    /**
     * Gets all committed cids for a set of resources.
     *
     * @param idList a list of resource ids.
     * @return a map of resource id objects mapped to arrays of int cids.
     */
    protected Map<Integer, int[]> getResourceCids(List idList) {
        Map<Integer, int[]> cidsMap = new HashMap<Integer, int[]>(idList.size());

        List<Integer> fetchIdList = null;
        resourceLock.readLock().lock();
        try {
            Iterator idIt = idList.iterator();
            while(idIt.hasNext()) {
                Integer id = (Integer)idIt.next();
                int[] cids = resourceCidCache.read(id);
                if (cids == null) {
                    if (fetchIdList == null)
                        fetchIdList = new ArrayList<Integer>(idList.size());
                    fetchIdList.add(id);
                } else {
                    cidsMap.put(id, cids);
                }
            }
        } finally {
            resourceLock.readLock().unlock();
        }

        if (fetchIdList != null) {
            resourceLock.writeLock().lock();
            try {
                Map<Integer, int[]> fetchedCids = fetchResourceCids(fetchIdList);
                Iterator fetchedIt = fetchedCids.entrySet().iterator();
                while(fetchedIt.hasNext()) {
                    Map.Entry e = (Map.Entry)fetchedIt.next();
                    resourceCidCache.write((Integer)e.getKey(), (int[])e.getValue());
                }
                cidsMap.putAll(fetchedCids);
            } finally {
                resourceLock.writeLock().unlock();
            }
        }

        return cidsMap;
    }

    /**
     * Locates the latest resource cid that is less than or equal to the
     * reference cid specified.
     *
     * @param id the resource id to look up.
     * @param referenceCid the reference cid.
     * @return the matching cid or -1 if none is found.
     */
    protected int findResourceCid(int id, int referenceCid) {
        int[] cids = getResourceCids(id);
        if (cids != null) {
            int i = Arrays.binarySearch(cids, referenceCid);
            if (i >= 0) {
                return cids[i];
            }
            i = -i - 2;
            if (i >= 0) {
                return cids[i];
            }
        }
        return -1;
    }

    /**
     * Retrieves all cids for a given member id.
     *
     * @param id the member id.
     * @return an array of cids representing the commit cids at which
     *  the member record was modified
     */
    protected int[] getMemberCids(int id) {
        int[] cids = null;

        // check the cache first
        securityLock.readLock().lock();
        try {
            cids = memberCidCache.read(id);
        } finally {
            securityLock.readLock().unlock();
        }

        // if not cached then cache it now
        if (cids == null) {
            securityLock.writeLock().lock();
            try {
                // ensure no other threads queried the same member cids
                cids = memberCidCache.read(id);
                if (cids == null) {
                    cids = fetchMemberCids(id);
                    memberCidCache.write(id, cids);
                }
            } finally {
                securityLock.writeLock().unlock();
            }
        }

        return cids;
    }

    /**
     * Retrieves member cids by name.
     *
     * @param domainId the domain id to use as a namespace.
     * @param name the member name to lookup.
     * @param subtype the member subtype.
     *
     * @return an array of cids.
     */
    protected int[] getMemberCids(int domainId, String name, short subtype) {
        int[] cids = null;

        // check the cache first
        securityLock.readLock().lock();
        try {
            cids = memberCidCache.read(domainId, name, subtype);
        } finally {
            securityLock.readLock().unlock();
        }

        // if not cached then cache it now
        if (cids == null) {
            securityLock.writeLock().lock();
            try {
                // ensure no other threads queried the same member cids
                cids = memberCidCache.read(domainId, name, subtype);
                if (cids == null) {
                    cids = fetchMemberCids(domainId, name, subtype);
                    memberCidCache.write(domainId, name, subtype, cids);
                }
            } finally {
                securityLock.writeLock().unlock();
            }
        }

        return cids;
    }

    /**
     * Retrieves all cids for a given list of member ids.
     *
     * @param idList the list of member ids.
     * @return an map of member id objects mapped to arrays of int cids.
     */
    protected Map getMemberCids(List idList) {
        Map cidsMap = new HashMap(idList.size());

        List fetchIdList = null;
        securityLock.readLock().lock();
        try {
            Iterator idIt = idList.iterator();
            while(idIt.hasNext()) {
                Integer id = (Integer)idIt.next();
                int[] cids = memberCidCache.read(id.intValue());
                if (cids == null) {
                    if (fetchIdList == null)
                        fetchIdList = new ArrayList(idList.size());
                    fetchIdList.add(id);
                } else {
                    cidsMap.put(id, cids);
                }
            }
        } finally {
            securityLock.readLock().unlock();
        }

        if (fetchIdList != null) {
            securityLock.writeLock().lock();
            try {
                Map fetchedCids = fetchMemberCids(fetchIdList);
                Iterator fetchedIt = fetchedCids.entrySet().iterator();
                while(fetchedIt.hasNext()) {
                    Map.Entry e = (Map.Entry)fetchedIt.next();
                    memberCidCache.write(((Integer)e.getKey()).intValue(), (int[])e.getValue());
                }
                cidsMap.putAll(fetchedCids);
            } finally {
                securityLock.writeLock().unlock();
            }
        }

        return cidsMap;
    }

    /**
     * Locates the latest member cid that is less than or equal to the
     * reference cid specified.
     *
     * @param id the member id to look up.
     * @param referenceCid the reference cid.
     * @return the matching cid or -1 if none is found.
     */
    protected int findMemberCid(int id, int referenceCid) {
        int[] cids = getMemberCids(id);
        if (cids != null) {
            int i = Arrays.binarySearch(cids, referenceCid);
            if (i >= 0) {
                return cids[i];
            }
            i = -i - 2;
            if (i >= 0) {
                return cids[i];
            }
        }
        return -1;
    }

    /**
     * Locates the latest member cid that is less than or equal to the
     * reference cid specified for a given namespace/name/subtype combination.
     *
     * @param domainId the domain id to use as a namespace.
     * @param name the member name to lookup.
     * @param subtype the member subtype.
     * @param referenceCid the reference cid.
     * @return the matching cid or -1 if none is found.
     */
    protected int findMemberCid(int domainId, String name, short subtype, int referenceCid) {
        int[] cids = getMemberCids(domainId, name, subtype);
        if (cids != null) {
            int i = Arrays.binarySearch(cids, referenceCid);
            if (i >= 0) {
                return cids[i];
            }
            i = -i - 2;
            if (i >= 0) {
                return cids[i];
            }
        }
        return -1;
    }

    /**
     * Retrieves the commit state based on the cid.
     *
     * @param cid the commit to lookup.
     * @return the commit state or null if it cannot be found.
     */
    protected CommitState getCommitState(int cid) {
        CommitState cs = null;

        // get from the cache if available
        resourceLock.readLock().lock();
        try {
            cs = commitCache.read(cid);
        } finally {
            resourceLock.readLock().unlock();
        }

        // not available so read-through and cache it
        if (cs == null) {
            resourceLock.writeLock().lock();
            try {
                cs = commitCache.read(cid);
                if (cs == null) {
                    cs = fetchCommitState(cid);
                    if (cs != null)
                        commitCache.write(cs);
                }
            } finally {
                resourceLock.writeLock().unlock();
            }
        }

        return cs;
    }

    /**
     * Gets the set of path/type pairs identifying the dependents of the given resource
     *
     * @param path the resource's path
     * @param type the resource's type
     * @param referenceCid the committed cid from which to fetch the set from
     * @return a set of PathType objects.
     */
    public Set getDependents(String path, short type, int referenceCid) {
        resourceLock.readLock().lock();
        try {
            return fetchDependents(path, type, referenceCid);
        } finally {
            resourceLock.readLock().unlock();
        }
    }

    /**
     * Gets the set of path/type pairs identifying the dependents of the given
     * resources
     *
     * @param pathTypes the set of path/type objects to fetch dependents for
     * @param referenceCid the committed cid from which to fetch the set from
     * @return a set of PathType objects.
     */
    public Set getDependents(Set pathTypes, int referenceCid) {
        resourceLock.readLock().lock();
        try {
            return fetchDependents(pathTypes, referenceCid);
        } finally {
            resourceLock.readLock().unlock();
        }
    }

    /**
     * Gets all procedure resource ids applicable for the given commit context.
     *
     * @param cid the cid to find procedures with
     * @return an array of resource ids
     */
    public int[] getProcedures(int cid) {
        resourceLock.readLock().lock();
        try {
            return fetchProcedures(cid);
        } finally {
            resourceLock.readLock().unlock();
        }
    }

    /**
     * Gets procedure resource ids based on a subtype, applicable for the
     * given commit context.
     *
     * @param cid the cid to find procedures with
     * @param subtype the procedure subtype for filtering.
     * @return an array of resource ids.
     */
    public int[] getProcedures(int cid, int subtype) {
        resourceLock.readLock().lock();
        try {
            return fetchProcedures(cid, subtype);
        } finally {
            resourceLock.readLock().unlock();
        }
    }

    /**
     * Gets all hook resource ids applicable for the given commit context.
     *
     * @param cid the cid to find hooks with
     * @return an array of resource ids
     */
    public int[] getHooks(int cid) {
        resourceLock.readLock().lock();
        try {
            return fetchHooks(cid);
        } finally {
            resourceLock.readLock().unlock();
        }
    }

    /**
     * Gets all function ids for the given commit context.
     *
     * @param cid the commit context.
     * @return an array of function ids.
     */
    public int[] getFunctions(int cid) {
        resourceLock.readLock().lock();
        try {
            return fetchFunctions(cid);
        } finally {
            resourceLock.readLock().unlock();
        }
    }

    /**
     * Flushes all caches.
     */
    @Override
    public void flushCache() {

        // the resource lock is obtained before the security lock
        resourceLock.writeLock().lock();
        try {
            securityLock.writeLock().lock();
            try {
                flushCachesInternal();
            } finally {
                securityLock.writeLock().unlock();
            }
        } finally {
            resourceLock.writeLock().unlock();
        }
    }

    /**
     * Gets the current commit cid
     * @return the current cid
     */
    @Override
    public int getCurrentCid() {
        return currentCid.get();
    }

    /**
     * Gets the lowest commit cid in use across all sessions
     * @return the lowest cid
     */
    @Override
    public int getLowestVisibleCid() {
        int lowCid = getCurrentCid();
        for (RepositoryConnection conn : connections.keySet()) {
            lowCid = Math.min(lowCid, conn.getCid());
        }
        return lowCid;
    }

    /**
     * Gets the lowest commit cid in use across all sessions
     *
     * @param repoConn the repository connection to exclude in the search.
     * @return the lowest cid
     */
    @Override
    public int getLowestVisibleCid(RepositoryConnection repoConn) {
        int lowCid = getCurrentCid();
        for (RepositoryConnection conn : connections.keySet()) {
            if (conn != repoConn)
                lowCid = Math.min(lowCid, conn.getCid());
        }
        return lowCid;
    }

    /**
     * Flushes all internal caches. Should only be invoked internally.
     */
    private void flushCachesInternal() {

        if (changeLog == null)
            initChangeLog();

        changeLog.info("flushing cache");

        resourceCidCache.flush();
        resourceCache.flush();
        commitCache.flush();
        memberCidCache.flush();
        memberCache.flush();
        privTableCache.flush();
    }

    /**
     * Rolls back the latest commit if it was left in progress and
     * marks it as rolled back.
     */
    protected void rollback() {
        resourceLock.writeLock().lock();
        try {

            // look up the state of the last commit
            CommitState cs = fetchCommitState(fetchLastCid());
            if (cs == null)
                return;

            // rollback the transaction
            if (cs.status == 1) {
                logger.info("The server exited while a metadata transaction was in progress. It will be rolled back.");
                rollback(cs.cid);

                // mark the rollback in the db
                cs.status = 3;
                updateCommitState(cs);
            }
            commitCache.write(cs);
        } finally {
            resourceLock.writeLock().unlock();
        }
    }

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

    private void filterSystemTableResources(RepositoryConnectionImpl repoConn, Collection allResources, Collection resources,
                                            Collection datasources, Collection catalogs, Collection schemas, Collection tables, Collection procedures,
                                            Collection operations, Collection domains, Collection relationships) {
        Iterator metadataIt = allResources.iterator();
        while (metadataIt.hasNext()) {
            MetadataImpl mi = (MetadataImpl)metadataIt.next();
            switch (mi.getType()) {
                case 1:
                    if (mi.state.subtype == -101) {
                        Path path = mi.getPathInternal();
                        if (path != null && path.startsWith(ApiConstants.PATH_SERVICES_DATABASES)) {
                            catalogs.add(mi);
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

    private void addDescendentsOfRenamedContainer(MetadataImpl mi, RepositoryConnectionImpl repoConn,
                                                  Collection resources, Collection datasources, Collection catalogs, Collection schemas, Collection tables,
                                                  Collection procedures, Collection operations, Collection domains, Collection relationships) {
        Set descendents = new HashSet();
        getNonDirtyDescendentsOfResource(repoConn, mi.getIdInternal(), descendents);
        filterSystemTableResources(repoConn, descendents, resources, datasources, catalogs, schemas, tables,
                                   procedures, operations, domains, relationships);
    }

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
        return new ArrayList<RepositoryConnection>(connections.keySet());
    }

    public class GarbageCollector extends CompositeRunnable {

        protected AtomicInteger modificationCount = new AtomicInteger();
        protected static final int minThreshold = 1;
        protected int lastCid = 0;
        protected int threshold;
        protected Object gcLock = new Object();
        protected BlockingQueue queue = new SynchronousQueue();

        public GarbageCollector() {
            super("Repository Garbage Collector");
            threshold = NewConfig.getInteger("/server/config/metadata/purgeThreshold");
            threshold = Math.max(threshold, minThreshold);
        }

        @Override
        public void run() {
            int cid;
            ModuleManager moduleManager = RepositoryManager.Provider.getInstance().getModuleManager();
            while (true) {
                try {
                    while (true) {
                        cid = 0;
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
                        lastCid = cid;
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
            ModuleManager moduleManager = RepositoryManager.Provider.getInstance().getModuleManager();
            ServerNode node = moduleManager.getClusterManager().getServerNode();
            return node == null ? 0 : node.getRetentionPeriod();
        }

        int getMaxCid() {
            int cid = 0;
            cid = getCurrentCid();
            for (RepositoryConnection connection : connections.keySet()) {
                cid = Math.min(cid, connection.getCid());
            }
            if (cid <= lastCid) {
                return cid;
            }
            long retentionPeriod = getRetentionPeriod();
            if (retentionPeriod != 0) {
                int maxCid = getHighestCid(retentionPeriod);
                cid = Math.min(cid, maxCid);
            }
            gcMaxCid.set(Math.max(cid, gcMaxCid.get()));
            return cid;
        }

    }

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
            System.exit(-1);
        } else if (existingVersion < 26) {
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
        if (resourceCache.reads == 0) {
            hitRate = "0";
        } else {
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

    @Override
    public String getCacheCapacityStatus() {
        double pctCapacity = (double) resourceCache.size / resourceCache.capacity;
        double pctMemory = (double) resourceCache.getMemoryUsed() / resourceCache.getMemoryCapacity();

        StringBuffer status = new StringBuffer();
        status.append(NumberFormat.getPercentInstance().format(Math.max(pctCapacity, pctMemory)));
        status.append(" (");
        status.append(resourceCache.size);
        status.append(" resources using ");
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(2);
        status.append(nf.format(resourceCache.getMemoryUsed() / (1024.0 * 1024.0)));
        status.append(" MB of managed memory)");
        return status.toString();
    }

    @Override
    public long getCacheMaxSize() {
        return resourceCache.capacity;
    }

    @Override
    public long getCacheSize() {
        return resourceCache.size;
    }

    @Override
    public String getPrivilegeCacheAccessStatus() {
        String hitRate;
        if (privTableCache.reads == 0) {
            hitRate = "0";
        } else {
            hitRate = NumberFormat.getPercentInstance().format((double) privTableCache.hits / privTableCache.reads);
        }
        return hitRate + " (" + privTableCache.hits + " hits of " + privTableCache.reads + " accesses)";
    }

    @Override
    public long getPrivilegeCacheAccessCount() {
        return privTableCache.reads;
    }

    @Override
    public long getPrivilegeCacheHitCount() {
        return privTableCache.hits;
    }

    @Override
    public String getPrivilegeCacheCapacityStatus() {
        double pctCapacity = (double) privTableCache.size / privTableCache.capacity;
        StringBuffer status = new StringBuffer();
        status.append(NumberFormat.getPercentInstance().format(pctCapacity));
        status.append(" (");
        status.append(privTableCache.size);
        status.append(" of ");
        status.append(privTableCache.capacity);
        status.append(" entries)");
        return status.toString();
    }

    @Override
    public long getPrivilegeCacheMaxSize() {
        return privTableCache.capacity;
    }

    @Override
    public long getPrivilegeCacheSize() {
        return privTableCache.size;
    }

    @Override
    public String getMemberCacheAccessStatus() {
        String hitRate;
        if (memberCache.reads == 0) {
            hitRate = "0";
        } else {
            hitRate = NumberFormat.getPercentInstance().format((double) memberCache.hits / memberCache.reads);
        }
        return hitRate + " (" + memberCache.hits + " hits of " + memberCache.reads + " accesses)";
    }

    @Override
    public long getMemberCacheAccessCount() {
        return memberCache.reads;
    }

    @Override
    public long getMemberCacheHitCount() {
        return memberCache.hits;
    }

    @Override
    public String getMemberCacheCapacityStatus() {
        double pctCapacity = (double) memberCache.size / memberCache.capacity;
        StringBuffer status = new StringBuffer();
        status.append(NumberFormat.getPercentInstance().format(pctCapacity));
        status.append(" (");
        status.append(memberCache.size);
        status.append(" of ");
        status.append(memberCache.capacity);
        status.append(" entries)");
        return status.toString();
    }

    @Override
    public long getMemberCacheMaxSize() {
        return memberCache.capacity;
    }

    @Override
    public long getMemberCacheSize() {
        return memberCache.size;
    }

    @Override
    public abstract List getClusterMembers();

    @Override
    public abstract void addClusterMember(ClusterMember clusterMember);

    @Override
    public abstract void updateClusterMember(ClusterMember clusterMember);

    @Override
    public abstract void deleteClusterMember(int serverId);

    @Override
    public abstract void clearClusterMembers();

    @Override
    public int getNextGlobalCid() {
        return (int) globalCidSequence.getNextValue();
    }

    @Override
    public int getCurrentGlobalCid() {
        return (int) globalCidSequence.getCurrentValue();
    }

    @Override
    public abstract boolean existsChangeToken(ChangeToken changeToken);

    @Override
    public ChangeToken getLastChangeToken() {
        synchronized (tokenLogLock) {
            if (changeTokenLogs == null || changeTokenLogs.isEmpty()) {
                changeTokenLogs = fetchChangeTokenLog();
            }

            if (!changeTokenLogs.isEmpty()) {
                ChangeTokenLog tokenLog = (ChangeTokenLog)changeTokenLogs.get(0);
                return tokenLog.getChangeToken();
            }
            return null;
        }
    }

    @Override
    public ChangeToken getNextToLastChangeToken() {
        synchronized (tokenLogLock) {
            if (changeTokenLogs == null) {
                changeTokenLogs = fetchChangeTokenLog();
            }
            if (changeTokenLogs.size() > 1) {
                ChangeTokenLog tokenLog = (ChangeTokenLog)changeTokenLogs.get(1);
                return tokenLog.getChangeToken();
            }
            return null;
        }
    }

    @Override
    public int getChangeTokenCid(ChangeToken changeToken) {
        resourceLock.writeLock().lock();
        try {
            return fetchCidForGlobalCid(changeToken.getServerId(), changeToken.getCid());
        } finally {
            resourceLock.writeLock().unlock();
        }
    }

    @Override
    public void setChangeToken(ChangeToken changeToken, boolean saveInLog) {
        synchronized (tokenLogLock) {
            if (changeTokenLogs == null) {
                changeTokenLogs = new LinkedList<ChangeTokenLog>();
            }
            ChangeTokenLog logEntry = new ChangeTokenLog(changeToken);
            changeTokenLogs.add(0, logEntry);

            addTokenLog(logEntry);

            if (ClusterLog.isEnabled(2)) {
                ClusterLog.write(2, "Global change token for server set to " + changeToken);
            }

            globalCidSequence.setCurrentValue(changeToken.getCid());
        }
    }

    @Override
    public int getServerId(int globalCid) {
        if (globalCid > getCurrentGlobalCid()) {
            throw new RepositoryException(2900108, Integer.valueOf(globalCid));
        }

        synchronized (tokenLogLock) {
            if (changeTokenLogs == null) {
                changeTokenLogs = fetchChangeTokenLog();
            }
            Iterator it = changeTokenLogs.iterator();
            while (it.hasNext()) {
                ChangeToken token = ((ChangeTokenLog)it.next()).getChangeToken();
                if (globalCid >= token.getCid()) {
                    return token.getServerId();
                }
            }
        }

        throw new RepositoryException(2900108, Integer.valueOf(globalCid));
    }

    /**
     * Updates the change token log with tokens for new resources created on other nodes.
     *
     * @param tokenLog The change token log entries.
     */
    @Override
    public void updateChangeTokenLog(List tokenLog) {
        if (tokenLog == null || tokenLog.isEmpty()) {
            return;
        }

        synchronized (tokenLogLock) {
            if (changeTokenLogs == null) {
                changeTokenLogs = fetchChangeTokenLog();
            }

            Iterator it = tokenLog.iterator();
            while (it.hasNext()) {
                ChangeTokenLog logEntry = (ChangeTokenLog)it.next();

                changeTokenLogs.add(0, logEntry);

                addTokenLog(logEntry);

                List replacedTokens = logEntry.getReplacedTokenRange();
                // Remove the replaced tokens, all but the last one in the range.
                for (int i = 0; replacedTokens != null && i < replacedTokens.size() - 1; i++) {
                    ChangeToken token = (ChangeToken) replacedTokens.get(i);
                    removeTokenFromLog(token);
                }
            }
        }
    }

    @Override
    public List getTokenLogUpdate(ChangeToken startingToken) {
        List tokenLogs = null;
        synchronized (tokenLogLock) {
            if (changeTokenLogs == null) {
                changeTokenLogs = fetchChangeTokenLog();
            }

            if (startingToken == null) {
                tokenLogs = new LinkedList<ChangeTokenLog>();
                tokenLogs.addAll(changeTokenLogs);
                return tokenLogs;
            }

            Iterator it = changeTokenLogs.iterator();
            while (it.hasNext()) {
                ChangeTokenLog tokenLog = (ChangeTokenLog)it.next();
                if (tokenLog.getChangeToken().getCid() > startingToken.getCid()) {
                    if (tokenLogs == null) {
                        tokenLogs = new LinkedList<ChangeTokenLog>();
                    }
                    tokenLogs.add(tokenLog);
                }
            }
        }

        return tokenLogs;
    }

    /**
     * Removes a single entry from the cluster log.
     *
     * @param changeToken Change token to remove from the log.
     */
    protected void removeTokenFromLog(ChangeToken changeToken) {
        synchronized (tokenLogLock) {
            ChangeTokenLog logToDelete = null;

            Iterator it = changeTokenLogs.iterator();
            while (it.hasNext()) {
                ChangeTokenLog tokenLog = (ChangeTokenLog)it.next();
                if (tokenLog.getChangeToken().equals(changeToken)) {
                    logToDelete = tokenLog;
                    break;
                }
            }

            if (logToDelete != null) {
                changeTokenLogs.remove(logToDelete);
                removeTokenLog(changeToken);
            }
        }
    }

    @Override
    public void clearChangeTokenLog() {
        synchronized (tokenLogLock) {
            if (changeTokenLogs != null) {
                changeTokenLogs.clear();
            }
        }
    }

    List getDeletedResources(String name, short type, int cid) {
        resourceLock.readLock().lock();
        try {
            // Fetch the deleted resources with the given name, type and cid.
            return fetchDeletedResources(name, type, cid);

        } finally {
            resourceLock.readLock().unlock();
        }
    }

    boolean isDomainDeleted(String domain, int cid) {
        if (getDeletedResources(domain, (short) 14, cid).size() > 0) {
            return true;
        }
        return false;
    }

    boolean isMemberDeleted(String domain, String member, short type, int cid) {
        // Check if the member was deleted.
        securityLock.readLock().lock();
        try {
            return deletedMemberFound(domain, member, type, cid);
        } finally {
            securityLock.readLock().unlock();
        }
    }

    /**
     * Removes entries from the change log that are older than the newest entry from the token's server.
     *
     * @param changeToken This token identifies the server whose newest entry in the log is kept; all older entries
     *                    are purged.
     */
    @Override
    public void truncateTokenLog(ChangeToken changeToken) {
        synchronized (tokenLogLock) {
            if (changeTokenLogs == null) {
                changeTokenLogs = fetchChangeTokenLog();
            }

            int truncateId = -1;
            for (int i = 0; i < changeTokenLogs.size(); i++) {
                ChangeToken headToken = ((ChangeTokenLog)changeTokenLogs.get(i)).getChangeToken();
                if (headToken.getServerId() == changeToken.getServerId()) {
                    if (i < changeTokenLogs.size() - 1) {
                        // Found the entry from the token's server.
                        truncateId = i;
                        truncateTokenLog(headToken.getCid());
                    }
                    break;
                }
            }

            // Remove all entries older than the entry found.
            for (int i = changeTokenLogs.size() - 1; truncateId >= 0 && i > truncateId; i--) {
                changeTokenLogs.remove(i);
            }
        }
    }

    /**
     * Returns a set of locked resources in the repository.
     *
     * @return Returns a set of the resources that are locked.
     */
    public Set<Integer> getLockedResources() {
        Set<Integer> result = null;
        lockStateLock.readLock().lock();
        try {
            result = new HashSet<Integer>(lockedResources.keySet());
        } finally {
            lockStateLock.readLock().unlock();
        }
        return Collections.unmodifiableSet(result);
    }

    /**
     * Locks a resource for the user given.  Cascades to all resources under folder.
     *
     * @param resource The folder or view to lock.
     * @param user The user locking the resource.
     * @param comment The user-supplied comment (can be null).
     *
     * @throws IllegalStateException If user cannot be matched or if the resource is already locked.
     * @throws RepositoryException If one of the child resources is locked by another user.
     */
    protected LockState lockResource(ResourceState resource, MemberState user, String comment) {
        ModuleManager moduleManager =
            RepositoryManager.Provider.getInstance().getModuleManager();
        ServerNode node = moduleManager.getClusterManager().getServerNode();
        if (node != null && node.getClusterDefinition() != null) {
            LockStateUpdate lockUpdate = node.updateLock(resource.id, user.id, false, comment);
            return lockUpdate.getAddedLock();
        } else {
            LockStateUpdate lockUpdate = lockResourceInternal(resource, user, comment);
            return lockUpdate.getAddedLock();
        }
    }

    /**
     * Deserializes the set of updated lock states and applies the lock change. This is used only in a
     * cluster and should not be called in any other context.
     *
     * @param encodedLockStateUpdate List of encoded lock state updates that needs to be processed.
     */
    public void updateLock(List<Object> encodedLockStateUpdate) {
        LockStateUpdate lockStateUpdate = new LockStateUpdate(encodedLockStateUpdate.toArray());
        LockState lockState = lockStateUpdate.getAddedLock();
        if (lockState != null) {
            updateLockInCluster(lockState.getResourceId(), lockState.getOwnerId(), false, lockStateUpdate.getComment());
        } else {
            updateLockInCluster((int)lockStateUpdate.getRemovedLocks().get(0), -1973, true, lockStateUpdate.getComment());
        }
    }

    /**
     * Determines the type of lock update and routes request to locking or unlocking method.
     *
     * @param resourceId An ID of the resource to be locked/unlocked.
     * @param userId An ID of the user to lock the resource for.
     * @param updateType Indicates whether resource should be locked (false) or unlocked (true).
     * @param comment Comment associated with the locking operation (or null).
     * @return A new LockStateUpdate object representing the lock change.
     */
    @Override
    public LockStateUpdate updateLockInCluster(int resourceId, int userId, boolean updateType, String comment) {
        ResourceState resource = getResourceState(resourceId, currentCid.get());
        if (resource == null) {
            throw new IllegalStateException("Resource with id " + resourceId + " does not exist in repository.");
        }
        MemberState user = getMemberState(userId, -1, currentCid.get());
        if (user == null) {
            throw new IllegalStateException("User with id " + userId + " does not exist in repository.");
        }
        if (updateType == false) {
            return lockResourceInternal(resource, user, comment);
        } else {
            return unlockResourceInternal(resource, user, comment);
        }
    }

    /**
     * Locks a resource for the user given.  Cascades to all resources under folder.
     *
     * @param resource The folder or view to lock.
     * @param user The user locking the resource.
     * @param comment Comment associated with the locking operation (or null).
     */
    protected LockStateUpdate lockResourceInternal(ResourceState resource, MemberState user, String comment) {
        boolean profile = ServerProfile.isDetailedProfilingOn();
        ProfileTime totalTime = null;
        if (profile) {
            totalTime = new ProfileTime();
            totalTime.start();
        }

        resourceLock.writeLock().lock();
        securityLock.writeLock().lock();
        try {
            // Ensure we have a valid resource.
            ResourceState latestResourceState = getResourceState(resource.id, currentCid.get());
            if (latestResourceState == null) {
                throw new IllegalStateException("Resource " + resource.name + " does not exist in repository.");
            }

            // Ensure we have a valid user.
            MemberState latestMemberState = getMemberState(user.id, -1, currentCid.get());
            if (latestMemberState == null || latestMemberState.type != 15) {
                throw new IllegalStateException("User " + user.name + " does not exist in repository.");
            }
            lockStateLock.writeLock().lock();
            try {
                // Check if the resource was already locked.
                LockState lockState = getLockStateInternal(latestResourceState);
                if (lockState != null) {
                    MemberState owner = getMemberState(lockState.getOwnerId(), -1, currentCid.get());
                    throw new IllegalStateException("Resource " + resource.name + " is already locked by user "
                        + owner.name);
                }

                // Check child resources to ensure they are locked by the same user.
                List<Integer> lockedChildren = null;
                if (resource.type == 1 || resource.type == 8) {
                    lockedChildren = getLockedChildren(latestResourceState, user);
                }

                // Create LockState that will be saved to database.
                lockState = new LockState(resource.id, user.id, System.currentTimeMillis());
                // Create LockStateUpdate object and write data to the change log tables.
                LockStateUpdate lockUpdate = new LockStateUpdate(lockState, lockedChildren, comment);
                saveLockStateUpdate(lockUpdate);

                return lockUpdate;
            } finally {
                lockStateLock.writeLock().unlock();
            }
        } finally {
            resourceLock.writeLock().unlock();
            securityLock.writeLock().unlock();

            if (profile) {
                totalTime.stop();
                ServerProfile.setTime("internal.repository.lock.lockResource", totalTime.getTime());
            }
        }
    }

    /**
     * Resolves the lock state for the given resource.
     *
     * @param resource The resource for which we are searching a lock state.
     */
    protected LockState getLockState(ResourceState resource) {
        boolean profile = ServerProfile.isDetailedProfilingOn();
        ProfileTime totalTime = null;
        if (profile) {
            totalTime = new ProfileTime();
            totalTime.start();
        }

        resourceLock.writeLock().lock();
        try {
            // Ensure we have a valid resource.
            ResourceState latestResourceState = getResourceState(resource.id, currentCid.get());
            if (latestResourceState == null) {
                throw new IllegalStateException("Resource " + resource.name + " does not exist in repository.");
            }

            lockStateLock.readLock().lock();
            try {
                return getLockStateInternal(latestResourceState);
            } finally {
                lockStateLock.readLock().unlock();
            }
        } finally {
            resourceLock.writeLock().unlock();
            if (profile) {
                totalTime.stop();
                ServerProfile.setTime("internal.repository.lock.getLockState", totalTime.getTime());
            }
        }
    }

    /**
     * Resolves the locked state for the resource given, checking its parents as well.
     */
    protected LockState getLockStateInternal(ResourceState resource) {
        LockState lockState = null;
        lockStateLock.readLock().lock();
        try {
            lockState = lockedResources.get(resource.id);
        } finally {
            lockStateLock.readLock().unlock();
        }

        if (lockState != null) {
            // The lock was found.
            return lockState;
        }

        if (resource.id != 1 && resource.pid > 0) {
            // If a resource was not locked then check its parent for being locked (all items inside a locked folder
            // are now considered to be locked).
            resource = getResourceState(resource.pid, currentCid.get());
            if (resource != null) {
                return getLockStateInternal(resource);
            }
        }

        return null;
    }

    /**
     * Returns a list of locked children (if any) owned by the user given. If any of the children is locked by another
     * user then an exception will be thrown.
     *
     * @param resource A resource for which we are checking children.
     * @param user A user who is locking the resource.
     *
     * @return Returns a list of child resources locked by the user given or an empty list.
     */
    protected List<Integer> getLockedChildren(ResourceState resource, MemberState user) {
        List<Integer> lockedChildren = new ArrayList<Integer>();
        Iterable<ChildReference> children = resource.getChildReferences();
        Iterator<ChildReference> it = children.iterator();
        while (it.hasNext()) {
            ChildReference childReference = it.next();
            LockState lockState = null;
            lockStateLock.readLock().lock();
            try {
                lockState = lockedResources.get(childReference.id);
            } finally {
                lockStateLock.readLock().unlock();
            }
            if (lockState != null) {
                MemberState lockOwner = getMemberState(lockState.getOwnerId(), -1, currentCid.get());
                if (lockOwner.id != user.id) {
                    throw new RepositoryException(1900366, childReference.name, lockOwner.name);
                }
                lockedChildren.add(lockState.getResourceId());
            } else {
                ResourceState child = getResourceState(childReference.id, childReference.cid, currentCid.get());
                if (child.type == 8 || child.type == 1) {
                    lockedChildren.addAll(getLockedChildren(child, user));
                }
            }
        }

        return lockedChildren;
    }

    /**
     * Saves lock state updates in the database and records changes in the change log tables.
     *
     * @param lockUpdate An LockStateUpdate object representing the lock change.
     */
    @Override
    public void saveLockStateUpdate(LockStateUpdate lockUpdate) {
        saveLockStateUpdate(lockUpdate, true);
    }

    /**
     * Saves lock state updates in the database.
     *
     * @param lockUpdate An LockStateUpdate object representing the lock change.
     * @param loggable If true, writes update to change log table.
     */
    public void saveLockStateUpdate(LockStateUpdate lockUpdate, boolean loggable) {
        boolean profile = ServerProfile.isDetailedProfilingOn();
        ProfileTime totalTime = null;
        if (profile) {
            totalTime = new ProfileTime();
            totalTime.start();
        }

        LockState lockState = lockUpdate.getAddedLock();
        List<Integer> replacedLocks = lockUpdate.getRemovedLocks();
        // Update states saved to disk.
        lockStateLock.writeLock().lock();
        try {
            writeLockStates(lockUpdate);

            // Update in-memory lock states.
            if (lockState != null) {
                // Record the new lock.
                lockedResources.put(lockState.getResourceId(), lockState);
            }
            if (replacedLocks != null) {
                Iterator<Integer> it = replacedLocks.iterator();
                while (it.hasNext()) {
                    lockedResources.remove(it.next());
                }
            }
        } finally {
            lockStateLock.writeLock().unlock();
            if (profile) {
                totalTime.stop();
                ServerProfile.setTime("internal.repository.lock.database", totalTime.getTime());
            }
        }

        if (loggable) {
            boolean enableChangeLog = NewConfig.getBoolean("/server/config/metadata/changeLog/enable");
            if (enableChangeLog) {
                // Need to write update to change log tables.
                writeChangeLogEntriesForLocks(lockUpdate);
            }
        }
    }

    /**
     * Removes the locking for the given resource.
     *
     * @param resource The resource to unlock.
     * @param user The user re-setting the lock.
     *
     * @throws IllegalStateException If the resource is not locked.
     */
    protected void unlockResource(ResourceState resource, MemberState user, String comment) {
        ModuleManager moduleManager =
            RepositoryManager.Provider.getInstance().getModuleManager();
        ServerNode node = moduleManager.getClusterManager().getServerNode();
        if (node != null && node.getClusterDefinition() != null) {
            node.updateLock(resource.id, user.id, true, comment);
        } else {
            unlockResourceInternal(resource, user, comment);
        }
    }

    /**
     * Removes the locking for the given resource.
     *
     * @param resource The resource to unlock.
     * @param user The user re-setting the lock.
     *
     * @throws IllegalStateException If the resource is not locked.
     */
    private LockStateUpdate unlockResourceInternal(ResourceState resource, MemberState user, String comment) {
        boolean profile = ServerProfile.isDetailedProfilingOn();
        ProfileTime totalTime = null;
        if (profile) {
            totalTime = new ProfileTime();
            totalTime.start();
        }

        resourceLock.writeLock().lock();
        securityLock.writeLock().lock();
        try {
            lockStateLock.writeLock().lock();
            try {
                // Check if the resource is locked.
                LockState lockState = lockedResources.get(resource.id);
                if (lockState == null) {
                    throw new IllegalStateException("Resource " + resource.name + " is not locked, so it cannot be unlocked.");
                }

                // Create LockStateUpdate object and write data to the change log tables.
                List<Integer> removedLocks = new ArrayList<Integer>();
                removedLocks.add(resource.id);
                LockStateUpdate lockUpdate = new LockStateUpdate(null, removedLocks, comment);
                saveLockStateUpdate(lockUpdate);

                return lockUpdate;
            } finally {
                lockStateLock.writeLock().unlock();
            }
        } finally {
            resourceLock.writeLock().unlock();
            securityLock.writeLock().unlock();

            if (profile) {
                totalTime.stop();
                ServerProfile.setTime("internal.repository.lock.unlockResource", totalTime.getTime());
            }
        }
    }

    /**
     * Replaces lock states on all resources in the repository. This method is called during a periodic cluster
     * synchronization and will not modify/create change log entries.
     *
     * @param lockStates A map of resource-to-lock mappings.
     */
    @Override
    public void replaceLockStates(Map<Integer, LockState> lockStates) {
        List<LockState> addedLocks = null;
        List<LockState> removedLocks = null;
        List<LockState> updatedLocks = null;

        lockStateLock.writeLock().lock();
        try {
            for (LockState lockState : lockStates.values()) {
                LockState existingLock = lockedResources.get(lockState.getResourceId());
                if (existingLock == null) {
                    if (addedLocks == null) {
                        addedLocks = new ArrayList<LockState>();
                    }
                    addedLocks.add(lockState);
                } else if (!existingLock.equals(lockState)) {
                    if (updatedLocks == null) {
                        updatedLocks = new ArrayList<LockState>();
                    }
                    updatedLocks.add(lockState);
                }
            }
            for (LockState lockState : lockedResources.values()) {
                LockState newLock = lockStates.get(lockState.getResourceId());
                if (newLock == null) {
                    if (removedLocks == null) {
                        removedLocks = new ArrayList<LockState>();
                    }
                    removedLocks.add(lockState);
                }
            }

            if ((addedLocks != null && !addedLocks.isEmpty()) || (updatedLocks != null && !updatedLocks.isEmpty()) ||
                (removedLocks != null && !removedLocks.isEmpty())) {
                // Only update database if we have some updates in the lock statuses.
                updateLocks(addedLocks, updatedLocks, removedLocks);
            }

            // Replace in-memory resource locks.
            lockedResources = lockStates;
        } finally {
            lockStateLock.writeLock().unlock();
        }
    }

	private StringBuilder appendRelationshipCriteria(StringBuilder sql, RelationshipCriteria criteria) {
		if (criteria == null) return sql;

		List<RelationshipType> types = criteria.getRelationshipTypes();
		if (types.size() > 0) {
			sql.append(" and relationship_type in ('").append(types.get(0)).append("'");
			for (int i = 1; i < types.size(); ++i)
				sql.append(",'").append(types.get(i)).append("'");
			sql.append(")");
		}

		List<RelationshipStatus> statuses = criteria.getRelationshipStatuses();
		if (criteria.getMinScore() == 0.0 && !statuses.contains(RelationshipStatus.INVALID)) {
			statuses = new ArrayList<RelationshipStatus>(statuses);
			statuses.add(RelationshipStatus.INVALID);
		}
		if (statuses.size() > 0) {
			sql.append(" and relationship_status in ('").append(statuses.get(0)).append("'");
			for (int i = 1; i < statuses.size(); ++i)
				sql.append(",'").append(statuses.get(i)).append("'");
			sql.append(")");
		}

		List<RelationshipCardinality> cardinalities = criteria.getRelationshipCardinalities();
		if (cardinalities.size() > 0) {
			sql.append(" and relationship_cardinality in ('").append(cardinalities.get(0)).append("'");
			for (int i = 1; i < cardinalities.size(); ++i)
				sql.append(",'").append(cardinalities.get(i)).append("'");
			sql.append(")");
		}

		if (criteria.getMinScore() > Double.MIN_VALUE)
			sql.append(" and (score >= ").append(criteria.getMinScore())
					.append(" or relationship_status='" + RelationshipStatus.VALID + "')");

		if (criteria.getMaxScore() < Double.MAX_VALUE)
			sql.append(" and (score <= ").append(criteria.getMaxScore())
					.append(" or relationship_status='" + RelationshipStatus.VALID + "')");

		// if specified on criteria, do not retrieve relationships with the specified scan ID
		if (criteria.getScanIdFilter() != -1)
			sql.append("  and scan_id <> ").append(criteria.getScanIdFilter());

		return sql;
	}

	public List<IdCidPair> getRelationshipsInvolvingTables(
			String dataSourceNamePattern, String catalogPattern, String schemaPattern, Schema tablePattern,
			RelationshipCriteria criteria, int referenceCid) {
		StringBuilder sql = new StringBuilder();
		sql.append("select relationship_id, cid from /services/databases/system/ALL_RELATIONSHIPS where cid<=").append(referenceCid).append(" and (");
		int startLen = sql.length();

		// single quotes in the patterns are doubled so they stay inside the SQL string literals
		if (dataSourceNamePattern != null) {
			sql.append("(from_datasource_name like '").append(dataSourceNamePattern.replace("'", "''")).append("' ");
			sql.append(" or to_datasource_name like '").append(dataSourceNamePattern.replace("'", "''")).append("') ");
		}

		if (catalogPattern != null) {
			if (sql.length() > startLen) sql.append(" and ");
			sql.append("(from_catalog_name like '").append(catalogPattern.replace("'", "''")).append("' ");
			sql.append("or to_catalog_name like '").append(catalogPattern.replace("'", "''")).append("') ");
		}

		if (schemaPattern != null) {
			if (sql.length() > startLen) sql.append(" and ");
			sql.append("(from_schema_name like '").append(schemaPattern.replace("'", "''")).append("' ");
			sql.append("or to_schema_name like '").append(schemaPattern.replace("'", "''")).append("') ");
		}

		if (tablePattern != null) {
			if (sql.length() > startLen) sql.append(" and ");
			sql.append("(from_table_name like '").append(String.valueOf(tablePattern).replace("'", "''")).append("' ");
			sql.append("or to_table_name like '").append(String.valueOf(tablePattern).replace("'", "''")).append("') ");
		}

		if (criteria != null)
			appendRelationshipCriteria(sql, criteria);
		sql.append(")");
		List<IdCidPair> relationshipIds = new ArrayList<IdCidPair>();

		SystemQuery query = new SystemQuery();
		try {
			TableCursor cursor = query.executeQuery(sql.toString());
			Value[] record = cursor.createValueArray();
			while (cursor.next(record)) {
				relationshipIds.add(new IdCidPair(
						record[0].getInteger(), record[1].getInteger()));
			}
			query.close();
		} catch (Throwable e) {
			query.error(e);
			throw new RepositoryException(e);
		}
		return relationshipIds;
	}

	public List<IdCidPair> getRelationshipsFromDataSource(int dataSourceId, RelationshipCriteria criteria, int referenceCid) {
		StringBuilder sql = new StringBuilder();
		sql.append("select relationship_id, cid from /services/databases/system/ALL_RELATIONSHIPS where cid <=").append(referenceCid).append(" and (");

		sql.append("(from_datasource_id=").append(dataSourceId).append(") ");

		if (criteria != null)
			appendRelationshipCriteria(sql, criteria);
		sql.append(")");
		List<IdCidPair> relationshipIds = new ArrayList<IdCidPair>();

		SystemQuery query = new SystemQuery();
		try {
			TableCursor cursor = query.executeQuery(sql.toString());
			Value[] record = cursor.createValueArray();
			while (cursor.next(record)) {
				relationshipIds.add(new IdCidPair(
						record[0].getInteger(), record[1].getInteger()));
			}
			query.close();
		} catch (Throwable e) {
			query.error(e);
			throw new RepositoryException(e);
		}
		return relationshipIds;
	}

	public List<IdCidPair> getRelationshipsForResource(
			int resourceId, RelationshipCriteria criteria, int referenceCid) {
		StringBuilder sql = new StringBuilder();
		sql.append("select relationship_id, cid from /services/databases/system/ALL_RELATIONSHIPS where cid <=").append(referenceCid).append(" and (");

		sql.append("(from_table_id=").append(resourceId).append(" or to_table_id=" + resourceId);
		sql.append(" or from_schema_id=").append(resourceId).append(" or to_schema_id=" + resourceId);
		sql.append(" or from_catalog_id=").append(resourceId).append(" or to_catalog_id=" + resourceId);
		sql.append("or from_datasource_id=").append(resourceId).append(" or to_datasource_id=").append(resourceId).append(") ");

		if (criteria != null)
			appendRelationshipCriteria(sql, criteria);
		sql.append(")");
		List<IdCidPair> relationshipIds = new ArrayList<IdCidPair>();

		SystemQuery query = new SystemQuery();
		try {
			TableCursor cursor = query.executeQuery(sql.toString());
			Value[] record = cursor.createValueArray();
			while (cursor.next(record)) {
				relationshipIds.add(new IdCidPair(
						record[0].getInteger(), record[1].getInteger()));
			}
			query.close();
		} catch (Throwable e) {
			query.error(e);
			throw new RepositoryException(e);
		}
		return relationshipIds;
	}

	/**
	 * Return the results of multiple calls to {@link #getRelationshipsForResources} with up to MAX_BATCH_SIZE resource IDs
	 * per call.
	 *
	 * @return a list of {@link IdCidPair} objects
	 */
	public List<IdCidPair> getRelationshipsForResourcesBatched(
			List<Integer> resourceIds, RelationshipCriteria criteria, int referenceCid) {
		final int MAX_BATCH_SIZE = 50;
		List<IdCidPair> results = new ArrayList<IdCidPair>();
		List<Integer> batch = new ArrayList<Integer>();
		for (Integer id : resourceIds) {
			batch.add(id);
			if (batch.size() == MAX_BATCH_SIZE) {
				results.addAll(getRelationshipsForResources(batch, criteria, referenceCid));
				batch.clear();
			}
		}
		if (batch.size() > 0) {
			results.addAll(getRelationshipsForResources(batch, criteria, referenceCid));
		}
		return results;
	}

	public List<IdCidPair> getRelationshipsForResources(
			List<Integer> resourceIds, RelationshipCriteria criteria, int referenceCid) {
		List<IdCidPair> relationshipIds = new ArrayList<IdCidPair>();
		if (resourceIds.size() == 0) return relationshipIds;

		StringBuilder inClause = new StringBuilder("(");
		inClause.append(resourceIds.get(0));
		for (int i = 1; i < resourceIds.size(); i++) {
			inClause.append(",").append(resourceIds.get(i));
		}
		inClause.append(")");

		StringBuilder sql = new StringBuilder();
		sql.append("select relationship_id, cid from /services/databases/system/ALL_RELATIONSHIPS where cid <=").append(referenceCid).append(" and (");

		sql.append("(from_table_id in ").append(inClause).append(" or to_table_id in" + inClause);
		sql.append(" or from_schema_id in ").append(inClause).append(" or to_schema_id in" + inClause);
		sql.append(" or from_catalog_id in").append(inClause).append(" or to_catalog_id in" + inClause);
		sql.append("or from_datasource_id in").append(inClause).append(" or to_datasource_id in").append(inClause).append(") ");

		if (criteria != null)
			appendRelationshipCriteria(sql, criteria);
		sql.append(")");
		SystemQuery query = new SystemQuery();
		try {
			TableCursor cursor = query.executeQuery(sql.toString());
			Value[] record = cursor.createValueArray();
			while (cursor.next(record)) {
				relationshipIds.add(new IdCidPair(
						record[0].getInteger(), record[1].getInteger()));
			}
			query.close();
		} catch (Throwable e) {
			query.error(e);
			throw new RepositoryException(e);
		}
		return relationshipIds;
	}

	private List<IdCidPair> getRelationshipsBetweenTables(
			List<IdPair> tableIds, RelationshipCriteria criteria, int referenceCid) {
		StringBuilder sql = new StringBuilder();
		sql.append("select relationship_id, cid from /services/databases/system/ALL_RELATIONSHIPS where cid<=").append(referenceCid).append(" and ");
		int startLen = sql.length();

		for (IdPair ids : tableIds) {
			if (sql.length() > startLen)
				sql.append(" or ");
			else
				sql.append("(");
			sql.append("((from_table_id=").append(ids.id1).append(" and to_table_id=").append(ids.id2).append(")");
			sql.append(" or (from_table_id=").append(ids.id2).append(" and to_table_id=").append(ids.id1).append("))");
		}
		if (sql.length() > startLen) sql.append(")");
		// TODO: else no tables were specified

		if (criteria != null)
			appendRelationshipCriteria(sql, criteria);

		List<IdCidPair> relationshipIds = new ArrayList<IdCidPair>();

		SystemQuery query = new SystemQuery();
		try {
			TableCursor cursor = query.executeQuery(sql.toString());
			Value[] record = cursor.createValueArray();
			while (cursor.next(record)) {
				relationshipIds.add(new IdCidPair(
						record[0].getInteger(), record[1].getInteger()));
			}
			query.close();
		} catch (Throwable e) {
			query.error(e);
			throw new RepositoryException(e);
		}
		return relationshipIds;
	}

	public List<IdCidPair> getRelationshipsBetweenTablesBatched(
			Collection<IdPair> tableIds, RelationshipCriteria criteria, int referenceCid) {
		final int MAX_BATCH_SIZE = 100;
		List<IdCidPair> results = new ArrayList<IdCidPair>();
		List<IdPair> batch = new ArrayList<IdPair>();
		for (IdPair pair : tableIds) {
			batch.add(pair);
			if (batch.size() == MAX_BATCH_SIZE) {
				results.addAll(getRelationshipsBetweenTables(batch, criteria, referenceCid));
				batch.clear();
			}
		}
		if (batch.size() > 0) {
			results.addAll(getRelationshipsBetweenTables(batch, criteria, referenceCid));
		}
		return results;
	}

	public Map<Integer, UpdateInfo> getUpdateMap(List<Integer> childIds, int connCid) {
		resourceLock.readLock().lock();
		try {
			return fetchUpdateMap(childIds, connCid);
		} finally {
			resourceLock.readLock().unlock();
		}
	}

	@Override
	public List<LockState> getLockStates() {
		List<LockState> lockStates = null;
		lockStateLock.readLock().lock();
		try {
			lockStates = new ArrayList<LockState>(lockedResources.values());
		} finally {
			lockStateLock.readLock().unlock();
		}
		return lockStates;
	}

	@Override
	public LockState getLockState(int id) {
		lockStateLock.readLock().lock();
		try {
			return lockedResources.get(id);
		} finally {
			lockStateLock.readLock().unlock();
		}
	}

	
	public abstract DiscoveryDataObject getDiscoveryDataObject(int dataSourceId, int datasetId);

	public abstract List<DiscoveryDataObject> getAllDiscoveryDataObjects(final int dataSourceId);

	public abstract void deleteDiscoveryDataObjects(int[] datasetIds, int discoveryDatasourceId);

	public abstract DiscoveryDataObject updateDiscoveryDataObject(DiscoveryDataObject dataObject, int dataSourceId);

	public abstract DiscoveryDataObject createDiscoveryDataObject(DiscoveryDataObject dataObject, int dataSourceId);

	@Override
	public abstract void resetCommitRecords();

	protected abstract void repair();

	protected abstract void optimize();

	protected abstract SequenceImpl fetchSequence(String kind, int cid);

	protected abstract void createSequence(String kind, long next);

	protected abstract void updateSequence(String kind, long next);

	protected abstract int fetchLastCid();

	protected abstract int fetchCidForGlobalCid(int globalCid, int cid);

	protected abstract int fetchVersion();

	protected abstract void updateVersion(int version);

	protected abstract CommitState fetchCommitState(int cid);

	protected abstract void insertCommitState(CommitState commitState);

	protected abstract void updateCommitState(CommitState commitState);

	protected abstract int[] fetchResourceCids(int id);

	protected abstract Map fetchResourceCids(List ids);

	protected abstract ResourceState fetchResourceState(int id, int cid, int connCid);

	protected abstract Collection fetchResourceStates(List states, int connCid, EnumSet<RepositoryConnection.Hint> commitHints);

	protected abstract void insertResourceStates(List resources);

	protected abstract int[] fetchResourceIdsByOwner(int id, short type, int subtype);

	protected abstract int[] fetchResourceIdsByType(short type, short subtype, int cid);

	protected abstract List fetchResourceIdsByAttribute(short type, String value, int subtype);

	protected abstract int fetchIntrospectedResourcePathTypes(
	  int parentId, Path parent, BlockingQueue<PathType> children, int pathType);

	protected abstract int fetchIntrospectedResourcePathTypes2(int parentId, Path parent,
																														 BlockingQueue<PathTypeSubtype> resultsQ, int cid);

	protected abstract List<IdCidPair> fetchResourceByPattern(
			String pattern, int pathType, int cid, boolean recursive, boolean deleted,String inName);

	protected abstract Collection<IdCidPair> fetchResourcesByNameAndType(String name, short type, int cid);

	protected abstract int fetchGarbageCount();

	protected abstract void cleanupGarbage();

	protected abstract void collectGarbage(int maxDeletedCid);

	protected abstract void deleteGarbage();

	
	protected abstract void rollback(int pathType);

	public abstract int[] fetchProcedures(int parentId);

	public abstract int[] fetchProcedures(int parentId, int connCid);

	public abstract int[] fetchHooks(int parentId);

	public abstract int[] fetchFunctions(int parentId);

	protected abstract Set fetchDependents(String path, short pathType, int cid);

	protected abstract Set fetchDependents(Set<PathType> paths, int cid);

	protected abstract Collection fetchDomainMemberIdCids(int domainId, int connCid, short memberType);

	protected abstract int[] fetchMemberCids(int groupId, String memberPath, short memberType);

	protected abstract int[] fetchMemberCids(int groupId);

	protected abstract Map fetchMemberCids(List memberIds);

	protected abstract MemberState fetchMemberState(int groupId, int memberId, int cid);

	protected abstract MemberState fetchMemberState(int groupId, String memberPath, short memberType, int memberId, int cid);

	protected abstract Collection fetchMemberStates(List members, int cid);

	protected abstract void insertMemberStates(List members);

	protected abstract void insertGroupMembers(int cid, List members);

	protected abstract void insertPrivileges(int cid, List privileges);

	protected abstract PrivilegeTable fetchResourcePrivilegeTable(int id, int cid, int lastCleanCid);

	protected abstract Collection<PrivilegeTable> fetchResourcePrivilegeTables(List<IdCidPair> idCids, int lastCleanCid);

	protected abstract void updateSystemTables(
			Collection configInserts,
			Collection configUpdates,
			Collection configDeletes,
			Collection resourceInserts,
			Collection resourceUpdates,
			Collection resourceDeletes,
			Collection resourceConfigInserts,
			Collection resourceConfigUpdates,
			Collection resourceConfigDeletes,
			Collection groupMemberInserts,
			Collection groupMemberDeletes,
			Collection annotationInserts,
			Collection annotationUpdates,
			Collection annotationDeletes,
			Collection tagInserts,
			Collection tagDeletes,
			Collection resourceTagInserts,
			Collection resourceTagDeletes,
			Collection supportInserts,
			Collection supportDeletes,
			Collection privilegeInserts,
			Collection privilegeDeletes,
			Collection relationshipInserts,
			Collection relationshipDeletes,
			Collection relationshipAdditionalInfoInserts,
			Collection relationshipAdditionalInfoDeletes,
			Collection userAttributeValueInserts,
			Collection userAttributeValueUpdates,
			Collection userAttributeValueDeletes,
			Collection additionalChanges1,
			Collection additionalChanges2,
			Collection additionalChanges3,
			Collection additionalChanges4,
			Map dynamicTables);

	public abstract boolean schemaExists();

	public abstract List executeSQLFile(File file);

	protected abstract void checkSpace(boolean autoDelete);

	public abstract void getDiagnosticInfo(final PrintWriter pw);

	
	protected abstract List getTimerEntriesInternal();

	protected abstract void writeTimerEntriesInternal(List entries);

	protected abstract void deleteTimerEntriesInternal(List deleteTimerEntries);

	protected abstract int fetchRowCount(String name);

	protected abstract List fetchUpdatedResources(int cid, int lastCid);

	protected abstract List fetchUpdatedMembers(int cid, int lastCid);

	protected abstract int fetchMaxDeletedCid();

	protected abstract List fetchChangeTokenLog();

	protected abstract void addTokenLog(ChangeTokenLog entry);

	protected abstract List fetchDeletedResources(String parent, short recursive, int cid);

	protected abstract boolean deletedMemberFound(String parent, String cid, short type, int id);

	protected abstract void removeTokenLog(ChangeToken token);

	protected abstract int getHighestCid(long time);

	protected abstract void truncateTokenLog(int cid);

	protected abstract Map<Integer, LockState> loadLockedResources();

	protected abstract void writeLockStates(LockStateUpdate updates);

	protected abstract void updateLocks(List<LockState> inserts, List<LockState> updates, List<LockState> deletes);

	
	public abstract Set<Integer> fetchAuthorizedMembers(int privType, int groupId, int privResId, int permMask, Integer cachedCid);

	
	@Override
	public abstract List<PersistedTask> getActiveTasks(Set<String> sendingResourceIds);

	@Override
	public abstract void updateTasks(List<PersistedTask> inserts, Sequence sequence);

	@Override
	public abstract void updateTasks(List<ArchiveDiscoveryTaskInfo> updates);

	
	@Override
	public abstract Map<String, Integer> getTaskStatistics(TaskCriteria criteria);

	@Override
	public abstract void clearTasks(TaskCriteria criteria, boolean purge, Sequence sequence);

	@Override
	public abstract Map<Integer, Integer> fetchResourceIdTree();

	
	protected abstract int fetchIntrospectableResourceIdCacheByUserAndDataSource(int userId, int dataSourceId, @Nullable Path searchPath, boolean removeInvalidResources,
	                                                                             @NotNull BlockingQueue<LinkableResourceId> resultQ);

	
	protected abstract void insertIntrospectableResourceIdsCache(int userId, int datasourceId, Queue<LinkableResourceId> resultQ);

	
	protected abstract Integer fetchIntrospectableResourceIdCacheSizeByUserAndDataSource(int userId, int datasourceId);

	
	protected abstract void deleteIntrospectableResourceIdCacheForDatasource(int datasourceId);

	
	protected abstract void deleteExpiredIntrospectableResourceIdCaches(int expiredEntriesCount);

	
	protected abstract Map<Integer, UpdateInfo> fetchUpdateMap(List<Integer> childIds, int connCid);
}
