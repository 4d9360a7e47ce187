package com.telrator.cdms.datasource;

import com.telrator.cdms.datasource.metainfo.Capabilities;
import com.telrator.cdms.datasource.metainfo.MetaInfoConstants;
import com.telrator.cdms.datasource.util.report.BaseReportHandler;
import com.telrator.cdms.datasource.util.report.ReintrospectReportHandler;
import com.telrator.cdms.datasource.util.report.ReportHandler;
import com.telrator.common.ds.DsPropertyDef;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.NameTypePair;
import com.telrator.common.repository.PathTypeSubtype;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.services.security.SecurityContext;
import com.telrator.common.thread.CompositeRunnable;
import com.telrator.common.thread.ThreadPool;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.internal.MetadataImpl;
import com.telrator.server.repository.internal.repconnchangelistener.ChangedMetadata;
import com.telrator.server.request.ServerProfile;
import com.telrator.server.request.TransactionContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This is an abstract class which handles most of the common functionality of an introspector class.
 * Concrete introspectors can either extend this class directly or create classes which implement the
 * Introspector interface.
 *
 */
/*  For JavaDoc of class methods, see the introspector interface */
public abstract class AbstractIntrospector implements Introspector, DataSourceConstants, DataSourceCodes, MetaInfoConstants {

	private static Logger logger = Logger.getLogger(AbstractIntrospector.class.getName());

	private static final String INTROSPECT_ABSTRACT_INTROSPECTOR_INTROSPECT_EXTRA_NODES = "introspect.abstractIntrospector.introspectExtraNodes";
	private static final String INTROSPECT_ABSTRACT_INTROSPECTOR_COMMIT_LIST = "introspect.abstractIntrospector.commitList";

	static {
		ServerProfile.getEntry(INTROSPECT_ABSTRACT_INTROSPECTOR_INTROSPECT_EXTRA_NODES).setDisplayNameSortAndRollUp("Introspect Leaf nodes ", false, false);
		ServerProfile.getEntry(INTROSPECT_ABSTRACT_INTROSPECTOR_COMMIT_LIST).setDisplayNameSortAndRollUp("Introspect- commit user choosen list of nodes ", false, false);
	}

	protected static final String DS_INTROSPECTOR_PACKAGE = AbstractIntrospector.class.getPackage().getName() + ".";
	protected static final String META_INFO_PACKAGE = DS_INTROSPECTOR_PACKAGE + "metainfo.";
	protected static final String CAPABILITIES_FILE_PREFIX = "capabilities_";
	protected static final Metadata[] EMPTY_METADATA = new Metadata[0];

	protected DataSource ds;
	protected int state;
	protected Map<Metadata, Object> introspectingNodes;
	protected Map<Integer, Metadata[]> completedNodes;
	protected IntrospectChildrenRunnable childrenRunnable;
	protected DataSourceException exception;

	protected Capabilities metaInfo;

	protected boolean cancel;
	protected ReportHandler report;
	protected boolean autoUpdate;
	protected List<String> warningList;

	/**
	 * The currently requested (incremental) resource paths for introspection.  When processing a batch
	 * introspect request, this is set to the list of resource paths to introspect.  This will always be
	 * null when doing a traditional full (finishIntrospect or reintrospect) introspection.
	 */
	protected Set<PathTypeSubtype> incrementalIntrospectionResourcePaths;

	/**
	 * A description string holding the name of current node being processed.
	 */
	private ThreadLocal<String> parent2ThreadTracker = new ThreadLocal<String>();
	
	/**
	 * Read by getIntrospectProgress from other threads. It is null until the first add or update
	 * is reported.
	 */
	private  AtomicReference<String> currentProcessStatus = new AtomicReference<String>();
	
	
	/**
	 * Sets the data source following parameters.
	 * @param ds the data source.
	 * @param st the state to introspect in.
	 */
	public AbstractIntrospector(DataSource ds, int st) throws DataSourceException {
		this.ds = ds;
		state = st;
		// Keyed by metadata id. It is also the lock and the wait/notify monitor shared with
		// IntrospectChildrenRunnable.
		completedNodes = new HashMap<Integer, Metadata[]>();
		// Keys compare by identity, so two distinct Metadata objects with the same id are queued
		// as separate entries. Values are always null, so the map works as a set.
		introspectingNodes = new IdentityHashMap<Metadata, Object>();
		childrenRunnable = null;
		exception = null;
		// getCapabilities is overridable, so an override runs here before subclass fields are
		// initialized.
		metaInfo = getCapabilities(null);
		cancel = false;
		autoUpdate = true;

		warningList = new ArrayList<String>();

		if (logger.isDebug()) logger.debug(ds.getPath() + ": Created introspector");
	}

	@Override
	public DataSource getDataSource()
	{
		return ds;
	}

