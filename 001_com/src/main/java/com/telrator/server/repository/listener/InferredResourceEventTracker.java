/*
 * Works out, for each batch of repository changes, which WSDL definition resources and
 * contract-first composite web services must be regenerated because something they depend on was
 * created, updated or deleted. changeEvent clears the static state, then walks the parallel event
 * and id arrays and hands each changed resource to a per-type tracker that the nested Factory
 * picks from the resource's type and subtype. Each tracker follows repository dependents or parent
 * links to the affected resources and marks them through setDirty, which records their ids in two
 * static sets. A dependents cache memoises dependency lookups within the batch.
 * getDirtiedResources, getDirtyInferredResourceMaintainerTargets and getDependents expose the
 * results until the next changeEvent wipes them.
 */
package com.telrator.server.repository.listener;

import com.telrator.common.Pair;
import com.telrator.common.StackTraceUtil;
import com.telrator.common.api.AttributeList;
import com.telrator.common.format.FormatPrimitives;
import com.telrator.common.logging.Logger;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.primitives.ArrayPrimitives;
import com.telrator.server.repository.CompositeWebService;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.Dependent;
import com.telrator.server.repository.Link;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryChangeListener;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Table;
import com.telrator.server.repository.WsDataServicePort;
import com.telrator.server.repository.WsDataSourcePort;
import com.telrator.server.repository.WsDefinitions;
import com.telrator.server.repository.WsImplementation;
import com.telrator.server.repository.WsPort;
import com.telrator.server.repository.WsService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All tracking state lives in static fields, not in the instance, so INSTANCE and the static
 * accessors below read and clear the same collections.
 */
class InferredResourceEventTracker extends LifecycleListener implements RepositoryChangeListener {
    private static final Logger logger = Logger.getLogger(InferredResourceEventTracker.class);
    /**
     * With the 0.75 load factor, a table created for 100,000 entries first grows once it holds
     * 75,000 entries.
     */
    private static final int DEPENDENTS_CACHE_INITIAL_CAPACITY = 100_000;
    /**
     * Checked after each insert: the 1,000,001st entry causes the least recently accessed entry to
     * be dropped, and getDependentsInternal looks a dropped id up again on its next request.
     */
    private static final int DEPENDENTS_CACHE_MAX_SIZE = 1_000_000;
    // Access-ordered map that evicts the least recently used entry once the maximum size is exceeded
    private static final Map<Integer, Set<Integer>> dependentsCache =
            new LinkedHashMap<Integer, Set<Integer>>(DEPENDENTS_CACHE_INITIAL_CAPACITY, 0.75f, true) {
                protected boolean removeEldestEntry(Map.Entry eldest) {
                    return size() > DEPENDENTS_CACHE_MAX_SIZE;
                }
            };
    /**
     * Ids of resources whose inferred content a maintainer must regenerate. setDirty adds to it
     * when the target flag is set, and CompositeWebServiceResource adds to it directly, whether or
     * not the resource was already dirty.
     */
    private static final Set<Integer> dirtyInferredResourceMaintainerTargets = new HashSet<Integer>();
    /**
     * Ids of resources that setDirty switched from clean to dirty during the current batch; a
     * resource that was already dirty is not added.
     */
    private static final Set<Integer> dirtiedResources = new HashSet<Integer>();

    /**
     * Shared instance; it carries no state of its own.
     */
    static final InferredResourceEventTracker INSTANCE = new InferredResourceEventTracker();

    @Override
    public void changeEvent(short[] events, int[] ids, RepositoryConnection before,
                            RepositoryConnection after, AttributeList configAttributes) {
        // tm is captured only when debug logging is on, which is also the only case in which it is
        // read.
        long tm = 0;
        if (logger.isDebug()) tm = System.currentTimeMillis();
        try {
            // Clearing first means the dirty sets and the dependents cache describe only this
            // batch; the previous batch's results are gone as soon as a new event arrives.
            reset();
            doChangeEvent(events, ids, before, after, configAttributes);
        } catch (Throwable t) {
            // Any Throwable, including the IllegalStateException for an unknown event code, is
            // logged as a warning and not propagated. Entries after the failing one in the batch
            // are not processed.
            logger.warn("Inferred Resource Event Tracker: " + StackTraceUtil.getExceptionStackTrace(t));
        }
        if (logger.isDebug()) logger.debug("Time = " + (System.currentTimeMillis() - tm) + " ms");
    }

