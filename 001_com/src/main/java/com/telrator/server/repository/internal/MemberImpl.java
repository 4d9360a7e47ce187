/*
 * Implements one object that serves as both a user and a group, wrapping a MemberState that holds
 * its identity, links and settings. Reads use a state that may be shared, until the first change.
 * setDirty then clones the state into a mutable copy and registers this object in the connection's
 * member cache. checkDeletedOrClosed, which most accessors call first, lets other instances with
 * the same id adopt that cached mutable state. Group links are kept on both sides: a child map
 * keyed by domain, name and type on the group, and parent group ids on the member. Inherited
 * rights come from walking parent groups recursively, cached against the repository's last
 * membership-change cid.
 */
package com.telrator.server.repository.internal;

import com.telrator.common.IntArray;
import com.telrator.common.Sizeof;
import com.telrator.common.logging.Logger;
import com.telrator.common.security.EncryptedString;
import com.telrator.data.internal.MemorySizeInfo;
import com.telrator.server.cluster.ChangeToken;
import com.telrator.server.repository.Domain;
import com.telrator.server.repository.Group;
import com.telrator.server.repository.Member;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryException;
import com.telrator.server.repository.User;
import com.telrator.server.security.services.AuthenticationLockoutService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemberImpl 
implements User, Group, Sizeof
{
    private static final Logger logger = Logger.getLogger( MemberImpl.class );

    /**
     * State of this Member.
     */
    protected MemberState state;

    /**
     * The repository connection.  The member may have been retrieved
     * from another connection.  This is the connection to which the
     * member is affiliated and may also need persisted.
     */
    protected RepositoryConnectionImpl connection;
    
    // CONSTRUCTOR
    //////////////
    public MemberImpl( RepositoryConnectionImpl connection, MemberState state ) {
        // Works on a clone of the passed state, not on the object the caller holds.
        this.state = (MemberState) state.clone();
        this.connection = connection;
    }
    /**
     * Attaches a clone of another member's state to a possibly different connection.
     */
    public MemberImpl( RepositoryConnectionImpl repoConn, MemberImpl member ) {
        this.state = (MemberState) member.state.clone();
        this.connection = repoConn;
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public int sizeof( IdentityHashMap ih ) {
        // The identity map records objects already counted during one size walk, so an instance
        // reached twice adds 0 the second time; a null map turns that check off.
        if(ih!=null && ih.put(this,Integer.valueOf(1))!=null) {
            return 0;
        }
        int size = 0;
        // Total is the object header, one reference for state plus the state's own size, and one
        // more reference for connection; the connection object itself is not walked.
        size += MemorySizeInfo.getMemorySize("Size.ObjectSize");
        size += MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize");
        // members
        if (this.state!=null) {
            size += this.state.sizeof(ih);
        }
        size += MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize");
        return size;
    }

    ////////////////////
    // GROUP INTERFACE
    ////////////////////

    @Override
    public boolean containsMember( Member member ) {
        checkDeletedOrClosed();
        // Membership is read from the other member's parent id list, not from this group's child
        // map, so the argument must be a MemberImpl; the internal getter creates an empty list if
        // none exists.
        IntArray groupIds = ((MemberImpl)member).getMemberGroupIdsInternal();
        if(groupIds!=null) {
            return groupIds.contains( state.id );
        }
        return false;
    }

    //////////////////////
    // SPECIFIC USER INTERFACE
    //////////////////////

    @Override
    public User getUser( String domainName, String name ) {
        checkDeletedOrClosed();
        Domain domain = connection.getDomain( domainName );
        if (domain==null) {
            return null;
        }
        if (state.childMembers!=null) {
            // The key uses the same domain id, name and type layout that acceptMember stores, with
            // type 15 as the user type; an unknown domain or no children gives null.
            IdCidPair idCid = state.childMembers.get(new IdNameTypeTriple(domain.getId(),name,(short) 15));
            if (idCid!=null) {
                // The child map keeps only id and cid, so the member object is loaded through the
                // connection.
                return (User) connection.getMemberInternal( idCid.id, idCid.cid );
            }
        }
        return null;
    }

    /**
     * Collects the id/cid pairs of type-15 children and loads them in one connection call; with no
     * children it returns the shared immutable empty list, so callers must not add to the result.
     */
    @Override
    public List getUsers() {
        checkDeletedOrClosed();
        if (state.childMembers==null) {
            return Collections.EMPTY_LIST;
        } else {
            List idCids = new ArrayList(state.childMembers.size());
            for(Iterator it=state.childMembers.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                IdNameTypeTriple key = (IdNameTypeTriple) entry.getKey();
                if (key.type==15) {
                    idCids.add(entry.getValue());
                }
            }
            return connection.getMembersInternal( idCids );
        }
    }

    @Override
    public List getUserNames() {
        checkDeletedOrClosed();
        if (state.childMembers==null) {
            return Collections.EMPTY_LIST;
        } else {
            List names = new ArrayList(state.childMembers.size());
            for(Iterator it=state.childMembers.keySet().iterator(); it.hasNext();) {
                IdNameTypeTriple key = (IdNameTypeTriple) it.next();
                if (key.type==15) {
                    names.add(key.name);
                }
            }
            return names;
        }
    }

    //////////////////////
    // SPECIFC GROUP INTERFACE
    //////////////////////

    @Override
    public Group getGroup( String domainName, String name ) {
        checkDeletedOrClosed();
        Domain domain = connection.getDomain( domainName );
        if (domain==null) {
            return null;
        }
        if (state.childMembers!=null) {
            // Same lookup as getUser, but with type 16, the type isGroup treats as a group.
            IdCidPair idCid = state.childMembers.get(new IdNameTypeTriple(domain.getId(),name,(short) 16));
            if (idCid!=null) {
                return (Group) connection.getMemberInternal( idCid.id, idCid.cid );
            }
        }
        return null;
    }

    /**
     * Same as getUsers, filtered to type 16 instead of 15.
     */
    @Override
    public List getGroups() {
        checkDeletedOrClosed();
        if (state.childMembers==null) {
            return Collections.EMPTY_LIST;
        } else {
            List idCids = new ArrayList(state.childMembers.size());
            for(Iterator it=state.childMembers.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                IdNameTypeTriple key = (IdNameTypeTriple) entry.getKey();
                if (key.type==16) {
                    idCids.add(entry.getValue());
                }
            }
            return connection.getMembersInternal( idCids );
        }
    }

    @Override
    public List getGroupNames() {
        checkDeletedOrClosed();
        if (state.childMembers==null) {
            return Collections.EMPTY_LIST;
        } else {
            List names = new ArrayList(state.childMembers.size());
            for(Iterator it=state.childMembers.keySet().iterator(); it.hasNext();) {
                IdNameTypeTriple key = (IdNameTypeTriple) it.next();
                if (key.type==16) {
                    names.add(key.name);
                }
            }
            return names;
        }
    }

    /**
     * Returns children of every type, passing the map's values view straight to the connection.
     */
    @Override
    public List getMembers() {
        checkDeletedOrClosed();
        if (state.childMembers==null) {
            return Collections.EMPTY_LIST;
        } else {
            return connection.getMembersInternal( state.childMembers.values() );
        }
    }

    ///////////////////////
    // MEMBER INTERFACE
	///////////////////////

    @Override
    public String getAnnotation() {
        checkDeletedOrClosed();
        return state.annotation;
    }

    @Override
    public void setAnnotation( String annotation ) {
        checkDeletedOrClosed();
        checkReadOnly();
        // An unchanged value returns before the length check and before setDirty, so a no-op set
        // never makes the member mutable; text over 65535 characters is rejected before any state
        // changes.
        if(annotation==null ? state.annotation==null : annotation.equals( state.annotation )) {
            return;
        }
        if (annotation!=null && annotation.length()>65535) {
            throw new RepositoryException( 1900103 );
        }
        setDirty();
        state.annotation = annotation;
    }

    @Override
    public int getId() {
        return state.id;
    }

    /**
     * equals and hashCode both use the id, so changing it while this object sits in a hash-based
     * collection breaks later lookups there.
     */
    public void setId(int id) {
        checkDeletedOrClosed();
        checkReadOnly();
        if(state.id==id) {
            return;
        }
        setDirty();
        state.id = id;
    }

    @Override
    public String getName() {
        checkDeletedOrClosed();
        return state.name;
    }

    @Override
    public void setName(String name) {
        checkDeletedOrClosed();
        checkReadOnly();

        // Null and names over 255 characters are rejected before the equality check; an unchanged
        // name then returns without marking dirty.
        if (name==null) {
            throw new RepositoryException( 1900110 );
        }
        if (name.length()>255) {
            throw new RepositoryException( 1900101 );
        }
        if(name.equals( state.name )) {
            return;
        }
        // Check to see if the new name conflicts with another object having the same type in the same domain, which is not allowed.
        if (connection.getMember(state.domainId,name,state.type) != null) {
            Domain d = connection.getDomain(state.domainId);
            if (state.type == 15) {
                throw new RepositoryException( 1900112, name, d.getName() );
            } else {
                throw new RepositoryException( 1900113, name, d.getName() );
            }
        }

        setDirty();
        state.name = name;
    }

    @Override
    public int getDomainId() {
        checkDeletedOrClosed();
        return this.state.domainId;
    }

    //////////////////////////
    // MEMBER INTERFACE ADDITIONS
    //////////////////////////

    @Override
    public int getCid() {
        checkDeletedOrClosed();
        return state.cid;
    }
    
    public void setCid(int cid) {
        checkDeletedOrClosed();
        checkReadOnly();
        if (state.cid == cid) {
            return;
        }
        setDirty();
        state.cid = cid;
    }

    //////////////////////////
    // INTERNAL MEMBER METHODS
    //////////////////////////

    public void deleteInternal() {
        // Skips the access and read-only checks of delete; setDirty runs first, making this member
        // mutable and registered in the member cache before any link changes.
        if (state.deleted) {
            return;
        }
        setDirty();

        // Unlink from each group list of the member.
        List groupList = getMemberGroups();
        for(Iterator it=groupList.iterator(); it.hasNext();) {
            // Each parent group drops this member from its child map and removes its own id from
            // this member's parent ids.
            MemberImpl group = (MemberImpl) it.next();
            if (group!=null) {
                group.removeMemberInternal( this );
            }
        }

        // Unlink from each member of the group list.
        if (state.type==16) {
            List memberList = getMembers();
            for(Iterator it=memberList.iterator(); it.hasNext();) {
                MemberImpl member = (MemberImpl) it.next();
                if (member!=null) {
                    removeMemberInternal( member );
                }
            }
        }
        state.deleted = true;
        if (state.cid==0) {
            // If this member was not persisted,
            // then it needs flagged so any other repository connection can evict it from cache.
            connection.memberCache.markDeleted( state.id );
        }
    }

    @Override
    public void delete() {
        checkDeletedOrClosed();
        checkReadOnly();
        deleteInternal();
    }

    //////////////////////////
    // CORE MEMBER STATE METHODS
    //////////////////////////

    @Override
    public boolean isReadOnly() {
        checkDeletedOrClosed();
        return connection.isReadOnly();
    }

    @Override
    public boolean isDeleted() {
        // Has no deleted/closed check, so it can be asked of a deleted member without throwing.
        return state.deleted;
    }

    public boolean isCreated() {
        return state.created;
    }

    /**
     * Requires a writable connection; setMutableInternal skips that check for internal callers
     * such as removeMemberInternal.
     */
    public void setMutable() {
        checkReadOnly();
        setMutableInternal();
    }
    void setMutableInternal() {
        // Switch to mutable if not already.
        if (state.mutable) {
            return;
        }
        // To protect against any modifications from the persistent world, we must
        // copy our current member state into a mutable state and add our mutable state to the writeMembers
        // cache.
        state = (MemberState)state.clone();
        if (state.parentGroupIds==null) {
            state.parentGroupIds=new IntArray();
        }
        state.oldParentGroupIds = new IntArray(state.parentGroupIds);
        connection.memberCache.write(this);
        state.mutable = true;
        // Clearing the cached inherited rights and their cid forces getInheritedRights to
        // recompute.
        state.inheritedRights = 0;
        state.inheritedRightsCid = 0;
    }

    @Override
    public void setDirty() {
        checkReadOnly();
        setDirtyInternal();
    }

    /**
     * Dirty implies mutable: the first call switches to a mutable copy, and later calls return at
     * once.
     */
    void setDirtyInternal() {
        // Switch to dirty if not already.
        if (state.dirty) {
            return;
        }
        setMutableInternal();
        state.dirty = true;
    }
    
    @Override
    public boolean isDirty() {
        checkDeletedOrClosed();
        return state.dirty;
    }

    /**
     * Besides guarding, this can swap this.state. On a writable connection, an immutable state is
     * replaced by the state object of the cached mutable member with the same id. The object is
     * assigned, not copied, so edits made through either instance are seen by both.
     */
    protected void checkDeletedOrClosed() {
        if (state.deleted) {
            throw new IllegalStateException("The member has been deleted. id="+state.id+" cid="+state.cid+" name="+state.name);
        }
        // Also verify that the connection hasn't been closed yet
        if (connection.isClosed()) {
            if (logger.isDebug()) {
                logger.debug("["+connection.getConnectionId()+"] The repository connection is closed.");
            }
            throw new IllegalStateException("The repository connection is closed. id="+state.id+" cid="+state.cid+" name="+state.name);
        }
        
        // If not editing, then we need to check if there is a more recent member state; that is, see if there is a mutable state.
        if (!connection.isReadOnly() && !state.mutable) {
            MemberImpl m = connection.memberCache.read(state.id);
            if (m==null) {
                // Mutable member is no longer in cache.
                // Just return, since this shared state is probably fine.
                return;
            }
            this.state = m.state;
        }
    }

    protected void checkReadOnly() {
        if (connection.isReadOnly()) {
            throw new IllegalStateException("The repository connection is read only. id="+state.id+" cid="+state.cid+" name="+state.name);
        }
    }

    /**
     * Returns the repository connection which was last affiliated with this object.
     */
    @Override
    public RepositoryConnection getConnection() {
        checkDeletedOrClosed();
        return this.connection;
    }

    /**
     * Reassigns the connection with no checks and leaves the state untouched.
     */
    public void setConnection(RepositoryConnectionImpl conn) {
        this.connection = conn;
    }

    @Override
    public short getType() {
        checkDeletedOrClosed();
        return state.type;
    }

    //////////////////////////
    // USER INTERFACE IMPLEMENTATION
    //////////////////////////

    @Override
    public EncryptedString getPassword() {
        checkDeletedOrClosed();
        return state.password;
    }

    @Override
    public void setPassword(EncryptedString password) {
        checkDeletedOrClosed();
        checkReadOnly();
        if(password==null ? state.password==null : password.equals( state.password )) {
            return;
        }
        if (password!=null && password.length()>255) {
            throw new RepositoryException( 1900114 );
        }
        setDirty();
        state.password = password;
    }

    @Override
    public boolean isLocked() {
        // True if the stored flag is set or the lockout service reports an implicit lock; no
        // deleted/closed check is made.
        return state.locked || AuthenticationLockoutService.isUserImplicitlyLocked(this);
    }

    @Override
    public void setLocked(boolean locked) {
        // Skips checkDeletedOrClosed, though setDirty still demands a writable connection; any
        // change, lock or unlock, calls markUserUnlocked with this id and false.
        if(locked != state.locked) {
            setDirty();
            state.locked = locked;
            AuthenticationLockoutService.markUserUnlocked(getId(), false);
        }
    }

    //////////////////////////
    // GROUP INTERFACE IMPLEMENTATION
    //////////////////////////

    @Override
    public Domain getDomain() {
        // Goes through getConnection, so the deleted/closed check and the state swap happen here
        // too.
        return getConnection().getDomain(getDomainId());
    }

    @Override
    public void acceptMember( Member member ) {
        checkDeletedOrClosed();
        checkReadOnly();
        // A member from another domain is rejected unless this group's domain id is 11.
        if (member.getDomainId() != this.getDomainId() && this.getDomainId() != 11) {
            throw new RepositoryException( 1900115, member.getDomain().getName(), getDomain().getName() );
        }
        if(state.childMembers != null) {
            // A child already stored under the same domain/name/type key with the same id makes
            // this a no-op; a different id under that key is treated as a broken invariant and
            // throws.
            IdNameTypeTriple nameType = new IdNameTypeTriple(member.getDomainId(),member.getName(),member.getType());
            IdCidPair idCid = state.childMembers.get( nameType );
            if (idCid != null) {
                if (idCid.id != member.getId()) {
                    throw new IllegalStateException("There are two members ("+idCid.id+","+member.getId()+") in the same domain with the same type and the same name.");
                }
                return;
            }
        }
        MemberImpl mi = (MemberImpl) member;
        // Both sides change: the child is made mutable and records this id as a parent, then this
        // group turns dirty and stores the child's id, cid, name, type and domain.
        mi.setMutable();
        mi.state.addParentReference( state.id );
        setDirty();
        state.addChildReference( member.getId(), member.getCid(), member.getName(), member.getType(), member.getDomainId() );
    }

    ////////////////
    // MEMBER
    ////////////////

	public boolean isGroup()
	{
		return this.getType() == 16 ;
	}

	@Override
    public List getMemberGroups() {
        checkDeletedOrClosed();
        if (state.parentGroupIds==null) {
            return Collections.EMPTY_LIST;
        } else {
            IntArray memberGroupIds = getMemberGroupIdsInternal();
            List groups = new ArrayList( memberGroupIds.size() );
            for(int i=0; i<memberGroupIds.size(); i++) {
                int groupId = memberGroupIds.getAt( i );
                // Parents are loaded with cid -1; a parent that fails to load is logged and
                // skipped, so the result can be shorter than the id list.
                Group group = (Group) connection.getMemberInternal( groupId, -1 );
                if (group==null) {
                    // This could occur if the local memory cache is missing or has an incorrect relationship.
                    logger.log("Cannot load group "+groupId+" which should be a parent of user "+state.name+" ("+state.id+").  Repository memory cache is corrupt.");
                    continue;
                }
                groups.add( group );
            }
            return groups;
        }
    }
    
    @Override
    public Collection getMemberGroupIds() {
        checkDeletedOrClosed();
        // Returns a read-only view of a list built from the parent id array.
        return Collections.unmodifiableList( getMemberGroupIdsInternal().toList() );
    }
    

    /**
     * Reports a missing or closed connection without throwing, unlike checkDeletedOrClosed.
     */
    public boolean isNotConnected() {
        return connection==null || connection.isClosed();
    }
    
    /**
     * Always false here, so the cache test in getInheritedRights depends only on the cid values.
     */
    public boolean hasDynamicGroupMemberships() {
        return false;
    }

    public void removeMemberInternal( Member member ) {
        ((MemberImpl)member).setMutableInternal();
        MemberState memberState = ((MemberImpl)member).state;
        memberState.removeParentReference(state.id);
        setDirtyInternal();
        state.removeChildReference(
                memberState.id, 
                memberState.cid,
                memberState.name, 
                memberState.type, 
                memberState.domainId);
    }

    @Override
    public void removeMember( Member member ) {
        checkDeletedOrClosed();
        checkReadOnly();
        removeMemberInternal( member );
    }

    @Override
    public boolean isExternal() {
        checkDeletedOrClosed();
        // Derived from the domain's type category, not from the stored flag; categories 1 and 2
        // count as not external.
        short domainType = getDomain().getDomainTypeCategory();
        return domainType != 1 
            && domainType != 2;
    }

    @Override
    public void setExternal(boolean external) {
        checkDeletedOrClosed();
        checkReadOnly();
        if(state.external == external) {
            return;
        }
        setDirty();
        state.external = external;
    }

    @Override
    public int hashCode()
    {
        // Identity is the id alone, so instances from different connections with the same id are
        // equal and hash alike.
        return this.state.id;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(obj instanceof MemberImpl) {
            return this.state.id == ((MemberImpl)obj).state.id;
        }
        return false;
    }

    @Override
    public long getChangeToken() 
    {
        // A member with no token reports 0.
        if (state.changeToken != null) {
            return state.changeToken.getValue();
        }
        else return 0;
    }

    @Override
    public void setChangeToken(long changeToken) 
    {
        // Marks dirty even when the value is unchanged.
        setDirty();
        state.changeToken = new ChangeToken(changeToken);
    }

    @Override
    public boolean isChangeTokenNewer( long changeToken )
    {
        ChangeToken token = new ChangeToken(changeToken);
        // True only when a stored token compares greater than the given one; with no stored token
        // the result is false.
        if (state.changeToken != null) return (state.changeToken.compare(token) > 0);
        else return false;
    }

    @Override
	public int getExplicitRights() 
	{
        checkDeletedOrClosed();
        return state.rights;
	}

    @Override
	public void setExplicitRights(int rights) 
	{
        checkDeletedOrClosed();
        checkReadOnly();
        if(state.rights == rights) {
            return;
        }
        setDirty();
        state.rights = rights;
	}

    @Override
    public int getEffectiveRights()
    {
        // The effective rights is just the sum of direct and (computed) inherited rights.
        return state.rights | getInheritedRights();
    }

    @Override
    public int getInheritedRights()
    {
        checkDeletedOrClosed();
        
        // If the user is mutable, we can't cache any rights information.
        if(state.mutable) {
            // A mutable member recomputes on every call and stores nothing; seeding the visited
            // set with its own id stops a cycle back to it from adding its own explicit rights.
            Set<Integer> visitedIds = new HashSet<Integer>();
            visitedIds.add(getId());
            return getInheritedRights(0, this, visitedIds);
        }

        // If anything in the member graph has been modified, then we invalidate all cached rights.
        if(hasDynamicGroupMemberships()
           || (state.inheritedRightsCid == 0)
           || (state.inheritedRightsCid != connection.repository.cidOfLastGroupMembershipChange))
        {
            // The cached value is reused only while its cid is nonzero and equals the repository's
            // cid of the last membership change; otherwise it is recomputed and stamped with that
            // cid.
            Set<Integer> visitedIds = new HashSet<Integer>();
            visitedIds.add(getId());
            state.inheritedRights = getInheritedRights(0, this, visitedIds);
            state.inheritedRightsCid = connection.repository.cidOfLastGroupMembershipChange;
        }
        return state.inheritedRights;
    }

    /**
     * Depth-first walk over parent groups that ORs in each group's explicit rights. visitedIds
     * lets each group count once in diamond or cyclic graphs. Example: a user in A (1) and B (4),
     * both inside C (2): A gives 1, C adds 2, B adds 4, and C is skipped the second time, so the
     * result is 7.
     */
    protected static int getInheritedRights(int effectiveRights, Member member, Set<Integer> visitedIds)
    {
        // Don't count the 'member's' own rights.
        // Only count the rights from the groups he belongs to, and all of their parents' rights.
        List groups = member.getMemberGroups();
        for(Iterator it=groups.iterator(); it.hasNext();)
        {
            Member group = (Member) it.next();

            // A group can contain itself, therefore explicitly discard any groups with the same id.
            int memberId = group.getId();
            if (visitedIds.contains(memberId)) {
                continue;
            }
            visitedIds.add(memberId);

            effectiveRights |= group.getExplicitRights();
            effectiveRights |= getInheritedRights(effectiveRights, group, visitedIds);
        }
        return effectiveRights;
    }

    /**
     * Returns domain-qualified name of user or group.
     */
    public String getQualifiedName() 
    {
        // Uses the unchecked internal domain lookup; domain "ops" and name "admins" give
        // "ops/admins", and an unknown domain gives "?/admins".
        if (state.name==null){
            return null;
        }
        String domainName = "?";
        Domain d = connection.getDomainInternal(state.domainId);
        if (d!=null) {
            domainName = ((DomainImpl)d).getNameInternal();
        }
        return domainName+"/"+state.name;
    }

    /**
     * Creates and stores an empty array on first use, so callers never get null; it writes into
     * the current state without making it mutable.
     */
    protected IntArray getMemberGroupIdsInternal() {
        IntArray array;
        if(state.parentGroupIds==null){
            array=new IntArray();
            state.parentGroupIds=array;
        } else {
            array=state.parentGroupIds;
        }
        return array;
    }
}