	@Override
	public void clearException() {
		exception = null;
		if (childrenRunnable != null) {
			// The old worker is joined first so only one loop consumes the queue. done is reset
			// before resubmitting, otherwise the new run would exit at once.
			childrenRunnable.joinWithThread();
			childrenRunnable.setDone(false);
			ThreadPool.getInstance().runJob(childrenRunnable);
		}
	}

	@Override
	public Metadata[] introspectChildren(Metadata meta) throws DataSourceException {
		//Is our async thread done?
		if (exception != null) throw exception;

		if (logger.isDebug()) logger.debug(ds.getPath() + ": Introspect children (pre-sync) - Meta: " + meta.getPath());
		synchronized (completedNodes) {
			if (logger.isDebug()) logger.debug(ds.getPath() + ": Introspect children (sync) - Meta: " + meta.getPath());
			//Make sure our children introspection thread is good
			assertChildrenThreadInitialized();

			//See if we are already introspected
			Integer id = new Integer(meta.getId());
			// Completed results are never evicted in this class, and the same array is returned to
			// every later caller for that id.
			if (completedNodes.containsKey(id)) {
				if (logger.isDebug()) logger.debug(ds.getPath() + ": Introspect children complete (found) - Meta: " + meta.getPath());
				return completedNodes.get(id);
			} 
			
			// Not introspected yet, add to holding map
			introspectingNodes.put(meta, null);
			
			// The caller gets null, meaning "not ready, ask again". The notify below wakes the
			// worker if it is waiting for work.
			if (logger.isDebug()) logger.debug(ds.getPath() + ": Introspect children complete (NOT FOUND - NOTIFY) - Meta: " + meta.getPath());
			// Wake the background thread in case it is sleeping
			completedNodes.notify();
		}

		//Not done yet!
		return null;
	}

	protected void assertChildrenThreadInitialized() {
		if (childrenRunnable == null) {
			// The worker is started through ThreadPool, so the caller's current security context
			// is handed to it here.
			childrenRunnable = new IntrospectChildrenRunnable(this, IdentityService.Provider.getInstance().getCurrentContext());
			ThreadPool.getInstance().runJob(childrenRunnable);
		}
	}

	@Override
	public boolean isIncrementalIntrospectionSupported() {
		return false;
	}

	@Override
	public void setIncrementalIntrospectionPaths(Collection<PathTypeSubtype> resourceIds){
		// The collection is copied, so later changes to the caller's collection have no effect.
		// Null means a full introspection, and the four-argument deletion pass relies on that.
		if (resourceIds == null) incrementalIntrospectionResourcePaths = null;
		else incrementalIntrospectionResourcePaths = new HashSet<PathTypeSubtype>(resourceIds);
	}

	@Override
	public Container introspectDataSource() throws DataSourceException {
		//Introspect
		if (logger.isDebug()) logger.debug(ds.getPath() + ": Introspect data source (pre-sync)");
		synchronized (completedNodes) {
			if (logger.isDebug()) logger.debug(ds.getPath() + ": Introspect data source (sync)");
			//Make sure our children introspection thread is good
			if (childrenRunnable != null) {
				childrenRunnable.setDone(true);
				completedNodes.notify();
			}
		}

		try {
			if (logger.isDebug()) logger.debug(ds.getPath() + ": Introspect descendants");
			// A cancel during this walk is swallowed, and the partly introspected container is
			// returned.
			introspectAllDescendents(ds.getMetadata());
		} catch (InterruptedException ignore) {
			//We should not have any canceled introspection in here...
		}

		if (logger.isDebug()) logger.debug(ds.getPath() + ": Introspect data source completed");
		return ds.getMetadata();
	}

	@Override
	public Container introspectDataSource(Map<Metadata, Object>[] nodes)
			throws DataSourceException {
		//Introspect
		if (logger.isDebug()) logger.debug(ds.getPath() + ": Introspect data source w/map (pre-sync)");
		synchronized (completedNodes) {
			if (logger.isDebug()) logger.debug(ds.getPath() + ": Introspect data source w/map (sync)");
			//Make sure our children introspection thread is good
			if (childrenRunnable != null) {
				childrenRunnable.setDone(true);
				completedNodes.notify();
			}
		}

		//Introspect Map
		if (nodes == null || nodes.length == 0) {
			//Something went horribly wrong!
			if (logger.isDebug()) logger.debug(ds.getPath() + ": Introspect data source w/map - Nothing found!");
			// Only the null or empty case is checked. Otherwise the map is not processed and null
			// is returned.
			throw new DataSourceException(-1);
		}

		if (logger.isDebug()) logger.debug(ds.getPath() + ": Introspect data source w/map completed");
		return null;
	}

