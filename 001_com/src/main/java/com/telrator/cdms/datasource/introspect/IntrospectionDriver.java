/*
 * Runs one introspection pass of a data source against the repository, driven by an
 * IntrospectionPlan and reported through an IntrospectionStatus. introspect expands recursive
 * adds, works out updates and removals, and then either hands the whole job to
 * WrapperIntrospectionDriver or introspects additions in batches: containers depth by depth, then
 * leaves grouped by parent, type and subtype. Batches can run on ThreadPool workers that share one
 * RepositoryConnection, so repository lookups, creations and deletions made in this class go
 * through repoConnLock. Resources flagged autoAddChildren are gathered into a concurrent map
 * during batching and drive a second pass that adds newly found children, before the removals run
 * last.
 */
package com.telrator.cdms.datasource.introspect;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceTypeUtil;
import com.telrator.cdms.datasource.introspect.resource.IntroResource;
import com.telrator.cdms.datasource.introspect.resource.IntrospectResourceFactory;
import com.telrator.cdms.datasource.metainfo.Capabilities;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.ExceptionUtil;
import com.telrator.common.api.ApiException;
import com.telrator.common.api.Attribute;
import com.telrator.common.api.AttributeDef;
import com.telrator.common.api.AttributeList;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.LinkableResourceId;
import com.telrator.common.repository.NameTypePair;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.PathType;
import com.telrator.common.repository.PathTypeSubtype;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.services.security.SecurityContext;
import com.telrator.common.thread.ThreadPool;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.api.core.MessageSeverity;
import com.telrator.server.api.core.ResourceAttributes;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.session.SessionTlv;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Besides the lock and the helpers below, no state outlives a call; each call to introspect builds
 * its own lists and maps.
 */
public class IntrospectionDriver {

    private static Logger logger = Logger.getLogger(IntrospectionDriver.class);

    /**
     * Turns a resource id and its merged attribute map into the IntroResource that the
     * introspector fills in for each resource of a batch.
     */
    private IntrospectResourceFactory introResourceFactory = new IntrospectResourceFactory();
    private IntrospectionHandler handler;
    /**
     * Compares an introspected IntroResource with stored Metadata and writes the changes; it gets
     * this driver and the handler at construction, and its boolean result decides between an
     * ADD/UPDATE and a SKIP entry in the status.
     */
    private IntrospectionCompareAndUpdater updater;

    public IntrospectionDriver(IntrospectionHandler handler) {
        this.handler = handler;
        updater = new IntrospectionCompareAndUpdater(this, handler);
    }

    /**
     * Shared by every worker thread of a run: reads of the RepositoryConnection take the read
     * lock, while deleting metadata and creating a missing child take the write lock, so a
     * creation or deletion made here never overlaps a lookup made here.
     */
    private ReadWriteLock repoConnLock = new ReentrantReadWriteLock();

