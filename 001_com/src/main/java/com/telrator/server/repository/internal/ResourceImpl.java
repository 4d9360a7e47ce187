package com.telrator.server.repository.internal;

import com.telrator.common.Empty;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.PathType;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.LockState;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Trigger;
import com.telrator.server.repository.User;
import com.telrator.server.session.SessionTlv;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * A metadata resource.  A metadata resource may represent a repository folder, a table, a procedure, or 
 * basically any type of metadata object managed by the repository.  All such types share
 * a common set of attributes represented by ResourceState.
 * </p>
 * 
 * @see ResourceState 
 */
public class ResourceImpl<S extends ResourceState> extends MetadataImpl<S> implements Resource
{
	private static final Logger logger = Logger.getLogger(ResourceImpl.class);
	
	/** 
	 * Attribute holding the integer impact level of this resource. 
	 */
	public static final String ATTR_IMPACT_LEVEL  = "impactLevel";
	
	/** 
	 * A human readable description string which methods may optionally choose to set. 
	 */
	public static final String ATTR_IMPACT_MESSAGE  = "impactMessage";
	
    /** 
     * ID of the trigger associated with this artifact.
     */
    public static final String ATTR_TRIGGER_ID  = "triggerId";

    /** 
     * Set to true on a trigger that was created for a resource.
     */
    public static final String ATTR_IS_CHILD_TRIGGER  = "isChildTrigger";

	/**
	 * Constructor for an instance of the API's Resource facade object. This constructor tracks creator.
	 * 
	 * @param connection	The connection object.
	 * @param state			The underlying resource state.
	 */
    public ResourceImpl(RepositoryConnectionImpl connection, S state)
    {
    	// The superclass constructor runs first, so the attribute reads and writes below go
    	// through the state it sets up.
    	super(connection, state);
    	
    	// If this is a relationship object, don't bother checking for creator attributes
    	if (state instanceof RelationshipState) {
    		return;
    	}
    	
    	// A closed or read-only connection cannot record creator attributes, so these stay unset
    	// and getCreatorUserName then returns null and getCreationDate 0.
    	if (connection.isClosed() || connection.isReadOnly())
    	{
    		return;
    	}
    	
		String creatorUserName = (String)getAttribute("creatorUserName");
		// Creator attributes are written only when no creator name is stored yet, so reopening an
		// existing resource keeps its original creator and date.
		if (creatorUserName == null)
		{
			// Record creator information.
			int uid = getUserId();
			
			User user = connection.getUser(uid);
			setAttribute("creatorUserName", user.getName());
			setAttribute("creatorUserDomain", user.getDomain().getName());
			// Stored as a Long of epoch milliseconds, which getCreationDate casts back to Long.
			setAttribute("creationDate", System.currentTimeMillis());
		}
    }
    
	/** {@inheritDoc} */
    @Override
    public void setName(String name) {
		
		// The old name is captured before the super call overwrites it, so the change test below
		// compares old with new.
		String oldName = state.name;
		
		super.setName(name);
		
		// Null-safe comparison. Setting the same name leaves renamed as it was, and nothing here
		// ever clears renamed once it is set.
		if (name == null ? oldName != null : !name.equals(oldName)) {
			state.renamed = true;
		}
    }

	/** {@inheritDoc} */
    public boolean setDependencies(Collection<Dependency> deps) {
		
		// When deps has no duplicates, equal size plus containsAll means the same elements, so
		// nothing changes, the resource is not marked dirty and false is returned.
		if (state.dependencies != null && state.dependencies.size() == deps.size()
				&& state.dependencies.containsAll(deps)) {
			return false;
		}
		
		// Remove all dependencies
		removeDependencies();

		// Now add dependency links back in.
		for (Dependency dep : deps) {
			// addDependency may still silently reject a self-reference, yet this method reports
			// true.
			addDependency(dep);
		}

		return true;
    }

	/** {@inheritDoc} */
    public boolean addDependencies(Collection<Dependency> deps) {
		
		// containsAll on an empty deps is true, so adding nothing returns false once a dependency
		// set exists.
		if (state.dependencies != null && state.dependencies.containsAll(deps)) {
			return false;
		}

		for (Dependency dep : deps) {
			addDependency(dep);
		}

		return true;
    }