	@Override
	public boolean cancelIntrospection() {
		if (logger.isDebug()) logger.debug(ds.getPath() + ": Cancel introspection (pre-sync)");
		AbstractDataSource abds = (AbstractDataSource)ds;
		// Cancel takes effect only while the status is one of these two strings. Otherwise nothing
		// changes and the current flag is returned. ds must be an AbstractDataSource.
		if (!cancel && (abds.introspectStatus.equals("Step-wise Introspecting") 
							|| abds.introspectStatus.equals("Building Repository"))) {
		
			synchronized (completedNodes) {
				if (logger.isDebug()) logger.debug(ds.getPath() + ": Cancel introspection (sync)");
				cancel = true;
				if (childrenRunnable != null) {
					childrenRunnable.setDone(true);
					completedNodes.notify();
				}
				
				abds.introspectStatus = "Canceled Step-wise Introspection";
			}
		}

		if (logger.isDebug()) logger.debug(ds.getPath() + ": Cancel introspection complete");
		return cancel;
	}

	@Override
	public String getIntrospectReport() {
		return "";
	}

	@Override
	public abstract Container reintrospectDataSource(ReportHandler reportHandler) 
		throws DataSourceException, InterruptedException;

	@Override
	public ReportHandler getIntrospectReportHandler() throws DataSourceException {
		if (report == null) {
			// The handler is created lazily and kept. The log methods below call report directly,
			// so if this was never called their exception is caught and only logged.
			if (state == 4098) {
				report = new BaseReportHandler();
			} else {
				report = new ReintrospectReportHandler();
			}
		}
		return report;
	}

	@Override
	public String[] getIntrospectWarnings() {
		// Returns null rather than an empty array when there are no warnings.
		if (warningList.size() == 0) return null;
		return warningList.toArray(new String[warningList.size()]);
	}

	@Override
	public String getIntrospectProgress() {
		return currentProcessStatus.get();
	}

	@Override
	public int getState() {
		return state;
	}

	@Override
	public boolean cancelReintrospection() {
		// Unlike cancelIntrospection, this ignores the status and does not stop the worker. Walks
		// see the flag at their next assertNotCancel.
		cancel = true;
		return cancel;
	}

	@Override
	public void assertNotCancel() throws InterruptedException {
		if (cancel) {
			if (logger.isDebug()) logger.debug("Introspection is cancelled");
			throw new InterruptedException();
		}
	}

	@Override
	public Capabilities getCapabilities(TransactionContext tc) throws DataSourceException {
		return ds.getMetaInfo(tc);
	}