    /**
     * The steps run in a fixed order: expand recursive adds, derive updates, drop anything also
     * being removed, introspect the rest, optionally auto-add newly found children, then remove.
     * Cancellation always reaches the caller; other per-resource failures stop the run only when
     * the plan is failFast.
     */
    public void introspect(
            final RepositoryConnection repoConn,
            final IntrospectionPlan plan,
            final IntrospectionStatus status) throws Exception {
        // Shared by resolveRecursiveAdds and fetchIntrospectableResourceIds so the handler's
        // introspectable id cache is cleared once, just before the first fetch of the run, and not
        // again before later fetches.
        AtomicBoolean introspectableCacheCleared = new AtomicBoolean(false);
        Container dataSourceContainer = handler.getDataSourceMetadata(repoConn);
        Path dsPath = dataSourceContainer.getPath();
        // Attributes supplied by the plan, keyed by resource id; these ids also become update
        // candidates in findResourcesToUpdate, and their values win over repository attributes in
        // getAttributesForResource.
        Map<PathTypeSubtype, Map<String, Attribute>> attributesByResourceId = getAttributesFromPlan(plan);
        List<PathTypeSubtype> resourcesToAddRecursively = plan.getResourcesToBeAddedRecursively();
        // Each recursive entry is kept, and for entries of type 1 or 8 every id the handler
        // reports beneath it is appended.
        List<PathTypeSubtype> resolvedResourcesToAdd = resolveRecursiveAdds(repoConn, resourcesToAddRecursively, introspectableCacheCleared, status);

        List<PathTypeSubtype> resourcesToAdd = plan.getResourcesToBeAdded();
        // Explicit adds and expanded recursive adds together form the add list that both the
        // update derivation and the introspection list start from.
        resourcesToAdd.addAll(resolvedResourcesToAdd);

        // Updates are the plan-attribute ids plus, when the plan asks for it, every previously
        // introspected id; any whose path is already in the add list is dropped so a resource is
        // not introspected twice.
        List<PathTypeSubtype> resourcesToUpdate = findResourcesToUpdate(repoConn, resourcesToAdd, attributesByResourceId, plan.isUpdateIntrospectedResources());
        List<PathTypeSubtype> resourcesToIntrospect = new ArrayList<PathTypeSubtype>();
        resourcesToIntrospect.addAll(resourcesToAdd);
        resourcesToIntrospect.addAll(resourcesToUpdate);
        // Sorted with ResourceIdComparator by path, then type, then subtype;
        // chunkResourcesToIntrospect keeps this order inside each group it builds.
        Collections.sort(resourcesToIntrospect, new ResourceIdComparator());


        // Copied so that the sort and the root removal below leave the plan's own list untouched.
        List<PathTypeSubtype> resourcesToRemove = new ArrayList<PathTypeSubtype>(plan.getResourcesToBeRemoved());

        // Sort the removals in reverse order so that children are removed before their parents.
        Collections.sort(resourcesToRemove, Collections.reverseOrder(new ResourceIdComparator()));
        // The data source root itself is never removed here.
        resourcesToRemove.remove(new PathTypeSubtype("", (short) 8, (short) 0));

        // A resource that is both added or updated and removed is only removed; removeAll matches
        // by PathTypeSubtype equality.
        resourcesToIntrospect.removeAll(resourcesToRemove);

        // Introspect everything.
        Introspector2 introspector = handler.getIntrospector();

        // Wrapper Introspector2 doesn't support batching, so do old strategy.
        if (introspector instanceof Introspector2Wrapper) {
            Introspector2Wrapper wrapper = (Introspector2Wrapper) introspector;
            // When the wrapper cannot do Introspector2-style work, the whole run goes through
            // WrapperIntrospectionDriver with the lists computed so far, and nothing below runs:
            // no batching, no auto-add scan and no removal loop here.
            if (!wrapper.isIntrospector2StyleIntrospectionSupported()) {
                // Old strategy.  Use the whole intro status/plan from the driver.
                status.setIntrospectorVersion(1);
                WrapperIntrospectionDriver wrapperDriver = new WrapperIntrospectionDriver();
                wrapperDriver.oldIntrospect(repoConn, handler, plan, status, resourcesToIntrospect, resourcesToRemove);
                return;
            }
        }

        // Version 2 marks the batched path and is set on the status before introspection starts.
        status.setIntrospectorVersion(2);

        // The finally block runs both introspector cleanups whatever happens in between, including
        // cancellation and failFast exceptions.
        try {
            // Must come before any introspectResources call; its counterpart
            // cleanupAfterIntrospection runs in the finally block.
            introspector.prepareForIntrospection();

            // Concurrent because worker threads in processResourceBatchToAddInternal put into it;
            // each entry maps an introspected resource whose metadata has autoAddChildren set to
            // that metadata.
            Map<PathTypeSubtype, Metadata> autoAddParents = new ConcurrentHashMap<>();
            // First pass over explicit, recursive and update resources, which also fills
            // autoAddParents.
            processResourcesToAdd(repoConn, plan, status, attributesByResourceId, resourcesToIntrospect, introspector, autoAddParents);

            // The auto-add scan runs only when the plan enables it and the first pass found at
            // least one auto-add parent.
            if (plan.isScanForNewResourcesToAutoAdd() && !autoAddParents.isEmpty()) {
                // Keyed by path and type only and kept ordered, so getChildIds can start a tailMap
                // at a parent and scan forward for its direct children.
                TreeMap<PathType, PathTypeSubtype> introspectableMap = new TreeMap<>();

                // Rebuild the data source graph so that we can see what the
                // target source looks like at this point.
                BlockingQueue<LinkableResourceId> introspectableResourceIds = new LinkedBlockingQueue<>();
                // Fetches introspectable ids from the target, either all of them or only those
                // under each needed auto-add parent.
                fetchIntrospectableResourceIds(repoConn, introspectableResourceIds, autoAddParents.keySet(), introspectableCacheCleared);

                // The root entry (empty path, type 8, subtype 0) is always put into the map so
                // that children of the data source root can be found.
                PathTypeSubtype rootResourceId = new PathTypeSubtype(new Path(""), (short) 8, (short) 0);
                PathType resourcePathType;
                PathTypeSubtype resourceId;

                introspectableMap.put(new PathType(rootResourceId.getPath(), rootResourceId.getType()), rootResourceId);
                // Iterating the queue reads it without draining it; a later id with the same path
                // and type replaces an earlier one in the map.
                for (LinkableResourceId linkableResourceId : introspectableResourceIds) {
                    resourcePathType = new PathType(linkableResourceId.getResourceId().getPath(), linkableResourceId.getResourceId().getType());
                    resourceId =
                        new PathTypeSubtype(linkableResourceId.getResourceId().getPath(), linkableResourceId.getResourceId().getType(),
                                            linkableResourceId.getResourceId().getSubtype());
                    introspectableMap.put(resourcePathType, resourceId);
                }

                // autoAddParents come from the repo and not the target source, so the
                // repo may know about a parent that no longer exists at the target.
                for (PathTypeSubtype autoAddParentId : autoAddParents.keySet()) {
                    if (!introspectableMap.containsKey(autoAddParentId)) {
                        introspectableMap.put(autoAddParentId, autoAddParentId);
                    }
                }

                // Filter out what has already been introspected.
                Set<PathType> newlyDiscoveredIntrospectableResourceIdSet = new TreeSet<>(introspectableMap.keySet());

                BlockingQueue<PathType> introspectedResourceIds = new LinkedBlockingQueue<>();
                // Collects the path and type of every resource already introspected under the data
                // source path; those are subtracted next so that only new ones remain.
                DataSourceApi.internalGetIntrospectedResourceIds(repoConn, dsPath, introspectedResourceIds);

                // What remains is what the target reports but the repository has not yet
                // introspected.
                newlyDiscoveredIntrospectableResourceIdSet.removeAll(introspectedResourceIds);
                // Ids the plan removes are never treated as new, so a removal in this run is not
                // undone by auto-add.
                for (PathTypeSubtype resourceId1 : plan.getResourcesToBeRemoved()) {
                    newlyDiscoveredIntrospectableResourceIdSet.remove(new PathType(resourceId1.getPath(), resourceId1.getType()));
                }

                // Sorted set of the children to auto-add.
                Set<PathTypeSubtype> autoAddChildrenSet = new TreeSet<>(new ResourceIdComparator());
                // Each auto-add parent contributes its new direct children after its filter
                // patterns and its userDeletedSet are applied; the results from all parents merge
                // into one sorted set without duplicates.
                for (PathTypeSubtype pathTypeSubtype : autoAddParents.keySet()) {
                    PathType pathTypeKey = new PathType(pathTypeSubtype.getPath(), pathTypeSubtype.getType());
                    Metadata metadata = autoAddParents.get(pathTypeSubtype);
                    // Direct children one path part below the parent, of any type, as reported by
                    // the target.
                    List<PathTypeSubtype> childNodes = getChildIds(introspectableMap, introspectableMap.get(pathTypeKey));

                    // Filter out the children of this node that were previously introspected.
                    List<PathTypeSubtype> newChildNodes = new ArrayList<>();
                    // Example: a type 1 child with no entries of its own in introspectableMap is
                    // left out, while a type 1 child with at least one such entry, or a new child
                    // of any other type, is kept.
                    for (PathTypeSubtype child : childNodes) {

                        // Only newly discovered children are auto-added, and a type 1
                        // child only if it has children of its own.
                        if (newlyDiscoveredIntrospectableResourceIdSet.contains(new PathType(child.getPath(), child.getType())) &&
                            !(child.getType() == 1 &&
                              getChildIds(introspectableMap,
                                          introspectableMap.get(new PathType(child.getPath(),
                                                                             child.getType()))).isEmpty())) {
                            newChildNodes.add(child);
                        }
                    }

                    // Apply the filter expressions (include, exclude filters) users/admins can set on autoAddChildren=true
                    // resources.
                    List<PathTypeSubtype> filteredChildNodes = IntrospectionFilterUtil.applyFilterPatterns(metadata, newChildNodes);
                    // Children the user removed earlier; these must not be auto-added back.
                    Set<NameTypePair> deletedSet = (Set<NameTypePair>) metadata.getAttribute("userDeletedSet");

                    // A missing set starts empty; an existing one is copied so the stored
                    // attribute value is not changed in place, and the new set is written back
                    // below.
                    if (deletedSet == null) {
                        deletedSet = new HashSet<>();
                    } else {
                        deletedSet = new HashSet<>(deletedSet);
                    }

                    // Union of the plan's explicit and recursive adds, each list taken only when
                    // not null, used to tell which new children the user asked for.
                    List<PathTypeSubtype> allResourcesToBeAdded = new ArrayList<>();
                    if (plan.getResourcesToBeAdded() != null) {
                        allResourcesToBeAdded.addAll(plan.getResourcesToBeAdded());
                    }
                    if (plan.getResourcesToBeAddedRecursively() != null) {
                        allResourcesToBeAdded.addAll(plan.getResourcesToBeAddedRecursively());
                    }
                    // When the plan explicitly adds resources, an explicit add takes precedence over
                    // a previous removal by the user: children in the plan are taken out of the
                    // deleted set, all other new children are put into it.
                    if (!allResourcesToBeAdded.isEmpty()) {
                        // A TreeSet with ResourceIdComparator, so contains matches by path, type
                        // and subtype.
                        Set<PathTypeSubtype> resourcesInPlan = new TreeSet<>(new ResourceIdComparator());
                        resourcesInPlan.addAll(allResourcesToBeAdded);
                        // Example: the plan adds child x and the new children are x and y; y has
                        // its name and type recorded as deleted, x has any earlier record cleared,
                        // so only x survives the filter below.
                        for (PathTypeSubtype child : newChildNodes) {
                            if (!resourcesInPlan.contains(child)) {
                                deletedSet.add(new NameTypePair(child.getPath().getName(), child.getType()));
                            } else {
                                deletedSet.remove(new NameTypePair(child.getPath().getName(), child.getType()));
                            }
                        }
                    }

                    // Written back on every pass, even when the set did not change.
                    metadata.setAttribute("userDeletedSet", deletedSet);
                    // Drops filtered children whose name and type appear in the deleted set;
                    // subtype plays no part in that match.
                    List<PathTypeSubtype> filteredDeletedSet = filterUserDeletedSet(filteredChildNodes, deletedSet);
                    // A child found under more than one parent collapses to one entry here, since
                    // the set compares by path, type and subtype.
                    autoAddChildrenSet.addAll(filteredDeletedSet);

                }

                // Resources already introspected above are not introspected a second time.
                for (PathTypeSubtype resourceId1 : resourcesToIntrospect) {
                    // Removal uses the set's comparator, so an entry equal in path, type and
                    // subtype to a first-pass resource is dropped.
                    autoAddChildrenSet.remove(resourceId1);
                }

                List<PathTypeSubtype> autoAddResources = new ArrayList<>(autoAddChildrenSet);
                // Second pass over the auto-added children; it may put more entries into
                // autoAddParents, but no further scan follows in this run.
                processResourcesToAdd(repoConn, plan, status, attributesByResourceId, autoAddResources, introspector, autoAddParents);

            }

            // Remove everything that needs to be removed.
            for (PathTypeSubtype resourceId : resourcesToRemove) {
                // Each removal is timed and reported on its own; a failure is reported for that
                // resource and, unless it is a cancellation or the plan is failFast, the loop goes
                // on.
                long startTimeMs = System.currentTimeMillis();
                List<MessageEntry> messages = new ArrayList<>();

                IntrospectionAction action = IntrospectionAction.REMOVE;

                try {
                    // The path is resolved relative to the data source container; a null result
                    // means the repository has no such resource.
                    Metadata metadata = getResource(repoConn, resourceId.getPath(), resourceId.getType());

                    // A resource that is already gone is not a failure: a warning message is
                    // attached and it is still reported as REMOVE.
                    if (metadata == null) {
                        final String message = "Attempted to delete " + resourceId.toString() + " from repository, but it did not exist.";
                        logger.warn(message);
                        messages.add(new MessageEntry("", "", message, null, MessageSeverity.WARNING));

                    } else {
                        if (logger.isDebug()) logger.debug("Deleting " + metadata.getPath().toString() + " from repository");
                        // Recorded in the parent's userDeletedSet before the delete, so later
                        // auto-add scans filter this child out.
                        addResourceToDeletedSet(metadata);
                        deleteResource(metadata);
                    }

                    long durationMs = System.currentTimeMillis() - startTimeMs;
                    status.logResourceIntrospected(resourceId, action, durationMs, messages);

                } catch (Throwable ex) {
                    long durationMs = System.currentTimeMillis() - startTimeMs;
                    status.logResourceFailed(resourceId, durationMs, messages, action.toString() + " Failed", ex);

                    // Cancellation is rethrown as a new CancellationException carrying only the
                    // message; any other error ends the loop only for a failFast plan.
                    if (ex instanceof CancellationException) {
                        throw new CancellationException(ex.getMessage());
                    } else if (plan.isFailFast()) {
                        throw new CompositeRuntimeException(ex);
                    }
                }
            }
        } finally {
            // Both cleanups run on every exit from the batched path, with cleanupCancelOperation
            // second.
            introspector.cleanupAfterIntrospection();
            introspector.cleanupCancelOperation();
        }
    }