    /**
     * events and ids are parallel arrays: events[i] is the change code for ids[i]. The loop is
     * bounded by ids, so events must be at least as long. Codes 1, 2 and 4 become create, update
     * and delete, 8 through 128 are accepted and ignored, and any other code aborts the batch.
     */
    @SuppressWarnings("unchecked")
    private void doChangeEvent(short[] events, int[] ids,
                               RepositoryConnection before, RepositoryConnection after,
                               AttributeList configAttributes) {
        Resource beforeResource;
        Resource afterResource;
        ResourceEventTracker<Resource> resourceEventTracker = null;
        for (int i = 0; i < ids.length; i++) {
            switch (events[i]) {
                // Create: only the after state exists, so the tracker is chosen from it and
                // receives a null before state.
                case 1:
                    afterResource = after.getResource(ids[i]);
                    resourceEventTracker = ResourceEventTrackers.Factory.get(afterResource);
                    // The Factory returns null for resource kinds that have no inferred
                    // dependents; such events are only logged.
                    if (resourceEventTracker != null) {
                        resourceEventTracker.trackInferredResources(null, afterResource, OperationKind.C, after);
                    }
                    if (logger.isDebug()) {
                        logger.debug("Tracked event " + events[i] + " for resource " + afterResource.getPath() +
                                "[" + afterResource.getId() + "]" +
                                ": " + (resourceEventTracker != null));
                    }
                    break;
                // Update: the tracker is chosen from the after state and receives both states so
                // it can compare them.
                case 2:
                    beforeResource = before.getResource(ids[i]);
                    afterResource = after.getResource(ids[i]);
                    resourceEventTracker = ResourceEventTrackers.Factory.get(afterResource);
                    if (resourceEventTracker != null) {
                        resourceEventTracker.trackInferredResources(beforeResource, afterResource, OperationKind.U, after);
                    }
                    if (logger.isDebug()) {
                        logger.debug("Tracked event " + events[i] + " for resource " + afterResource.getPath() +
                                "[" + afterResource.getId() + "]" +
                                ": " + (resourceEventTracker != null));
                    }
                    break;
                // Delete: the resource exists only in the before connection, so the tracker is
                // chosen from it. The after connection is still passed so trackers can check which
                // related resources survive.
                case 4:
                    beforeResource = before.getResource(ids[i]);
                    resourceEventTracker = ResourceEventTrackers.Factory.get(beforeResource);
                    if (resourceEventTracker != null) {
                        resourceEventTracker.trackInferredResources(beforeResource, null, OperationKind.D, after);
                    }
                    if (logger.isDebug()) {
                        logger.debug("Tracked event " + events[i] + " for resource " + beforeResource.getPath() +
                                "[" + beforeResource.getId() + "]" +
                                ": " + (resourceEventTracker != null));
                    }
                    break;
                // These codes need no tracking and only break out of the switch.
                case 8:
                case 16:
                case 32:
                case 64:
                case 128:
                    break;
                default:
                    throw new IllegalStateException("Unexpected event kind: " + events[i]);
            }
        }
    }

    /**
     * Returns the dependents set cached during the current batch. It is null if the id was never
     * looked up, was evicted, or the cache has been reset since.
     */
    static Collection<Integer> getDependents(int resourceId) {
        return dependentsCache.get(resourceId);
    }

    /**
     * Returns the live static set rather than a snapshot, so the next reset empties it in place.
     */
    static Set<Integer> getDirtyInferredResourceMaintainerTargets() {
        return dirtyInferredResourceMaintainerTargets;
    }

