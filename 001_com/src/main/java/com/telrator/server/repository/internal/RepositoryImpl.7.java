package com.telrator.server.repository.internal;
import com.telrator.common.api.Attribute;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.config.ConfigValue;
import com.telrator.common.logging.Logger;
import com.telrator.common.security.AuthorizationConstants;
import com.telrator.common.services.security.IdentityService;
import com.telrator.server.cluster.ClusterLog;
import com.telrator.server.repository.Domain;
import com.telrator.server.repository.Group;
import com.telrator.server.repository.LockState;
import com.telrator.server.repository.LockStateUpdate;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Repository;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.SQLTable;
import com.telrator.server.repository.User;
import com.telrator.server.security.PrivilegeEntry;
import com.telrator.server.security.PrivilegeTable;
import com.telrator.server.session.Session;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Repository implementation. Among other things it writes change-log entries for commits,
 * locks and group/user membership changes, logs cluster commit information and clears
 * deleted resources from the cache.
 */
public abstract class RepositoryImpl
    implements Repository, AuthorizationConstants
{

    protected ResourceCache resourceCache;
    protected AtomicInteger currentCid = new AtomicInteger();
    protected Logger changeLog;

    ConfigValue enablePrivilegeLogging = ConfigValue.get("/server/config/security/enablePrivilegeLogging");

    /**
     * Writes the changes of a committed transaction to the change log.
     * 
     * @param cs the commit state of the transaction
     * @param txn the content of the transaction
     * @param session the session that committed, or null
     * @param baseCid the cid the transaction was based on
     */
    public void writeChangeLogEntries(CommitState cs, TxnContent txn, Session session, int baseCid) {
        // The change log is set up on first use.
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
            // Snapshots just before (cid - 1) and at this commit. Names of members or domains
            // deleted by the commit can then still be resolved from the old one. Both connections
            // are closed in the finally block even if logging throws.
            oldConn = getConnection(true, cs.cid - 1);
            newConn = getConnection(true, cs.cid);
            String userName = getUserName(newConn, oldConn, cs.uid);

            logTransaction(userName, cs, txn, session);
            // Records the cid the transaction was based on, followed by the new cid.
            changeLog.info(baseCid + " " + cs.getCid());
            List privilegeCopy = null;
            if(txn.dirtyPrivileges != null){
                // The copy is sorted and then drained by logUpdatedResourceChanges, so
                // txn.dirtyPrivileges itself is left unchanged.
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
            
            
            // The flag is read on each commit. Privileges on resources that were not changed
            // themselves are logged only when it is on. Privileges on created or updated resources
            // are always logged with their resource.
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
    
    public void writeChangeLogEntriesForLocks(LockStateUpdate lockUpdate) {
        if(changeLog == null)
            initChangeLog();
        
        IdentityService is = (IdentityService) IdentityService.Provider.getInstance();
        int userId = is.getUserIdInContext();
        MemberState user = getMemberState(userId, -1, currentCid.get());
        String userName = user.name;
        ResourceState domain = getResourceState(user.domainId, currentCid.get());
        // If the domain is not in the current state, its numeric id stands in for the name, e.g.
        // "#42/name".
        if(domain == null)
            userName = "#" + user.domainId + "/" + user.name;
        else
            userName = domain.name + "/" + user.name;
        // SimpleDateFormat is not thread-safe, so a new instance is made on every call rather than
        // shared.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String changeTime = dateFormat.format(new Date(System.currentTimeMillis()));
        if(lockUpdate.getAddedLock() != null) {
            LockState addedLock = lockUpdate.getAddedLock();
            ResourceState lockedResource = getResourceState(addedLock.getResourceId(), currentCid.get());
            // The path is computed on demand from a short-lived connection and stored on the
            // cached state, so later log lines reuse it.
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
            // The comment is passed as {4} but left out of this pattern. It is written on its own
            // line below, and only when it is non-empty.
            String msg = "{0} {1} LOCKED {2} {3}";
            changeLog.info(MessageFormat.format(msg, params));
            if(lockUpdate.getComment() != null && lockUpdate.getComment().length() > 0) {
                changeLog.info("Comment: " + lockUpdate.getComment());
            }
            
            if(lockUpdate.getRemovedLocks() != null && lockUpdate.getRemovedLocks().size() > 0) {
                changeLog.info("The new lock replaced the following locks:");
                for(Integer resourceId : lockUpdate.getRemovedLocks()) {
                    ResourceState resource = getResourceState(resourceId, currentCid.get());
                    // The same on-demand path lookup as for the added lock, done once for each
                    // replaced lock.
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
            // Only the first removed lock is written for an unlock.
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
    
    protected void logTransaction(String userName, CommitState cs, TxnContent txn, Session session) {
        // A local formatter for the same thread-safety reason. The time written is the commit's
        // creation time, not the time of logging.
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

    // Orders privilege entries by resource id
    private static final Comparator c = new Comparator<PrivilegeEntry>()
    {
        public int compare(PrivilegeEntry o1, PrivilegeEntry o2) {
            PrivilegeEntry e1 = (PrivilegeEntry) o1;
            PrivilegeEntry e2 = (PrivilegeEntry) o2;
            int thisVal = e1.resId;
            int anotherVal = e2.resId;
            // Uses comparisons instead of subtraction, which could overflow for ids far apart,
            // e.g. Integer.MIN_VALUE - 1.
            return (thisVal < anotherVal ? -1 : (thisVal == anotherVal ? 0 : 1));
        }
    };

    protected void logUpdatedResourceChanges(RepositoryConnection oldConn, RepositoryConnection newConn, List<PrivilegeEntry> copy, String changeType, List<ResourceState> resourceStates) {
        // This is a reusable search probe. The comparator reads only resId, so the other fields
        // stay 0.
        PrivilegeEntry temp = new PrivilegeEntry(0,0,0,0,0);
        for(ResourceState rs : resourceStates) {
            StringBuilder s = new StringBuilder(changeType).append(' ');
            Object[] params = null;
            // Type 14 is logged as DOMAIN by name. Domains never get privilege lines, because line
            // 242 skips them.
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
                // The binary search only works because privilegeCopy was sorted with this same
                // comparator in writeChangeLogEntries. Only resId is compared, so a hit may land
                // on any one of several entries for the same resource.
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
                        // Logged entries are removed from the shared copy. An entry is written at
                        // most once across the CREATED and UPDATED passes, and later binary
                        // searches run on a shorter list.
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
        // "?/#" is the not-found marker from getUserName(int). An id that is neither a user nor a
        // group yields null, and the privilege line is then skipped.
        if(member == null || member.startsWith("?/#"))
            member = getGroupName(newConn, oldConn, memberId);
        return member != null && !member.startsWith("?/#") ? member : null;
    }

    protected void logPrivilegeChange(RepositoryConnection newConn, RepositoryConnection oldConn, PrivilegeEntry pe) {
        Metadata m = newConn.getResource(pe.resId);
        if(m != null) {
            // A colId of -1 means the privilege applies to the whole table. Otherwise the column's
            // metadata is reported instead.
            if(pe.colId != -1 && m instanceof SQLTable) {
                m = ((SQLTable)m).getColumnById(pe.colId);
            }
            String privString = getPrivilegeString(newConn, oldConn, pe.memberId, pe.priv);
            if(privString != null) {
                StringBuilder s = new StringBuilder();
                if(m.getType() == 14) {
                    s.append("DOMAIN ").append(singleQuote(m.getPath().toString()));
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
                // Group names carry their domain prefix, so this branch only fires for groups
                // whose domain name starts with "composite", e.g. domain id 11. Those get an
                // added/removed diff. Deleted groups, and groups in other domains, get the removal
                // summary from the old snapshot.
                if(!"DELETED".equals(changeType) && memberName.startsWith("composite")){
                    diff = getGroupDiff(newConn, oldConn, ms.id);
                } else {
                    diff = getGroupDeletes(newConn, oldConn, ms.id);
                }
            } else {
                memberType = "UNKNOWN";
                memberName = "#" + ms.domainId + "/#" + ms.id;
            }
            // With a diff the member type is the literal GROUP and {1} is unused. Without one, {3}
            // is left out, so a null diff never shows up as text.
            String msg = (diff == null ? "{0} {1} {2}" : "{0} GROUP {2} {3}");
            changeLog.info(MessageFormat.format(msg, changeType, memberType, singleQuote(memberName), diff));
        }
    }

    protected String singleQuote(Object o) {
        // Null becomes '' so a missing path or name still produces a well-formed line.
        if(o == null) {
            return "''";
        }
        return "'" + o.toString() + "'";
    }
    
    protected String getUserName(RepositoryConnection newConn, RepositoryConnection oldConn, MemberState ms){
        String domain = null;
        // Domain ids 11 and 12 map to fixed names without a lookup. Other ids are looked up in the
        // new snapshot first, then in the old one.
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
            // Without a domain the "(uid)" suffix is omitted, e.g. "#7/name" instead of "dom/name
            // (42)".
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
        // The group is looked up only in the old snapshot, because a deleted group is gone from
        // the new one. If it is absent there too, no diff is written.
        Group oldGroup = (Group)oldConn.getGroup(uid);
        if(oldGroup == null) {
            return null;
        }
        List<User> members = (List<User>)oldGroup.getMembers();
        
        StringBuilder s = new StringBuilder("Removed ");
        for(User u : members) {
            // Each former member is tagged "deleted" if the user no longer exists, "failure" if
            // the user still lists this group, and "success" otherwise.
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
        Group newGroup = (Group)newConn.getGroup(uid);
        Group oldGroup = (Group)oldConn.getGroup(uid);
        List<MemberImpl> u1 = (List<MemberImpl>) newGroup.getMembers();
        // A group created by this commit has no old state. The empty list makes every current
        // member count as new.
        List<MemberImpl> u2 = oldGroup != null ? (List<MemberImpl>) oldGroup.getMembers() : Collections.EMPTY_LIST;
        List<MemberState> n1 = new ArrayList<MemberState>();
        List<MemberState> n2 = new ArrayList<MemberState>();
        
        List<MemberImpl> temp = new ArrayList<MemberImpl>(u1);
        // The set difference relies on MemberImpl equality between the two snapshots.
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
        User newUser = (User)newConn.getUser(uid);
        User oldUser = (User)oldConn.getUser(uid);
        List<Group> u1 = newUser.getMemberGroups();
        // A user created by this commit has no old state, so all of its groups count as new.
        List<Group> u2 = oldUser != null ? (List<Group>) oldUser.getMemberGroups() : Collections.EMPTY_LIST;
        List<GroupImpl> n1 = new ArrayList<GroupImpl>();
        List<GroupImpl> n2 = new ArrayList<GroupImpl>();
        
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
        // Null lists mean no change of that kind and add nothing to the message.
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
        // Null or empty lists return without touching the cache.
        if(txn.deletedResources == null || txn.deletedResources.isEmpty())
            return;
        // The ids are collected in list order, one slot per deleted resource.
        int[] array = new int[txn.deletedResources.size()];
        int i = 0;
        for(Iterator it2 = txn.deletedResources.iterator(); it2.hasNext(); ) {
            ResourceState rs = (ResourceState)it2.next();
            array[i++] = rs.id;
        }
        resourceCache.removeDeletedResources(array);

    }

}