    /**
     * @param repoConn
     * @param resourcesToAddRecursively
     * @param introspectableCacheCleared
     * @param status
     * @return the resources to add, including those found under the containers
     */
    private List<PathTypeSubtype> resolveRecursiveAdds(
            final RepositoryConnection repoConn,
            final List<PathTypeSubtype> resourcesToAddRecursively,
            final AtomicBoolean introspectableCacheCleared,
            final IntrospectionStatus status) throws Exception {

        // The requested ids come first in the result, in plan order; ids discovered beneath
        // containers follow in the order the handler queued them, with no removal of duplicates.
        List<PathTypeSubtype> result = new ArrayList<>();
        BlockingQueue<LinkableResourceId> introspectableResourceIds = new LinkedBlockingQueue<>();
        for (PathTypeSubtype resourceId : resourcesToAddRecursively) {
            result.add(resourceId);
            // Only types 1 and 8 are expanded; ids of other types are passed through unchanged.
            if (resourceId.getType() == 1 || resourceId.getType() == 8) {
                // The cache is cleared only before the first expansion of the run, so later
                // fetches reuse it.
                clearIntrospectableCacheIfNeeded(repoConn, introspectableCacheCleared);
                try {
                    handler.getIntrospectableResourceIds(repoConn, resourceId, true, introspectableResourceIds, false);

                }
                catch (Throwable t) {
                    // Any failure while listing ids clears the introspector's cancel state before
                    // propagating; cancellation keeps its type and everything else is wrapped,
                    // whether or not the plan is failFast.
                    handler.getIntrospector().cleanupCancelOperation();

                    if (t instanceof CancellationException) {
                        throw new CancellationException(t.getMessage());
                    } else {
                        throw new CompositeRuntimeException(t);
                    }
                }
            }
        }
        int addViaRecursionCount = introspectableResourceIds.size();
        // Only the discovered ids raise the total; the requested ids themselves are not counted
        // here.
        status.incrementTotalToBeAddedCount(addViaRecursionCount);
        // drainTo moves every queued id onto the end of the result and leaves the queue empty.
        introspectableResourceIds.drainTo(result);
        return result;
    }

    /**
     * Clears the handler's cache on the first call of a run and sets the flag, so later calls do
     * nothing; both callers run on the thread that called introspect.
     */
    private void clearIntrospectableCacheIfNeeded(final RepositoryConnection repoConn, final AtomicBoolean introspectableCacheCleared) {
        if (!introspectableCacheCleared.get()) {
            handler.clearIntrospectableResourceIdCache(repoConn);
            introspectableCacheCleared.set(true);
        }
    }

    /**
     * @param introspectableResourceIds
     * @throws Exception
     */
    private void fetchIntrospectableResourceIds(
            RepositoryConnection repoConn,
            BlockingQueue<LinkableResourceId> introspectableResourceIds,
            Set<PathTypeSubtype> autoAddParents,
            AtomicBoolean introspectableCacheCleared) throws Exception {

        // Chooses between one full fetch from the root and one fetch per auto-add parent that no
        // ancestor of it already covers.
        final DataSource dataSource = handler.getDataSource();

        // Root id in the same form used in introspect; finding it among the auto-add parents
        // forces the full fetch.
        final PathTypeSubtype root = new PathTypeSubtype("", (short) 8, (short) 0);
        // If the datasource introspectableFetch is safe, we can just call it on the root.
        // Even if a parent items isn't required by the fetch, its harmless to get more items than is needed.
        if (DataSourceTypeUtil.isFullIntrospectableFetchSafe(dataSource.getAdapterName()) || autoAddParents.contains(root)) {
            if (logger.isDebug()) {
                logger.debug("Fetch all introspectables");
            }
            clearIntrospectableCacheIfNeeded(repoConn, introspectableCacheCleared);
            // A null id asks the handler for every introspectable id of the data source.
            handler.getIntrospectableResourceIds(repoConn, null, true, introspectableResourceIds, true);
        } else {
            // Process the parents in sorted order so that a parent comes before its children.
            TreeSet<PathTypeSubtype> orderedAutoAddParents = new TreeSet<>(new ResourceIdComparator());
            // ResourceIdComparator orders by Path.compareTo first, then by type and subtype, which
            // fixes the order in which parents are checked for redundancy.
            orderedAutoAddParents.addAll(autoAddParents);
            // Skip any parents that we know are covered by a parent.
            Set<Path> parentPaths = new HashSet<>();
            for (PathTypeSubtype autoAddParentId : orderedAutoAddParents) {
                // Each path is recorded before the check, which looks only at strict ancestors, so
                // a parent never makes itself redundant, and recording a redundant child's path
                // changes nothing because its ancestor is already there.
                parentPaths.add(autoAddParentId.path);
                if (isAutoAddParentRedundant(parentPaths, autoAddParentId)) {
                    // this is a child of another parent.
                    // If we reintrospect the parent, we'll reintrospect this and catch any changes
                    continue;
                }

                if (logger.isDebug()) {
                    logger.info("Fetch introspectables under " + autoAddParentId);
                }
                clearIntrospectableCacheIfNeeded(repoConn, introspectableCacheCleared);
                // Ids under each non-redundant parent go into the same queue that the caller reads
                // afterwards.
                handler.getIntrospectableResourceIds(repoConn, autoAddParentId, true, introspectableResourceIds, true);
            }
        }
    }

    /**
     * This routine will test if the autoAddParent has a parent that is also in the autoAddParents collection.
     * If so, this filters out the children that are already covered by a parent case.
     *
     * Example:
     *
     * procedure p1.
     * procedure p1.f1..
     * procedure p1.f1.sub.f2.
     * procedure p1.f2.
     * procedure p3.
     * procedure  p3.f1.
     * procedure  p3.f1.f1001.
     *
     * Returns true when processing in order and passed "procedure p1.f1.sub.f2."
     *
     * @param autoAddParentPaths
     * @param autoAddParentId
     *
     * @return
     */
    private boolean isAutoAddParentRedundant(Set<Path> autoAddParentPaths, PathTypeSubtype autoAddParentId) {
        // Walks up the ancestor chain with getParentPath until it returns null. Example: for
        // p1.f1.sub.f2 with p1 and p1.f1 recorded, p1.f1.sub is not in the set but p1.f1 is, so
        // the result is true; for p3 nothing above it is recorded, so false.
        Path parent = autoAddParentId.getPath().getParentPath();
        while (parent != null) {
            if (autoAddParentPaths.contains(parent)) {
                // this is a child of another parent.
                // If we reintrospect the parent, we'll reintrospect this and catch any changes
                return true;
            }
            parent = parent.getParentPath();
        }
        return false;
    }

    private List<PathTypeSubtype> filterUserDeletedSet(List<PathTypeSubtype> filteredChildNodes, Set<NameTypePair> deletedSet) {
        // Returns the input list itself when the deleted set is null or empty; otherwise a new
        // list of the children whose name and type are not in the set.
        List<PathTypeSubtype> newList = new ArrayList<>();

        if (deletedSet == null || deletedSet.size() == 0) {
            //short circuit and bail out early for this case.
            return filteredChildNodes;
        }

        for (PathTypeSubtype child : filteredChildNodes) {
            // Matching uses only the last path name and the type, so a deleted entry also hides a
            // same-named child with a different subtype.
            if (!deletedSet.contains(new NameTypePair(child.getPath().getName(), child.getType()))) {
                newList.add(child);
            }
        }
        return newList;
    }

    private List<PathTypeSubtype> getChildIds(TreeMap<PathType, PathTypeSubtype> introspectableMap, PathTypeSubtype parentId) {

        // Only keys at or after the parent are scanned, and the scan runs to the end of the map,
        // testing each key rather than stopping after the last child.
        PathType parentPathType = new PathType(parentId.getPath(), parentId.getType());
        // Example: a parent path of 2 parts keeps keys of exactly 3 parts whose parent equals it;
        // a 4-part grandchild, or a 3-part path under a sibling that merely shares the parent's
        // leading text, is skipped.
        int numParentPathParts = parentPathType.path.getNumParts();
        String parentPathString = parentPathType.path.toString();

        List<PathTypeSubtype> childIds = new ArrayList<PathTypeSubtype>();
        PathTypeSubtype childId;

        SortedMap<PathType, PathTypeSubtype> tailMap = introspectableMap.tailMap(parentPathType);
        for (PathType key : tailMap.keySet()) {
            // Only direct children: the parent path matches and the child is exactly one part deeper.
            if (!key.path.toString().startsWith(parentPathString) || !key.path.getParent().equals(parentPathString)
                    || key.path.getNumParts() != numParentPathParts + 1) {
                continue;
            }
            // The stored PathTypeSubtype is returned, so each child keeps its subtype.
            childId = introspectableMap.get(key);
            childIds.add(childId);
        }

        return childIds;
    }