	/** {@inheritDoc} */
    public boolean addDependency(Dependency dep) {

        if (dep == null) {
            throw new IllegalArgumentException("Dependency may not be null");
        }

        checkDeletedOrClosed();
        checkReadOnly();

		// Checked before the self test and before setDirty, so a repeated dependency neither marks
		// the resource dirty nor changes the set.
		if (state.dependencies != null && state.dependencies.contains(dep)) {
			return false;
		}

        // Don't allow a dependency to point to self, except for resources of subtype -115.
        if ((getSubType() != -115)
        		&& new PathType(dep.getPath(), dep.getType()).equals(new PathType(getPath(), getType())))
        {
            // A rejected self-reference returns false without marking the resource dirty.
            return false;
        }

		// Every path below adds dep, so the resource is marked dirty first.
		setDirty();

		// The set is allocated lazily on the first add. A null set reads as an empty list in
		// getDependencies.
		if (state.dependencies == null) {
			state.dependencies = new HashSet<Dependency>(8);
		} else if ((dep.getSignature() != DataTypeFactory.DATA_TYPE_TREE)
				&& !state.dependencies.isEmpty()) {
			// Drop an existing entry that was recorded with the TREE signature.
			DataType signature = dep.getSignature();
			// The signature is swapped on dep itself, not on a copy, so that remove() looks up an
			// entry recorded with the TREE signature. It is restored before dep is added below.
			dep.setSignature(DataTypeFactory.DATA_TYPE_TREE);
			state.dependencies.remove(dep);
			dep.setSignature(signature);
		}

		// An equal entry cannot already be present here, because the contains check above returned
		// false for it.
		state.dependencies.add(dep);
		return true;
    }

	/** {@inheritDoc} */
    public void removeDependency(Dependency dep) {
		
        if (dep == null) {
            throw new IllegalArgumentException("dep");
        }

        checkDeletedOrClosed();
        checkReadOnly();

        if (state.dependencies == null) {
            return;
        }
        
        // The resource is marked dirty even when dep was not in the set.
        setDirty();
        state.dependencies.remove(dep);
    }

	/** {@inheritDoc} */
    public void removeDependencies() {
		
        checkDeletedOrClosed();
        checkReadOnly();

        if (state.dependencies == null) {
            return;
        }
        
        // The set is cleared but kept, so later adds reuse it.
        setDirty();
        state.dependencies.clear();
    }

	/** {@inheritDoc} */
    public List getDependencies() {
		
        checkDeletedOrClosed();

        if (state.dependencies == null) {
            // This is the shared immutable empty list. Otherwise callers get a fresh copy, and
            // changing it does not touch the state.
            return Collections.EMPTY_LIST;
        }

        return new ArrayList<Dependency>(state.dependencies);
    }
    
	/** {@inheritDoc} */
    public int getImpactLevel() {
		
        // An absent attribute reads as impact level 0.
        Integer impactLevel = (Integer)getAttribute(ATTR_IMPACT_LEVEL);
        if (impactLevel == null) {
        	return 0;
        }
        
        return impactLevel;
    }

    public int getImpactLevelInternal() {
		
        // Same default of 0 as getImpactLevel, read through getAttributeInternal.
        Integer impactLevel = (Integer)getAttributeInternal(ATTR_IMPACT_LEVEL);
        if (impactLevel == null) {
            return 0;
        }

        return impactLevel;
    }
    
	/** {@inheritDoc} */
    public void setImpactLevel(int level) {
		
    	setAttribute(ATTR_IMPACT_LEVEL, new Integer(level));
    }

	/** {@inheritDoc} */
    public String getImpactMessage() {
		
    	return (String)getAttribute(ATTR_IMPACT_MESSAGE);
    }

    public String getImpactMessageInternal() {
		
    	return (String)getAttributeInternal(ATTR_IMPACT_MESSAGE);
    }
    
	/** {@inheritDoc} */
    public void setImpactMessage(String msg) {
		
    	setAttribute(ATTR_IMPACT_MESSAGE, msg);
    }
    
