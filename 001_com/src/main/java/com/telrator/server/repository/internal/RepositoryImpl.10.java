package com.telrator.server.repository.internal;
import com.telrator.common.ProfileTime;
import com.telrator.common.config.NewConfig;
import com.telrator.common.security.AuthorizationConstants;
import com.telrator.server.cluster.ChangeToken;
import com.telrator.server.cluster.ChangeTokenLog;
import com.telrator.server.cluster.ClusterLog;
import com.telrator.server.cluster.ServerNode;
import com.telrator.server.module.ModuleManager;
import com.telrator.server.repository.ClusterMember;
import com.telrator.server.repository.LockState;
import com.telrator.server.repository.LockStateUpdate;
import com.telrator.server.repository.Repository;
import com.telrator.server.repository.RepositoryException;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Sequence;
import com.telrator.server.request.ServerProfile;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class RepositoryImpl implements Repository, AuthorizationConstants {

    protected ResourceCache resourceCache;
    protected PrivilegeTableCache privTableCache;
    protected MemberCache memberCache;

    protected Sequence globalCidSequence;

    /** The global change number. */
    protected AtomicInteger currentCid = new AtomicInteger();

    /** Ensures serialized access to security-related resources. */
    protected ReentrantReadWriteLock securityLock;

    /** Ensures serialized access to resources. */
    protected ReentrantReadWriteLock resourceLock;

    /**
     * List of ChangeTokenLog objects for the local server in descending sequence. The first entry in the list represents
     * the current server's last persisted token. Older events are progressively later in the list.
     */
    private List changeTokenLogs = null;

    /** Cluster token log synchronization object. */
    private Object tokenLogLock;

    /** Maps ids of locked resources to their lock states. */
    protected Map<Integer, LockState> lockedResources;

    /** Ensures serialized access to lock resources. */
    protected ReentrantReadWriteLock lockStateLock;

    @Override
    public String getCacheCapacityStatus() {
        // Reports the fuller of the two limits, entry count or memory. For example, 500 of 1000
        // entries (50%) using 300 of 400 MB (75%) is shown as 75%. The division is done in double,
        // so a zero capacity gives infinity or NaN instead of an exception.
        double pctCapacity = (double) resourceCache.size / resourceCache.capacity;
        double pctMemory = (double) resourceCache.getMemoryUsed() / resourceCache.getMemoryCapacity();

        StringBuffer status = new StringBuffer();
        status.append(NumberFormat.getPercentInstance().format(Math.max(pctCapacity, pctMemory)));
        status.append(" (");
        status.append(resourceCache.size);
        status.append(" resources using ");
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(2);
        // Bytes are shown as MB with at most two decimals. For example, 1,572,864 bytes is shown
        // as 1.5.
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
        // With no reads, the rate is shown as "0" rather than formatting 0/0 as NaN. For example,
        // 45 hits of 60 reads is shown as 75%.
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
        // The sequence value is narrowed to int, so values must stay within the int range or they
        // wrap.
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
        // The log is reloaded from storage when it is missing or empty. The newest entry sits at
        // index 0, and null means that storage holds no tokens either.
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
        // Index 1 is the second-newest token. Only a null log triggers a reload here, and a log
        // with fewer than two entries returns null.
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
        // The new entry goes to the head to keep the log newest-first, and it is persisted through
        // addTokenLog. The sequence is then moved to the token's cid, so getCurrentGlobalCid
        // returns it.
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
        // Resolves which server produced a global cid. It walks the log from newest to oldest and
        // takes the first entry whose cid is not above the requested one, so this relies on the
        // log staying in descending order. For example, with the log [server 3 at cid 120, server
        // 1 at cid 80], cid 100 maps to server 1 and cid 125 maps to server 3. A cid above the
        // current global cid, or one below the oldest entry, raises 2900108.
        if (globalCid > getCurrentGlobalCid()) {
            throw new RepositoryException(2900108, Integer.valueOf(globalCid));
        }

        synchronized (tokenLogLock) {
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
        // A null or empty list returns at once, and the log is not loaded from storage.
        if (tokenLog == null || tokenLog.isEmpty()) {
            return;
        }

        synchronized (tokenLogLock) {
            if (changeTokenLogs == null) {
                changeTokenLogs = fetchChangeTokenLog();
            }

            // Each incoming entry is put at the head in turn, so the incoming list must be
            // oldest-first for the log to stay newest-first. For example, incoming [A at cid 10, B
            // at cid 12] becomes [B, A, ...].
            Iterator it = tokenLog.iterator();
            while (it.hasNext()) {
                ChangeTokenLog logEntry = (ChangeTokenLog)it.next();

                changeTokenLogs.add(0, logEntry);

                addTokenLog(logEntry);

                // A null range removes nothing. For a range [t1, t2, t3], t1 and t2 leave the log
                // and t3 stays.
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

            // With no starting token, the caller gets the whole log in a new list, so later
            // changes to the log do not alter it.
            if (startingToken == null) {
                tokenLogs = new LinkedList<ChangeTokenLog>();
                tokenLogs.addAll(changeTokenLogs);
                return tokenLogs;
            }

            // Otherwise this returns the entries whose cid is strictly greater than the starting
            // token's cid, newest first. For example, with cids [30, 20, 10] and a start at 20,
            // the result is [30]. It returns null, not an empty list, when nothing is newer.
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
        // Matching uses ChangeToken.equals, and only the first match is removed. Storage is
        // touched only when the token was found in memory.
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
            // Only the in-memory list is cleared. The resulting empty list makes
            // getLastChangeToken reload from storage, while the methods that reload only on null
            // keep working with the empty list.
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
        // Searches from the newest entry for the first one from the token's server, then drops
        // every older entry from memory and passes that entry's cid to truncateTokenLog(int). For
        // example, with the log [s2/50, s1/40, s2/30, s1/20] and a token from server 1, entries 30
        // and 20 are removed and 50 and 40 are kept. If the match is already the oldest entry, or
        // there is no match, nothing is removed.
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
            // The key set is copied under the read lock, so the returned unmodifiable set is a
            // snapshot that later locks and unlocks do not change.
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
        // On a node with a cluster definition, the lock goes through node.updateLock so that every
        // member applies it. A standalone server applies it directly. Both paths return only the
        // added lock.
        ModuleManager moduleManager =
            ((RepositoryManager)RepositoryManager.Provider.getInstance(new Object[0])).getModuleManager();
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
        // The encoded update must carry either an added lock, which is applied as a lock for its
        // owner, or at least one removed id. In the second case only the first removed id is
        // unlocked.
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
        // Both the resource and the user must exist at the current cid. An updateType of false
        // locks and true unlocks.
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

        // Locks are always taken in the order resourceLock, securityLock, lockStateLock, and
        // unlockResourceInternal uses the same order. Any new path that holds more than one of
        // them must keep this order, or two threads can deadlock.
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
            // The member must exist at the current cid and must have type 15.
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
                // Only resources of type 1 or 8 are scanned for child locks. getLockedChildren
                // throws before anything is written if another user holds a child lock. The child
                // locks this user already holds go into the update as removed locks, so the single
                // new lock on this resource replaces them.
                if (resource.type == 1 || resource.type == 8) {
                    lockedChildren = getLockedChildren(latestResourceState, user);
                }

                // Create LockState that will be saved to database.
                lockState = new LockState(resource.id, user.id, System.currentTimeMillis());
                // Create LockStateUpdate object and write data to the change log tables.
                LockStateUpdate lockUpdate = new LockStateUpdate(lockState, lockedChildren, comment);
                // saveLockStateUpdate takes lockStateLock's write lock again. That lock is
                // reentrant, so this thread does not block on itself.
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

        // With no lock of its own, the resource inherits the nearest locked ancestor's lock. The
        // climb stops at id 1, at a pid of 0 or less, or at a parent that cannot be resolved. The
        // recursion is as deep as the folder nesting, and the read lock is released before each
        // step up.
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
        // A locked child is recorded and not descended into. An unlocked child of type 8 or 1 is
        // searched recursively. Ownership is compared by member id, and a child locked by anyone
        // else raises 1900366 naming the child and its owner.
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

        // Storage is written first, so if writeLockStates throws, the in-memory map is left
        // unchanged. The added lock is put before the removals are applied, so an id present in
        // both ends up unlocked.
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

        // The change log is written only after lockStateLock is released, and only when loggable
        // is true and the config flag is set. The flag is read on every call, so a change to it
        // applies to the next save.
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
        // This uses the same routing as lockResource: the cluster node when a cluster definition
        // exists, otherwise a local unlock.
        ModuleManager moduleManager =
            ((RepositoryManager)RepositoryManager.Provider.getInstance(new Object[0])).getModuleManager();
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
        // Diffs the incoming map against the current one. Added means a new id. Updated means the
        // same id with an unequal lock. Removed means the id is absent from the incoming map.
        // Storage is updated only when at least one list is non-empty.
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
}