    /**
     * Returns a pair of <resource_ids, resource_events> for dirtied repository resources.
     */
    static Pair<int[], short[]> getDirtiedResources() {
        // Every dirtied resource is reported with code 2, the same code changeEvent treats as an
        // update. Example: two dirtied ids give a two-element id array and the events {2, 2}; both
        // arrays always have the set's size.
        Pair<int[], short[]> result = new Pair(null, null);
        result.setLeft(ArrayPrimitives.toIntArray(dirtiedResources));
        short[] updatedEvents = new short[dirtiedResources.size()];
        Arrays.fill(updatedEvents, (short) 2);
        result.setRight(updatedEvents);
        if (logger.isDebug()) {
            logger.debug("Resource ids: " + ArrayPrimitives.asList(result.getLeft()) +
                    " - Resource events: " + ArrayPrimitives.asList(result.getRight()));
        }
        return result;
    }

    /**
     * Empties the three static collections in place, so a set already handed out by
     * getDirtyInferredResourceMaintainerTargets is emptied too.
     */
    static void reset() {
        dependentsCache.clear();
        dirtyInferredResourceMaintainerTargets.clear();
        dirtiedResources.clear();
    }

    /**
     * Base for the per-type trackers: trackInferredResources wraps the subclass hook so that a
     * failure for one resource is swallowed and the batch moves on to the next id.
     */
    private abstract static class ResourceEventTracker<R extends Metadata> {
        private void trackInferredResources(R resource, R afterResource, OperationKind operationKind,
                                            RepositoryConnection afterConnection) {
            try {
                doTrackInferredResources(resource, afterResource, operationKind, afterConnection);
            } catch (Exception e) {
                // Failures are visible only at debug level and are otherwise dropped. The path is
                // taken from whichever state is non-null, checking the before state first.
                if (logger.isDebug()) {
                    logger.debug("Inferred resource maintainance for resource " +
                            (resource != null ? resource : afterResource).getPath() + " failed. Cause: " +
                            FormatPrimitives.LS + StackTraceUtil.getExceptionStackTrace(e));
                }
            }
        }

        /**
         * Implementations receive a null before state on create and a null after state on delete.
         */
        protected abstract void doTrackInferredResources(R beforeResource, R afterResource,
                                                         OperationKind operationKind,
                                                         RepositoryConnection afterConnection);

        /**
         * The isDirty check keeps dirtiedResources limited to resources this batch actually
         * flipped. The target flag is applied on every call, so a resource first dirtied as a
         * plain resource can later be added as a target.
         */
        protected static void setDirty(Resource resource, boolean isInferredResourceMaintainerTarget) {
            if (!resource.isDirty()) {
                resource.setDirty();
                dirtiedResources.add(resource.getId());
            }
            if (isInferredResourceMaintainerTarget) dirtyInferredResourceMaintainerTargets.add(resource.getId());
        }

        /**
         * Duplicates in the list are harmless: setDirty sets the dirty flag only once, and the
         * target set ignores repeats.
         */
        protected static void setAllDirty(List<Resource> resources, boolean isInferredResourceMaintainerTargets) {
            for (Resource resource : resources) setDirty(resource, isInferredResourceMaintainerTargets);
        }
    }

    private static class ResourceEventTrackers {