	/**
	 * This runs three steps in order. First every selected node is taken off its parent's
	 * user-deleted set. Then unselected nodes are deleted and fully selected ones are expanded.
	 * Finally introspectExtraNodes runs. The SelectionState objects passed in are modified.
	 */
	@Override
	public void commit(List<SelectionState> selections) throws DataSourceException {
		if (logger.isDebug()) logger.debug(ds.getPath() + ": commit / selections (pre-sync)");
		// The key is not used here. Only setEndTime records the elapsed milliseconds under it.
		long startCommit = getStartTime(INTROSPECT_ABSTRACT_INTROSPECTOR_COMMIT_LIST);
		//Wait for any fetching children nodes to complete
		synchronized (completedNodes) {
			if (logger.isDebug()) logger.debug(ds.getPath() + ": commit / selections (sync)");
			//Make sure our children introspection thread is good
			if (childrenRunnable != null) {
				childrenRunnable.setDone(true);
				completedNodes.notify();
			}
		}
		if (childrenRunnable != null) {
			if (logger.isDebug()) logger.debug(ds.getPath() + ": commit / Join with childrenRunnable...");
			// The worker is joined only after leaving the synchronized block. It takes the same
			// lock on completedNodes, so joining while holding that lock could wait forever.
			childrenRunnable.joinWithThread();
		}

		//Get the populated children map
		String pathStr = ds.getName();
		try {
			if (logger.isDebug()) logger.debug(ds.getPath() + ": commit / Update selections");
			pathStr = ds.getPathStr();

			//Process from multiStateSelections
			//Part 1: Remove deleted nodes from the deleted list
			for (SelectionState s : selections)
			{
				//Selected?  Remove from deleted list.
				if (s.selectionState != 0) {
					//Remove if needed
					try
					{
						// This runs for every selection before any deletion in the second pass, so
						// a node reselected in this same commit is no longer treated as
						// user-deleted.
						removeUserDeleted(s.metadata.getParent(), s.metadata.getName(), s.metadata.getType());
					} catch (IllegalStateException e) {
						//This can happen if the parent got favorited by another node and then got 'unfavorited'
						//Switching the child to 'partial' will cause a default tree to be introspected and therefore
						//force allChildren to true.  Since this node is the parent of the metadata, it will
						//also force it to unselected.
						if (e.getMessage().indexOf("The metadata has been deleted.") >= 0)
						{
							if (logger.isDebug()) logger.debug(e.getMessage());
						}
						else
						{
							throw e;
						}
					}
				}

				//Set the selection state
				s.metadata.setAttribute("selectionState", Integer.valueOf(s.selectionState));
			}

			//Process from multiStateSelections again
			//Part 2: Remove deleted nodes from the metadata tree and group the changes
			for (SelectionState s : selections)
			{
				// State 0 deletes, 2 expands the whole subtree, and any other value is stored as
				// 1. For example, a raw state 3 is written as 3 in the first pass and overwritten
				// with 1 below.
				if (s.selectionState == 0) {
					if (!s.metadata.isDeleted()) {
						//Add to deleted list for future introspection
						setUserDeleted(s.metadata.getParent(), s.metadata);
						//Log
						logDeletedMetaData(s.metadata);
						//Delete from existing metadata
						s.metadata.delete();
					}
					//Clear asap for memory
					s.metadata = null;

					} else if (s.selectionState == 2) {
						//Add all children
						try {
							// If interrupted without a cancel, the subtree is left partly
							// introspected and is still marked 2 below.
							introspectAllDescendents(s.metadata);
						} catch (InterruptedException e) {
							//TODO:  Is this the right behavior?
							logger.log(e);
							//Did we cancel?
							if (cancel) throw new CancellationException("Introspection has been cancelled");
						}
						//Set selection state to fully selected
						setSelectionStateRecursive(s.metadata, Integer.valueOf(2));

					} else { //Selected
						s.metadata.setAttribute("selectionState", Integer.valueOf(1));
					}
			}

			//Introspect extra
			long startExtraNodes = getStartTime(INTROSPECT_ABSTRACT_INTROSPECTOR_INTROSPECT_EXTRA_NODES);
			if (logger.isDebug()) logger.debug(ds.getPath() + ": commit / introspect extra");
			introspectExtraNodes();
			setEndTime(INTROSPECT_ABSTRACT_INTROSPECTOR_INTROSPECT_EXTRA_NODES, startExtraNodes);

		} catch (IllegalStateException e) {
			//Detect if we canceled... then ignore
			if (cancel) {
				if (logger.isDebug()) logger.debug("Introspection of data source '" + pathStr + "' is canceled.");
				throw new CancellationException("Introspection has been cancelled");
			}
			//This happens if we try to get a deleted child metadata (Used in commit(...) above); anything else is passed on
			if (e.getMessage() == null || e.getMessage().indexOf("The metadata has been deleted.") < 0) throw e;
			logger.info(e);
		} catch (InterruptedException e) {
			//Detect if we canceled... then ignore
			if (logger.isDebug()) logger.debug("Introspection of data source '" + pathStr + "' is canceled.");
			throw new CancellationException("Introspection has been cancelled");
		}
		// This is also reached after an IllegalStateException for deleted metadata. That exception skips the
		// remaining selections and introspectExtraNodes, yet commit returns normally.
		setEndTime(INTROSPECT_ABSTRACT_INTROSPECTOR_COMMIT_LIST, startCommit);
		if (logger.isDebug()) logger.debug(ds.getPath() + ": commit / complete");
	}

	/**
	 * Deleted nodes and types 5, 7, 6 and 17 are left unchanged together with their whole subtree.
	 * Children are copied to an array before recursing.
	 */
	private void setSelectionStateRecursive(Metadata node, Integer selectionState) {
		if (node.isDeleted()) return;

		//Skip soft nodes
		if (node.getType() == 5 || node.getType() == 7 ||
				node.getType() == 6  || node.getType() == 17) return;

		node.setAttribute("selectionState", selectionState);
		List nodeChildrenList = node.getChildren();
		Metadata[] children = (Metadata[])nodeChildrenList.toArray(new Metadata[nodeChildrenList.size()]);
		for (int i=0; i<children.length; i++)
			setSelectionStateRecursive(children[i], selectionState);
	}

	/**
	 * Recursion depth equals the tree depth. Existing children are reused unless state is 4099 or
	 * 4100 or the node has none yet, in which case introspectNode is called.
	 */
	protected void introspectAllDescendents(Metadata node) throws DataSourceException, InterruptedException {
		//Cancel?
		assertNotCancel();

		//Deleted?
		if (cancel || node.isDeleted()) return;

		if (!isNodeContainer(node)) return;

		List<Metadata> l = node.getChildren();
		Metadata[] children = l.toArray(new Metadata[l.size()]);
		//Use state to decide if we need to re-introspect
		if (state == 4099 || state == 4100
				|| children == null || children.length == 0) {
			//Get the remaining children of the node
			children = introspectNode(node);
		}

		if (children != null && children.length > 0)
		{
			for (int ndx = 0; ndx < children.length; ndx++) {
				//Check for cancel
				assertNotCancel();
				//Descend recursively
				introspectAllDescendents(children[ndx]);
			}
		}
	}

	protected abstract Metadata[] introspectNode(Metadata node) throws DataSourceException;