    /**
     * Worked example with no capability override: 8 processors, a pool maximum of 10 and 3 batches
     * give min(8, max(1, 5)) = 5, then min(5, 3) = 3. A pool maximum of 1 gives max(1, 0) = 1, and
     * a pool maximum of 0 or less leaves the processor count as the start value.
     */
    private final int getIntrospectionParallelismDegree(int numBatches) {

        // A nonzero capability value is returned as is, without the pool, processor or batch caps
        // below.
        int degree = getParallelismDegreeFromCapability();
        if (degree == 0) {
            int maxPoolSize = handler.getDataSource().getPoolStatistics().getMaxSize();
            degree = Runtime.getRuntime().availableProcessors();
            if (maxPoolSize > 0) {
                // don't use more than 1/2 the connections available.
                degree = Math.min(degree, Math.max(1, maxPoolSize / 2));
            }
            // don't exceed the number of things available to introspect.
            degree = Math.min(degree, numBatches);
            // ensure the degree is non 0.
            degree = Math.max(1, degree);
        }

        return degree;
    }

    /**
     * Reads the introspect.override_parallelism_degree capability, where 0 means no override. Any
     * failure, including loading the meta info, is logged and yields 0, so introspection falls
     * back to the computed degree.
     */
    private int getParallelismDegreeFromCapability() {
        int degree = 0;
        try {
            // capabilities take precedence
            Capabilities capabilities = handler.getDataSource().getMetaInfo(null);
            // Having no capabilities at all also means no override.
            if (capabilities != null) {
                degree = capabilities.getInteger("introspect.override_parallelism_degree");
            }
        } catch (Throwable ex) { // if this fails, don't break introspection.
            final String message = "Unable to load capabilities for data source '" + handler.getDataSource().getPath() + "'.";
            logger.log(message, ex);
        }
        return degree;
    }

    /**
     * Processes the resources to add from the perspective of batching.
     *
     * Basically, we chunk the items so that they can be batched.
     *
     * Container resources (types 1, 8 and 10) are chunked by depth and processed from the
     * shallowest depth down.
     *
     * All other resources are chunked by parent path, then by resource type, then by subtype,
     * and are processed after the containers.
     */
    private void processResourcesToAdd(
            final RepositoryConnection repoConn,
            final IntrospectionPlan plan,
            final IntrospectionStatus status,
            final Map<PathTypeSubtype, Map<String, Attribute>> attributesByResourceId,
            final List<PathTypeSubtype> resourcesToIntrospect,
            Introspector2 introspector,
            Map<PathTypeSubtype, Metadata> autoAddParents) {

        // A TreeMap, so depths are visited in ascending order: containers one part deep are
        // introspected, and their metadata created, before deeper ones, which matters because
        // createResource needs an existing parent container.
        Map<Integer, List<PathTypeSubtype>> containerResourceChunksToIntrospectByDepth = new TreeMap<>();
        // Nested by parent path, then type, then subtype; it is a HashMap, but all leaf batches
        // are pooled and run together, so group order only affects their place in the queue.
        Map<Path, Map<Short, Map<Short, List<PathTypeSubtype>>>> leafResourceChunksToIntrospectBySubtypeByTypeByParentPath = new HashMap<>();

        // SIDE EFFECT!
        // chunk the resources to intro into their respective groups
        chunkResourcesToIntrospect(resourcesToIntrospect,
                                   containerResourceChunksToIntrospectByDepth,
                                   leafResourceChunksToIntrospectBySubtypeByTypeByParentPath);

        // Process each mixed type chunk at depth together.
        for (Integer depth : containerResourceChunksToIntrospectByDepth.keySet()) {
            // Each depth is processed completely, since processResourceBatchesToAdd waits for all
            // its work, before the next depth starts.
            List<PathTypeSubtype> containerResourceChunksToIntrospect = containerResourceChunksToIntrospectByDepth.get(depth);

            List<List<PathTypeSubtype>> containerResourceBatchesToIntrospect = convertChunksToBatches(introspector, containerResourceChunksToIntrospect);

            // Process all of the mixed depth types at the given depth.
            processResourceBatchesToAdd(repoConn, plan, status, attributesByResourceId, containerResourceBatchesToIntrospect, introspector, autoAddParents);
        }

        // Leaf nodes, grouped by parent path, type and subtype.
        if (!leafResourceChunksToIntrospectBySubtypeByTypeByParentPath.isEmpty()) {
            // Every batch from every parent, type and subtype group goes into one list, so all
            // leaves share a single parallel run after the containers.
            List<List<PathTypeSubtype>> resourcesBatchesIntrospect = new ArrayList<>();

            for (Map<Short, Map<Short, List<PathTypeSubtype>>> leafResourceChunksToIntrospectBySubtypeByType : leafResourceChunksToIntrospectBySubtypeByTypeByParentPath.values())
            {
                for (Map<Short, List<PathTypeSubtype>> leafResourceChunksToIntrospectBySubtype : leafResourceChunksToIntrospectBySubtypeByType.values())
                {
                    for (List<PathTypeSubtype> leafContainerResourceChunksToIntrospect : leafResourceChunksToIntrospectBySubtype.values())
                    {
                        // Batches are cut inside a group, so each leaf batch holds one parent
                        // path, type and subtype, which processResourceBatchToAddInternal relies
                        // on when it takes those values from one sample entry.
                        List<List<PathTypeSubtype>> leafResourcesBatchesIntrospect = convertChunksToBatches(introspector, leafContainerResourceChunksToIntrospect);
                        resourcesBatchesIntrospect.addAll(leafResourcesBatchesIntrospect);
                    }
                }
            }


            // Process all leaf batches together.
            processResourceBatchesToAdd(repoConn, plan, status, attributesByResourceId, resourcesBatchesIntrospect, introspector, autoAddParents);
        }
    }

    /**
     * Each batch is a copy of a sub-range, so later removeAll calls on a batch do not reach the
     * chunk list.
     */
    private List<List<PathTypeSubtype>> convertChunksToBatches(Introspector2 introspector, List<PathTypeSubtype> chunks) {
        List<List<PathTypeSubtype>> batches = new ArrayList<>();

        // create batches that are close enough to the max batch size.
        int maxBatchSize = introspector.getMaxBatchSize();
        if (maxBatchSize >= 1) {
            // Example: 25 items with a maximum of 10 give ceil(2.5) = 3 batches and a size of
            // ceil(25 / 3) = 9, so batches of 9, 9 and 7 rather than 10, 10 and 5.
            int numBatches = (int)Math.ceil(chunks.size() / (double) maxBatchSize);
            int batchSize = (int) Math.ceil(chunks.size() / (double) numBatches);
            for (int start = 0; start < chunks.size(); start += batchSize) {
                List<PathTypeSubtype> subList = chunks.subList(start,  Math.min(start+batchSize, chunks.size()));
                batches.add(new ArrayList(subList));
            }
        } else {
            // A maximum below 1 means the introspector sets no batch size; the items are spread
            // over as many batches as the parallelism degree, computed with no batch-count cap.
            int parallelismDegree = getIntrospectionParallelismDegree(Integer.MAX_VALUE);

            // Slice batches by the parallelism degree.
            batches.addAll(splitListsEvenly(chunks, parallelismDegree));
        }

        return batches;
    }

    /**
     * Splits the items into at most numSubLists sub lists of about the same size.
     * @param items
     * @param numSubLists
     * @param <T>
     * @return
     */
    private <T> List<List<T>> splitListsEvenly(List<T> items, int numSubLists) {
        List<List<T>> splitLists = new ArrayList<>();
        int size = items.size();
        // Example: 10 items into 3 lists gives round(3.33) = 3 per list and a remainder of 1, so
        // the first list takes one extra: [0,4), [4,7), [7,10).
        int itemsPerList = Math.round((float) size / (float) numSubLists);
        // Make sure there's at least one.
        itemsPerList = Math.max(itemsPerList, 1);
        // The remainder is handed out one item at a time to the leading sub lists.
        int remainder = size % numSubLists;
        int startInclusive = 0;
        while(startInclusive < size) {
            int endExclusive = startInclusive + itemsPerList;
            boolean remainderItemAdded=false;
            if (remainder > 0) {
                remainder--;
                endExclusive++;
                remainderItemAdded = true;
            }
            endExclusive = Math.min(endExclusive, size);
            List<T> subList = items.subList(startInclusive, endExclusive);
            splitLists.add(new ArrayList(subList));
            // The start moves past the base size plus the extra item when this list took one, so
            // the ranges neither overlap nor leave gaps.
            startInclusive += itemsPerList;
            if (remainderItemAdded) {
                startInclusive++;
            }
        }

        return splitLists;
    }