        private static class Factory {
            /**
             * Picks a singleton tracker from the resource's type and, for types 1, 8 and 10, from
             * its subtype as well. Types 2, 3 and 9 map regardless of subtype, and every other
             * combination returns null. The double cast adapts each singleton's fixed type
             * parameter to the caller's R.
             */
            @SuppressWarnings({"unchecked"})
            private static <R extends Metadata> ResourceEventTracker<R> get(R resource) {
                switch (resource.getType()) {
                    case 1:
                        switch (resource.getSubType()) {
                            case -302:
                                return (ResourceEventTracker<R>) (ResourceEventTracker) WsPortResource.INSTANCE;
                            case -301:
                                return (ResourceEventTracker<R>) (ResourceEventTracker) WsServiceResource.INSTANCE;
                            default:
                                return null;
                        }
                    case 2:
                        return (ResourceEventTracker<R>) (ResourceEventTracker) TableResource.INSTANCE;
                    case 3:
                        return (ResourceEventTracker<R>) (ResourceEventTracker) ProcedureResource.INSTANCE;
                    case 8:
                        switch (resource.getSubType()) {
                            case -4000:
                                return (ResourceEventTracker<R>) (ResourceEventTracker) CompositeWebServiceResource.INSTANCE;
                            default:
                                return null;
                        }
                    case 9:
                        return (ResourceEventTracker<R>) (ResourceEventTracker) LinkResource.INSTANCE;
                    case 10:
                        switch (resource.getSubType()) {
                            case -124:
                                return (ResourceEventTracker<R>) (ResourceEventTracker) WSDLDefinitionSetResource.INSTANCE;
                            default:
                                return null;
                        }
                }
                return null;
            }

        }

        /**
         * Also provides the lookups that other trackers use to find contract-first composite web
         * services affected by a change.
         */
        private static class CompositeWebServiceResource extends ResourceEventTracker<Container> {

            private static final CompositeWebServiceResource INSTANCE = new CompositeWebServiceResource();

            private CompositeWebServiceResource() {
            }

            @Override
            protected void doTrackInferredResources(Container beforeResource, Container afterResource,
                                                    OperationKind operationKind,
                                                    RepositoryConnection afterConnection) {
                // Any create, update or delete of a composite web service makes it a maintainer
                // target. It is not set dirty and not added to dirtiedResources.
                Resource resource = coalesce(afterResource, beforeResource);
                dirtyInferredResourceMaintainerTargets.add(resource.getId());
            }

            /**
             * Scans the definition set's cached dependents and returns the first one of type 8,
             * subtype -4000 that is contract-first, or null. Despite the plural name, at most one
             * service is returned; both callers in this file pass a null afterConnection.
             */
            static Resource getDependentContractFirstCompositeWebServices(DefinitionSet definitionSet,
                                                                          RepositoryConnection afterConnection) {
                // Dependents are resolved through the definition set's own connection and may be
                // absent there, hence the null check below.
                RepositoryConnection repositoryConnection = definitionSet.getConnection();
                for (Integer dependentId : getDependentsInternal(definitionSet)) {
                    Resource dependentResource = repositoryConnection.getResource(dependentId);
                    if (dependentResource != null && (dependentResource.getType() == 8 &&
                            dependentResource.getSubType() == -4000)) {
                        CompositeWebService compositeWebService = (CompositeWebService) dependentResource;
                        // With an afterConnection, the candidate is re-read so that its
                        // contract-first flag reflects the after state; it is skipped if it no
                        // longer exists there.
                        if (afterConnection != null) {
                            compositeWebService =
                                    (CompositeWebService) afterConnection.getResource(compositeWebService.getId());
                        }
                        if (compositeWebService != null && compositeWebService.isContractFirst()) {
                            return compositeWebService;
                        }
                    }
                }
                return null;
            }

            /**
             * Returns the link's parent when that parent is a contract-first composite web
             * service, else null. The type check uses the parent from the link's own connection.
             * Delete handling passes afterConnection, so a parent that was also deleted in this
             * batch yields null.
             */
            static Resource getOwningContractFirstCompositeWebService(Link link,
                                                                      RepositoryConnection afterConnection) {
                Resource webServiceResource = link.getParent();
                if (webServiceResource.getType() == 8 &&
                        webServiceResource.getSubType() == -4000) {
                    if (afterConnection != null) {
                        webServiceResource = afterConnection.getResource(webServiceResource.getId());
                    }
                    if (webServiceResource != null && ((CompositeWebService)webServiceResource).isContractFirst()) {
                        if (logger.isDebug()) {
                            logger.debug("Owning contract-first composite web services for link: " + link.getPath() +
                                    ":" + webServiceResource);
                        }
                        return webServiceResource;
                    }
                }
                return null;
            }