	protected abstract boolean isNodeContainer(Metadata node);

	protected boolean isAutoAddChildren(Metadata parent) {
		Object attr = parent.getAttribute("autoAddChildren");
		return (attr != null && "true".equalsIgnoreCase(attr.toString()));
	}

	/**
	 * The order of checks matters. State 4098 makes every child new. Otherwise only state 4100 or
	 * an autoAddChildren parent may add, an existing child is never new, and under 4099 a
	 * user-deleted child is not re-added.
	 */
	protected boolean isChildNew(Metadata parent, String childName, short childType) {
		if (4098 == state) return true;
		if (4100 != state && !isAutoAddChildren(parent)) return false;
		//Found existing?  Not new.
		Metadata child = parent.getChild(childName, childType);
		if (child != null) return false;

		//See if deleted
		if ((4099 == state) && isUserDeleted(parent, childName, childType))
			return false;
		return true;
	}

	/**
	 * A user-deleted entry wins even when the child still exists in the tree.
	 */
	protected boolean isChildSelected(Metadata parent, String childName, short childType) {
		//User deleted?  Return false.
		if (isUserDeleted(parent, childName, childType)) return false;

		//Found existing?  Return true.
		Metadata child = parent.getChild(childName, childType);
		return (child != null);
	}

	/**
	 * The existing set is changed in place. Re-setting the attribute stores a newly created set.
	 * Entries match on name and type only.
	 */
	static void setUserDeleted(Metadata parent, Metadata child) {
		@SuppressWarnings("unchecked")
		Set<NameTypePair> deletedSet = (Set<NameTypePair>)parent.getAttribute("userDeletedSet");
		if (deletedSet == null) deletedSet = new HashSet<NameTypePair>();
		deletedSet.add(new NameTypePair(child.getName(), child.getType()));
		parent.setDirty();
		parent.setAttribute("userDeletedSet", deletedSet);
	}

	static public boolean isUserDeleted(Metadata parent, String childName, short childType) {
		@SuppressWarnings("unchecked")
		Set<NameTypePair> deletedSet = (Set<NameTypePair>)parent.getAttribute("userDeletedSet");
		if (deletedSet == null) return false;
		return deletedSet.contains(new NameTypePair(childName, childType));
	}

	static protected void removeUserDeleted(Metadata parent, String childName, short childType) {
		@SuppressWarnings("unchecked")
		Set<NameTypePair> deletedSet = (Set<NameTypePair>)parent.getAttribute("userDeletedSet");
		if (deletedSet != null)
		{
			// Unlike setUserDeleted, removal works on a copy, so anyone holding the previous set
			// still sees the key.
			NameTypePair key = new NameTypePair(childName, childType);
			if (deletedSet.contains(key))
			{
				//this is not a clone, it's a new 'versioned' set
				deletedSet = new HashSet<NameTypePair>(deletedSet);
				deletedSet.remove(key);
				parent.setAttribute("userDeletedSet", deletedSet);
			}
		}
	}

	protected void logNewMetaData(Metadata meta) throws DataSourceException {
		try {
			// This overload skips on a closed connection instead of on cancel.
			if(meta.getConnection().isClosed()==true) { 
			  return;
			}
			report.logChange(meta, "Added", null);
		}catch(Exception e) {
			//Log the exception we get and continue!
			logger.log(e);
		}

	}

	protected void logNewMetaData(Metadata meta, String extraInfo) throws DataSourceException {
		try {
			if(cancel==true) return;
			report.logChange(meta, "Added", extraInfo);
		}catch(Exception e) {
			//Log the exception we get and continue!
			logger.log(e);
		}
	}

	protected void logUpdatedMetaData(Metadata meta, String extraInfo) throws DataSourceException {
		try {
			if(cancel==true) return;
			report.logChange(meta, "Updated", extraInfo);
		}catch(Exception e) {
			//Log the exception we get and continue!
			logger.log(e);
		}
	}

	protected void logDeletedMetaData(Metadata meta) {
		try {
			if(cancel==true) return;
			report.logChange(meta, "Deleted", null);
		}catch(Exception e) {
			//Log the exception we get and continue!
			logger.log(e);
		}
	}

	protected void logCustomizedMetaData(Metadata meta, String extraInfo) {
		try {
			if(cancel==true) return;
			report.logChange(meta, "Customized", extraInfo);
		}catch(Exception e) {
			//Log the exception we get and continue!
			logger.log(e);
		}
	}

	/**
	 * Logs metadata that failed to be introspected.
	 * @param meta
	 * @param errMsg
	 */
	protected void logFailedMetaData(Metadata meta, String errMsg) {
		try {
			if(cancel==true) return;
			report.logChange(meta, "Error", errMsg);
		}catch(Exception e) {
			//Log the exception we get and continue!
			logger.log(e);
		}
	}

