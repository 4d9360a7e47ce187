/*
 * Re-validates the resources touched by a batch of repository change events, and every resource
 * that depends on them, and records the result as an impact level and impact message on each
 * resource. changeEvent passes the batch to doChangeEvent. It sends each create, update or delete
 * to a handler chosen by resource type and subtype. The handlers keep dependency records for
 * refresh callbacks, cache policies, DDL container paths and shared storage buckets, run checks
 * that set impact fields, and add ids whose dependents must be rechecked. Those dependents are
 * then checked in rounds by DependentImpactChecker, which may queue more ids, until nothing is
 * queued.
 */
package com.telrator.server.repository.listener;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.common.StackTraceUtil;
import com.telrator.common.api.ApiResources;
import com.telrator.common.api.AttributeList;
import com.telrator.common.cache.CacheConstants;
import com.telrator.common.config.primitives.ConfigurationPrimitives;
import com.telrator.common.format.FormatPrimitives;
import com.telrator.common.logging.Logger;
import com.telrator.common.primitives.StringPrimitives;
import com.telrator.common.repository.Path;
import com.telrator.server.api.core.CacheApi;
import com.telrator.server.api.core.CacheGroupApi;
import com.telrator.server.api.core.ImpactApi;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.Dependent;
import com.telrator.server.repository.Link;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Policy;
import com.telrator.server.repository.RepositoryChangeListener;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.primitives.Classifier;
import com.telrator.server.repository.primitives.MetadataPrimitives;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Listener that performs impact analysis on repository changes.
 *
 * <p>Each resource carries an impact level and an impact message that tell whether and why the resource is
 * invalid, for example because a cache policy it references is missing or invalid.
 *
 * <p>The general algorithm is:
 * <ul>
 *  <li>Iterate through each resource change event and assess the impact of the change on the resource
 *  being modified.</li>
 *  <li>Collect the ids of resources whose dependents must be checked, then check those dependents. A dependent
 *  that goes invalid has its own dependents checked in the next round, until no ids are left.</li>
 *  <li>A set of checked resource ids ensures that each resource is checked only once.</li>
 * </ul>
 */