            /**
             * Collects, for every link among the procedure's dependents, the contract-first
             * composite web service that owns it. Returns null rather than an empty list when none
             * is found. A service appears once per link it owns: two links under one service give
             * a two-element list holding that service twice.
             */
            static List<Resource> getOwningContractFirstCompositeWebServices(Procedure procedure,
                                                                             RepositoryConnection afterConnection) {
                List<Resource> result = null;
                RepositoryConnection repositoryConnection = procedure.getConnection();
                for (Integer dependentId : getDependentsInternal(procedure)) {
                    Resource dependentResource = repositoryConnection.getResource(dependentId);
                    // Type 9 is the type the Factory maps to LinkResource, which matches the cast
                    // to Link below.
                    if (dependentResource != null && dependentResource.getType() == 9) {
                        Resource contractFirstWebService =
                                getOwningContractFirstCompositeWebService((Link)dependentResource, afterConnection);
                        if (contractFirstWebService != null) {
                            if (result == null) result = new ArrayList<Resource>();
                            result.add(contractFirstWebService);
                        }
                    }
                }
                if (logger.isDebug()) {
                    logger.debug("Owning contract-first composite web services for procedure: " + procedure.getPath() +
                            ":" + result);
                }
                return result;
            }
        }

        private static class LinkResource extends ResourceEventTracker<Link> {
            private LinkResource() {
            }

            private static final LinkResource INSTANCE = new LinkResource();

            /**
             * On update, owners are re-marked only when the detailed update set contains R; other
             * kinds of link update leave them alone. Create and update look up owners in the
             * link's own connection, while delete passes the after connection so that owners
             * deleted in the same batch are skipped.
             */
            @Override
            protected void doTrackInferredResources(Link beforeResource, Link afterResource,
                                                    OperationKind operationKind,
                                                    RepositoryConnection afterConnection) {
                Link link = (Link) coalesce(afterResource, beforeResource);
                switch (operationKind) {
                    case C:
                        track(link, null);
                        break;
                    case U:
                        Set<DetailedOperationKind> detailedOperationKinds =
                                getDetailedUpdateOperations(beforeResource, link);
                        if (detailedOperationKinds != null &&
                                detailedOperationKinds.contains(DetailedOperationKind.R)) {
                            track(link, null);
                        }
                        break;
                    case D:
                        track(link, afterConnection);
                        break;
                    default:
                        unexpectedOperationKind(operationKind, link.getPath());
                }
            }

            /**
             * Marks the owning WSDL definitions and their definition set as dirty but not as
             * targets. Marks the owning contract-first composite web service as dirty and as a
             * maintainer target.
             */
            private static void track(Link link, RepositoryConnection afterConnection) {
                List<Resource> wsDefinitionsResources =
                        WsServiceResource.getOwningWsDefinitions(link, afterConnection);
                if (wsDefinitionsResources != null) setAllDirty(wsDefinitionsResources, false);
                Resource contractFirstCompositeWebService =
                        CompositeWebServiceResource.getOwningContractFirstCompositeWebService(link, afterConnection);
                if (contractFirstCompositeWebService != null) setDirty(contractFirstCompositeWebService, true);
            }
        }

        private static class ProcedureResource extends ResourceEventTracker<Procedure> {
            private ProcedureResource() {
            }

            private static final ProcedureResource INSTANCE = new ProcedureResource();

