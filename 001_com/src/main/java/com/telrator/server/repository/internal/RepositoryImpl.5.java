package com.telrator.server.repository.internal;

import com.telrator.common.logging.Logger;
import com.telrator.common.security.AuthorizationConstants;
import com.telrator.data.RecordDataType;
import com.telrator.server.api.core.Archive;
import com.telrator.server.repository.Repository;
import com.telrator.server.repository.RepositoryException;
import com.telrator.server.security.CisIdentity;
import com.telrator.server.security.PrivilegeEntry;
import com.telrator.server.security.PrivilegeTable;
import com.telrator.server.session.SessionTlv;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class RepositoryImpl implements Repository, AuthorizationConstants {
    private static final Logger logger = Logger.getLogger(RepositoryImpl.class);

    protected MemberCidCache               memberCidCache;
    protected MemberCache                  memberCache;
    protected CidCache                     resourceCidCache;
    protected ResourceCache                resourceCache;
    protected PrivilegeTableCache          privTableCache;


    /**
     * Builds the transaction content from this connection's caches. This has side effects:
     * prepareForCommit is called on every resource. In full mode privilege tables are also marked
     * dirty or given a new resource CID, and tables of vanished resources are dropped from the
     * connection.
     */
    private static TxnContent getTxnContent(RepositoryConnectionImpl repoConn, int commitCid, boolean full) {
        TxnContent txn = new TxnContent(commitCid);

        // Make a list of all new and modified resource states
        // including creating the new "create" and "delete" resource lists.
        // Check for null column and parameter names while looping through as well.
        Iterator it = repoConn.resourceCache.iterator();
        while(it.hasNext()) {
            MetadataImpl mi = (MetadataImpl)it.next();
            mi.prepareForCommit();
            switch(mi.getType()) {
                // Types 5 and 7 are only checked for empty names, and only while not deleted. Like
                // types 6 and 17, they never reach any of the resource lists.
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
                // A CID of 0 means the state was never committed. Created takes precedence over
                // deleted, so a state created and deleted in the same transaction is listed only
                // as created.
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

        // A non-full transaction stops here. It then has no changed groups, privileges, column map
        // or config attributes, and its resources are not sorted.
        if (!full) return txn;

        // Collect the groups changed by the dirty and the mutable members.
        if (txn.dirtyMembers != null) {
            txn.changedGroups = getChangedGroups(repoConn, txn.dirtyMembers);
        }
        if (txn.mutableMembers != null) {
            List changed = getChangedGroups(repoConn, txn.mutableMembers);
            // If either list is null, the non-null one is kept. Otherwise the mutable members'
            // groups are appended to the list built from the dirty members.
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
                // Tables whose resource is not loaded here, or is loaded but not dirty, are also
                // listed separately.
                if (res == null || !res.isDirtyInternal()) {
                    if (txn.dirtyPrivilegesOnNonDirtyResources == null) txn.dirtyPrivilegesOnNonDirtyResources = new ArrayList<>();
                    txn.dirtyPrivilegesOnNonDirtyResources.add(privTable);
                }

                // mi is set only when the resource was not in the connection cache, so columns are
                // pre-filled only for such tables. Every column gets FALSE first; the
                // column-privilege loop below then overwrites it with TRUE, so the FALSE puts must
                // stay first.
                if ((mi != null) && (mi.getType() == 2)) {
                    // Pre-insert a false entry for every column of the table.
                    TableImpl ti = (TableImpl)mi;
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
     * Publishes a committed transaction. The order is: stamp the connection's states, refresh
     * parents, append the CID lists, write to the shared caches, then clean out old entries.
     */
    private void updateCache(RepositoryConnectionImpl repoConn, TxnContent txn) {
        int i;

        // Stamp the commit CID on the connection's resource states;
        // dirty ones also get their path cached.
        Iterator it = repoConn.resourceCache.iterator();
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
                        // The commit CID is stamped here, before the parent update and the CID
                        // list append below. Both of those read rs.cid, so moving this later would
                        // record the old CID, or 0 for created states.
                        rs.cid             = txn.cid;
                        rs.cachedPath      = mi.getPathInternal();
                        rs.cachedPathCid   = txn.cid;
                    }
                    // Every collected state held by this connection, dirty or not, becomes current
                    // as of the commit CID.
                    rs.lowReferenceCid  = txn.cid;
                    rs.highReferenceCid = txn.cid;
                }
            }

        }

        // Loop through the dirty resources and update the parent.
        if (txn.dirtyResources!=null) {
            it = txn.dirtyResources.iterator();
            while (it.hasNext()) {
                ResourceState rs = (ResourceState)it.next();
                // Deleted states skip both the parent update and reset.
                if (rs.deleted) continue;
    
                // Update the parent state so that any child information
                // is up to date in the cache.
                MetadataImpl pmi = repoConn.resourceCache.read(rs.pid);
                if (pmi != null) {
                    // The parent, if held by this connection, records the child's new CID, name
                    // and type.
                    pmi.state.updateChildReferenceCid(rs.id, rs.cid, rs.name, rs.type, rs.subtype);
                }
    
                rs.reset();
            }
        }

        // Stamp the commit CID on the connection's member states.
        it = null;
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
            it = txn.dirtyMembers.iterator();
            while (it.hasNext()) {
                MemberState ms = (MemberState)it.next();
                if (ms.deleted) continue;
                if (ms.parentGroupIds == null) continue;
                for (i = 0; i < ms.parentGroupIds.size(); i++) {
                    int id = ms.parentGroupIds.getAt(i);
                    MemberImpl pmi = repoConn.memberCache.read(id);
                    if (pmi != null) {
                        // Each parent group held by this connection records the member's new CID;
                        // groups not held here are skipped.
                        pmi.state.updateChildReferenceCid(ms.id, ms.cid, ms.name, ms.type, ms.domainId);
                    }
                }
            }
        }

        // Stamp the commit CID on the connection's privilege tables.
        if (repoConn.privTableCache!=null) {
            it = repoConn.privTableCache.iterator();
            while (it.hasNext()) {
                PrivilegeTable privTable = (PrivilegeTable)it.next();
                privTable.setHighReferenceCid(txn.cid);
                privTable.setLowReferenceCid(txn.cid);
            }
        }


        // Add the commit CID of every dirty resource to the CID cache.
        int resCount = txn.dirtyResources == null ? 0 : txn.dirtyResources.size();
        int memCount = txn.dirtyMembers == null ? 0 : txn.dirtyMembers.size();
        // Sized for the larger of the two counts because the list is cleared and reused for the
        // member ids below.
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
            while (it.hasNext()) {
                ResourceState rs = (ResourceState)it.next();
                // A resource's CID list grows by one entry per commit. For example, [3, 7]
                // committed at CID 9 becomes [3, 7, 9]; with no entry it becomes [9].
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
    
                // Deleted resources still get the commit CID appended, but only non-deleted states
                // are written back below.
                resourceCidCache.write(rs.id, newcids);
            }

            // Write the non-deleted dirty states into the shared resource cache.
            it = txn.dirtyResources.iterator();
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
                cids = (int[])memberCidCache.read(ms.domainId, ms.name, ms.type);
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
        lowConnCid = Math.min(lowConnCid, getLowestVisibleCid());
        it = resourceCache.getCache().values().iterator();
        while (it.hasNext()) {
            Object o = it.next();
            // Entries may be soft references. A cleared one yields null, which matches neither
            // branch, so it is left in the map.
            if (o instanceof SoftReference) {
                o = ((SoftReference)o).get();
            }
            if (o instanceof ResourceState) {
                ResourceState rs = (ResourceState)o;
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
                    // Every element of a resource list is taken as a soft reference. Cleared
                    // elements are skipped, not removed.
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
                // A bucket emptied by the removals is dropped from the map.
                if (list.size()==0) {
                    it.remove();
                }
            }
        }
        // The shared member cache is cleaned only when this connection has a member cache. The
        // same applies to the privilege table cache below.
        if (repoConn.memberCache!=null) {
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
                        // The member and privilege caches keep their size as a plain counter,
                        // lowered by one per removed entry. The resource cache uses decrementSize
                        // instead.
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
        if (repoConn.privTableCache!=null) {
            it = privTableCache.getCache().values().iterator();
            while (it.hasNext()) {
                Object o = it.next();
                if (o instanceof PrivilegeTable) {
                    PrivilegeTable pt = (PrivilegeTable)o;
                    // Tables held by this connection were already stamped with the commit CID
                    // above, so they are left alone.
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
     * Moves the table to the commit CID only when this connection holds its resource and that
     * resource is dirty.
     */
    private static void updatePrivilegeTableResourceCid(RepositoryConnectionImpl repoConn, TxnContent txn, PrivilegeTable privTable) {
        MetadataImpl res = repoConn.resourceCache.read(privTable.getResourceId());
        if (res!=null && res.isDirtyInternal()) {
            privTable.setResourceCid(txn.cid);
        }
    }

    /**
     * Writes the transaction to the store. Transactions over 1000 dirty resources, over 1000 dirty
     * members, or over 10000 privileges get the full space check.
     */
    private void updateDatabase(TxnContent txn) {

        // Check first for running out of space; large transactions get the full check.
        if ( (txn.dirtyResources  !=null && txn.dirtyResources.size()>1000) ||
             (txn.dirtyMembers    !=null && txn.dirtyMembers.size()  >1000) ||
             (txn.dirtyPrivileges !=null && txn.dirtyPrivileges.size()>10000)) checkSpace(true);
        else {
            checkSpace(false);
            
        }

        if (txn.dirtyResources != null) {
            // Must run before the insert so the stored attributes carry the modification fields.
            updateResourceModifiedTimestamp(txn.dirtyResources);
            insertResourceStates(txn.dirtyResources);
        }

        if (txn.dirtyMembers != null) {
            insertMemberStates(txn.dirtyMembers);
        }

        if (txn.dirtyMembers != null) {
            insertGroupMembers(txn.cid, txn.dirtyMembers);
        }

        // Group memberships are written for both dirty and mutable members.
        if (txn.mutableMembers != null) {
            insertGroupMembers(txn.cid, txn.mutableMembers);
        }

        if (txn.dirtyPrivileges != null) {
            insertPrivileges(txn.cid, txn.dirtyPrivileges);
        }

    }

    /**
     * Nothing is changed while a backup, import or cluster archive is applied, when no identity is
     * on the thread, or when its user or domain is null. All states in one call share one
     * timestamp. Null states or null attribute maps are skipped.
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
     * A null or empty name fails the commit. Subtype 5 reports 1900005 and every other subtype
     * 1900006, both with the parent's path.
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
     * Members are checked before resources. If the member check throws, the resource check never
     * runs.
     */
    protected void checkForConcurrentModifications(RepositoryConnectionImpl repoConn, TxnContent txn) {

        // Check the members first, then the resources.
        checkForConcurrentMemberModifications(repoConn, txn);

        checkForConcurrentResourceModifications(repoConn, txn);

    }
}
