/*
 * Declares the repository contract. getConnection opens RepositoryConnection objects, read-only or
 * read-write and optionally bound to a syncCid. The other methods cover registration of listeners,
 * validators and decorators; cache and probe statistics; persistence of events, transactions,
 * timers, adapters and tasks; cluster membership, change tokens and locks; and authentication
 * bookkeeping. The constants give callers shared values for event masks, the readOnly and commit
 * flags and root ids. Nested types add deferred callables and an access record holder.
 */
package com.telrator.server.repository;

import com.telrator.cdms.datasource.util.driver.Adapter;
import com.telrator.cdms.datasource.util.driver.AdapterDefinition;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.PathType;
import com.telrator.common.repository.PathTypeSubtype;
import com.telrator.common.repository.TypeSubtypePair;
import com.telrator.server.api.core.ArchiveDiscoveryTaskInfo;
import com.telrator.server.cluster.ChangeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

public interface Repository {

    /**
     * Each event flag is a distinct single bit, so flags combine with bitwise OR into the int
     * events mask the register methods take. For example, METADATA_CREATED | METADATA_DELETED is
     * 0x0005.
     */
    static final short METADATA_CREATED = 0x0001;
    static final short METADATA_UPDATED = 0x0002;
    static final short METADATA_DELETED = 0x0004;
    static final short MEMBER_CREATED   = 0x0008;
    static final short MEMBER_UPDATED   = 0x0010;
    static final short MEMBER_DELETED   = 0x0020;
    static final short CONFIG_UPDATED   = 0x0040;
    static final short PRIVILEGE_UPDATED = 0x0080;

    /**
     * This is the OR of all eight flags above, 0x01 through 0x80, which gives 0xFF. It is an int,
     * matching the events parameter type.
     */
    static final int ALL_EVENTS         = 0x00FF;

    /**
     * Zero, so no event bit is set.
     */
    static final short NO_OP            = 0x0000;

    /**
     * These are values for the readOnly argument of getConnection and equal
     * RepositoryConnection.READ_ONLY and READ_WRITE.
     */
    static final boolean OPEN_READONLY  = true;
    static final boolean OPEN_READWRITE = false;

    /**
     * Pass these as the commit argument of RepositoryConnection.close.
     */
    static final boolean COMMIT          = true;
    static final boolean ROLLBACK        = false;

    static final int ROOT = 1;
    static final int SECURITY_ROOT = 2;
    static final int RELATIONSHIP_ROOT = 3;

    /**
     * readOnly is required in every overload, while autoCreate and syncCid are optional.
     */
    RepositoryConnection getConnection(boolean readOnly, boolean autoCreate);
    RepositoryConnection getConnection(boolean readOnly, boolean autoCreate, int syncCid);
    RepositoryConnection getConnection(boolean readOnly);
    RepositoryConnection getConnection(boolean readOnly, int syncCid);

    /**
     * Takes the same filter arguments as registerChangeListener: a type and subType, an events
     * mask built from the flags above, and a name.
     */
    void registerPreCommitChangeListener(RepositoryChangeListener listener, short type, short subType, int events,
            String name);

    void unregisterPreCommitChangeListener(RepositoryChangeListener listener);

    void registerChangeListener(RepositoryChangeListener listener, short type, short subType, int events, String name);

    /**
     * This varargs form filters on several TypeSubtypePair values rather than a single type and
     * subType.
     */
    void registerChangeListener(RepositoryChangeListener listener, int events, String name,
                                TypeSubtypePair... typeSubtypes);

    void unregisterChangeListener(RepositoryChangeListener listener);

    void registerValidator(Validator validator, short type, short subType, int events, String name);

    boolean unregisterValidator(Validator validator);

    /**
     * decoratorClass is a raw Class, so the compiler does not check that it is a decorator type.
     */
    void registerDecorator(short type, short subType, Class decoratorClass);

    CommitRecord getCommitRecord(int cid);

    Sequence getSequence(String sequenceName, int increment, long startValue);

    String getCacheAccessStatus();

    long getCacheAccessCount();

    long getCacheHitCount();

    String getCacheCapacityStatus();

    long getCacheMaxSize();

    long getCacheSize();

    String getPrivilegeCacheAccessStatus();

    long getPrivilegeCacheAccessCount();

    long getPrivilegeCacheHitCount();

    String getPrivilegeCacheCapacityStatus();

    long getPrivilegeCacheMaxSize();

    long getPrivilegeCacheSize();

    String getMemberCacheAccessStatus();

    long getMemberCacheAccessCount();

    long getMemberCacheHitCount();

    String getMemberCacheCapacityStatus();

    long getMemberCacheMaxSize();

    long getMemberCacheSize();

    List<ProbeSample> getProbeSamples(int id, long after);

    void insertProbeSample(int id, long time, long vT, long vH, long vC, long vM, long vS, long vD);

    void purgeProbeSamples(int id, long before);