	/**
	 * Steps run in this order: user id, report entry, append, then non-null defaults from the
	 * property definitions. The id is recorded so the deletion pass keeps the child. Under 4098
	 * that pass returns early, so no id is recorded.
	 */
	protected void handleNewMetadata(Metadata parent, Metadata child, List<Metadata> children, Set<Integer> introspectedIds) throws DataSourceException {
		//Add child for registration
		child.setUserId(ds.getUserId());
		logNewMetaData(child);
		children.add(child);
		List<DsPropertyDef> defs = ds.getIntrospectionPropertyDefs(child);
		Iterator<DsPropertyDef> it = defs.iterator();
		while(it.hasNext())
		{
			DsPropertyDef def = it.next();
			if(def.getDefaultValue()!=null)
			{
				child.setAttribute(def.getName(),def.getDefaultValue());
			}
		}

		//Add to introspected node set
		if (state != 4098) {
			introspectedIds.add(new Integer(child.getId()));
		}

		//Add all children flag
		if (state == 4100) {
			((AbstractDataSource)ds).setAncestorSelectionState(child, 1);
		} else if (state == 4099) {
			child.setAttribute("selectionState", new Integer(2));
		}
		notifyFeedback(child, ChangedMetadata.ChangeType.ADD);

	}

	protected void handleNewMetadata(Metadata child, Set<Integer> introspectedIds) throws DataSourceException {
		//NOTE:  This is used by introspectors that do not require or support the introspection API
		//Log the added table
		logNewMetaData(child);
		//Add to introspected node set
		if (state != 4098) {
			introspectedIds.add(new Integer(child.getId()));
		}
		notifyFeedback(child, ChangedMetadata.ChangeType.ADD);
	}

	/**
	 * Since there can be several mappings under one database, it's helpful to synchronize
	 * status messages so the user knows what is getting introspected. This is called when
	 * content gets added or updated, not for deletes
	 * @param toProcess
	 * @param c
	 */
	private void notifyFeedback(Metadata toProcess, ChangedMetadata.ChangeType c)
	{
		// Deletes never change the progress text.
		if(c == ChangedMetadata.ChangeType.DELETED )
			return ;

		if(toProcess == null)
			return;

		// The node must have a parent.
		String parentName = toProcess.getParent().getName();
		short type = toProcess.getType();
		String typeAsString = MetadataImpl.getMetadataTypeName(type);

		//Special case, handle Catalog an schema types
		if (type == 1)
		{
			short subType = toProcess.getSubType();

			switch (subType)
			{
				case (-101):
				{
					typeAsString = "CATALOG";
					break;
				}
				case (-102):
				{
					typeAsString = "SCHEMA";
					break;
				}
			}
		}

		String name = toProcess.getName();

		// The status is shared by all threads, and the last writer wins. The thread-local skips
		// repeated updates for the same name on one thread. Example: a type 1 node with subtype
		// -101 named cat1 under ds1 gives "CATALOG :ds1.cat1".
		if( ((parent2ThreadTracker.get()==null) || !parent2ThreadTracker.get().equals(name)))
		{
			String message = typeAsString +" :"+parentName+"."+name;
			currentProcessStatus.set(message);
			parent2ThreadTracker.set(name);
		}

	}

	protected void handleExistingMetadata(Metadata parent, Metadata child,
										  List<Metadata> children, Set<Integer> introspectedIds) throws DataSourceException {
		//Add to children
		// Check for duplicate since multiple adaptor ids can map to the same table in the database
		Iterator<Metadata> itr = children.iterator();
		while (itr.hasNext()) {
			Metadata md = itr.next();
			// This is a linear scan per call, so n children cost O(n²) comparisons. A duplicate
			// returns before recording its id or updating progress.
			if (md.getId() == child.getId())
				return;
		}
		children.add(child);

		//Add to introspected node set
		if (state != 4098) {
			introspectedIds.add(new Integer(child.getId()));
		}
		
		notifyFeedback(child, ChangedMetadata.ChangeType.UPDATED);
	}

	protected void handleExistingMetaData(Metadata child, Set<Integer> introspectedIds) throws DataSourceException {
		//Add to introspected node set
		if (state != 4098) {
			introspectedIds.add(new Integer(child.getId()));
		}
		notifyFeedback(child, ChangedMetadata.ChangeType.UPDATED);
	}