            /**
             * On update, dependents are re-marked only when the detailed update set contains S.
             * Delete resolves owners against the after connection, like the other trackers.
             */
            @Override
            protected void doTrackInferredResources(Procedure beforeResource, Procedure afterResource,
                                                    OperationKind operationKind,
                                                    RepositoryConnection afterConnection) {
                Procedure procedure = (Procedure) coalesce(afterResource, beforeResource);
                switch (operationKind) {
                    case C:
                        track(procedure, null);
                        break;
                    case U:
                        Set<DetailedOperationKind> detailedOperationKinds =
                                getDetailedUpdateOperations(beforeResource, procedure);
                        if (detailedOperationKinds != null &&
                                detailedOperationKinds.contains(DetailedOperationKind.S)) {
                            track(procedure, null);
                        }
                        break;
                    case D:
                        track(procedure, afterConnection);
                        break;
                    default:
                        unexpectedOperationKind(operationKind, procedure.getPath());
                }
            }

            /**
             * Procedures reach WSDL definitions only through links that depend on them.
             */
            private static void track(Procedure procedure, RepositoryConnection afterConnection) {
                List<Resource> affectedResources = WsServiceResource.getOwningWsDefinitionsResources(procedure, afterConnection);
                if (affectedResources != null) setAllDirty(affectedResources, false);
                // "Contract-first Composite Web Service"
                if (-115 == procedure.getSubType()) {
                    // This extra lookup runs only for subtype -115, and the services it finds are
                    // marked as maintainer targets as well as dirty.
                    affectedResources = CompositeWebServiceResource.getOwningContractFirstCompositeWebServices(procedure,
                            afterConnection);
                    if (affectedResources != null) setAllDirty(affectedResources, true);
                }
            }
        }

        private static class TableResource extends ResourceEventTracker<Table> {
            private TableResource() {
            }

            private static final TableResource INSTANCE = new TableResource();

            /**
             * Same pattern as ProcedureResource, including the S check on update, but limited to
             * the owning WSDL definitions; tables never produce maintainer targets.
             */
            @Override
            protected void doTrackInferredResources(Table beforeResource, Table afterResource,
                                                    OperationKind operationKind,
                                                    RepositoryConnection afterConnection) {
                Table table =  (Table) coalesce(afterResource, beforeResource);
                switch (operationKind) {
                    case C:
                        track(table, null);
                        break;
                    case U:
                        Set<DetailedOperationKind> detailedOperationKinds =
                                getDetailedUpdateOperations(beforeResource, table);
                        if (detailedOperationKinds != null &&
                                detailedOperationKinds.contains(DetailedOperationKind.S)) {
                            track(table, null);
                        }
                        break;
                    case D:
                        track(table, afterConnection);
                        break;
                    default:
                        unexpectedOperationKind(operationKind, table.getPath());
                }
            }

            private static void track(Table table, RepositoryConnection afterConnection) {
                List<Resource> affectedResources = WsServiceResource.getOwningWsDefinitionsResources(table, afterConnection);
                if (affectedResources != null) setAllDirty(affectedResources, false);
            }
        }

        private static class WSDLDefinitionSetResource extends
                ResourceEventTracker<DefinitionSet> {
            private static final WSDLDefinitionSetResource INSTANCE = new WSDLDefinitionSetResource();

            private WSDLDefinitionSetResource() {
            }

            /**
             * A create, or an update that changes the sources attribute, marks the first dependent
             * contract-first composite web service as a dirty target. Delete does nothing, and any
             * other update of the set is ignored.
             */
            @Override
            protected void doTrackInferredResources(DefinitionSet beforeDefinitionSet, DefinitionSet afterDefinitionSet,
                                                    OperationKind operationKind,
                                                    RepositoryConnection afterConnection) {
                DefinitionSet definitionSet =
                        (DefinitionSet) coalesce(afterDefinitionSet, beforeDefinitionSet);
                Resource contractFirstCompositeWebService;
                switch (operationKind) {
                    case C:
                        contractFirstCompositeWebService =
                                CompositeWebServiceResource.getDependentContractFirstCompositeWebServices(definitionSet, null);
                        if (contractFirstCompositeWebService != null) {
                            setDirty(contractFirstCompositeWebService, true);
                        }
                        break;
                    case U:
                        // A non-null result from determineOperationKind on the before and after
                        // sources values is what triggers the lookup.
                        if (determineOperationKind(beforeDefinitionSet.getAttribute("sources"),
                                                   afterDefinitionSet.getAttribute("sources")) != null) {
                            contractFirstCompositeWebService =
                                    CompositeWebServiceResource.getDependentContractFirstCompositeWebServices(definitionSet, null);
                            if (contractFirstCompositeWebService != null) {
                                setDirty(contractFirstCompositeWebService, true);
                            }
                        }
                        break;
                    case D:
                        break;
                    default:
                        unexpectedOperationKind(operationKind, definitionSet.getPath());
                }
            }
        }