    private void chunkResourcesToIntrospect(List<PathTypeSubtype> resourcesToIntrospect,
                                            Map<Integer, List<PathTypeSubtype>> containerResourceChunksToIntrospectByDepth,
                                            Map<Path, Map<Short, Map<Short, List<PathTypeSubtype>>>> leafResourceChunksToIntrospectBySubtypeByTypeByParentPath) {

        // Appends to the caller's maps; within each list, resources keep the order of the input.
        for(PathTypeSubtype resource : resourcesToIntrospect) {

            // Container types (1, 8 and 10) are grouped by depth; all other types are leaf nodes
            // and are grouped by their parent.
            if (1 == resource.getType() ||
                8 == resource.getType() ||
                10 == resource.getType()) {

                // All pure directory resources are put together at the same depth.
                int depth = resource.getPath().getNumParts();
                // Depth is the number of path parts, so all containers with, for example, 2 parts
                // share one list regardless of their type.
                List<PathTypeSubtype> containers = containerResourceChunksToIntrospectByDepth.get(depth);
                if (containers == null) {
                    containers = new ArrayList<>();
                    containerResourceChunksToIntrospectByDepth.put(depth, containers);
                }
                containers.add(resource);

            } else {

                // Leaf nodes group their batches by their parent.
                Path parent = resource.getPath().getParentPath();

                // Missing levels of the parent, type and subtype nesting are created on first use.
                Map<Short, Map<Short, List<PathTypeSubtype>>> leafResourceChunksToIntrospectBySubtypeByType = leafResourceChunksToIntrospectBySubtypeByTypeByParentPath.get(parent);

                if (leafResourceChunksToIntrospectBySubtypeByType == null) {
                    leafResourceChunksToIntrospectBySubtypeByType = new HashMap<>();
                    leafResourceChunksToIntrospectBySubtypeByTypeByParentPath.put(parent, leafResourceChunksToIntrospectBySubtypeByType);
                }

                short type = resource.getType();
                Map<Short, List<PathTypeSubtype>> leafResourceChunksToIntrospectBySubtype = leafResourceChunksToIntrospectBySubtypeByType.get(type);

                if (leafResourceChunksToIntrospectBySubtype == null) {
                    leafResourceChunksToIntrospectBySubtype = new HashMap<>();
                    leafResourceChunksToIntrospectBySubtypeByType.put(type, leafResourceChunksToIntrospectBySubtype);
                }

                short subtype = resource.getSubtype();
                List<PathTypeSubtype> leafResourceChunksToIntrospect = leafResourceChunksToIntrospectBySubtype.get(subtype);
                if (leafResourceChunksToIntrospect == null) {
                    leafResourceChunksToIntrospect = new ArrayList<>();
                    leafResourceChunksToIntrospectBySubtype.put(subtype, leafResourceChunksToIntrospect);
                }

                leafResourceChunksToIntrospect.add(resource);
            }
        }
    }

    /**
     * Introspects the given batches. A single batch runs in the current thread; otherwise the
     * batches are taken from a shared queue by parallelismDegree workers in the thread pool.
     *
     * @param repoConn
     * @param plan
     * @param status
     * @param attributesByResourceId
     * @param resourceBatchesToIntrospect
     * @param introspector
     * @param autoAddParents
     */
    private void processResourceBatchesToAdd(
            final RepositoryConnection repoConn,
            final IntrospectionPlan plan,
            final IntrospectionStatus status,
            final Map<PathTypeSubtype, Map<String, Attribute>> attributesByResourceId,
            final List<List<PathTypeSubtype>> resourceBatchesToIntrospect,
            final Introspector2 introspector,
            final Map<PathTypeSubtype, Metadata> autoAddParents) {

        // Without a capability override the degree is capped at the number of batches, so no
        // worker is started without a batch to take.
        final int numBatches = resourceBatchesToIntrospect.size();
        final int parallelismDegree = getIntrospectionParallelismDegree(numBatches);

        if (logger.isDebug()) logger.debug("Num Batches = " + numBatches + "   Parallelism Degree = " + parallelismDegree);

        // A single batch runs on the calling thread, with no context hand-off and no thread-pool
        // use.
        if (numBatches == 1) {
            List<PathTypeSubtype> batch = resourceBatchesToIntrospect.get(0);
            processResourceBatchToAddInternal(repoConn, plan, status, attributesByResourceId, batch, introspector, autoAddParents);
        } else {
            // run in multiple threads.
            final SecurityContext userContext = IdentityService.Provider.getInstance().getCurrentContext();
            SessionTlv.getSessionInThread();

            // The queue holds every batch once and workers poll until it is empty, so each batch
            // is processed by exactly one worker and faster workers take more batches.
            BlockingQueue<List<PathTypeSubtype>> batchQueue = new LinkedBlockingQueue<>(resourceBatchesToIntrospect);

            final ParallelOperation parallelOperation = new ParallelOperation();
            // One Callable per degree; each acts as a long-lived worker rather than one task per
            // batch.
            for (int i = 0; i < parallelismDegree; i++) {
                parallelOperation.addWork(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        try {
                            // Pool threads run under the caller's security context, captured
                            // before the workers were created, and ensureDataSource prepares the
                            // data source for this thread.
                            IdentityService.Provider.getInstance().setContext(userContext);
                            handler.ensureDataSource(repoConn);

                            List<PathTypeSubtype> batch;
                            while ((batch = batchQueue.poll()) != null) {
                                // Checked before each batch, so after a cancellation a worker
                                // takes no more work.
                                handler.getIntrospector().verifyNotCancelled();
                                processResourceBatchToAddInternal(repoConn, plan, status, attributesByResourceId, batch, introspector, autoAddParents);
                            }
                        } finally {
                            // Pool threads are reused, so the identity context and the
                            // thread-local data source set above are cleared even when a batch
                            // throws.
                            IdentityService.Provider.getInstance().clearCurrentContext();
                            handler.clearThreadLocalDataSource();
                        }
                        return true;
                    }
                });
            }