    List getEventEntries(int ownerType, long after, int ownerId);

    void insertEventEntries(List eventEntries);

    void purgeEventEntries(int before);

    void deleteTransaction(long id);

    void insertTransactionLogEntries(List entries);

    List getInterruptedTransactionLogEntries();

    List getTransactionLogEntries(long transactionId);

    List<Adapter> getAdapters();

    void insertAdapter(AdapterDefinition adapter);

    void updateAdapter(AdapterDefinition adapter);

    void deleteAdapter(int adapterId);

    List getTimerEntries();

    void writeTimerEntries(List entries);

    void deleteTimerEntries(List ids);

    void flushCache();

    int getCurrentCid();

    int getLowestVisibleCid();
    int getLowestVisibleCid(RepositoryConnection connection);

    CommitProgressInfo getCommitProgressInfo();

    List getClusterMembers();

    void addClusterMember(ClusterMember member);

    void clearClusterMembers();

    void updateClusterMember(ClusterMember member);

    void deleteClusterMember(int clusterId);

    int getNextGlobalCid();

    int getCurrentGlobalCid();

    boolean existsChangeToken(ChangeToken token);

    ChangeToken getLastChangeToken();

    ChangeToken getNextToLastChangeToken();

    int getChangeTokenCid(ChangeToken token);

    void setChangeToken(ChangeToken token, boolean initialization);

    int getServerId(int index);

    List getUpdatedResources(int serverId, int cid);

    List getUpdatedMembers(int serverId, int cid);

    void updateChangeTokenLog(List updates);

    List getTokenLogUpdate(ChangeToken token);

    void clearChangeTokenLog();

    void invokeGarbageCollection();

    void truncateTokenLog(ChangeToken token);

    void resetCommitRecords();

    LockStateUpdate updateLockInCluster(int serverId, int lockId, boolean locked, String userName);

    void saveLockStateUpdate(LockStateUpdate update);

    List<LockState> getLockStates();

    LockState getLockState(int lockId);

    void replaceLockStates(Map<Integer, LockState> lockStates);

    Map<String, Integer> getTableSizes();

    List<PersistedTask> getActiveTasks(Set<String> stateIds);

    void updateTasks(List<PersistedTask> tasks, Sequence taskIdSeq);

    void updateTasks(List<ArchiveDiscoveryTaskInfo> tasks);

    Map<String, Integer> getTaskStatistics(TaskCriteria criteria);

    void clearTasks(TaskCriteria criteria, boolean completedTasksOnly, Sequence taskIdSeq);

    /**
     * Results go into the caller's BlockingQueue rather than being returned. The second variant
     * queues PathTypeSubtype entries instead of PathType.
     */
    int findIntrospectedResourcePathTypes(int cid, int maxEntries, Path pathPrefix, BlockingQueue<PathType> results);

    int findIntrospectedResourcePathTypes2(int cid, int maxEntries, Path pathPrefix, BlockingQueue<PathTypeSubtype> results);

    Map<Integer, Integer> fetchResourceIdTree();

    boolean isUserImplicitlyLocked(int userId);

    /**
     * Authentication bookkeeping is keyed by userId, and both the success and failure calls answer
     * a boolean.
     */
    boolean registerAthnSucceeded(int userId, long lockoutIntervalMilliseconds, boolean noPersistAthSuccess);

    void registerAthnReset(int userId, long lastFailureTime);

    boolean registerAthFailure(int userId, long maxAthAttempts);

    ArrayList<SystemAccessRecord> fetchAccessRecords(long currentTimeMilliseconds);

    void rollbackRepositoryVersion();

    /** This is for deferred execution of something */
    interface ConfigurableSafeCallable<CT,RT> extends ConfigurableCallable<CT,RT> {
        /**
         * Redeclaring call without a throws clause means callers of this subtype need not catch
         * the checked Exception declared by Callable.call.
         */
        @Override
        RT call();
    }

    /** This is for deferred execution of something. */
    interface ConfigurableCallable<CT,RT> extends Callable<RT> {
        /**
         * Supplies the CT configuration; the interface does not set an order between this and
         * call.
         */
        void configure(CT config);
    }

    /**
     * Holds one access record in four public final fields that are set once in the constructor.
     * accessTimestamp is a boxed Long, so it may be null.
     */
    class SystemAccessRecord {
        public final String domainName;
        public final String userName;
        public final Long accessTimestamp;
        public final String accessType;

        public SystemAccessRecord(String domainName, String userName, Long accessTimestamp, String accessType) {
            this.domainName = domainName;
            this.userName = userName;
            this.accessTimestamp = accessTimestamp;
            this.accessType = accessType;
        }

        /**
         * Builds a new array on each call with the fields in a fixed order: domainName, userName,
         * accessTimestamp, accessType.
         */
        public  Object[]    toArray() {
            return new Object[] {domainName, userName, accessTimestamp, accessType};
        }
    }

}