        private static class WsPortResource extends ResourceEventTracker<Resource> {
            private static final WsPortResource INSTANCE = new WsPortResource();

            private WsPortResource() {
            }

            /**
             * Updates re-mark the definitions only when the detailed update set contains R; create
             * and delete always do.
             */
            @Override
            protected void doTrackInferredResources(Resource beforeResource, Resource afterResource,
                                                    OperationKind operationKind,
                                                    RepositoryConnection afterConnection) {
                Resource resource = coalesce(afterResource, beforeResource);
                switch (operationKind) {
                    case C:
                        track(resource, null);
                        break;
                    case U:
                        Set<DetailedOperationKind> detailedOperationKinds =
                                getDetailedUpdateOperations(beforeResource, resource);
                        if (detailedOperationKinds != null && detailedOperationKinds.contains(DetailedOperationKind.R)) {
                            track(resource, null);
                        }
                        break;
                    case D:
                        track(resource, afterConnection);
                        break;
                    default:
                        unexpectedOperationKind(operationKind, resource.getPath());
                }
            }

            /**
             * Paths under PATH_SERVICES are wrapped as data-service ports and all others as
             * data-source ports. Definitions are looked up only when the port reports itself as a
             * data-service port, and nothing is marked otherwise.
             */
            private static void track(Resource resource, RepositoryConnection afterConnection) {
                WsPort port = (resource.getPath().startsWith(NamespaceConstants.PATH_SERVICES)) ?
                    new WsDataServicePort(resource) : new WsDataSourcePort(resource);
                WsDefinitions definitions = null;
                if (port.isDataServicePort()) {
                    definitions = port.getService().getDefinition();
                }
                // On delete, the definitions are re-read from the after connection, so nothing is
                // marked if they were removed in the same batch.
                if (definitions != null && afterConnection != null) {
                    definitions = (WsDefinitions) afterConnection.getResource(definitions.getId());
                }
                if (definitions != null) {
                    // The definitions and their definition set are dirtied but are not maintainer
                    // targets.
                    setDirty(definitions, false);
                    DefinitionSet definitionSet = definitions.getDefinitionSet();
                    if (definitionSet != null) setDirty(definitionSet, false);
                }
            }
        }

        private static class WsServiceResource extends ResourceEventTracker<Resource> {
            private static final WsServiceResource INSTANCE = new WsServiceResource();

            private WsServiceResource() {
            }

            /**
             * Same flow as WsPortResource: updates matter only when the detailed set contains R.
             */
            @Override
            protected void doTrackInferredResources(Resource beforeResource, Resource afterResource,
                                                    OperationKind operationKind,
                                                    RepositoryConnection afterConnection) {
                Resource resource = coalesce(afterResource, beforeResource);
                switch (operationKind) {
                    case C:
                        track(resource, null);
                        break;
                    case U:
                        Set<DetailedOperationKind> detailedOperationKinds =
                                getDetailedUpdateOperations(beforeResource, resource);
                        if (detailedOperationKinds != null && detailedOperationKinds.contains(DetailedOperationKind.R)) {
                            track(resource, null);
                        }
                        break;
                    case D:
                        track(resource, afterConnection);
                        break;
                    default:
                        unexpectedOperationKind(operationKind, resource.getPath());
                }
            }