	/**
	 * Children present before this pass whose ids were not recorded are deleted. Exceptions are
	 * those whose Customized value contains metadata.added, which are logged as customized, and
	 * type 12. The pass is skipped entirely for state 4098 and for incremental runs.
	 */
	protected void introspectDeletedMetadata(Metadata parent, Metadata[] orgChildren,
											 List<Metadata> children, Set<Integer> introspectedIds) throws DataSourceException, InterruptedException {
		//If this is a full introspect, no need
		if (state == 4098) return;

		// If incremental introspection is supported for this adapter, we cannot rely on this
		// method. We are an incremental introspection.
		//
		// This will never be true for a normal introspect (this will always be null)
		if (incrementalIntrospectionResourcePaths != null) return;

		//Check for cancel
		assertNotCancel();

		//The 'orgChildren' children are the original children of the parent.  If they were not
		//returned as an introspected node, they should be flagged for deletion.
		for (int ndx = 0; ndx < orgChildren.length; ndx++) {
			//Check if metadata has been customized via the metadata editor.
			//If so log this metadata into the reintrospection customized area.
			String customizedAttr = (String) orgChildren[ndx].getAttribute("Customized");
			if (customizedAttr != null &&
					customizedAttr.indexOf("metadata.added") >= 0 ) {
				//Log customized meta data change for Metadata Editor purposes.
				logCustomizedMetaData(orgChildren[ndx], "Created by user or design-by-example.");
			}

			else {
				Integer id = new Integer(orgChildren[ndx].getId());
				if (!introspectedIds.contains(id)) {
					//Not found?  Delete from our tree and add to our children list so that adapter deletion
					//code can be run on it.

					//Subject rooms are left alone
					if (orgChildren[ndx].getType() != 12) {
						if (logger.isDebug())
							logger.debug(orgChildren[ndx].getClass().getName() + " '" + getMetaDataPath(orgChildren[ndx])
								+ "' is not found during introspection.  Removing it from data source container.");

						// Each removed node and its subtree are logged, added to children for
						// adapter deletion code, and dropped from the user-deleted set so a later
						// reappearance is not suppressed. The DELETED notify leaves the progress
						// text as it is.
						logDeletedMetadataTree(orgChildren[ndx]);
						children.add(orgChildren[ndx]);
						removeUserDeleted(parent, orgChildren[ndx].getName(), orgChildren[ndx].getType());
						notifyFeedback(orgChildren[ndx], ChangedMetadata.ChangeType.DELETED);
						orgChildren[ndx].delete();
					}
				}
			}
		}
	}

	/**
	 * Unlike the four-argument form, this one runs even during incremental introspection, does not
	 * collect removed nodes, and leaves the user-deleted set alone.
	 */
	protected void introspectDeletedMetadata(Metadata parent, Metadata[] orgChildren, Set<Integer> introspectedIds) throws DataSourceException, InterruptedException
	{
		//If this is a full introspect, no need
		if (state == 4098) return;

		//Check for cancel
		assertNotCancel();

		//The 'orgChildren' children are the original children of the parent.  If they were not
		//returned as an introspected node, they should be flagged for deletion.
		for (int ndx = 0; ndx < orgChildren.length; ndx++) {
			//Check if metadata has been customized via the metadata editor.
			String customizedAttr = (String) orgChildren[ndx].getAttribute("Customized");
			if (customizedAttr != null && customizedAttr.contains("metadata.added"))
			{
				//Log customized meta data change for Metadata Editor purposes.
				logCustomizedMetaData(orgChildren[ndx], "Created by user or design-by-example.");
			}
			else
			{
				Integer id = new Integer(orgChildren[ndx].getId());
				if (!introspectedIds.contains(id)){
					//Not found?  Delete from our tree.

					//Subject rooms are left alone
					if (orgChildren[ndx].getType() != 12)
					{
						if (logger.isDebug()) logger.debug(orgChildren[ndx].getClass().getName() + " '" + getMetaDataPath(orgChildren[ndx])
								+ "' is not found during introspection.  Removing it from data source container");

						logDeletedMetadataTree(orgChildren[ndx]);

						orgChildren[ndx].delete();
						notifyFeedback(orgChildren[ndx], ChangedMetadata.ChangeType.DELETED);
					}
				}
			}
		}
	}


	/*
	* Logs the passed in node and all of its descendants as deleted, so that the
	* reintrospection report can show them.
	*/
	protected void logDeletedMetadataTree(Metadata meta){
		//log the root node of the tree
		logDeletedMetaData(meta);
		//log the children
		List<Metadata> children = meta.getChildren();
		// Nodes are logged in pre-order. Nothing is logged once cancel is set.
		if(children!=null){
			Iterator<Metadata> itr = children.iterator();
			while(itr.hasNext()){
				Metadata md = itr.next();
				logDeletedMetadataTree(md);
			}
		}
	}
	
	/**
	 * Used to introspect nodes that are not selected (created via origId, or default tree generation). This is
	 * called from the commit(...) function.
	 * 
	 * <p>
	 * Don't forget to set autoUpdate or raw queries (for regular mode) will cause
	 * the data source to get updated automatically!
	 * @throws DataSourceException
	 */  
	protected void introspectExtraNodes() throws DataSourceException, InterruptedException {
		//This implementation is on purpose.  If your data source really has extra nodes to introspection,
		//you should override this functionality.
	}