            // Blocks until every worker has finished, then rethrows the first cancellation or,
            // failing that, the first other error.
            parallelOperation.execute();
        }
    }

    /**
     * Only type 12 resources can match. Example: a resource named OrdersTrigger whose parent is
     * named Orders matches, as do the two fixed names; a resource named Orders under that parent
     * does not.
     */
    private boolean isCustomizedTrigger(final PathTypeSubtype resourceId) {
        if (resourceId != null) {
            final short type = resourceId.getType();
            if (12 != type) {
                return false;    // not a Trigger node
            }
            // With no path, name and parent stay null and nothing matches.
            String resourceName = null;
            Path parentPath = null;
            if (resourceId.getPath() != null) {
                resourceName = resourceId.getPath().getName();
                parentPath = resourceId.getPath().getParentPath();
            }
            if ("ScheduledReintrospection".equals(resourceName) ||
                "ScheduledStatistics".equals(resourceName) ||
                (parentPath != null && (parentPath.getName() + "Trigger").equals(resourceName))) {
                return true;    // it's a customized trigger
            }
        }
        return false;    // it's not a customized trigger
    }

    /**
     * Introspects one batch of resources. Customized resources are skipped; the rest are introspected
     * together, then each resource's Metadata is created if needed and compared and updated with the
     * introspection result.
     *
     *
     * @param repoConn
     * @param resourcesToIntrospect
     * @param introspector
     */
    private void processResourceBatchToAddInternal(
            final RepositoryConnection repoConn,
            final IntrospectionPlan plan,
            final IntrospectionStatus status,
            final Map<PathTypeSubtype, Map<String, Attribute>> attributesByResourceId,
            final List<PathTypeSubtype> resourcesToIntrospect,
            final Introspector2 introspector,
            final Map<PathTypeSubtype, Metadata> autoAddParents) {

        // Three phases follow: per-resource preparation, one introspectResources call for the
        // whole batch, then per-resource compare and update; only the first phase sees the skipped
        // resources.
        final PathTypeSubtype firstResource = resourcesToIntrospect.get(0);

        if (logger.isDebug()) logger.info("Introspecting " + resourcesToIntrospect.size() + " to be added as a batch.  First: " + firstResource);

        try {

            // The data source's user id is stamped on every IntroResource built for this batch.
            Container dataSourceContainer = handler.getDataSourceMetadata(repoConn);
            int dsUserId = dataSourceContainer.getUserId();

            // Keyed by resource id; the first four maps get entries only for resources that pass
            // preparation, while durationMsById gets one for every resource.
            Map<PathTypeSubtype, IntroResource> introResourceById = new HashMap<>();
            Map<PathTypeSubtype, Metadata> metadataById = new HashMap<>();
            Map<PathTypeSubtype, List<MessageEntry>> messagesById = new HashMap<>();
            Map<PathTypeSubtype, IntrospectionAction> actionById = new HashMap<>();
            Map<PathTypeSubtype, Long> durationMsById = new HashMap<>();
            Set<PathTypeSubtype> skippedResources = new HashSet<>();

            // Per-resource preparation. Customized and failed resources are
            // collected in skippedResources and are not introspected.
            for (PathTypeSubtype resourceId : resourcesToIntrospect) {

                final long startTimeMs = System.currentTimeMillis();
                // This check sits outside the per-resource try, so a cancellation here bypasses
                // the per-resource handling and reaches the outer catch, which rethrows it.
                handler.getIntrospector().verifyNotCancelled();

                IntrospectionAction action = IntrospectionAction.ADD;
                List<MessageEntry> messages = new ArrayList<>();
                Metadata metadata = null;

                try {
                    metadata = getResource(repoConn, resourceId);
                    // Existing metadata makes this an UPDATE; the action is kept in actionById and
                    // decides how a later failure is handled.
                    action = (metadata == null) ? IntrospectionAction.ADD : IntrospectionAction.UPDATE;

                    // If this resource is already customized, then we should skip it.
                    if (isCustomized(metadata)) {
                        // A customized resource is reported to the status and never introspected.
                        final long durationMs = System.currentTimeMillis() - startTimeMs;
                        status.logResourceCustomized(resourceId, action, durationMs);
                        skippedResources.add(resourceId);
                        continue;
                    }

                    // Scheduled reintrospection and statistics triggers are skipped.
                    if (isCustomizedTrigger(resourceId)) {
                        // Triggers are skipped without any status entry.
                        skippedResources.add(resourceId);
                        continue;
                    }

                    // Plan attributes for this id win over repository attributes of the same name.
                    final Map<String, Attribute> attrs = getAttributesForResource(repoConn, resourceId, attributesByResourceId);

                    final IntroResource introResource = introResourceFactory.createResource(resourceId, attrs);
                    introResource.setUserId(dsUserId);

                    introResourceById.put(resourceId, introResource);
                    metadataById.put(resourceId, metadata);
                    messagesById.put(resourceId, messages);
                    actionById.put(resourceId, action);
                } catch (Throwable ex) {
                    final long durationMs = System.currentTimeMillis() - startTimeMs;

                    // For an ADD with no metadata nothing is deleted, while for an UPDATE the
                    // existing resource is deleted; either way the resource leaves the batch.
                    handleResourceIntrospectionException(ex, resourceId, metadata, action, messages, status, durationMs, plan);
                    // No point in even trying to do the introspection below.
                    skippedResources.add(resourceId);
                }
                finally {
                    // Preparation time is recorded for every resource, skipped or not, and is
                    // added into the totals reported later.
                    durationMsById.put(resourceId, (System.currentTimeMillis() - startTimeMs));
                }
            }

            // Actually do the introspection of the resources that were not skipped.
            long batchStartTimeMs = System.currentTimeMillis();
            if (!resourcesToIntrospect.isEmpty()) {

                Map<PathTypeSubtype, Throwable> exceptionsById = new HashMap<>();
                Throwable generalException = null;

                try {
                    handler.getIntrospector().verifyNotCancelled();

                    // Remove any resources that we are obviously skipping. this prevents resources that are
                    // customized or failed from getting introspected.
                    resourcesToIntrospect.removeAll(skippedResources);

                    // if there's nothing left, we're done and there's nothing to introspect.
                    if (introResourceById.isEmpty()) {
                        return;
                    }

                    // Leaf batches share one parent path, type and subtype by construction, so one
                    // entry supplies those values for the call below.
                    IntroResource sampleResource = introResourceById.values().iterator().next();

                    short type = sampleResource.getType();
                    short subtype = sampleResource.getSubtype();
                    Path parentPath = null;

                    // No parent path is passed for types 1 and 8.
                    if (type != 1 && type != 8) {
                        parentPath = sampleResource.getParentPath();
                    }

                    // The introspector fills each IntroResource and may add messages per id; a
                    // failure of one resource goes into exceptionsById instead of ending the call.
                    introspector.introspectResources(parentPath, type, subtype, introResourceById, messagesById, exceptionsById);
                }
                catch (Throwable ex) {
                    // A throw from the call itself counts against every remaining resource of the
                    // batch.
                    generalException = ex;
                }

                // Handle a general failure of the batch or failures of single resources.
                if (generalException != null || !exceptionsById.isEmpty()) {
                    long batchDurationMs = System.currentTimeMillis() - batchStartTimeMs;
                    int batchSize = introResourceById.size();
                    // Batch time is shared evenly: 900 ms over 3 prepared resources gives 300 ms
                    // each, added to each failed resource's preparation time.
                    long durationPerBatchEntryMs = batchDurationMs/batchSize;
                    // Failed ids are reported and taken out of resourcesToIntrospect, so the loop
                    // below only compares and updates the successes.
                    handleResourcesIntrospectionException(generalException, plan, status, durationPerBatchEntryMs, actionById, durationMsById, metadataById, resourcesToIntrospect, messagesById, exceptionsById);
                }
            }

            long batchDurationMs = System.currentTimeMillis() - batchStartTimeMs;
            int batchSize = introResourceById.size();
            // Measured again for the successful resources, so their share also covers any time
            // spent handling failures above.
            long durationPerBatchEntryMs = batchDurationMs/batchSize;

            // At this point, we've actually introspected all of these resources, we now loop over that list again
            // and compare and update.
            for (PathTypeSubtype resourceId : resourcesToIntrospect) {
                final long startTimeMs = System.currentTimeMillis();
                handler.getIntrospector().verifyNotCancelled();

                Metadata metadata = metadataById.get(resourceId);
                List<MessageEntry> messages = messagesById.get(resourceId);
                IntrospectionAction action = actionById.get(resourceId);
                IntroResource introResource = introResourceById.get(resourceId);

                try {
                    boolean changed = false;
                    // Metadata for a new resource is created only after introspection succeeded,
                    // so a new resource that failed introspection leaves nothing in the
                    // repository.
                    if (metadata == null) {
                        // The resource does not exist yet; create it now.
                        metadata = createResource(repoConn, resourceId);
                        logInfo(messages, resourceId, "Created resource.", null);
                        changed = true;
                    }
                    Map<String, AttributeDef> attributeDefs = handler.getIntrospectionAttributeDefs(resourceId.type, resourceId.getSubtype());
                    // compareAndUpdateMetadata comes first in the expression so it always runs;
                    // with changed first, a true value would skip the update.
                    changed = updater.compareAndUpdateMetadata(metadata, introResource, messages, attributeDefs) || changed;
                    if (isAutoAddChildren(metadata)) {
                        // A fresh key with the same path, type and subtype is stored, pointing at
                        // the current metadata, for the auto-add scan in introspect.
                        autoAddParents.put(new PathTypeSubtype(resourceId.getPath(), resourceId.getType(), resourceId.getSubtype()), metadata);
                    }

                    // Nothing changed; record the resource as skipped.
                    if (!changed) {
                        // Neither created nor changed, so the status gets SKIP instead of ADD or
                        // UPDATE.
                        action = IntrospectionAction.SKIP;
                        logInfo(messages, resourceId, "No change detected", null);
                    }

                    long durationMs = (System.currentTimeMillis() - startTimeMs);
                    // Example: 5 ms here, 20 ms of preparation and a 300 ms batch share are
                    // reported as 325 ms.
                    durationMs = durationMs + durationMsById.get(resourceId) + durationPerBatchEntryMs;
                    status.logResourceIntrospected(resourceId, action, durationMs, messages);
                } catch (Throwable ex) {
                    long durationMs = System.currentTimeMillis() - startTimeMs;
                    // A failure here affects only this resource; the loop continues unless the
                    // handler rethrows.
                    handleResourceIntrospectionException(ex, resourceId, metadata, action, messages, status, durationMs, plan);
                }
            }
        } catch (Throwable ex) {
            // Cancellation is always rethrown. Other errors are rethrown when failFast is set;
            // otherwise they are logged and end this batch.
            if (ex instanceof CancellationException) {
                // Rethrowing ends the run through the caller; without failFast the batch failure
                // is only logged and the next batch proceeds.
                throw new CancellationException(ex.getMessage());
            } else if (plan.isFailFast()) {
                throw new CompositeRuntimeException(ex);
            } else {
                logger.log("Introspection of a batch of " + resourcesToIntrospect.size() + " resources failed.  First: " + firstResource, ex);
            }
        } finally {
            if (logger.isDebug()) logger.debug("DONE Introspecting " + resourcesToIntrospect.size() + " to be added as a batch.  First: " + firstResource);
        }
    }

    /**
     * Reports each failed resource and removes it from resourcesToIntrospect. With no general
     * exception only the ids in exceptionsById fail; with one, every resource still in the list
     * fails.
     */
    private void handleResourcesIntrospectionException(Throwable generalException, IntrospectionPlan plan, IntrospectionStatus status, long durationPerBatchEntryMs, Map<PathTypeSubtype, IntrospectionAction> actionById, Map<PathTypeSubtype, Long> durationMsById, Map<PathTypeSubtype, Metadata> metadataById, List<PathTypeSubtype> resourcesToIntrospect, Map<PathTypeSubtype, List<MessageEntry>> messagesById, Map<PathTypeSubtype, Throwable> exceptionsById) {

        // With a general exception every resource of the batch has failed;
        // otherwise only the resources that have an exception of their own.
        Collection<PathTypeSubtype> failedResources = generalException == null ? exceptionsById.keySet() : resourcesToIntrospect;

        for (PathTypeSubtype resourceId : failedResources) {
            List<MessageEntry> messages = messagesById.get(resourceId);
            IntrospectionAction action = actionById.get(resourceId);
            Metadata metadata = metadataById.get(resourceId);
            // Each reported time is the resource's preparation time plus its equal share of the
            // batch time.
            long durationMs = durationMsById.get(resourceId);
            durationMs = durationMs + durationPerBatchEntryMs;
            Throwable resourceSpecificError = exceptionsById.get(resourceId);
            // A resource with both its own error and a general error is handled twice, once per
            // error; the first call may already throw on cancellation or failFast.
            if (resourceSpecificError != null) {
                handleResourceIntrospectionException(resourceSpecificError, resourceId, metadata, action, messages, status, durationMs, plan);
            }
            if (generalException != null) {
                handleResourceIntrospectionException(generalException, resourceId, metadata, action, messages, status, durationMs, plan);
            }
        }

        // The failed resources are not compared and updated afterwards.
        resourcesToIntrospect.removeAll(failedResources);
    }

    /**
     * ADD failures delete any metadata already created and report a failure; UPDATE failures
     * delete the existing resource and report it as REMOVE; any other action is an error. failFast
     * stops the run only on an error condition: that last branch, or a failed delete.
     */
    private void handleResourceIntrospectionException(Throwable ex, PathTypeSubtype resourceId, Metadata metadata, IntrospectionAction action, List<MessageEntry> messages, IntrospectionStatus status, long durationMs, IntrospectionPlan plan) {
        boolean isErrorCondition = false;

        if (action == IntrospectionAction.ADD) {
            try {
                logWarning(messages, resourceId, "Error occurred introspecting new resource.  Resource not introspected", ex);
                // For an ADD, metadata exists only when it was created in the compare phase;
                // during preparation it is still null.
                if (metadata != null) {
                    deleteResource(metadata);
                }
            } catch (Throwable ex1) {
                isErrorCondition = true;
                logError(messages, resourceId, "Attempted to delete resource from CIS but failed.", ex1);
            } finally {
                status.logResourceFailed(resourceId, durationMs, messages, action.toString() + " Failed", ex);
            }
        } else if (action == IntrospectionAction.UPDATE) {
            try {
                logWarning(messages, resourceId, "Error occurred introspecting resource.  Resource deleted", ex);
                if (metadata != null) {
                    // Taken out of the parent's userDeletedSet first, so a resource dropped
                    // because of an error is not treated as removed by the user, and auto-add may
                    // bring it back.
                    removeResourceFromDeletedSet(metadata);
                    deleteResource(metadata);
                }
            } catch (Throwable ex1) {
                isErrorCondition = true;
                logError(messages, resourceId, "Attempted to delete resource from CIS but failed.", ex1);
            } finally {
                // Logged as REMOVE even when the delete itself failed; that case still counts as
                // an error condition.
                status.logResourceIntrospected(resourceId, IntrospectionAction.REMOVE, durationMs, messages);
            }
        } else {
            isErrorCondition = true;
            logError(messages, resourceId, "Problem re-introspecting resource.", ex);
            status.logResourceFailed(resourceId, durationMs, messages, action.toString() + " Failed", ex);
        }

        // Cancellation is always rethrown; for failFast, the original exception is wrapped, not a
        // delete failure.
        if (ex instanceof CancellationException) {
            throw new CancellationException(ex.getMessage());
        } else if (plan.isFailFast() && isErrorCondition) {
            throw new CompositeRuntimeException(ex);
        }
    }

    /**
     * Copies the parent's set, adds this resource's name and type, and stores the copy back, so
     * the stored attribute value is replaced rather than changed in place.
     */
    private void addResourceToDeletedSet(Metadata meta) {
        Metadata parent = meta.getParent();
        Set<NameTypePair> deletedSet = (Set<NameTypePair>) parent.getAttribute("userDeletedSet");
        if (deletedSet == null) {
            deletedSet = new HashSet<>();
        } else {
            deletedSet = new HashSet<>(deletedSet);
        }
        deletedSet.add(new NameTypePair(meta.getName(), meta.getType()));
        parent.setAttribute("userDeletedSet", deletedSet);
    }

    private void removeResourceFromDeletedSet(Metadata meta) {
        Metadata parent = meta.getParent();
        Set<NameTypePair> deletedSet = (Set<NameTypePair>) parent.getAttribute("userDeletedSet");
        // Only a set that holds this name and type is rewritten; otherwise the attribute is left
        // as it is.
        if (deletedSet != null) {
            NameTypePair key = new NameTypePair(meta.getName(), meta.getType());
            if (deletedSet.contains(key)) {
                deletedSet = new HashSet<>(deletedSet);
                deletedSet.remove(key);
                if (deletedSet.isEmpty()) {
                    // An emptied set is stored as null; every reader of userDeletedSet in this
                    // class treats null like an empty set.
                    deletedSet = null;
                }
                parent.setAttribute("userDeletedSet", deletedSet);
            }
        }
    }

    private boolean isCustomized(final Metadata metadata) {
        if (metadata == null) {
            return false;
        }
        // Customized is read as a string, and a resource counts as customized when metadata.added
        // appears anywhere in it.
        String customizedAttr = (String) metadata.getAttribute("Customized");
        if (customizedAttr != null && customizedAttr.contains("metadata.added")) {
            return true;
        }
        return false;
    }

    private List<PathTypeSubtype> findResourcesToUpdate(final RepositoryConnection repoConn,
                                                        final List<PathTypeSubtype> resourcesToAdd,
                                                        final Map<PathTypeSubtype, Map<String, Attribute>> attributesByResourceId,
                                                        final boolean isUpdateIntrospectedResourced) {
        // Starts from the ids the plan gives attributes for.
        Set<PathTypeSubtype> resourcesToUpdateSet = new HashSet<>(attributesByResourceId.keySet());
        // Re-introspection also updates all previously introspected resources.
        if (isUpdateIntrospectedResourced) {
            final int cid = repoConn.getCid();
            final int dsId = handler.getDataSourceId();
            // The data source path comes from a lookup by id and scopes the repository's search
            // for introspected resources.
            final Path dsPath = getResource(repoConn, dsId).getPath();
            final BlockingQueue<PathTypeSubtype> introspectedResourceIds = new LinkedBlockingQueue<>();

            // Adds every id the repository has recorded as introspected for this data source.
            RepositoryManager.Provider.getInstance().getRepository().findIntrospectedResourcePathTypes2(cid, dsId, dsPath, introspectedResourceIds);
            resourcesToUpdateSet.addAll(introspectedResourceIds);
        }

        // Updates whose path is also being added are dropped.
        ArrayList<PathTypeSubtype> resourcesToUpdate = removeAddsFromUpdates(resourcesToAdd, resourcesToUpdateSet);
        resourcesToUpdateSet.removeAll(resourcesToAdd);
        return resourcesToUpdate;
    }

    /**
     * Matches by path alone: an update is dropped when any add has the same path, whatever the
     * types. The result follows the set's iteration order and is sorted later in introspect.
     */
    private ArrayList<PathTypeSubtype> removeAddsFromUpdates(List<PathTypeSubtype> resourcesToAdd, Set<PathTypeSubtype> resourcesToUpdateSet) {
        ArrayList<PathTypeSubtype> resourcesToUpdate = new ArrayList<>();
        for(PathTypeSubtype pathTypeSubtype : resourcesToUpdateSet) {
            Path path = pathTypeSubtype.getPath();
            boolean found = false;
            for(PathTypeSubtype resourceToAdd : resourcesToAdd){
                if (resourceToAdd.getPath().equals(path)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                resourcesToUpdate.add(pathTypeSubtype);
            }
        }
        return resourcesToUpdate;
    }

    private Map<PathTypeSubtype, Map<String, Attribute>> getAttributesFromPlan(IntrospectionPlan plan) {
        // A null attribute list gives an empty map; within one entry a later attribute with the
        // same name replaces an earlier one, and a later entry for the same id replaces the whole
        // map.
        Map<PathTypeSubtype, Map<String, Attribute>> attributesByResourceId = new HashMap<>();
        List<ResourceAttributes> resourceAttributesList = plan.getResourceAttributesList();
        if (resourceAttributesList != null) {
            for (ResourceAttributes resourceAttributes : resourceAttributesList) {
                Map<String, Attribute> attributeMap = new HashMap<>();
                for (Attribute attribute : resourceAttributes.getAttributes()) {
                    attributeMap.put(attribute.getName(), attribute);
                }
                attributesByResourceId.put(resourceAttributes.getResourceIdentifier(), attributeMap);
            }
        }
        return attributesByResourceId;
    }

    private Map<String, Attribute> getAttributesForResource(RepositoryConnection repoConn,
                                                            PathTypeSubtype resourceId, Map<PathTypeSubtype, Map<String, Attribute>> attributesByResourceId) {

        // Repository attributes are merged under the read lock, and only for names the plan does
        // not set.
        Map<String, Attribute> attributesFromPlan = attributesByResourceId.get(resourceId);
        if (attributesFromPlan == null) {
            attributesFromPlan = new HashMap<>();
        }

        repoConnLock.readLock().lock();
        try {
            // The resourceId's path is relative to the data source.
            Path fullResourcePath = new Path(handler.getDataSource().getPath(), resourceId.getPath());

            // Fetched by full path and type; the subtype plays no part in this lookup.
            AttributeList attributeList = handler.getIntrospectionAttributes(repoConn, fullResourcePath, resourceId.getType());
            for (Attribute attribute : attributeList) {
                Attribute attributeFromPlan = attributesFromPlan.get(attribute.getName());
                if (attributeFromPlan == null) {
                    // Attributes from the plan take precedence.
                    attributesFromPlan.put(attribute.getName(), attribute);
                }
            }
        }
        finally {
            repoConnLock.readLock().unlock();
        }

        return attributesFromPlan;
    }

    private Metadata getResource(final RepositoryConnection repoConn, final PathTypeSubtype resourceId) {
        return getResource(repoConn, resourceId.getPath(), resourceId.getType());
    }

    private Metadata getResource(final RepositoryConnection repoConn, final Path path, final Short type) {
        // Paths in this class are relative to the data source container and are resolved here.
        Container dataSourceContainer = handler.getDataSourceMetadata(repoConn);
        Path dsPath = dataSourceContainer.getPath();
        Path fullPath = new Path(dsPath, path);
        Metadata metadata = null;
        repoConnLock.readLock().lock();
        try {
            metadata = repoConn.getResource(fullPath, type);
        }
        finally {
            repoConnLock.readLock().unlock();
        }
        return metadata;
    }

    private Metadata getResource(final RepositoryConnection repoConn, final int id) {
        Metadata metadata = null;
        repoConnLock.readLock().lock();
        try {
            metadata = repoConn.getResource(id);
        }
        finally {
            repoConnLock.readLock().unlock();
        }
        return metadata;
    }

    /**
     * The write lock keeps this delete from overlapping a lookup or creation made through this
     * class on another worker; the same metadata object is returned.
     */
    Metadata deleteResource(Metadata metadata) {
        repoConnLock.writeLock().lock();
        try {
            metadata.delete();
        }
        finally {
            repoConnLock.writeLock().unlock();
        }
        return metadata;
    }

    /**
     * Returns the existing child of the parent container with the resource's name and type,
     * or creates its metadata.
     *
     * @param repoConn the connection to the repo
     * @param resourceId the resource to get
     *
     */
    private Metadata createResource(RepositoryConnection repoConn, PathTypeSubtype resourceId) {
        // Looks up parent and child under the read lock, then, only if the child is missing,
        // rechecks and creates under the write lock, so two workers of this driver cannot both
        // create the same child.
        Container dataSourceContainer = handler.getDataSourceMetadata(repoConn);
        Path dsPath = dataSourceContainer.getPath();

        Path path = resourceId.getPath();
        short type = resourceId.getType();
        Path fullPath = new Path(dsPath, path);

        final short subtype = resourceId.getSubtype();

        Path parentPath = fullPath.getParentPath();
        String name = fullPath.getName();

        if (logger.isDebug()) logger.debug("Creating metadata for " + path + " TYPE: " + type + " SUBTYPE " + subtype);

        Container container = null;
        Metadata metadata = null;
        repoConnLock.readLock().lock();
        try {
            // The parent is tried as type 1 first and then as type 8; a parent of any other type
            // counts as not found.
            container = (Container) repoConn.getResource(parentPath, (short) 1);
            if (container == null) {
                // The parent may be stored with type 8 instead.
                container = (Container) repoConn.getResource(parentPath, (short) 8);
            }
            if (container != null) {
                metadata = container.getChild(name, type);
            }
        }
        finally {
            repoConnLock.readLock().unlock();
        }

        if (container == null) {
            // With no parent container, an ApiException carrying the parent path is thrown and no
            // metadata is created.
            throw new ApiException("NotFound", 9901556, new Object[]{parentPath});
        }

        if (metadata == null) {
            repoConnLock.writeLock().lock();
            try {
                // Rechecked under the write lock because another worker may have created the child
                // between releasing the read lock and taking this one.
                metadata = container.getChild(name, type);
                if (metadata == null) {
                    metadata = container.createMetadata(name, type, subtype);
                }
            }
            finally {
                repoConnLock.writeLock().unlock();
            }
        }

        return metadata;
    }

    protected boolean isAutoAddChildren(Metadata parent) {
        Object attr = parent.getAttribute("autoAddChildren");
        // Any attribute whose text is true in any letter case counts, whether it is stored as a
        // Boolean or as a string.
        return attr != null && "true".equalsIgnoreCase(attr.toString());
    }

    void logInfo(@NotNull List<MessageEntry> messages,
                 @Nullable PathTypeSubtype resourceId,
                 @NotNull String message, @Nullable String detail) {
        // Written to the logger only when debug is on; the message list always receives the entry.
        if (logger.isDebug()) {
            Path path = (resourceId == null) ? null : resourceId.getPath();
            String loggerMessage = path == null ? message : path + ": " + message;
            logger.debug(loggerMessage);
        }
        logMessage(messages, MessageSeverity.INFO, message, detail);
    }

    void logWarning(@NotNull List<MessageEntry> messages,
                    @Nullable PathTypeSubtype resourceId,
                    @NotNull String message, @Nullable Throwable ex) {
        // Warnings go only into the message list, with the stack text of ex as the detail; they
        // are not written to the logger.
        String detail = ExceptionUtil.getStackString(ex);
        logMessage(messages, MessageSeverity.WARNING, message, detail);
    }

    void logError(@NotNull List<MessageEntry> messages,
                  @Nullable PathTypeSubtype resourceId,
                  @NotNull String message, @NotNull Throwable ex) {
        Path path = (resourceId == null) ? null : resourceId.getPath();
        String loggerMessage = path == null ? message : path + ": " + message;
        // Errors are written to the logger with the exception and are also added to the message
        // list.
        logger.log(loggerMessage, ex);
        String detail = ExceptionUtil.getStackString(ex);
        logMessage(messages, MessageSeverity.ERROR, message, detail);
    }

    void logMessage(@NotNull List<MessageEntry> messages,
                    @NotNull MessageSeverity severity, @NotNull String message, @Nullable String detail) {
        // The first two MessageEntry fields are left empty for every message built here.
        MessageEntry entry = new MessageEntry("", "", message, detail, severity);
        messages.add(entry);
    }

    /**
     * Orders nulls first, then by Path.compareTo, then by type, then by subtype. Type and subtype
     * are shorts promoted to int, so the differences cannot overflow. Example: two ids with the
     * same path and types 1 and 8 compare as 1 - 8 = -7, putting type 1 first.
     */
    private static class ResourceIdComparator implements Comparator<PathTypeSubtype> {

        @Override
        public int compare(PathTypeSubtype o1, PathTypeSubtype o2) {
            if (o1 == o2) {
                return 0;
            } else if (o1 == null) {
                return -1;
            } else if (o2 == null) {
                return 1;
            }

            int result = comparePaths(o1.getPath(), o2.getPath());
            if (result != 0) {
                return result;
            }
            result = o1.getType() - o2.getType();
            if (result != 0) {
                return result;
            }
            return o1.getSubtype() - o2.getSubtype();
        }

        private int comparePaths(Path path1, Path path2) {
            if (path1 == path2) {
                return 0;
            } else if (path1 == null) {
                return -1;
            } else if (path2 == null) {
                return 1;
            }
            return path1.compareTo(path2);
        }

    }

    /**
     * Collects Callables, then runs them all on the shared ThreadPool and waits for each; addWork
     * must be called before execute and from one thread, since the task list is a plain ArrayList.
     */
    protected static class ParallelOperation {
        private List<FutureTask> tasks = new ArrayList<>();

        public ParallelOperation() {
        }

        @SuppressWarnings({ "rawtypes", "unchecked" })
        public void addWork(Callable<Object> callable) {
            tasks.add(new FutureTask(callable));
        }

        /**
         * Runs all work in the thread pool and waits for it. A cancellation is rethrown as is;
         * any other error is rethrown wrapped.
         *
         * @return
         */
        public Object execute() {
            // All tasks are submitted before any is awaited, so they can run at the same time.
            for (FutureTask task : tasks) {
                ThreadPool.getInstance().runJob(task);
            }
            Throwable error = null;
            // Every task is awaited even after an error, so execute returns only when all have
            // finished; a cancellation replaces an earlier error of another kind, while among
            // other errors only the first is kept.
            for (FutureTask task : tasks) {
                try {
                    task.get();
                } catch (ExecutionException x) {
                    if (x.getCause() instanceof CancellationException) {
                        if (!(error instanceof CancellationException)) {
                            error = x.getCause();
                            logger.info("Introspection has been cancelled");
                        }
                    } else if (error == null) {
                        logger.log(x);
                        error = x.getCause();
                    }
                } catch (Throwable t) {
                    logger.log(t);
                    if (error == null) {
                        error = t;
                    }
                }
            }

            if (error instanceof CancellationException)
                throw (CancellationException) error;
            if (error != null)
                throw new CompositeRuntimeException(error);

            // Reached only when every task finished without an error.
            return true;
        }

    }

}
