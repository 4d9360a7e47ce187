package com.telrator.server.repository.listener;

import com.telrator.common.Pair;
import com.telrator.common.StackTraceUtil;
import com.telrator.common.api.AttributeList;
import com.telrator.common.format.FormatPrimitives;
import com.telrator.common.logging.Logger;
import com.telrator.common.primitives.ArrayPrimitives;
import com.telrator.common.repository.Path;
import com.telrator.common.ws.binding.WSBindingModel;
import com.telrator.common.ws.binding.WSParameterDirection;
import com.telrator.common.ws.binding.WSPortBinding;
import com.telrator.common.ws.binding.rest.RestfulPortBinding;
import com.telrator.common.ws.binding.soap.SOAPOperationBinding;
import com.telrator.common.ws.binding.soap.SOAPParameterBinding;
import com.telrator.common.ws.binding.soap.SOAPPortBinding;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.types.XsDataTypes;
import com.telrator.server.api.core.CreateResourceApi;
import com.telrator.server.api.core.ImpactApi;
import com.telrator.server.repository.CompositeWebService;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Definition;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.Link;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryChangeListener;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.SQLScriptProcedure;
import com.telrator.server.repository.internal.MetadataImpl;
import com.telrator.server.repository.internal.RepositoryConnectionImpl;
import com.telrator.server.repository.primitives.MetadataPrimitives;
import com.telrator.server.ws.RestfulImplFirstBindingFactory;
import com.telrator.server.ws.SOAPContractFirstBindingFactory;
import com.telrator.server.ws.WSFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This repository change event listener maintains inferred resources when modeled resources are added, deleted or changed
 */
public class InferredResourceMaintainer extends LifecycleListener implements RepositoryChangeListener {

    public static final String ATTR_RESOURCE_INFERENCE_FAILURE = "resourceInferrenceFailure"; //$NON-NLS-1$

    private static Logger logger = Logger.getLogger(InferredResourceMaintainer.class);

    /**
     * Ids of all resources touched by resource maintenance in this listener.
     */
    private final Set<Integer> maintainedResources = new LinkedHashSet<Integer>();

    /**
     * Resources that were created as a result of resource maintenance in this listener.
     */
    private final Set<Integer> createdResources = new LinkedHashSet<Integer>();

    /**
     * Resources that were updated as a result of resource maintenance in this listener.
     */
    private final Set<Integer> updatedResources = new LinkedHashSet<Integer>();

    /**
     * Resources that were deleted as a result of resource maintenance in this listener.
     */
    private final Set<Integer> deletedResources = new LinkedHashSet<Integer>();

    private short[] events;
    private int[] ids;

    private final Map<Integer, Integer> eventIndexByResourceId = new HashMap<Integer, Integer>();

    /**
     * Package-private constructor.
     */
    InferredResourceMaintainer() {}

