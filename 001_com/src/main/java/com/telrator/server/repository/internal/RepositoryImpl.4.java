package com.telrator.server.repository.internal;
import com.telrator.common.ProfileTime;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.security.AuthorizationConstants;
import com.telrator.common.services.security.IdentityService;
import com.telrator.server.cluster.ChangeToken;
import com.telrator.server.cluster.ClusterLog;
import com.telrator.server.cluster.ServerNode;
import com.telrator.server.module.CompositeModule;
import com.telrator.server.repository.CommitRecord;
import com.telrator.server.repository.Repository;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryException;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Validator;
import com.telrator.server.request.ServerProfile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class RepositoryImpl implements Repository, AuthorizationConstants {
	
	private static final Logger logger = Logger.getLogger(RepositoryImpl.class);

	protected Set preCommitChangeListeners;
	protected Set changeListeners;
	private final Set<ValidatorEntry> validators;  // protect with locks: see validatorsLock below

    protected MemberCidCache memberCidCache;
    protected MemberCache memberCache;
    protected CidCache resourceCidCache;
    protected ResourceCache resourceCache;
    protected CommitCache commitCache;
    protected AtomicInteger currentCid = new AtomicInteger();

    private final ReentrantLock commitLock;
    
    protected ReentrantReadWriteLock securityLock;  // protect resource and group security
    protected ReentrantReadWriteLock resourceLock;  // protect resources.
    private final ReentrantReadWriteLock validatorsLock;

    protected GarbageCollector gcThread;
    
    protected CommitState commitProgressInfo;
    protected Object commitProgressLock;

    protected int cidOfLastGroupMembershipChange;

    protected EventQueue eventNotificationQueue; 
    
    private InProgressTwoPhaseCommit inProgressTwoPhaseCommit;
    private final Condition noTwoPhaseCommitInProgress;
    
    //-------------------------- abort an in progress two phase commit on a participant -----------------

	public void abortOnParticipant(ChangeToken changeToken, String reason) {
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
                // Only the two phase commit whose change token matches is aborted; a mismatched or
                // late abort is logged and ignored. changeToken must be non-null when a commit is
                // in progress.
                if(changeToken.equals(inProgressTwoPhaseCommit.repoConn.changeToken)) {
                	doAbort(inProgressTwoPhaseCommit.commitState, null, databaseTime);
                	inProgressTwoPhaseCommit.repoConn.close(false);
                	// The field is cleared before waiters on noTwoPhaseCommitInProgress are woken,
                	// so they observe no commit in progress.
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
                // Times are reported under the same keys as commitConnection.
                ServerProfile.setTime("internal.repository.commit", totalTime.getTime());
                ServerProfile.setTime("internal.repository.commit.database", databaseTime.getTime());
                ServerProfile.setTime("internal.repository.commit.wait", waitTime.getTime());
            }
        }		
	}
	
	//-------------------------- commitConnection --------------------------
	CommitRecord commitConnection(RepositoryConnectionImpl repoConn) {
        if (!repoConn.bypassClusterCheck()) {
            RepositoryManager rm = (RepositoryManager) RepositoryManager.Provider.getInstance();
            int moduleLevel = rm.getModuleManager().getCurrentLevel();
            // Below module level 8, commits are refused unless the connection bypasses the cluster
            // check.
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
            resourceCidCache.setCapacity(Integer.MAX_VALUE);
            memberCache.setCapacity(Integer.MAX_VALUE);
            memberCidCache.setCapacity(Integer.MAX_VALUE);

            CommitState cs = null;
            TxnContent txn = null;

            // Prepare cluster for commit
            waitTime.start();

            if (!repoConn.bypassClusterCheck()) {
                if (repoConn.hasReservedCommitLock()) {
                	clusterNode = prepareClusterForCommit(false);
                } else {
                    clusterNode = prepareClusterForCommit(true);
                }
            }

            if(clusterNode != null) {
            	oldTagConnectionWithNextGCID(repoConn, clusterNode);
            }

            // When the connection holds a reserved commit lock, commitLock is held by the caller,
            // so this method neither locks nor unlocks it and does not call commitDone on the
            // cluster node.
            if(!repoConn.hasReservedCommitLock()) {
            	commitLock.lock();
            }
            try {
                // Lock order is commitLock, then resourceLock, then securityLock, released in
                // reverse; abortOnParticipant takes them in the same order, so changing the order
                // in either place risks deadlock between a commit and an abort.
                resourceLock.writeLock().lock();
                securityLock.writeLock().lock();
                try {
                    waitTime.stop();

                    cs = new CommitState();
                    cs.cid = generateCid();
                    cs.status = 1;

                    cs.created = System.currentTimeMillis();

                    cs.uid = ((IdentityService) IdentityService.Provider.getInstance()).getUserIdInContext();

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

                    if(preCommitChangeListeners.size() > 0) {
                    	// The connection is reopened only while pre-commit listeners read through
                    	// it, then marked closed again. The before connection is pinned at cs.cid
                    	// - 1, the state just ahead of this commit.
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
                    // Events compare the state at cs.cid - 1 with the state at cs.cid, both using
                    // the committing session.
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
                    // Connections that bypass the cluster check skip validation entirely. The
                    // connection is reopened only for the duration of the validators.
                    if (hasValidators && !repoConn.bypassClusterCheck()) {
                    	repoConn.closed = false;
                    	validate(eventBeforeConn,repoConn,txn);
                    	repoConn.closed = true;
                    }
                    
                    if(repoConn.getChangeTokenInternal() != null) {
                    	// The change token is stamped on the transaction content before the cache
                    	// and database updates, so both record it.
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
                    updateSystemTables(repoConn, txn);
                    systemTablesTime.stop();

                    // Reset modification flags
                    if(txn.dirtyResources != null) {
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

                    cleanupLockState(txn);

                    // Mark this transaction as committed.
                    cs.status = 2;
                    databaseTime.start();
                    updateCommitState(cs);
                    databaseTime.stop();
                    
                    // update the configuration in memory
                    if(txn.configAttributes != null) {
                    	ChangeToken repoConnToken = repoConn.getChangeTokenInternal();
                    	Long changeToken = null;
                    	if(repoConnToken != null) {
                    		// The change token value is passed to the configuration as a Long, or
                    		// null when the connection has none.
                    		changeToken = new Long(repoConnToken.getValue());
                    	}
                    	NewConfig.setAttributes(txn.configAttributes,changeToken, false);
                    }
                    
                    // Any changed group or dirty member records this CID as the latest membership
                    // change.
                    if ((txn.changedGroups != null && txn.changedGroups.size() > 0) || (txn.dirtyMembers != null && txn.dirtyMembers.size() > 0)) {
                        cidOfLastGroupMembershipChange = cs.cid;
                    }

                    // currentCid advances only after the commit state is stored, so readers never
                    // see a CID whose commit could still be rolled back.
                    currentCid.set(cs.cid);
                    
                    // The notification is queued while the write locks are still held, so queue
                    // order matches CID order; the wait for this entry happens after the locks are
                    // released.
                    eventNotificationQueue.queue();
                } catch (Exception e) {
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
                        // Status 3 is written only on this failure path; status 2 is written only
                        // after every update has succeeded.
                        cs.status = 3;
                        databaseTime.start();
                        updateCommitState(cs);
                        databaseTime.stop();
                    } catch (Exception e2){
                        // Ignore; we can't do anything about it.
                    }
                    // Concurrent modification errors pass through unwrapped so callers can tell
                    // them apart. Other errors are wrapped with code 2900003 when they carry a
                    // message, otherwise with 2900002.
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
                    // The in-progress commit state is cleared whether the commit succeeded or
                    // failed.
                    synchronized (commitProgressLock) {
                        commitProgressInfo = null;
                    }
                }
                // Written after the write locks are released; the CID values are those assigned to
                // this commit.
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
            	// Blocks until this commit's entry is first in the queue, so change log entries
            	// and change events are handled in commit order; the finally below removes the
            	// entry so later commits can proceed.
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
            	fireChangeEvents(changeListeners, eventBeforeConn, eventAfterConn, txn);
            	if(eventBeforeConn != null) {
                	try {
                		eventBeforeConn.close(false);
                		// Each connection is nulled once closed so the outer finally does not
                		// close it twice; on an earlier failure the outer finally closes it
                		// instead.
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
            	
            	clearDeletedResources(txn, repoConn);
            	eventsTime.stop();
            } finally {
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
            
            // commitDone is paired with prepareClusterForCommit, and is skipped when the caller
            // holds a reserved commit lock.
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
     	
    	List<ValidatorEntry> validatorEntries = null;
    	validatorsLock.readLock().lock();
    	try {
    		// A snapshot is taken under the read lock so validators can be added or removed while
    		// validation runs without affecting this loop.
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
	    	// A validator runs only if the transaction produced matching events or matching
	    	// config; config attributes are passed only when config matched.
	    	if(events.isEmpty() && !configMatches) continue;
	    	validatorEntry.validator.validate(
	    			events.toArray(new Short[]{}),
	    			ids.toArray(new Integer[]{}),
	    			before,
	    			after,
	    			configMatches?txn.configAttributes:null);
    	}
	}

    //----------------------------------------------------------
	 static class ValidatorEntry extends FilterSpecification {
	 	Validator validator;
	 	/**
	 	 * Identity follows the validator alone, so the set holds one entry per validator whatever
	 	 * its filter.
	 	 */
	 	public int hashCode() {
	 		return validator.hashCode();
	 	}
	 	
		public boolean equals(Object o) {
			if(!(o instanceof ValidatorEntry)) {
				return false;
			}
			ValidatorEntry other = (ValidatorEntry) o;
			return (validator == null)?(other == null):(validator.equals(other.validator));
		}

	 }
}
