/*
 * Holds one change to the repository's lock set: at most one added lock and a list of resource ids
 * whose locks are removed, tagged with a change token and a comment. encode() flattens the update
 * into an Object array of portable values, such as resource paths and types and user and domain
 * names, instead of numeric ids. The Object[] constructor rebuilds the update by looking those
 * names up again through a read-only repository connection, so ids are resolved against the
 * repository on the decoding side. Each direction opens its own connection and closes it before
 * returning. The array layout is token, unlock flag and comment, then five lock fields only when
 * the flag is false, then a path/type pair for each removed lock.
 */
package com.telrator.server.repository;

import com.telrator.common.repository.Path;
import com.telrator.server.cluster.ChangeToken;

import java.util.LinkedList;
import java.util.List;

/**
 * This class represents a particular update to the repository locks state. 
 * The token in this class represents the point in the order changes of the repository to which the locks represented in this object belong.
 * Here the changes are identified as transactional repository operations. At a give state of the repository there a a given set of locks.
 * The this object can either introduce a lock and/or delete one or more locks.
 */
public class LockStateUpdate {

    private LockState addedLock;
    /**
     * Ids of resources whose locks this update drops; a null list is accepted and treated as empty
     * by hasLocks, encode and toString.
     */
    private List<Integer> removedLocks;

    private ChangeToken changeToken;
    private String comment;

    /**
     * Leaves changeToken null, so setChangeToken must be called before encode or toString use it.
     */
    public LockStateUpdate(LockState addedLock, List<Integer> removedLocks, String comment) {
        this.addedLock = addedLock;
        this.removedLocks = removedLocks;
        this.comment = comment;
    }

    /**
     * Constructor to create an update from fields produced by encode(). The resources are queried from the repository to get their ids.
     */
    public LockStateUpdate(Object[] fields) {
        int next = 0;
        this.changeToken = new ChangeToken((Long) fields[next++]);
        // True means no lock fields follow; encode writes true exactly when addedLock is null.
        boolean isUnlock = (Boolean) fields[next++];
        this.comment = (String) fields[next++];
        
        RepositoryConnection repoConn = null;
        try{
            // Opened before any lookup and closed in the finally block even if a cast or lookup
            // throws.
            repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();

            if (!isUnlock) {
            	String path = (String) fields[next++];
            	short type = ((Number) fields[next++]).shortValue();
            	String userName = (String) fields[next++];
            	String domainName = (String) fields[next++];
            	long lockTime = (Long) fields[next++];
            	
            	// If the resource, domain or user cannot be found here, addedLock stays null and
            	// this side sees the update as unlock-only.
            	Resource lockedResource = repoConn.getResource(new Path(path), type);
            	if (lockedResource != null) {
            	    Domain userDomain = repoConn.getDomain(domainName);
            	    if (userDomain != null) {
            	        User owner = userDomain.getUser(userName);
            	        if (owner != null) {
            	            this.addedLock = new LockState(lockedResource.getId(), owner.getId(), lockTime);
            	        }
            	    }
            	}
            }
            
            removedLocks = new LinkedList<Integer>();
            // Reads path/type pairs from where the lock fields ended. With a lock, indexes 3 to 7
            // are lock data and pairs start at 8. A trailing unpaired field is ignored, and
            // resources not found are skipped.
            for (int i = next; i + 1 < fields.length; i += 2) {
            	String path = (String) fields[i];
            	short type = ((Number) fields[i + 1]).shortValue();
            	
            	Resource unlockedResource = repoConn.getResource(new Path(path), type);
            	if (unlockedResource != null) {
            	    removedLocks.add(unlockedResource.getId());
            	}
            }
        } finally {
            // Guarded so a connection that never opened or is already closed is not closed again.
            if (repoConn != null && !repoConn.isClosed()){
                repoConn.close(false);
            }
        }            
    }
    
	public boolean hasLocks() {
		// True when the update adds a lock or removes at least one.
		return this.addedLock != null || (this.removedLocks != null && !this.removedLocks.isEmpty());
	}
	
	public LockState getAddedLock() {
		return this.addedLock;
	}
	
	public List<Integer> getRemovedLocks() {
		return removedLocks;
	}
	
	public ChangeToken getChangeToken() {
		return changeToken;
	}
	
	public void setChangeToken(ChangeToken changeToken) {
		this.changeToken = changeToken;
	}
	
	public String getComment() {
		return comment;
	}
	
	public Object[] encode() {
		List<Object> fieldList = new LinkedList<Object>();
		
		fieldList.add(new Long(changeToken.getValue()));

		// The flag is the inverse of having an added lock, matching isUnlock in the decoding
		// constructor.
		if (this.addedLock == null) {
		    fieldList.add(new Boolean(true));
		} else {
            fieldList.add(new Boolean(false));
        }
		fieldList.add(this.comment);
		
		RepositoryConnection repoConn = null;
		try {
            repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();  
            if (this.addedLock != null) {
                int resourceId = this.addedLock.getResourceId();
                Resource resource = repoConn.getResource(resourceId);
                fieldList.add(resource.getPath().toString());
                // Boxed automatically; the decoder reads this slot through Number, so any numeric
                // box works.
                fieldList.add(resource.getType());
                
                User user = repoConn.getUser(this.addedLock.getOwnerId());
                String userName = user.getName();
                String domainName = user.getDomain().getName();
                fieldList.add(userName);
                fieldList.add(domainName);
                
                fieldList.add(new Long(this.addedLock.getLockTime()));
            }
		                
            if (this.removedLocks != null) {
            	for (Integer redId : this.removedLocks) {
            		Resource resource = repoConn.getResource(redId);
                    fieldList.add(resource.getPath().toString());
            		// Each removed lock is written as its resource path and type, which the
            		// constructor resolves back to an id.
            		fieldList.add(new Short(resource.getType()));
            	}
            }
		} finally {
            if (repoConn != null && !repoConn.isClosed()){
                repoConn.close(false);
            }
        }		
		
		return fieldList.toArray();
	}
	
	@Override
	public String toString() {
		if (this.addedLock != null) {
			return "lock resource " + this.addedLock.getResourceId() + " at change token " + this.changeToken;
		} else {
			// An unlock update reports only its first removed id, or null when there are none.
			return "unlock resource " + (this.removedLocks == null || this.removedLocks.isEmpty() ? null : this.removedLocks.get(0)) + " at change token " + this.changeToken;
		}
	}
}