	/** {@inheritDoc} */
    public boolean isImpactAnalysisInitiated() {
		
    	// This flag lives on this object, not in ResourceState, so cloneState does not copy it.
    	return impactAnalysisInitiated;
    }
    
	/** {@inheritDoc} */
    public void initiateImpactAnalysis() {
		
    	impactAnalysisInitiated = true;
    }
    
    /** Whether impact analysis has been started for this resource. */
    private boolean impactAnalysisInitiated;

    /** Caches the result of the impact analysis; null until set. */
    private Boolean cachedImpactAnalysisResult;
    
	/** {@inheritDoc} */
    public Boolean getCachedImpactAnalysisResult() {
		
    	// Null means nothing is cached. The setter takes a primitive, so the value can never be
    	// set back to null.
    	return cachedImpactAnalysisResult;
    }
    
	/** {@inheritDoc} */
    public void setCachedImpactAnalysisResult(boolean cachedImpactAnalysisResult) {
		
    	this.cachedImpactAnalysisResult = cachedImpactAnalysisResult;
    }
    
	/**
     * Handle the special behavior of getting the trigger associated with a resource.
     * <ul>
     * <li>If the trigger does not exist and createIfDoesNotExist is set, one is created.</li>
     * <li>If the assigned trigger is missing or has incorrect type, this is logged.</li>  
     * </ul>
     */
    public Trigger getTriggerInternal(boolean createIfDoesNotExist) 
    {
        // Read-only is checked only when creation may be needed, so a plain lookup still works on
        // a read-only connection.
        if (createIfDoesNotExist) {
            checkReadOnly();
        }

        Integer triggerId = (Integer) getAttributeInternal(ATTR_TRIGGER_ID);

        if (triggerId != null ) {
            ResourceImpl resource = (ResourceImpl) connection.getResourceInternal(triggerId, -1, false);

            // The resource should be found AND it should be a trigger (type 12).
            if (resource != null && resource.getType() == 12 ) return (Trigger)resource;

            if (resource == null) {
              // A missing trigger is logged with a new Exception to capture the call stack. In
              // both logged cases the method goes on and, if asked, creates a new trigger whose ID
              // replaces the stored one.
              logger.log("Trigger " + triggerId + " for resource " + getPath() +
                        " is missing on cid " + connection.getCid(), new Exception());
            } else {
              logger.log("Trigger " + triggerId + " for resource " + getPath() +
                        " is incorrectly of type " + resource.state.type + " on cid " + connection.getCid());
            }
        }

        if (createIfDoesNotExist) {
            // Auto-create trigger

            if (state.type != 2 && state.type != 3 && 
                !(state.type == 20 && state.subtype == -200))
                throw new IllegalStateException("Only TABLE, PROCEDURE or CACHE_GROUP resources "
                                             +  "can have trigger data members");

            // The trigger name is the resource name plus "Trigger", e.g. Orders becomes
            // OrdersTrigger.
            Trigger trigger = (Trigger) connection.createMetadataImpl((short)12, (short)0, state.name + "Trigger", state.id, this);

            // Record the trigger Id.
            setAttributeInternal(ATTR_TRIGGER_ID, new Integer(trigger.getId()));
            trigger.setAttribute(ATTR_IS_CHILD_TRIGGER, Boolean.TRUE);
            return trigger;
        }

        return null;
    }

    /**
     * Handle the special behavior of getting the trigger associated with a resource.
     * <ul>
     * <li>If the trigger does not exist and createIfDoesNotExist is set, one is created.</li>
     * <li>If the assigned trigger is missing or has incorrect type, this is logged.</li>  
     * </ul>
     */
    public Trigger getTrigger(boolean createIfDoesNotExist) 
    {
        // This public entry point adds the deleted/closed check. deleteInternal calls
        // getTriggerInternal directly and skips it.
        checkDeletedOrClosed();

        return getTriggerInternal(createIfDoesNotExist);
    }