public class ImpactApiListener extends LifecycleListener
    implements RepositoryChangeListener
{
    /**
     * Shared by all the static handlers. Its warnings mark batches or single resources whose
     * impact analysis was cut short.
     */
    private static Logger logger = Logger.getLogger(ImpactApiListener.class);

    /**
     * Singleton instance
     */
    public static ImpactApiListener INSTANCE = new ImpactApiListener();

    /**
     * Private so that INSTANCE is the only object built. All working state lives in the locals of
     * each doChangeEvent call, so no state is shared between batches.
     */
    private ImpactApiListener()
    {
    }

    /**
     * Entry point for one batch. It does the analysis only when the after connection does not
     * bypass the cluster check, and it never lets an exception from the analysis reach its caller.
     */
    @Override
    public void changeEvent(short[] events, int[] ids, RepositoryConnection before, RepositoryConnection after, AttributeList configAttributes)
    {
        // When the after connection reports a cluster-check bypass, the whole batch returns here
        // and no resource's impact or dependencies are touched.
        if(after.bypassClusterCheck()) return;

        // Any failure, including the IllegalStateExceptions thrown below for unknown ids, event
        // kinds or resource types, stops the rest of the batch. Impact levels and dependencies
        // already written to earlier resources are left as they are.
        try
        {
            doChangeEvent(events,ids,before,after,configAttributes);
        }
        catch(Throwable t)
        {
            // Catching Throwable means even errors are turned into a warning carrying the full
            // stack trace, instead of passing out of changeEvent.
            logger.warn("New Impact API: " + StackTraceUtil.getExceptionStackTrace(t));
        }
    }

    /**
     * Runs in two phases. First each event is handled against the changed resource itself, which
     * fills the queue of ids. Then the dependents of the queued ids are checked round by round.
     * The before connection is read only in the first phase, to find resources that no longer
     * exist after an update or delete.
     */
    private static void doChangeEvent(short[] events, int[] ids,
                               RepositoryConnection before,
                               RepositoryConnection after,
                               AttributeList configAttributes)
    {
        // Seeded with every resource handled in the first phase, so the dependent rounds never
        // check a directly changed resource a second time.
        Set<Integer> checkedResourceIds = new HashSet<Integer>();
        // May hold the same id more than once, because several handlers can queue the same
        // resource. The dependent lookup receives the list as it is.
        List<Integer> idsOfResourcesWithDependentsToCheck = new ArrayList<Integer>();
        // events and ids are parallel arrays, with events[i] describing ids[i]. The loop is
        // bounded by ids.length, so events must be at least as long as ids, or the index error
        // ends the batch in changeEvent's catch.
        for (int i=0; i < ids.length; i++)
        {
            switch(events[i])
            {
            // Create: only the after connection holds the new resource. The handlers receive it as
            // after, with before null.
            case 1:
                {
                    Resource afterResource;
                    if ((afterResource = after.getResource(ids[i]))==null)
                    {
                        // A domain id is skipped. Ids after this one in the batch are still
                        // handled, and the dependent rounds still run.
                        if (after.getDomain(ids[i])!=null) continue; // Ignore Domain create calls.
                        // An id that is neither a resource nor a domain in the after connection
                        // ends the whole batch through changeEvent's catch.
                        throw new IllegalStateException("Unexpected resource id " + ids[i]);
                    }
                    handleResourceEvent(events[i],afterResource.getType(),null,afterResource,idsOfResourcesWithDependentsToCheck,after);
                    // Recorded only once the handler has returned. A domain id that was skipped
                    // above never enters the set.
                    checkedResourceIds.add(afterResource.getId());
                }
                break;
            // Update: the type is read from the before resource, and both versions go to the
            // handler so it can compare attribute values such as cache policy or DDL container
            // path.
            case 2:
                {
                    Resource beforeResource, afterResource;
                    if ((beforeResource = before.getResource(ids[i]))==null)
                    {
                        // As for create, a domain id is skipped.
                        if (before.getDomain(ids[i])!=null) continue; // Ignore Domain update calls.
                        throw new IllegalStateException("Unexpected resource id " + ids[i]);
                    }
                    // Looked up in the after connection so the handlers validate the state that
                    // results from the update.
                    afterResource = after.getResource(ids[i]);

                    handleResourceEvent(events[i],beforeResource.getType(),beforeResource,afterResource,idsOfResourcesWithDependentsToCheck,after);
                    checkedResourceIds.add(beforeResource.getId());
                }
                break;
            // Delete: the resource exists only in the before connection. after is passed as null,
            // so every delete branch in the handlers reads from before.
            case 4:
                {
                    Resource beforeResource;
                    if ((beforeResource = before.getResource(ids[i]))==null)
                    {
                        // As for create, a domain id is skipped.
                        if (before.getDomain(ids[i])!=null) continue; // Ignore Domain delete calls.
                        throw new IllegalStateException("Unexpected resource id " + ids[i]);
                    }

                    handleResourceEvent(events[i],beforeResource.getType(),beforeResource,null,idsOfResourcesWithDependentsToCheck,after);
                    checkedResourceIds.add(beforeResource.getId());
                }
                break;
            // These event kinds need no impact work and are passed over. Any kind not listed here
            // throws and ends the batch.
            case 0:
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

        // Each round takes the dependents of the queued ids and checks them, and the checks may
        // queue more ids. A dependent is checked only when its id is new to checkedResourceIds,
        // and checkImpact queues only ids of resources it is checking. So after the first round,
        // each resource queues its dependents at most once, and the loop ends.
        while (!idsOfResourcesWithDependentsToCheck.isEmpty())
        {
            // Get all the dependents of the modified entities
            Collection<Dependent> dependentsToCheck = after.getDependents(idsOfResourcesWithDependentsToCheck);
            // Emptied right after the query so the same list can collect the next round's ids
            // while this round's dependents are being checked.
            idsOfResourcesWithDependentsToCheck.clear();
            if(logger.isDebug()) logger.debug("Checking dependents: " + dependentsToCheck);

            // Remove the resources that have already been checked
            Collection<Resource> dependentResources = new ArrayList<Resource>();
            Iterator<Dependent> it = dependentsToCheck.iterator();
            while(it.hasNext())
            {
                Dependent dependent = it.next();
                it.remove();
                // Set.add returns false for an id already present. For example, if changed ids 5
                // and 7 both list dependent 9, then 9 is kept when first seen and skipped when
                // seen again. It is also skipped in any later round.
                if(!checkedResourceIds.add(dependent.getId())) continue; // Already verified
                // Resolved in the after connection, so each dependent is judged against the
                // repository state after the change.
                dependentResources.add(after.getResource(dependent.getId()));
            }

            // Check impact on each dependent. Keep adding the dependents to be checked in case
            // the dependent goes invalid, then the dependents of this new invalid resource
            // need to also be invalidated.
            DependentImpactChecker.checkImpact(dependentResources,idsOfResourcesWithDependentsToCheck);
        }
    }

    /**
     * Sends one event to the handlers for the resource's type. The type passed in is the before
     * type on update and delete and the after type on create. Some types run more than one
     * handler, each adding to the same queue.
     */
    private static void handleResourceEvent(int event, short type, Resource before, Resource after,
                                            List<Integer> idsOfResourcesWithDependentsToCheck,
                                            RepositoryConnection afterConn)
    {
        // Type 1 goes to the container handler, types 2 and 3 to the dependable and cacheable
        // handlers, type 8 to the data source handler, and type 20 to both the cacheable and
        // policy handlers.
        switch(type)
        {
        case 1:
            handleContainerEvent(event,before,after,idsOfResourcesWithDependentsToCheck);
            break;
        case 2:
            // ImpactApi.IS_DISABLE turns off all work for types 2 and 3 only. It does not affect
            // containers, data sources or type 20.
            if (ImpactApi.IS_DISABLE) break;
            handleDependableResourceEvent(event,before,after,idsOfResourcesWithDependentsToCheck);
            handleCacheableResourceEvent(event,before,after,idsOfResourcesWithDependentsToCheck);
            break;
        case 3:
            if (ImpactApi.IS_DISABLE) break;
            handleDependableResourceEvent(event,before,after,idsOfResourcesWithDependentsToCheck);
            handleCacheableResourceEvent(event,before,after,idsOfResourcesWithDependentsToCheck);
            break;
        case 8:
            handleDataSourceEvent(event,before,after,idsOfResourcesWithDependentsToCheck);
            break;
        // Type 20 runs the cacheable checks first and the policy checks second. If both the
        // cacheable checks and the policy validation write impact fields, the policy result is the
        // one that remains.
        case 20:
            handleCacheableResourceEvent(event,before,after,idsOfResourcesWithDependentsToCheck);
            handlePolicyEvent(event,before,after,idsOfResourcesWithDependentsToCheck);
            break;
        // Known types that need no impact work. Any other type throws and ends the batch.
        case 4:
        case 9:
        case 10:
        case 12:
        case 18:
        case 19:
            break;
        default:
            throw new IllegalStateException("Unexpected resource type: " + type);
        }
    }

    /**
     * Picks the schema or catalog handler from the subtype. The subtype is read from after on
     * create and update and from before on delete, because the other argument is null for those
     * events. Other container subtypes are ignored.
     */
    private static void handleContainerEvent(int event, Resource before, Resource after,
                                             List<Integer> idsOfResourcesWithDependentsToCheck)
    {
        switch(event)
        {
        case 1:
            switch(after.getSubType())
            {
            case -102:
                handleSchemaEvent(event,before,after,idsOfResourcesWithDependentsToCheck);
                break;
            case -101:
                handleCatalogEvent(event,before,after,idsOfResourcesWithDependentsToCheck);
                break;
            default:
                break;
            }
            break;
        case 2:
            switch(after.getSubType())
            {
            case -102:
                handleSchemaEvent(event,before,after,idsOfResourcesWithDependentsToCheck);
                break;
            case -101:
                handleCatalogEvent(event,before,after,idsOfResourcesWithDependentsToCheck);
                break;
            default:
                break;
            }
            break;
        case 4:
            switch(before.getSubType())
            {
            case -102:
                handleSchemaEvent(event,before,after,idsOfResourcesWithDependentsToCheck);
                break;
            case -101:
                handleCatalogEvent(event,before,after,idsOfResourcesWithDependentsToCheck);
                break;
            default:
                break;
            }
            break;
        default:
            // Only create, update and delete reach this method, so this also ends the batch if
            // another kind is ever passed in.
            throw new IllegalStateException("Unexpected event kind: " + event);
        }
    }

    /**
     * A catalog that is created or deleted queues its own id so that the resources depending on it
     * are rechecked. An update queues nothing.
     */
    private static void handleCatalogEvent(int event, Resource before, Resource after,
                                           List<Integer> idsOfResourcesWithDependentsToCheck)
    {
        switch(event)
        {
        case 1:
            idsOfResourcesWithDependentsToCheck.add(after.getId());
            break;
        case 4:
            idsOfResourcesWithDependentsToCheck.add(before.getId());
            break;
        default:
            break;
        }
    }

    /**
     * Handles cache policy resources, meaning subtype -200 of type 20. Creating or updating a
     * policy queues its id and re-validates it, and deleting it queues its id so that its members
     * are rechecked. Other subtypes, and other event kinds, fall through without any work.
     */
    private static void handlePolicyEvent(int event, Resource before, Resource after,
                                          List<Integer> idsOfResourcesWithDependentsToCheck)
    {
        switch(event)
        {
        case 1:
            switch(after.getSubType())
            {
            case -200:
                idsOfResourcesWithDependentsToCheck.add(after.getId());
                // Resources that already reference this policy get the two-way dependency now that
                // the policy resource exists and can be found, so later changes to the policy
                // reach them as dependents.
                List<Resource> resourceList = CacheGroupApi.getAllResourcesUsingCachePolicy(after);
                for(Resource resource : resourceList)
                {
                    Util.CacheableResource.registerCachePolicyDependency(resource,after.getPath());
                }
                idsOfResourcesWithDependentsToCheck.add(after.getId());
                // Runs after the dependencies are registered, so the validation sees the members
                // that were just linked.
                Util.CacheableResource.validateCachePolicy(after);
                break;
            default:
                break;
            }
            break;
        case 2:
            switch(after.getSubType())
            {
            case -200:
                // An updated policy always queues its dependents, whether or not its validation
                // result changed.
                idsOfResourcesWithDependentsToCheck.add(after.getId());
                Util.CacheableResource.validateCachePolicy(after);
                break;
            default:
                break;
            }
            break;
        case 4:
            switch(before.getSubType())
            {
            case -200:
                // Uses before because after is null on delete. The members queued here then fail
                // validateCachePolicyMember in the next round if they still name this policy.
                idsOfResourcesWithDependentsToCheck.add(before.getId());
                break;
            default:
                break;
            }
            break;
        default:
        }
    }

    /**
     * Uses the same rule as handleCatalogEvent: create and delete queue the schema's id, and an
     * update queues nothing.
     */
    private static void handleSchemaEvent(int event, Resource before, Resource after,
                                          List<Integer> idsOfResourcesWithDependentsToCheck)
    {
        switch(event)
        {
        case 1:
            idsOfResourcesWithDependentsToCheck.add(after.getId());
            break;
        case 4:
            idsOfResourcesWithDependentsToCheck.add(before.getId());
            break;
        default:
            break;
        }
    }

    /**
     * Handles relational data sources, meaning subtype -100 of type 8. For each event it asks
     * DataSourceManager whether the source is physical or virtual and passes the event to the
     * matching handler. Other subtypes are ignored.
     */
    private static void handleDataSourceEvent(int event, Resource before, Resource after,
                                              List<Integer> idsOfResourcesWithDependentsToCheck)
    {
        switch(event)
        {
        case 1:
            switch(after.getSubType())
            {
            case -100:
                {
                    boolean isPhysical = false;
                    DataSource dataSource = null;
                    DataSourceManager dataSourceMgr;
                    try
                    {
                        dataSourceMgr = DataSourceManager.Provider.getInstance();
                        // Looked up by id through the resource's own connection. On create and
                        // update that is the after connection.
                        dataSource = dataSourceMgr.getDataSource(after.getId(), after.getConnection());
                    }
                    catch(Exception e)
                    {
                        // Log the error and continue
                        logger.warn("Impact analysis is incomplete. Encountered error: " + StackTraceUtil.getExceptionStackTrace(e));
                        // This break leaves only the subtype switch. This resource gets no impact
                        // work, but the rest of the batch continues.
                        break;
                    }
                    // Physical sources only queue dependents. Virtual sources keep their DDL
                    // container path dependency and their link marks.
                    isPhysical = dataSource.isPhysical();
                    if (isPhysical)
                    {
                        handlePhysicalRelationalDataSourceEvent(event,before,after,idsOfResourcesWithDependentsToCheck);
                    }
                    else
                    {
                        handleVirtualRelationalDataSourceEvent(event,before,after,idsOfResourcesWithDependentsToCheck);
                    }
                }
                break;
            default:
                break;
            }
            break;
        case 2:
            switch(after.getSubType())
            {
            case -100:
                {
                    boolean isPhysical = false;
                    DataSource dataSource = null;
                    DataSourceManager dataSourceMgr;
                    try
                    {
                        dataSourceMgr = DataSourceManager.Provider.getInstance();
                        dataSource = dataSourceMgr.getDataSource(after.getId(), after.getConnection());
                    }
                    catch(Exception e)
                    {
                        // Log the error and continue
                        logger.warn("Impact analysis is incomplete. Encountered error: " + StackTraceUtil.getExceptionStackTrace(e));
                        break;
                    }
                    // Uses the same routing as on create, here applied to the after resource.
                    isPhysical = dataSource.isPhysical();
                    if (isPhysical)
                    {
                        handlePhysicalRelationalDataSourceEvent(event,before,after,idsOfResourcesWithDependentsToCheck);
                    }
                    else
                    {
                        handleVirtualRelationalDataSourceEvent(event,before,after,idsOfResourcesWithDependentsToCheck);
                    }
                }
                break;
            default:
                break;
            }
            break;
        case 4:
            switch(before.getSubType())
            {
            case -100:
                {
                    boolean isPhysical = false;
                    DataSource dataSource = null;
                    DataSourceManager dataSourceMgr;
                    try
                    {
                        dataSourceMgr = DataSourceManager.Provider.getInstance();
                        // On delete the before resource's id and connection are used, because
                        // after is null.
                        dataSource = dataSourceMgr.getDataSource(before.getId(), before.getConnection());
                    }
                    catch(Exception e)
                    {
                        // Log the error and continue
                        logger.warn("Impact analysis is incomplete. Encountered error: " + StackTraceUtil.getExceptionStackTrace(e));
                        break;
                    }
                    isPhysical = dataSource.isPhysical();
                    if (isPhysical)
                    {
                        handlePhysicalRelationalDataSourceEvent(event,before,after,idsOfResourcesWithDependentsToCheck);
                    }
                    else
                    {
                        handleVirtualRelationalDataSourceEvent(event,before,after,idsOfResourcesWithDependentsToCheck);
                    }
                }
                break;
            default:
                break;
            }
            break;
        default:
            throw new IllegalStateException("Unexpected event kind: " + event);
        }
    }

    /**
     * Keeps a virtual data source's link to the container named by its ddlContainerPath attribute.
     * It registers or drops the dependency on that path, validates it, and marks the links whose
     * targets sit directly in that container. A delete needs no work.
     */
    private static void handleVirtualRelationalDataSourceEvent(int event, Resource before, Resource after,
                                                               List<Integer> idsOfResourcesWithDependentsToCheck)
    {
        switch(event)
        {
        case 1:
            {
                String afterDdlContainerPathname = (String)after.getAttribute("ddlContainerPath");
                // An empty attribute counts as absent, so a blank path registers nothing and
                // leaves the impact unchanged.
                afterDdlContainerPathname = ConfigurationPrimitives.nullifyIfEmpty(afterDdlContainerPathname);
                if (afterDdlContainerPathname!=null)
                {
                    Path afterDdlContainerPath = new Path(afterDdlContainerPathname);
                    // Registered before validation, so even a path that does not yet resolve is
                    // recorded. When a container or data source at that path appears or changes,
                    // this source shows up as a dependent and
                    // handleVirtualRelationalDataSourceImpact re-evaluates it.
                    Util.VirtualRelationalDataSource.registerDDLContainerPathDependency(after,afterDdlContainerPath);
                    // On failure, validateDDLContainerPath has already set the impact level and
                    // message. The link marks are then left untouched.
                    if (!Util.VirtualRelationalDataSource.validateDDLContainerPath(after,afterDdlContainerPath)) return;
                    Util.VirtualRelationalDataSource.maintainTargetDDL(after,afterDdlContainerPath);
                }
            }
            break;
        case 2:
            {
                String beforeDdlContainerPathname = (String)before.getAttribute("ddlContainerPath");
                String afterDdlContainerPathname = (String)after.getAttribute("ddlContainerPath");
                // Compares the raw attribute values. C registers and validates the new path, U
                // moves the dependency from the old path to the new one, and D drops the old one.
                // When null is returned, the path handling is skipped.
                OperationKind ddlContainerPathOperationKind = determineOperationKind(beforeDdlContainerPathname,afterDdlContainerPathname);
                if (ddlContainerPathOperationKind!=null)
                {
                    switch(ddlContainerPathOperationKind)
                    {
                    case C:
                        {
                            Path afterDdlContainerPath = new Path(afterDdlContainerPathname);
                            Util.VirtualRelationalDataSource.registerDDLContainerPathDependency(after,afterDdlContainerPath);
                            if (!Util.VirtualRelationalDataSource.validateDDLContainerPath(after,afterDdlContainerPath)) return;
                            Util.VirtualRelationalDataSource.maintainTargetDDL(after,afterDdlContainerPath);
                        }
                        break;
                    case U:
                        {
                            Path beforeDdlContainerPath = new Path(beforeDdlContainerPathname);
                            Path afterDdlContainerPath = new Path(afterDdlContainerPathname);
                            Util.VirtualRelationalDataSource.deregisterDDLContainerPathDependency(after,beforeDdlContainerPath);
                            Util.VirtualRelationalDataSource.registerDDLContainerPathDependency(after,afterDdlContainerPath);
                            if (!Util.VirtualRelationalDataSource.validateDDLContainerPath(after,afterDdlContainerPath))
                            {
                                // The old marks point into the previous container, so all
                                // ddlTarget marks are cleared when the new path does not validate.
                                Util.VirtualRelationalDataSource.maintainTargetDDL(after,null);
                                return;
                            }
                            Util.VirtualRelationalDataSource.maintainTargetDDL(after,afterDdlContainerPath);
                        }
                        break;
                    case D:
                        {
                            Path beforeDdlContainerPath = new Path(beforeDdlContainerPathname);
                            Util.VirtualRelationalDataSource.deregisterDDLContainerPathDependency(after,beforeDdlContainerPath);
                            // With a null container path, no target's parent can be equal to it,
                            // so every link loses its ddlTarget mark.
                            Util.VirtualRelationalDataSource.maintainTargetDDL(after,null);
                        }
                        break;
                    default:
                        throw new IllegalStateException("Unexpected operation kind: " + ddlContainerPathOperationKind);
                    }
                }
                // Reached only when no validation above failed. It clears any impact level and
                // message the resource carried before the update.
                if (before.getImpactLevel()!=0) Util.resetImpact(after);
            }
            break;
        case 4:
            break;
        default:
            throw new IllegalStateException("Unexpected event kind: " + event);
        }
    }

    /**
     * A physical source queues its id on create and delete, so the virtual sources whose DDL
     * container paths point at it are rechecked. Updates queue nothing.
     */
    private static void handlePhysicalRelationalDataSourceEvent(int event, Resource before, Resource after,
                                                                List<Integer> idsOfResourcesWithDependentsToCheck)
    {
        switch(event)
        {
        case 1:
            idsOfResourcesWithDependentsToCheck.add(after.getId());
            break;
        case 4:
            idsOfResourcesWithDependentsToCheck.add(before.getId());
            break;
        default:
            break;
        }
    }

    /**
     * Used for types 2 and 3: creating or deleting one queues its id so that its dependents are
     * rechecked. Updates queue nothing here.
     */
    private static void handleDependableResourceEvent(int event, Resource before, Resource after,
                                                      List<Integer> idsOfResourcesWithDependentsToCheck)
    {
        switch(event)
        {
        case 1:
            idsOfResourcesWithDependentsToCheck.add(after.getId());
            break;
        case 4:
            idsOfResourcesWithDependentsToCheck.add(before.getId());
            break;
        default:
            break;
        }
    }

    /**
     * Checks run in a fixed order: first refresh callback, second refresh callback, storage
     * buckets, then the cache policy attribute. Each failing check overwrites the impact level and
     * message, so the last failure is the one that remains. Delete does no cacheable work.
     */
    private static void handleCacheableResourceEvent(int event, Resource before, Resource after,
                                                     List<Integer> idsOfResourcesWithDependentsToCheck)
    {
        switch(event)
        {
        case 1:
            // The final true also registers the callback path as a dependency, so a later change
            // at that path re-checks this resource.
            Util.CacheableResource.handleRefreshCallbackOnCreate(after,CacheConstants.CallbackKind.FIRST,true);
            Util.CacheableResource.handleRefreshCallbackOnCreate(after,CacheConstants.CallbackKind.SECOND,true);
            // before is null on create, so every storage bucket of the new resource is compared
            // against other resources.
            Util.CacheableResource.validateBuckets(before,after);
            // With before null, the policy attribute can only be newly set or absent. A newly set
            // attribute registers the policy link and queues this id.
            Util.CacheableResource.updateCachePolicyDependency(before,after,idsOfResourcesWithDependentsToCheck);
            break;
        case 2:
            // Callback dependencies are moved only when the callback value changed. An unchanged
            // value on a dirty resource is handled as a create.
            Util.CacheableResource.handleRefreshCallbackOnUpdate(before,after,CacheConstants.CallbackKind.FIRST);
            Util.CacheableResource.handleRefreshCallbackOnUpdate(before,after,CacheConstants.CallbackKind.SECOND);
            Util.CacheableResource.validateBuckets(before,after);
            Util.CacheableResource.updateCachePolicyDependency(before,after,idsOfResourcesWithDependentsToCheck);
            break;
        default:
            break;
        }
    }

    /**
     * Re-evaluates dependents found in the rounds of doChangeEvent. Each check reads the
     * dependent's current state and may queue its id for the next round.
     */
    private static class DependentImpactChecker
    {
        /**
         * Routes each dependent by type. The queue passed in is the list doChangeEvent reads after
         * this method returns.
         */
        private static void checkImpact(Collection<Resource> dependentResources, List<Integer> idsOfResourcesWithDependentsToCheck)
        {
            for(Resource dependentResource : dependentResources)
            {
                // Types 2, 3 and 20 take the cacheable path and type 8 the data source path.
                // Unlike the event handling, containers (type 1) are ignored here, so a container
                // found as a dependent causes no further rounds.
                switch(dependentResource.getType())
                {
                case 2:
                    handleCacheableResourceImpact(dependentResource,idsOfResourcesWithDependentsToCheck);
                    break;
                case 3:
                    handleCacheableResourceImpact(dependentResource,idsOfResourcesWithDependentsToCheck);
                    break;
                case 8:
                    handleDataSourceImpact(dependentResource,idsOfResourcesWithDependentsToCheck);
                    break;
                case 20:
                    handleCacheableResourceImpact(dependentResource,idsOfResourcesWithDependentsToCheck);
                    break;
                case 1:
                case 4:
                case 9:
                case 10:
                case 12:
                case 18:
                case 19:
                    break;
                // An unknown type among the dependents ends the whole batch through changeEvent's
                // catch.
                default:
                    throw new IllegalStateException("Unexpected resource type: " + dependentResource.getType());
                }
            }
        }

        /**
         * A dependent cache policy is always re-validated and queued, so its own members are
         * rechecked in the next round. Any other resource is checked only when it names a cache
         * policy.
         */
        private static void handleCacheableResourceImpact(Resource resource, List<Integer> idsOfResourcesWithDependentsToCheck)
        {
            if (CacheGroupApi.isCachePolicy(resource))
            {
                Util.CacheableResource.validateCachePolicy(resource);
                idsOfResourcesWithDependentsToCheck.add(resource.getId());
            }
            else
            {
                // A null result means the resource names no cache policy. Nothing is queued for
                // it, so the chain stops at this resource.
                String cachePolicyPathname = CacheGroupApi.MetaData.getCachePolicyPath(resource);
                if (cachePolicyPathname!=null)
                {
                    // The dependent is going invalid. Make sure all the dependents of this invalid dependent also
                    // go invalid.
                    idsOfResourcesWithDependentsToCheck.add(resource.getId());
                    // Registers the two-way dependency again, so the policy's side is recorded
                    // even if the policy did not exist when the member first named it.
                    Util.CacheableResource.registerCachePolicyDependency(resource,new Path(cachePolicyPathname));
                    Util.CacheableResource.validateCachePolicyMember(resource,cachePolicyPathname);
                }
            }
        }

        /**
         * Only relational data sources of subtype -100 that turn out to be virtual are
         * re-evaluated. Physical ones, and other subtypes, pass through without changes.
         */
        private static void handleDataSourceImpact(Resource resource, List<Integer> idsOfResourcesWithDependentsToCheck)
        {
            switch(resource.getSubType())
            {
            case -100:
                DataSource dataSource = null;
                DataSourceManager dataSourceMgr;
                try
                {
                    dataSourceMgr = DataSourceManager.Provider.getInstance();
                    dataSource = dataSourceMgr.getDataSource(resource.getId(), resource.getConnection());
                }
                catch(Exception e)
                {
                    // Log the error and continue
                    logger.warn("Impact analysis is incomplete. Encountered error: " + StackTraceUtil.getExceptionStackTrace(e));
                    // Leaves the subtype switch, so this dependent keeps its current impact and
                    // the remaining dependents are still checked.
                    break;
                }
                if (!dataSource.isPhysical())
                {
                    handleVirtualRelationalDataSourceImpact(resource,idsOfResourcesWithDependentsToCheck);
                }
                break;
            default:
                break;
            }
        }

        /**
         * Re-checks the DDL container path of a virtual data source after something at that path
         * changed, and updates link marks only when the source moves between valid (level 0) and
         * invalid. It does not queue its own id.
         */
        private static void handleVirtualRelationalDataSourceImpact(Resource resource, List<Integer> idsOfResourcesWithDependentsToCheck)
        {
            String afterDdlContainerPathname = (String)resource.getAttribute("ddlContainerPath");
            afterDdlContainerPathname = ConfigurationPrimitives.nullifyIfEmpty(afterDdlContainerPathname);
            if (afterDdlContainerPathname!=null)
            {
                Path afterDdlContainerPath = new Path(afterDdlContainerPathname);
                // Saved before validation, because validateDDLContainerPath overwrites the level
                // when it fails.
                int oldImpactLevel = resource.getImpactLevel();
                // A passing check clears the impact. A failing check leaves the level it set, for
                // example 8 when the container is gone.
                if (Util.VirtualRelationalDataSource.validateDDLContainerPath(resource,afterDdlContainerPath))
                {
                    Util.resetImpact(resource);
                }
                int newImpactLevel = resource.getImpactLevel();
                // For example, old 0 with the container now deleted gives new 8, so the marks are
                // cleared. Old 8 with the container back gives new 0, so the marks are set again.
                // Old 8 to new 16 changes no links.
                if (oldImpactLevel!=newImpactLevel)
                {
                    if (oldImpactLevel==0)
                    {
                        Util.VirtualRelationalDataSource.maintainTargetDDL(resource,null);
                    }
                    else if (newImpactLevel==0)
                    {
                        Util.VirtualRelationalDataSource.maintainTargetDDL(resource,afterDdlContainerPath);
                    }
                }
            }
        }
    }

    /**
     * Shared helpers for paths, impact fields, DDL container links and cache dependencies. Each
     * validation helper returns false after writing a level and message to the resource it checks.
     */
    private static class Util
    {
        /**
         * Level 0 with a null message is the valid state. validateCachePolicy writes the same pair
         * when a policy becomes valid.
         */
        private static void resetImpact(Resource resource)
        {
            resource.setImpactLevel(0);
            resource.setImpactMessage(null);
        }

        /**
         * Parses a path for validation. A path the Path constructor rejects marks the resource
         * with level 32 and a message naming the label, the text and the cause on a new line, and
         * returns null so that the caller stops.
         */
        private static Path validatePath(String label, String path, Resource resource)
        {
            try
            {
                return new Path(path);
            }
            catch(Exception e)
            {
                resource.setImpactLevel(32);
                resource.setImpactMessage("Invalid " + label + " path " + path + ". Cause: " + FormatPrimitives.LS + e);
                return null;
            }
        }

        /**
         * Parses a path without touching any resource. Used where a bad value only means there is
         * nothing to register or deregister.
         */
        private static Path buildPath(String path)
        {
            try
            {
                return new Path(path);
            }
            catch(Exception e)
            {
                // Ignore
                return null;
            }
        }

        /**
         * Helpers that tie a virtual relational data source to the container named by its DDL
         * container path.
         */
        private static class VirtualRelationalDataSource
        {
            /**
             * Adds the dependency twice, under type 1 and under type 8, because the path may name
             * either a container or a relational data source itself (validateDDLContainerPath
             * accepts both).
             */
            private static void registerDDLContainerPathDependency(Resource virtualRelationalDataSource, Path ddlContainerPath)
            {
                virtualRelationalDataSource.addDependency(new Dependency((short)1,ddlContainerPath));
                virtualRelationalDataSource.addDependency(new Dependency((short)8,ddlContainerPath));
            }

            /**
             * Uses the same type and path pairs as registerDDLContainerPathDependency, so both
             * dependencies it added are removed.
             */
            private static void deregisterDDLContainerPathDependency(Resource virtualRelationalDataSource, Path ddlContainerPath)
            {
                virtualRelationalDataSource.removeDependency(new Dependency((short)1,ddlContainerPath));
                virtualRelationalDataSource.removeDependency(new Dependency((short)8,ddlContainerPath));
            }

            /**
             * Accepts the path only if it resolves to a leaf container under a physical relational
             * data source. The first failed check sets the level (8 when not found, 16 when the
             * wrong kind, 32 when it cannot be assessed) and returns false. Success writes
             * nothing, so callers must reset the impact themselves.
             */
            private static boolean validateDDLContainerPath(Resource virtualRelationalDataSource, Path ddlContainerPath)
            {
                Resource ddlContainer = virtualRelationalDataSource.getConnection().getResource(ddlContainerPath,(short)32001);
                if (ddlContainer==null)
                {
                    virtualRelationalDataSource.setImpactLevel(8);
                    virtualRelationalDataSource.setImpactMessage("Invalid DDL container path " + ddlContainerPath + ": Not found.");
                    return false;
                }
                // A path that names a data source of type 8 is taken as its own data source.
                // Anything else is walked up to its parent relational data source.
                Resource relationalDataSource = (ddlContainer.getType()==8) ? ddlContainer : MetadataPrimitives.getParentRelationalDataSource(ddlContainer,null);
                if (relationalDataSource==null)
                {
                    virtualRelationalDataSource.setImpactLevel(16);
                    virtualRelationalDataSource.setImpactMessage("Invalid DDL container path " + ddlContainerPath + ": Not a relational container.");
                    return false;
                }
                try
                {
                    // The path must resolve to a physical source. A virtual data source cannot
                    // serve as the DDL container of another.
                    if (!MetadataPrimitives.isPhysicalDataSource(relationalDataSource))
                    {
                        virtualRelationalDataSource.setImpactLevel(16);
                        virtualRelationalDataSource.setImpactMessage("Invalid DDL container path " + ddlContainerPath + ": Not a physical relational data source.");
                        return false;
                    }
                    // The container must be a leaf within that data source.
                    if (!MetadataPrimitives.isLeafContainer(relationalDataSource,ddlContainer))
                    {
                        virtualRelationalDataSource.setImpactLevel(16);
                        virtualRelationalDataSource.setImpactMessage("Invalid DDL container path " + ddlContainerPath + ": Not a leaf container.");
                        return false;
                    }
                }
                catch(DataSourceException e)
                {
                    // A data source failure during these checks is logged with the full trace. The
                    // path then gets level 32 instead of being accepted.
                    logger.warn("Validation of DDL container path " + ddlContainerPath + " of " + virtualRelationalDataSource + " failed. Cause: " + StackTraceUtil.LS + StackTraceUtil.getExceptionStackTrace(e));
                    virtualRelationalDataSource.setImpactLevel(32);
                    virtualRelationalDataSource.setImpactMessage("DDL container path " + ddlContainerPath + " cannot be assessed.");
                    return false;
                }
                // Reached only when every check passed. The resource's impact fields are left as
                // they were.
                return true;
            }

            /**
             * Marks a link with ddlTarget when its target exists, is of type 2 and sits directly
             * in the given container, and clears the mark on every other link. For example, with
             * container /a/b, a target /a/b/t is marked, while /a/b/c/t, whose parent is /a/b/c,
             * is cleared.
             */
            private static void maintainTargetDDL(Resource virtualRelationalDataSource, Path ddlContainerPath)
            {
                List<Metadata> links = MetadataPrimitives.getDescendentResources(virtualRelationalDataSource,Classifier.Classification.LINK);
                for(Metadata metadata : links)
                {
                    Link link = (Link)metadata;
                    Resource target = link.getTarget();
                    if(target!=null && target.getPath().getParentPath().equals(ddlContainerPath) && target.getType()==2)
                    {
                        link.setAttribute("ddlTarget",Boolean.TRUE);
                    }
                    else
                    {
                        link.clearAttribute("ddlTarget");
                    }
                }
            }
        }

        /**
         * Helpers for cacheable resources: refresh callback dependencies, storage bucket clashes
         * and membership in a cache policy.
         */
        private static class CacheableResource
        {
            /**
             * Registers and validates the first or second refresh callback of a resource, or validates that a
             * missing callback is allowed.
             */
            private static boolean handleRefreshCallbackOnCreate(Resource after, CacheConstants.CallbackKind callbackKind, boolean registerDependency)
            {
                // The same method serves both callbacks. callbackKind picks which metadata getter
                // is read.
                String refreshCallback = callbackKind==CacheConstants.CallbackKind.FIRST ? CacheApi.MetaData.getFirstRefreshCallback(after) : CacheApi.MetaData.getSecondRefreshCallback(after);
                // A blank callback is treated as missing and goes to
                // validateMissingRefreshCallback.
                refreshCallback = ConfigurationPrimitives.nullifyIfEmpty(refreshCallback);
                if (refreshCallback!=null)
                {
                    Path refreshCallbackPath = validatePath(CacheApi.MetaData.getCallbackLabel(after,callbackKind),refreshCallback,after);
                    // validatePath has already set level 32 and the message, so the callback is
                    // neither registered nor checked further.
                    if (refreshCallbackPath==null) return false;
                    if(registerDependency) registerRefreshCallbackDependency(after,refreshCallbackPath);
                    return validateRefreshCallback(after,callbackKind,refreshCallbackPath);
                }
                return validateMissingRefreshCallback(after,callbackKind);
            }

            /**
             * Updates the dependency on the first or second refresh callback according to how it changed between
             * the before and after resource, and validates the result.
             */
            private static boolean handleRefreshCallbackOnUpdate(Resource before, Resource after, CacheConstants.CallbackKind callbackKind)
            {
                // Both values are read raw, without blank-to-null conversion, before they are
                // compared.
                String beforeRefreshCallback = callbackKind==CacheConstants.CallbackKind.FIRST ? CacheApi.MetaData.getFirstRefreshCallback(before) : CacheApi.MetaData.getSecondRefreshCallback(before);
                String afterRefreshCallback = callbackKind==CacheConstants.CallbackKind.FIRST ? CacheApi.MetaData.getFirstRefreshCallback(after) : CacheApi.MetaData.getSecondRefreshCallback(after);
                OperationKind refreshCallbackOperationKind = determineOperationKind(beforeRefreshCallback,afterRefreshCallback);
                if (refreshCallbackOperationKind!=null)
                {
                    switch(refreshCallbackOperationKind)
                    {
                    case C:
                        {
                            Path refreshCallbackPath = validatePath(CacheApi.MetaData.getCallbackLabel(after,callbackKind),afterRefreshCallback,after);
                            if (refreshCallbackPath==null) return false;
                            registerRefreshCallbackDependency(after,refreshCallbackPath);
                            return validateRefreshCallback(after,callbackKind,refreshCallbackPath);
                        }
                    case U:
                        {
                            // The old value may not parse. It is then simply not deregistered, and
                            // the resource's impact does not change because of it.
                            Path beforeRefreshCallbackPath = buildPath(beforeRefreshCallback);
                            if (beforeRefreshCallbackPath!=null) deregisterRefreshCallbackDependency(after,beforeRefreshCallbackPath);
                            Path afterRefreshCallbackPath = validatePath(CacheApi.MetaData.getCallbackLabel(after,callbackKind),afterRefreshCallback,after);
                            if (afterRefreshCallbackPath==null) return false;
                            registerRefreshCallbackDependency(after,afterRefreshCallbackPath);
                            return validateRefreshCallback(after,callbackKind,afterRefreshCallbackPath);
                        }
                    case D:
                        // Drops the old dependency and then checks whether the resource may go
                        // without this callback.
                        Path beforeRefreshCallbackPath = buildPath(beforeRefreshCallback);
                        if (beforeRefreshCallbackPath!=null) deregisterRefreshCallbackDependency(after,beforeRefreshCallbackPath);
                        return validateMissingRefreshCallback(after,callbackKind);
                    default:
                        throw new IllegalStateException("Unexpected operation kind: " + refreshCallbackOperationKind);
                    }
                }
                // The callback did not change, but a dirty resource is re-registered and
                // re-validated as on create.
                if (after!=null && after.isDirty()) return handleRefreshCallbackOnCreate(after,callbackKind,true);
                return false;
            }

            /**
             * Refresh callback dependencies are recorded under type 3.
             */
            private static void registerRefreshCallbackDependency(Resource resource, Path refreshCallback)
            {
                resource.addDependency(new Dependency((short)3,refreshCallback));
            }

            private static void deregisterRefreshCallbackDependency(Resource resource, Path refreshCallback)
            {
                resource.removeDependency(new Dependency((short)3,refreshCallback));
            }

            /**
             * Records the link both ways: the resource depends on the policy, and the policy gets
             * a dependency back to the resource with its type and path. When no type 20 resource
             * exists at the path, only the resource's side is recorded.
             */
            private static void registerCachePolicyDependency(Resource resource, Path cachePolicyPath)
            {
                resource.addDependency(new Dependency((short)20, cachePolicyPath));
                
                // Record as a dependent of the policy resource
                Resource cachePolicy = resource.getConnection().getResource(cachePolicyPath, (short)20);
                if(cachePolicy!=null) {
                    cachePolicy.addDependency(new Dependency(resource.getType(), resource.getPath()));
                } else if(logger.isDebug()) {
                    logger.log("Cache policy resource " + cachePolicyPath + " does not exist.");
                }
            }

            /**
             * Removes both sides of the link built by registerCachePolicyDependency. The policy's
             * side is removed only if the policy still resolves in the resource's connection.
             */
            private static void deregisterCachePolicyDependency(Resource resource, Path cachePolicyPath)
            {
                resource.removeDependency(new Dependency((short)20, cachePolicyPath));
            
                // Remove as a dependent of the policy resource
                Resource cachePolicy = resource.getConnection().getResource(cachePolicyPath, (short)20);
                if(cachePolicy!=null) {
                    cachePolicy.removeDependency(new Dependency(resource.getType(), resource.getPath()));
                } else if(logger.isDebug()) {
                    logger.log("Cache policy resource " + cachePolicyPath + " does not exist.");
                }
            }

            /**
             * A non-null message from CacheApi means the callback is invalid. The resource then
             * gets level 32 and that message.
             */
            private static boolean validateRefreshCallback(Resource resource, CacheConstants.CallbackKind callbackKind, Path refreshCallbackPath)
            {
                String message = CacheApi.Validation.validateRefreshCallback(callbackKind,refreshCallbackPath,5,resource);
                if (message!=null)
                {
                    resource.setImpactLevel(32);
                    resource.setImpactMessage(message);
                    return false;
                }
                return true;
            }

            /**
             * Asks CacheApi whether this callback kind may be absent. A message marks the resource
             * with level 32.
             */
            private static boolean validateMissingRefreshCallback(Resource resource, CacheConstants.CallbackKind callbackKind)
            {
                String message = CacheApi.Validation.validateMissingRefreshCallback(callbackKind,resource);
                if (message!=null)
                {
                    resource.setImpactLevel(32);
                    resource.setImpactMessage(message);
                    return false;
                }
                return true;
            }

            /**
             * Writes the impact fields only when the validation message differs from the stored
             * one. So it returns false when the policy's state changed and true when it did not,
             * not whether the policy is valid.
             */
            private static boolean validateCachePolicy(Resource cachePolicy)
            {
                String message = CacheGroupApi.Validation.validateCachePolicy(cachePolicy);
                String oldMsg = cachePolicy.getImpactMessage();
                // For example, a stored message "X" and a new result of null give level 0 with a
                // null message and return false. A new result equal to "X" writes nothing and
                // returns true.
                if (((message==null) ? (oldMsg!=null) : (!message.equals(oldMsg))))
                {
                    if (message==null)
                    {
                        cachePolicy.setImpactLevel(0);
                    }
                    else
                    {
                        cachePolicy.setImpactLevel(32);
                    }
                    cachePolicy.setImpactMessage(message);
                    return false;
                }
                return true;
            }

            /**
             * Checks that the resource may be a member of the policy at the given path. A message
             * sets level 32.
             */
            private static boolean validateCachePolicyMember(Resource resource, String cachePolicyPath)
            {
                String message = CacheGroupApi.Validation.validateCachePolicyMember(resource,cachePolicyPath);
                if (message!=null)
                {
                    resource.setImpactLevel(32);
                    resource.setImpactMessage(message);
                    return false;
                }
                return true;
            }

            /**
             * Marks the resource invalid when one of its OTPS storage buckets is already used by another OTPS
             * cacheable resource with the same storage source.
             */
            private static boolean validateBuckets(Resource before, Resource after)
            {
                // Only resources that have a connection, have caching enabled and are in OTPS mode
                // are checked. Any other resource passes.
                if(after==null || after.getConnection()==null || !CacheApi.isCacheEnabled(after) || !CacheApi.isInOTPSMode(after)) return true;
                Map<String,String> beforeTargetMap = null;
                if(before!=null)
                {
                    beforeTargetMap = CacheApi.getStorageTargets(before);
                }
                // A missing before map counts as empty, so on create every bucket is treated as
                // new.
                if(beforeTargetMap==null) beforeTargetMap = Collections.emptyMap();
                Map<String,String> afterTargetMap = CacheApi.getStorageTargets(after);
                if(afterTargetMap==null || afterTargetMap.isEmpty()) return true;
                // Unchanged storage targets skip the scan of other resources.
                if(beforeTargetMap.equals(afterTargetMap)) return true;
                final String afterDSStoragePath = CacheApi.getStorageSource(after);
                // Only type 2 resources carrying the cacheConfigured attribute are compared.
                List<Integer> tables = after.getConnection().getResourceIdsByAttribute((short)2, "cacheConfigured");
                for (int metaId : tables)
                {
                    // On update, the resource's own id is in this list and would always clash with
                    // its own buckets.
                    if (metaId == after.getId()) continue; // Make sure not to compare the target with itself (in case of updates)
                    Resource otherResource = after.getConnection().getResource(metaId);          
                    // When this resource has a storage source, only resources with the same source
                    // are compared. When it has none, every OTPS resource is compared.
                    if(!CacheApi.isInOTPSMode(otherResource) || (afterDSStoragePath!=null && !afterDSStoragePath.equals(CacheApi.getStorageSource(otherResource)))) continue;
                    Map<String,String> otherTargetMap = CacheApi.getStorageTargets(otherResource);
                    if (otherTargetMap == null || otherTargetMap.isEmpty()) continue;
                    for(String otherBucket : CacheApi.getStorageTargets(otherResource).values())
                    {
                        // For example, if this resource maps t1 to bucket B1 and another maps x to
                        // B1, the scan stops at the first such shared bucket.
                        if(afterTargetMap.containsValue(otherBucket))
                        {
                            // The dependency is added both ways, so a later change to either
                            // resource brings the other back as a dependent.
                            after.addDependency(Dependency.create(otherResource));
                            otherResource.addDependency(Dependency.create(after));
                            // Level 64 with the bundled message naming the bucket, this resource's
                            // path and the other resource's path.
                            after.setImpactLevel(64);
                            after.setImpactMessage(ApiResources.getBundleMessage(4901630,new Object[]{otherBucket,after.getPath().toString(),otherResource.getPath().toString()}));
                            return false;
                        }
                    }
                }
                return true;
            }

            /**
             * Keeps the resource's dependency on the policy named by its cachePolicy attribute in
             * line with how that attribute changed, refreshes the implicit dependency graph of
             * each policy affected, queues the ids involved, and checks membership in the new
             * policy.
             */
            private static boolean updateCachePolicyDependency(Resource before, Resource after, List<Integer> idsOfResourcesWithDependentsToCheck)
            {
                String beforeCachePolicy = null;
                String afterCachePolicy = null;
                RepositoryConnection afterConn = null;
                // before is null on create and after is null on delete, so either value may stay
                // null.
                if (before!=null) beforeCachePolicy = (String)before.getAttribute("cachePolicy");
                if (after!=null) 
                {
                    afterCachePolicy = (String)after.getAttribute("cachePolicy");
                    afterConn = after.getConnection();
                }
                OperationKind cachePolicyOperationKind = determineOperationKind(beforeCachePolicy, afterCachePolicy);
                if(cachePolicyOperationKind!=null)
                {
                    switch(cachePolicyOperationKind)
                    {
                    case C:
                        Path cachePolicyPath = buildPath(afterCachePolicy);
                        if(cachePolicyPath!=null)
                        {
                            registerCachePolicyDependency(after,cachePolicyPath);
                            Policy afterCachePolicyResource = (Policy)CacheGroupApi.getCachePolicy(after);
                            // The policy resolved from the resource gets its implicit dependency
                            // graph invalidated, since it now has one more member.
                            if(afterCachePolicyResource!=null) CacheGroupApi.Dependency.invalidateImplicitDependencyGraphForCachePolicy(afterCachePolicyResource);
                            idsOfResourcesWithDependentsToCheck.add(after.getId());
                        }
                        // Runs even when the path did not parse, so an unusable value still gets
                        // the membership check.
                        return validateCachePolicyMember(after,afterCachePolicy);
                    case U:
                        Path beforeCachePolicyPath = buildPath(beforeCachePolicy);
                        if(beforeCachePolicyPath!=null)
                        {
                            deregisterCachePolicyDependency(after,beforeCachePolicyPath);
                            // Also invalidate the previous cache policy, as found in the after connection
                            Policy oldCachePolicyResource = (Policy)CacheGroupApi.getCachePolicy(before);
                            if(oldCachePolicyResource!=null) {
                                // Re-fetched by id from the after connection, so the invalidation
                                // applies to that connection's copy of the old policy.
                                Policy beforeCachePolicyResource = (Policy)afterConn.getResource(oldCachePolicyResource.getId());
                                CacheGroupApi.Dependency.invalidateImplicitDependencyGraphForCachePolicy(beforeCachePolicyResource);
                            }
                            // Queues the before id so that dependents recorded against the old
                            // membership are rechecked.
                            idsOfResourcesWithDependentsToCheck.add(before.getId());
                        }
                        Path afterCachePolicyPath = buildPath(afterCachePolicy);
                        if(afterCachePolicyPath!=null)
                        {
                            registerCachePolicyDependency(after,afterCachePolicyPath);
                            Policy afterCachePolicyResource = (Policy)CacheGroupApi.getCachePolicy(after);
                            if(afterCachePolicyResource!=null) CacheGroupApi.Dependency.invalidateImplicitDependencyGraphForCachePolicy(afterCachePolicyResource);
                            idsOfResourcesWithDependentsToCheck.add(after.getId());
                        }
                        return validateCachePolicyMember(after,afterCachePolicy);
                    case D:
                        final Path cachePolicyPathToDelete = buildPath(beforeCachePolicy);
                        // Only the old link is removed. No membership check runs, since the
                        // resource no longer names a policy.
                        if(cachePolicyPathToDelete!=null) deregisterCachePolicyDependency(after,cachePolicyPathToDelete);
                        return false;
                    default:
                        throw new IllegalStateException("Unexpected operation kind: " + cachePolicyOperationKind);
                    }
                }
                // The attribute did not change, but on a dirty resource the dependency is
                // registered and checked again as on create.
                if(after!=null && after.isDirty() && !StringPrimitives.isNullOrEmpty(afterCachePolicy))
                {
                    Path cachePolicyPath = buildPath(afterCachePolicy);
                    if(cachePolicyPath!=null) registerCachePolicyDependency(after,cachePolicyPath);
                    idsOfResourcesWithDependentsToCheck.add(after.getId());
                    return validateCachePolicyMember(after,afterCachePolicy);
                }
                // Reached when the attribute did not change and no re-check was needed. Nothing is
                // queued.
                return false;
            }
        }
    }
}