            /**
             * The service's definitions are resolved directly from the wrapped resource. On delete
             * they are re-checked in the after state before the definitions and their definition
             * set are dirtied.
             */
            private static void track(Resource resource, RepositoryConnection afterConnection) {
                WsService service = new WsService(resource);
                WsDefinitions definitions = service.getDefinition();
                if (definitions != null && afterConnection != null) {
                    definitions = (WsDefinitions) afterConnection.getResource(definitions.getId());
                }
                if (definitions != null) {
                    setDirty(definitions, false);
                    DefinitionSet definitionSet = definitions.getDefinitionSet();
                    if (definitionSet != null) setDirty(definitionSet, false);
                }
            }

            /**
             * For a link whose parent is type 1, subtype -304, returns a list of the service's
             * definitions followed by their definition set when one exists. Returns null when the
             * parent is of another kind, no longer exists in afterConnection, or its service has
             * no definitions.
             */
            static List<Resource> getOwningWsDefinitions(Link link, RepositoryConnection afterConnection) {
                Resource parent = link.getParent();
                if (parent.getType() == 1 && parent.getSubType() == -304) {
                    WsImplementation wsImplementation = (WsImplementation) parent;
                    if (afterConnection != null) {
                        // The re-read makes a parent deleted in the same batch yield null instead
                        // of stale definitions.
                        wsImplementation = (WsImplementation) afterConnection.getResource(wsImplementation.getId());
                    }
                    if (wsImplementation != null) {
                        List<Resource> result = new ArrayList<Resource>();
                        WsDefinitions wsDefinitions = wsImplementation.getService().getDefinition();
                        // Returning here also skips the definition set, which is reachable only
                        // through the definitions.
                        if (wsDefinitions == null) return null;
                        result.add(wsDefinitions);
                        DefinitionSet definitionSet = wsDefinitions.getDefinitionSet();
                        if (definitionSet != null) {
                            result.add(definitionSet);
                        }
                        return result;
                    }
                }
                return null;
            }

            /**
             * Applies getOwningWsDefinitions to every link among the resource's cached dependents
             * and concatenates the results; returns null when nothing is found. Definitions shared
             * by several links are added once per link, which setAllDirty tolerates.
             */
            static List<Resource> getOwningWsDefinitionsResources(Resource resource, RepositoryConnection afterConnection) {
                List<Resource> result = null;
                RepositoryConnection repositoryConnection = resource.getConnection();
                for (Integer dependentId : getDependentsInternal(resource)) {
                    Resource dependentResource = repositoryConnection.getResource(dependentId);
                    // Only links can lead to owning definitions, so dependents of any other type
                    // are skipped.
                    if (dependentResource != null && dependentResource.getType() == 9) {
                        List<Resource> wsDefinitionsResources =
                                getOwningWsDefinitions((Link)dependentResource, afterConnection);
                        if (wsDefinitionsResources != null) {
                            if (result == null) result = new ArrayList<Resource>();
                            result.addAll(wsDefinitionsResources);
                        }
                    }
                }
                if (logger.isDebug()) {
                    logger.debug("Owning web definitions for resource: " + resource.getPath() +
                            ":" + result);
                }
                return result;
            }
        }
    }

    /**
     * Memoises repository dependents per resource id for the current batch. A hit returns the
     * cached set; a miss asks the resource's own connection and stores the set it builds. Entries
     * are keyed by id alone, so whichever connection first asks for an id fills the entry that
     * later lookups for that id reuse.
     */
    private static Collection<Integer> getDependentsInternal(Resource resource) {
        Set<Integer> result = dependentsCache.get(resource.getId());
        if (result != null) return result;
        result = new HashSet<Integer>();
        // The set is cached before it is filled; it is the same object that is then populated and
        // returned.
        dependentsCache.put(resource.getId(), result);
        RepositoryConnection repositoryConnection = resource.getConnection();
        for (Dependent dependent : repositoryConnection.getDependents(resource)) {
            result.add(dependent.getId());
        }
        return result;
    }
}