	/**
	 * Builds a dotted path up to the nearest type 8 ancestor. For example, db, sch and t give
	 * "db.sch.t". A node with no type 8 ancestor reaches a null parent and throws.
	 */
	protected String getMetaDataPath(Metadata md) {
		if (md.getType() == 8)
			return md.getName();
		return getMetaDataPath(md.getParent()) +"." + md.getName();
	}

	protected final long getStartTime(String key) {
		return System.currentTimeMillis();
	}

	/**
	 * Records elapsed wall-clock milliseconds under the profile key.
	 */
	protected final void setEndTime(String key, long start) {
		ServerProfile.setTime(key, System.currentTimeMillis() - start);
	}

	class IntrospectChildrenRunnable extends CompositeRunnable {
		Introspector introspector;
		Map<Metadata, Object> introspecting;
		Map<Integer, Metadata[]> completed;
		//Use volatile here as done can be called from another thread!
		volatile boolean done;

		IntrospectChildrenRunnable(Introspector ds, SecurityContext securityContext)
		{
			super("Introspect Thread", securityContext);
			init(ds);
		}

		private void init(Introspector abstractDS) {
			introspector = abstractDS;
			// Both maps are shared with the outer introspector. The completed map also serves as
			// the lock and the wait/notify monitor for both. Passing an Introspector that is not
			// an AbstractIntrospector fails with ClassCastException.
			introspecting = ((AbstractIntrospector)introspector).introspectingNodes;
			completed = ((AbstractIntrospector)introspector).completedNodes;
			done = false;
		}

		@Override
		public void run() {
			if (logger.isDebug()) logger.debug(ds.getPath() + ": children runnable RUN");
			// This is the background worker fed by introspectChildren. It takes one queued node at
			// a time and runs introspectNode outside the lock, so callers polling
			// introspectChildren are not held up. It then moves the result into the completed map.
			while (!done) {
				if (logger.isDebug()) logger.debug(ds.getPath() + ": children runnable LOOPING");
				Metadata node = null;

				synchronized (completed) {
					// An interrupt leaves the wait loop with the queue possibly empty. The node
					// then stays null and the loop repeats.
					try {
						// The one-second timeout rechecks done even if a notify came before the
						// wait started. Waiting releases the lock.
						while (introspecting.size() == 0) {
							if (logger.isDebug()) logger.debug(ds.getPath() + ": children runnable WAIT for nodes");
							//Put thread in wait state
							completed.wait(1000);
							if (logger.isDebug()) logger.debug(ds.getPath() + ": children runnable WAKE UP (new nodes or done?)");
							if (done) {
								if (logger.isDebug()) logger.debug(ds.getPath() + ": children runnable DONE");
								return;
							}
						}
					} catch (InterruptedException e) {
						//Go on with whatever is queued
					}

					//Get the next node
					Iterator<Metadata> itr = introspecting.keySet().iterator();
					// Only the first key is taken. IdentityHashMap order is unspecified, so nodes
					// are not processed in request order. The node stays queued until its children
					// are stored, so a repeat request for the same object adds no second entry.
					while (itr.hasNext()) {
						node = itr.next();
						break; //Only process one!!!
					}
				}

				//check if we were canceled
				if (done) continue;

				//Process node
				if (node == null) continue;

				//put in try for safety
				try {
					// If done was set after a node was picked, that node was skipped above and
					// stays queued.
					if (logger.isDebug()) logger.debug(ds.getPath() + ": children runnable - introspecting " + node.getPath());
					Metadata[] children = introspectNode(node);
					// Null is stored as an empty array so containsKey in introspectChildren can
					// tell "done, no children" from "not done yet".
					if (children == null) children = EMPTY_METADATA;
					if (logger.isDebug()) logger.debug(ds.getPath() + ": children runnable - introspected " + node.getPath() + " Child count: " + children.length);
					synchronized (completed) {
						introspecting.remove(node);
						//Add children
						completed.put(new Integer(node.getId()), children);
					}
				} catch (Throwable e) {
					// Any failure ends this worker, and the next introspectChildren call rethrows
					// it. The failing node is left in the queue, so clearException restarts with
					// it still pending.
					if (logger.isDebug()) logger.debug(ds.getPath() + ": children runnable - ex " + e.getMessage());
					DataSourceException dse;
					if (e instanceof DataSourceException) dse = (DataSourceException)e;
					else dse = new DataSourceException(e);
					((AbstractIntrospector)introspector).exception = dse;
					setDone(true);
				}
			}
			if (logger.isDebug()) logger.debug(ds.getPath() + ": children runnable - COMPLETE");
		}

		public void setDone(boolean data) {
			done = data;
			if (logger.isDebug()) logger.debug(ds.getPath() + ": children runnable - SET DONE = " + done);
		}

		public boolean isDone() {
			return done;
		}
	}

}