    /**
     * Mark the Resource as deleted, deleting its associated trigger first.
     */
    @Override
    public void deleteInternal() 
    {

        // The guard makes a repeated delete a no-op, so the trigger is deleted at most once.
        if ( !state.deleted ) {
            setDirty();

            // Delete the trigger associated with this artifact
            TriggerImpl trigger = (TriggerImpl) getTriggerInternal(false);
            // Fetched with false, so deletion never creates a trigger. It is deleted before
            // super.deleteInternal marks this resource deleted.
            if ( trigger != null ) {
                trigger.deleteInternal();
            }

            super.deleteInternal();
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public Iterator getAttributeNames()
    {
    	checkDeletedOrClosed();
    	
    	// special handling for trigger attribute
    	if (state.attributes != null && state.attributes.containsKey(ATTR_TRIGGER_ID)) {
    		// The capacity leaves out the hidden trigger ID key.
    		List attrNames = new ArrayList(state.attributes.size() - 1);
    		
    		Iterator it = super.getAttributeNames();
    		while (it.hasNext()) {
    			String name = (String)it.next();
    			
    			// The trigger ID is always hidden. Names starting with c: or i: are hidden only on
    			// type 2 and p: only on type 3. When no trigger ID is stored, the unfiltered super
    			// path below returns these names too.
    			if (   (! name.equals(ATTR_TRIGGER_ID))
    			        // ignore index field names.
    			    && ((!name.startsWith("c:") && !name.startsWith("i:")) || state.type != 2)
                    && ((!name.startsWith("p:")) || state.type != 3) 
    				)
    				{
    					attrNames.add(name);
    				}
    		}
    		return attrNames.iterator();
    	}
    	
    	return super.getAttributeNames();
    }
    
    public Iterator getAttributeNamesInternal()
    {
    	// Raw keys, trigger ID and prefixed names included, with no deleted or closed check.
    	if (state.attributes == null) return Empty.ITERATOR;
    	
    	return state.attributes.keySet().iterator();
    }
    
    /** {@inheritDoc} */
    @Override
    public void setUserId (int userId)
    {
		// An owner change carries over to an existing trigger. getTrigger(false) never creates
		// one, but it first runs checkDeletedOrClosed.
		super.setUserId (userId);
		
		// special handling for trigger attribute
		Trigger trigger = getTrigger (false);
		if (trigger != null)
			trigger.setUserId (userId);
	}
    
    /** {@inheritDoc} */
    public LockState getLockState() 
    {
    	return connection.repository.getLockState (state);
    }

    /** {@inheritDoc} */
    public LockState lock(String comment) 
    {
        checkDeletedOrClosed();

        // The user comes from the current thread's session, so lock and unlock must run on a
        // thread bound to one.
        MemberImpl user = SessionTlv.getUserInThread (connection);

        return connection.repository.lockResource(state, user.state, comment);
    }
    
    /** {@inheritDoc} */
    public void unlock(String comment) 
    {
        checkDeletedOrClosed();

        MemberImpl user = SessionTlv.getUserInThread (connection);

        connection.repository.unlockResource(state, user.state, comment);
    }
    
    public boolean isRenamed() 
    {
		checkDeletedOrClosed();
    	
    	return state.renamed;
    }

    /** {@inheritDoc} */
    public String getCreatorUserName() {
		return (String)getAttribute("creatorUserName");
    }

    /** {@inheritDoc} */
    public String getCreatorUserDomain() {
		return (String)getAttribute("creatorUserDomain");
    }

    /** {@inheritDoc} */
    public long getCreationDate() {
		// A missing date reads as 0.
		Long date = (Long)getAttribute("creationDate");
        if (date != null) {
            return date.longValue();
        } else {
            return 0L;
        }
    }

    /** {@inheritDoc} */
    public String getModifierUserName() {
		return (String)getAttribute("lastModifiedUserName");
    }

    /** {@inheritDoc} */
    public String getModifierUserDomain() {
		return (String)getAttribute("lastModifiedUserDomain");
    }

    /** {@inheritDoc} */
    public long getModifiedDate() {
		Long date = (Long)getAttribute("lastModifiedDate");
        if (date != null) {
            return date.longValue();
        } else {
            return 0L;
        }
    }
}
