package com.telrator.server.repository.internal;
import com.telrator.common.ProfileTime;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.TypeSubtypePair;
import com.telrator.common.security.AuthorizationConstants;
import com.telrator.server.cluster.ChangeToken;
import com.telrator.server.cluster.ClusterException;
import com.telrator.server.cluster.ServerNode;
import com.telrator.server.module.ModuleManager;
import com.telrator.server.repository.Repository;
import com.telrator.server.repository.RepositoryChangeListener;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryException;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Sequence;
import com.telrator.server.request.ServerProfile;
import com.telrator.server.security.PrivilegeTable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class RepositoryImpl implements Repository, AuthorizationConstants {

    private static final Logger logger = Logger.getLogger(RepositoryImpl.class);

    // committed resource cids, maps a resource id to an array of cids at which
    // the resource was changed
    protected CidCache resourceCidCache;

    // resource cache
    protected ResourceCache resourceCache;

    // database transaction states, maps a cid to commit state
    protected CommitCache commitCache;

    // member cids cache, maps a member id to all cids at which the member was
    // changed
    protected MemberCidCache memberCidCache;

    // member cache
    protected MemberCache memberCache;

    protected PrivilegeTableCache privTableCache;

    // all active connections
    protected ConcurrentMap<RepositoryConnection, Integer> connections;

    // sequence generated for commit cids
    protected Sequence cidSequence;

    // sequence generated for member ids
    protected Sequence memberIdSequence;

    // sequence for generating resource and privilege ids
    protected Sequence idSequence;

    // current commit cid
    protected AtomicInteger currentCid = new AtomicInteger();

    // read/write locks
    protected ReentrantReadWriteLock securityLock, resourceLock, listenersLock;

    // change log
    protected Logger changeLog;

    /**
     * A registered change listener together with its filter.
     */
    static class ChangeListenerEntry extends FilterSpecification {
        /**
         * Notified by fireChangeEvents only for the event bits and type/subtype pairs of the
         * inherited filter.
         */
        RepositoryChangeListener listener;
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
        // These arrays are allocated once and reused for every listener. matches is reset per
        // listener, and only the first matches slots are copied out before delivery.
        short[] events = new short[eventCount];
        int[] ids = new int[eventCount];
        int matches = 0;

        List listeners = null;
        listenersLock.readLock().lock();
        try {
            // The listener set is copied under the read lock, and delivery then runs on the copy
            // without holding the lock. Listeners can register or unregister while events are
            // delivered without disturbing this loop, and a slow listener never blocks them.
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

            // resource created
            if ((cle.events & 1) > 0 && txn.createdResources != null) {
                Iterator createdResIt = txn.createdResources.iterator();
                while (createdResIt.hasNext()) {
                    ResourceState rs = (ResourceState)createdResIt.next();
                    // Resources of type 11 never produce created, updated or deleted events, here
                    // or in generateEvents.
                    if (rs.type == 11)
                        continue;
                    for (TypeSubtypePair typeSubtype : cle.typeSubtypes) {
                        // A filter type of 32000 matches any resource type and a filter subtype of
                        // 32100 matches any subtype. Otherwise both must equal the resource's
                        // values.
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
                        // For members, a filter type of 32000 or 32003 matches any member type.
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
                    // The resource is read through the after connection, so its type and subtype
                    // are matched as of after the commit.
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
                // Exceptions from one listener are logged and do not stop delivery to the
                // remaining listeners. The elapsed time is recorded under the listener's name
                // either way.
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
        final ModuleManager moduleManager = ((RepositoryManager) RepositoryManager.Provider.getInstance(new Object[0])).getModuleManager();
        final ServerNode node = moduleManager.getClusterManager().getServerNode();
        // A node without a cluster definition is treated as no cluster, and null is returned.
        if (node != null && node.getClusterDefinition() != null) {
            if (acquireGlobalLock) {
                try {
                    // The global lock is taken only on request. A cluster failure is rethrown as a
                    // RepositoryException with code 2900014.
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
            // Objects other than resource and member states are left untouched.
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

        // Fill order: resources created (1), updated (2), deleted (4), then members created (8),
        // updated (16), deleted (32), then changed groups as 16, then privilege-only changes as
        // 128 keyed by resource id.
        int index = 0;
        if (createdResources != null) {
            Iterator it = createdResources.iterator();
            // Every loop also stops once index reaches events.length. Entries past the array size
            // are dropped rather than overflowing, and later lists may contribute nothing.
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
            // Groups the member left, meaning they are in the old ids but not in the new ones.
            // Together with the next loop this covers the symmetric difference of the old and new
            // parent group ids.
            for (int i=0; i < ms.oldParentGroupIds.size(); i++) {
                int id = ms.oldParentGroupIds.getAt(i);
                if (!ms.parentGroupIds.contains(id)) {
                    MemberImpl parentGroup = repoConn.getMemberInternal(id, repoConn.getCid());
                    // Groups that cannot be found at the connection's cid are skipped. A group
                    // state is added at most once even when several members changed it.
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

        // null rather than an empty list when no parent group changed.
        return changedGroups;
    }


    public int generateId() {
        // The long from the id sequence is narrowed to int.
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
        // The sequence yields longs but cids are ints. A value above Integer.MAX_VALUE would wrap
        // to a negative cid on the cast, so commits stop here instead.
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

        // Only ids missing under the read lock are fetched, all in one call while holding the
        // write lock. The result map holds just the ids found in the cache or returned by the
        // fetch.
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
            // For a miss, binarySearch returns -(insertion point) - 1, so -i - 2 is the index of
            // the last cid below referenceCid. With cids {5, 9, 14} and referenceCid 12 the search
            // gives -3, and i becomes 1, returning 9. With referenceCid 3 the search gives -1 and
            // i becomes -1, so the result is -1. This only holds if the cached cid array is sorted
            // ascending.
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
                // Missing member ids are fetched in one batch and cached. Ids already cached keep
                // the arrays read under the read lock.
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
            // Same lookup as findResourceCid: -i - 2 turns a miss into the index of the nearest
            // lower cid. It yields -1 when referenceCid is below every cid the member has.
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
            // Same nearest-lower-cid rule as the id based lookup, applied to the cids cached under
            // the domainId/name/subtype key.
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
                    // A null commit state is not cached, so an unknown cid is fetched again on
                    // every call.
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
        // The read lock is held during the fetch so it does not interleave with cache writes done
        // under the write lock.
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
        // Starting from the current cid means the result never exceeds it. With no open
        // connections it is the current cid itself.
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
            // The given connection is ignored, so its own cid cannot hold the lowest visible cid
            // down.
            if (conn != repoConn)
                lowCid = Math.min(lowCid, conn.getCid());
        }
        return lowCid;
    }

    /**
     * Flushes all internal caches. Should only be invoked internally.
     */
    private void flushCachesInternal() {

        // The change log is created on first use, so a flush can run before anything else has
        // initialized it.
        if (changeLog == null)
            initChangeLog();

        changeLog.info("flushing cache");

        // Flushed while the caller holds both write locks, so no reader sees some caches flushed
        // and others not.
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
        // The write lock keeps readers away from commitCache while the last commit's state is
        // rolled back and rewritten.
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
            }

            // mark the rollback in the db
            cs.status = 3;
            updateCommitState(cs);
            commitCache.write(cs);
        } finally {
            resourceLock.writeLock().unlock();
        }
    }

}