    @Override
    public void changeEvent(short[] events, int[] ids, final RepositoryConnection before, final RepositoryConnection after, AttributeList configAttributes) {
        // tm is set only when debug logging is on, and it is read only under the same condition.
        long tm = 0L;
        if(logger.isDebug()) {
            tm = System.currentTimeMillis();
        }
        try {
            // Augment these with additional events that the connection above are not aware of
            final Pair<int[], short[]> dirtiedResources = InferredResourceEventTracker.getDirtiedResources();
            // Both merges take their arguments in the same order, so position i of events still
            // pairs with position i of ids.
            events = ArrayPrimitives.merge(events, dirtiedResources.getRight());
            ids = ArrayPrimitives.merge(ids, dirtiedResources.getLeft());

            buildEventsIndex(events, ids);

            doChangeEvent(events, ids, before, after, configAttributes);
        }
        catch(final Throwable t) {
            logger.warn("Inferred Resource Maintenance: " + StackTraceUtil.getExceptionStackTrace(t)); //$NON-NLS-1$
        }
        if(logger.isDebug()) {
            logger.debug("Time = " + (System.currentTimeMillis() - tm) + " ms"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    private void buildEventsIndex(short[] events, int[] ids) {
        // These keep the same array references that doChangeEvent loops over. Rewrites made
        // through eventIndexByResourceId are therefore seen by the loop and by getEvents().
        this.events = events;
        this.ids = ids;
        for(int i = 0; i < ids.length; i++) {
            // If an id appears more than once, the map keeps its last position, so later rewrites
            // touch only that entry.
            eventIndexByResourceId.put(ids[i], i);
        }
    }

    private void doChangeEvent(final short[] events, final int[] ids, final RepositoryConnection before, final RepositoryConnection after, final AttributeList configAttributes) {
        final InferredResourceEventTracker tracker = InferredResourceEventTracker.INSTANCE;
        final Set<Integer> dirtyInferredResourceMaintainerTargets = InferredResourceEventTracker.getDirtyInferredResourceMaintainerTargets();
        ResourceMaintainer<Resource> resourceMaintainer = null;
        final ResourceMaintainers resourceMaintainers = new ResourceMaintainers();
        final ResourceMaintainers.Factory resourceMaintainersFactory = resourceMaintainers.factory;
        for(int i=0; i<ids.length; i++) {
            if(!dirtyInferredResourceMaintainerTargets.contains(ids[i])) {
                if(logger.isDebug()) {
                    logger.debug("Skipped event " + events[i] + " for resource with id " + '[' + ids[i] +']'); //$NON-NLS-1$ //$NON-NLS-2$
                }
                continue;
            }

            // This check must stay ahead of the switch. Maintenance can rewrite a later event in
            // the same array to 0 (see maintainedInferredResource), and that 0 would reach the
            // default branch and throw. Any resource whose event was rewritten has already been
            // added to maintainedResources, so it is skipped here.
            if(maintainedResources.contains(ids[i])) continue;
            Resource afterResource;
            Resource beforeResource;
            // Event kinds are bit values: 1 created, 2 changed, 4 deleted. The same codes are
            // produced by getMaintainedResources.
            switch(events[i]) {
                case 1:
                    afterResource = after.getResource(ids[i]);
                    resourceMaintainer = resourceMaintainersFactory.get(afterResource);
                    if(resourceMaintainer != null) {
                        resourceMaintainer.maintainInferredResources(null, afterResource, after);
                    }
                    if(logger.isDebug()) {
                        logger.debug("Maintained event " + events[i] + " for resource " + afterResource.getPath() + '[' + afterResource.getId() +']' + ": " + (resourceMaintainer != null)); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    break;
                case 2:
                    beforeResource = before.getResource(ids[i]);
                    afterResource = after.getResource(ids[i]);
                    resourceMaintainer = resourceMaintainersFactory.get(afterResource);
                    if(resourceMaintainer != null) {
                        resourceMaintainer.maintainInferredResources(beforeResource, afterResource, after);
                    }
                    if(logger.isDebug()) {
                        logger.debug("Maintained event " + events[i] + " for resource " + afterResource.getPath() + '[' + afterResource.getId() +']' + ": " + (resourceMaintainer != null)); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    break;
                case 4:
                    beforeResource = before.getResource(ids[i]);
                    // For a deletion there is no after resource, so the maintainer is chosen from
                    // the before resource.
                    resourceMaintainer = resourceMaintainersFactory.get(beforeResource);
                    if(resourceMaintainer != null) {
                        resourceMaintainer.maintainInferredResources(beforeResource, null, after);
                    }
                    if(logger.isDebug()) {
                        logger.debug("Maintained event " + events[i] + " for resource " + beforeResource.getPath() + '[' + beforeResource.getId() +']' + ": " + (resourceMaintainer != null)); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    break;
                case 8:
                case 16:
                case 32:
                case 64:
                case 128:
                    // Ignore these events
                    break;
                default:
                    // This is reached for 0 as well. A rewritten event is harmless only because
                    // line 136 skips it first.
                    throw new IllegalStateException("Unexpected event kind: " + events[i]); //$NON-NLS-1$
            }
        }

        // Now go back and classify identifiers above
        classifyMaintainedResources(before, after);

    }

    /**
     * Classifies maintained resources into the 3 distinct buckets: created, updated, and deleted.
     */
    private void classifyMaintainedResources(final RepositoryConnection before, final RepositoryConnection after) {
        // The result sets are never cleared in this class, so they accumulate over every
        // changeEvent call on this instance.
        for(int resourceId : maintainedResources) {
            final OperationKind operationKind = determineOperationKind(resourceId, before, after);
            // A maintained resource with no determinable operation kind is left out of all three
            // buckets.
            if(operationKind == null) continue;
            switch(operationKind) {
            case C:
                createdResources.add(resourceId);
                break;
            case U:
                updatedResources.add(resourceId);
                break;
            case D:
                deletedResources.add(resourceId);
                break;
            default:
                unexpectedOperationKind(operationKind, resourceId);
            }
        }
    }

    /**
     * This returns the live set, not a copy.
     */
    Set<Integer> getMaintainedResourceIds() {
        return maintainedResources;
    }

    /**
     * Get maintained resources; in addition this also builds respective events to go along.
     * @return a pair of resource ids and an array of respective resource events.
     */
    Pair<int[], short[]> getMaintainedResources() {

        final Pair<int[], short[]> result = new Pair<int[], short[]>(null, null);

        // Ids are laid out as created, then updated, then deleted. The event array below is built
        // in the same order so positions pair up. For example, 2 created, 1 updated and 0 deleted
        // gives events [1, 1, 2].
        result.setLeft(ArrayPrimitives.merge(createdResources, updatedResources, deletedResources));

        final short[] createdEvents = new short[createdResources.size()];
        Arrays.fill(createdEvents, (short) 1);

        final short[] updatedEvents = new short[updatedResources.size()];
        Arrays.fill(updatedEvents, (short) 2);

        final short[] deletedEvents = new short[deletedResources.size()];
        Arrays.fill(deletedEvents, (short) 4);

        result.setRight(ArrayPrimitives.merge(createdEvents, updatedEvents, deletedEvents));

        if(logger.isDebug()) {
            logger.debug("Resource ids: " + ArrayPrimitives.asList(result.getLeft()) + " - Resource events: " + ArrayPrimitives.asList(result.getRight())); //$NON-NLS-1$ //$NON-NLS-2$
        }

        return result;
    }

    short[] getEvents() {
        return events;
    }

    int[] getIds() {
        return ids;
    }

    private abstract class ResourceMaintainer<R extends Resource> {

        /**
         * This method does not throw; any exception is recorded as a failure attribute on the after resource
         * and logged as a warning.
         */
        private void maintainInferredResources(final R before, final R after, final RepositoryConnection afterConnection) {
            try {
                doMaintainInferredResources(before, after, afterConnection);
            }
            catch(final Exception e) {
                // The failure attribute can only be set on a surviving resource. Failures during
                // deletion are only logged.
                if(after != null) {
                    ((MetadataImpl)((RepositoryConnectionImpl)afterConnection).getResourceInternal(after.getPath(), after.getType(), true, false)).setAttributeInternal(ATTR_RESOURCE_INFERENCE_FAILURE, e.getMessage());
                }
                logger.warn("Inferred resource maintainance for resource " + coalesce(before, after).getPath() + " failed. Cause: " + FormatPrimitives.LS + StackTraceUtil.getExceptionStackTrace(e)); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        protected abstract void doMaintainInferredResources(final R before, final R after, final RepositoryConnection afterConnection) throws Exception;

        /**
         * Reconciles maintenance with events already pending in this transaction. C is allowed
         * only over a pending delete (4), which becomes a change (2). D turns a pending create (1)
         * into 0, so it is dropped, and a pending change (2) into a delete (4). Any other pending
         * kind, including 0 or a repeated delete, throws.
         */
        protected final void maintainedInferredResource(final Resource resource, final LifecycleListener.OperationKind operationKind) {
            Integer positionIndex;
            switch(operationKind) {
            case C:
                // A resource deleted earlier in this transaction and created again by maintenance counts as modified
                positionIndex = eventIndexByResourceId.get(resource.getId());
                if(positionIndex != null) {
                    switch(events[positionIndex]) {
                    case 4:
                        events[positionIndex] = 2;
                        break;
                    default:
                        throw new IllegalStateException("Unexpected event kind: " + events[positionIndex]); //$NON-NLS-1$
                    }
                }
                maintainedResources.add(resource.getId());
                if(logger.isDebug()) {
                    logger.debug("Created resource " + resource.getPath()); //$NON-NLS-1$
                }
                break;
            case U:
                // A resource that is still dirty is not recorded as updated by maintenance.
                if(!resource.isDirty()) {
                    maintainedResources.add(resource.getId());
                    if(logger.isDebug()) {
                        logger.debug("Updated resource " + resource.getPath()); //$NON-NLS-1$
                    }
                }
                break;
            case D:
                // A resource created or changed earlier in this transaction may now be deleted by maintenance;
                // update the status of the respective event accordingly
                positionIndex = eventIndexByResourceId.get(resource.getId());
                if(positionIndex != null) {
                    switch(events[positionIndex]) {
                    case 1:
                        // Resource maintenance deleted the resource which was previously created; the corresponding creation event does
                        // not need to be further handled
                        events[positionIndex] = 0;
                        break;
                    case 2:
                        // Resource maintenance deleted the resource which was previously changed; we appropriately override the status of the event
                        events[positionIndex] = 4;
                        break;
                    default:
                        throw new IllegalStateException("Unexpected event kind: " + events[positionIndex]); //$NON-NLS-1$
                    }
                }
                maintainedResources.add(resource.getId());
                if(logger.isDebug()) {
                    logger.debug("About to delete resource " + resource.getPath()); //$NON-NLS-1$
                }
                break;
            default:
                unexpectedOperationKind(operationKind, resource.getPath());
            }
        }

    }

    private class ResourceMaintainers {

        private final Factory factory = new Factory();

        private class Factory {
            private Map<Integer, ResourceMaintainer> maintainers = new HashMap<Integer, ResourceMaintainer>();

            @SuppressWarnings("unchecked")
            private <R extends Resource> ResourceMaintainer<R> get(final R resource) {
                final Integer resourceTypeSubtype = MetadataPrimitives.getTypeSubtype(resource);
                // Only type 8 with subtype -4000 gets a maintainer. For everything else null is
                // returned and the event gets no inferred maintenance.
                switch(resource.getType()) {
                case 8:
                    switch(resource.getSubType()) {
                    case -4000:
                        // One maintainer is cached per type/subtype key and reused for all
                        // resources of that kind within this Factory.
                        ResourceMaintainer resourceTypeMaintainer = maintainers.get(resourceTypeSubtype);
                        if(resourceTypeMaintainer == null) {
                            resourceTypeMaintainer = new CompositeWebServiceResource();
                            maintainers.put(resourceTypeSubtype, resourceTypeMaintainer);
                        }
                        return (ResourceMaintainer<R>) resourceTypeMaintainer;
                    default:
                        return null;
                    }
                default:
                    return null;
                }
            }
        }

        private class CompositeWebServiceResource extends ResourceMaintainer<CompositeWebService> {

            @Override
            protected void doMaintainInferredResources(final CompositeWebService before, final CompositeWebService after, final RepositoryConnection afterConnection)
                    throws Exception {
                final OperationKind operationKind = determineOperationKind(before, after);
                switch(operationKind) {
                case C:
                case U:
                    maintainBinding(after);
                    break;
                case D:
                    // On deletion, cleanup runs only for contract-first services, the same
                    // condition under which maintainBinding creates inferred resources.
                    if(before.isContractFirst()) {
                        deleteUnmodifiedLinkTargets(before, afterConnection);
                    }
                    break;
                default:
                    unexpectedOperationKind(operationKind, coalesce(before, after).getPath());
                }
            }

            private void maintainBinding(final CompositeWebService webService) throws Exception {

                final WSBindingModel bindingModel = webService.getBindingModel();
                // Infer only from contract-first web services
                if(!webService.isContractFirst()) return;

                // The attribute stores just one error message; we clear it in the beginning so that last in wins
                webService.clearAttribute(ATTR_RESOURCE_INFERENCE_FAILURE);

                // Go through the list of port bindings and configure SOAP and REST bindings; other binding types are left out
                for(final WSPortBinding<?> portBinding : bindingModel.getPortBindings()) {
                    if(portBinding instanceof SOAPPortBinding) {
                        final SOAPPortBinding soapPortBinding = (SOAPPortBinding) portBinding;
                        final SOAPContractFirstBindingFactory bindingFactory =
                                (SOAPContractFirstBindingFactory)WSFactory.getContractFirstBindingFactory(soapPortBinding.getContractStyle());
                        // Prepare all resources that correspond to SQL procedures that implement the port binding and are owned by the web service
                        bindingFactory.configurePortBinding(webService, soapPortBinding);
                        if(logger.isDebug()) {
                            logger.debug("Binding model of " + webService.getPath() + " after maintenance: " + bindingModel); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        // Bring links and their implementation procedures in line with the binding model
                        enforceContractLinks(webService, soapPortBinding);
                        if(logger.isDebug()) {
                            logger.debug("Refreshed resources for contract-first web service " + webService.getPath()); //$NON-NLS-1$
                        }
                    }
                    else if(portBinding instanceof RestfulPortBinding) {
                        final RestfulPortBinding restfulPortBinding = (RestfulPortBinding) portBinding;
                        new RestfulImplFirstBindingFactory().configurePortBinding(webService, restfulPortBinding);
                    }
                }

                // Store the updated binding model as string
                webService.setBindingModelAsStringInternal();
            }

            /**
             * Enforce contract links; they are inferred from the binding model during post change event processing.
             */
            private void enforceContractLinks(final CompositeWebService webService, final SOAPPortBinding soapPortBinding) {
                final RepositoryConnection repoConn = webService.getConnection();

                final Set<Path> proceduresToKeep = new HashSet<Path>();

                // Examine all children links and mark them for deletion; while processing bindings, unmark some of
                // them for further deletion
                final List<Link> links = webService.getChildren((short) 9);
                final Set<Integer> linksToDelete = new HashSet<Integer>();
                for(final Link link : links) {
                    linksToDelete.add(link.getId());
                }

                for(final SOAPOperationBinding procedureBinding : soapPortBinding.getOperationBindings()) {
                    Link link = (Link) webService.getChild(procedureBinding.getResourceName(), (short) 9);
                    if(link == null) {
                        link = (Link) webService.createMetadata(procedureBinding.getResourceName(), (short) 9, (short) 0);
                        // The link is recorded as created before its attributes are set.
                        maintainedInferredResource(link, OperationKind.C);
                        link.setAttribute("targetType", (short) 3);
                    }
                    // Determine a new procedure data type
                    final DefinitionSet ds = (DefinitionSet)repoConn.getResource(soapPortBinding.getContract(), (short) 10);
                    // The signature is named after the link, which has the operation's resource
                    // name.
                    final RecordDataType newSignature = DataTypeFactory.createProcedureDataType(link.getName());

                    for(final SOAPParameterBinding parameterBinding : procedureBinding.getParameterBindings()) {
                        final Definition definition = ds.getDefinition(parameterBinding.getElementName().toString(), (short) -3908);
                        // If the contract has no matching definition, the parameter falls back to
                        // the any type instead of failing.
                        DataType dataType = XsDataTypes.XSANYTYPE;
                        if(definition != null) {
                            dataType = definition.getDataType();
                        }
                        // Must honor existing elements and their directions
                        int newDirection = parameterBinding.getDirection() == WSParameterDirection.INPUT ? 1 : 4;
                        RecordElement element = newSignature.getElement(parameterBinding.getName());
                        if(element != null) {
                            // Keep the direction as is unless it's mismatching
                            if(element.getDirection() != newDirection) {
                                // The signature is built fresh for each operation, so this applies
                                // only when the same parameter name occurs twice in one operation.
                                // If those directions differ, for example one input and one
                                // output, the element becomes 2.
                                element.setDirection(2);
                            }
                        }
                        else {
                            element = newSignature.addElement(parameterBinding.getName(), dataType, (byte) 0);
                            element.setDirection(parameterBinding.getDirection() == WSParameterDirection.INPUT ? 1 : 4);
                        }
                    }

                    SQLScriptProcedure scriptProcedure = null;
                    final Resource linkTarget = link.getTarget();
                    if(linkTarget != null) {
                        // Only a type 3 / subtype -115 target is reused. Any other target is
                        // deleted and replaced below.
                        if(linkTarget.getType() == 3 && linkTarget.getSubType()  == -115) {
                            scriptProcedure = (SQLScriptProcedure)linkTarget;
                        }
                        else {
                            // If the link target isn't a script procedure, delete it
                            maintainedInferredResource(linkTarget, OperationKind.D);
                            linkTarget.delete();
                        }
                    }
                    // The link is read again here rather than reusing linkTarget, so a replacement
                    // is sought whenever the link ends up without a target.
                    if(link.getTarget() == null) {
                        // Create an SQL script procedure in the implementation folder
                        final Container container = CreateResourceApi.getOrCreateContainer(repoConn, soapPortBinding.getImplementationFolder());
                        // When no container is available, the link is still kept (line 497) but
                        // gets no target.
                        if(container != null) {
                            // A procedure with the operation's name that already exists in the
                            // folder is reused. If it is not a script procedure, the link is left
                            // without a target.
                            Procedure procedure = (Procedure)container.getChild(procedureBinding.getResourceName(), (short) 3);
                            if(procedure == null) {
                                // The script starts empty.
                                // updateContractFirstImplementationProcedure below gives it the
                                // new signature.
                                procedure = (Procedure) CreateResourceApi.createResource(repoConn, soapPortBinding.getImplementationFolder(), (short) 3, (short) -115, procedureBinding.getResourceName(), "", true);
                                maintainedInferredResource(procedure, OperationKind.C);
                            }
                            if(procedure instanceof SQLScriptProcedure) {
                                scriptProcedure = (SQLScriptProcedure)procedure;
                            }
                        }
                    }

                    if(scriptProcedure != null) {
                        ImpactApi.updateContractFirstImplementationProcedure(scriptProcedure, newSignature);

                        link.setTarget(scriptProcedure);
                        // Exclude this procedure from being deleted even if it is used in multiple places
                        proceduresToKeep.add(scriptProcedure.getPath());
                    }
                    linksToDelete.remove(link.getId());
                }

                // After created or updated all required links we now need to traverse links that were neither created nor modified
                // and delete their dependent targets
                for(final int id : linksToDelete) {
                    final Link link = (Link) repoConn.getResource(id);
                    deleteUnmodifiedLinkTarget(link, null, proceduresToKeep);
                    maintainedInferredResource(link, OperationKind.D);
                    link.delete();
                }
            }

            private void deleteUnmodifiedLinkTarget(final Link link, final RepositoryConnection afterConnection, final Set<Path> proceduresToKeep) {
                final Resource resource = link.getTarget();
                // A link without a target needs no cleanup.
                if(resource == null) return;
                if(resource.getType() == 3 && resource.getSubType() == -115) {
                    // Skip procedures that are still targeted by configured operations
                    if(proceduresToKeep != null && proceduresToKeep.contains(resource.getPath())) return;
                    // Obtain a version of the resource from after connection to be able to get the most up-to-date script
                    final SQLScriptProcedure procedure = afterConnection == null ? (SQLScriptProcedure)resource : (SQLScriptProcedure)afterConnection.getResource(resource.getId());
                    // If the resource was deleted in this connection, do nothing
                    if(procedure == null) return;
                    // Delete only procedures whose script is still the generated one
                    final String script = ImpactApi.generateContractFirstImplementationProcedureScript(procedure.getName(), procedure.getProcDataType());
                    // Only procedures whose script still equals the regenerated default are
                    // deleted. Edited scripts survive.
                    if(script.equals(procedure.getScript())) {
                        maintainedInferredResource(procedure, OperationKind.D);
                        procedure.delete();
                    }
                }
            }

            private void deleteUnmodifiedLinkTargets(final CompositeWebService compositeWebService, final RepositoryConnection afterConnection) {
                for(final Link link : compositeWebService.getOperations()) {
                    deleteUnmodifiedLinkTarget(link, afterConnection, null);
                }
                // Delete the implementation container if it has no children
                final Path implementationFolder = compositeWebService.getImplementationFolder();
                if(implementationFolder == null) return;
                final Container implementationContainer = (Container)afterConnection.getResource(implementationFolder, (short) 1);
                if(implementationContainer == null) return;
                // The folder is removed only once the procedure deletions above have emptied it.
                if(!implementationContainer.hasChildren()) {
                    implementationContainer.delete();
                }
            }
        }

    }

}
