/*
 * Recomputes impact state (a level plus a message stored on each resource) after a batch of
 * repository changes, then spreads the check to resources that depend on what changed. changeEvent
 * first runs InferredResourceEventTracker and an InferredResourceMaintainer over the batch, merges
 * the maintainer's events and ids with the resources it maintained, and hands the merged batch to
 * doChangeEvent. Each change goes through ResourceEventHandler, which picks a per-type
 * ResourceValidator from Factory. Ids whose impact or interface changed are queued, and
 * doChangeEvent repeatedly collects their dependents and analyzes each one at most once until no
 * new ids remain. Validators keep a per-resource cached result, so repeated requests in one pass
 * reuse the first answer, and the tracker's state is reset when the batch ends.
 */
package com.telrator.server.repository.listener;

import com.telrator.common.Pair;
import com.telrator.common.StackTraceUtil;
import com.telrator.common.api.ApiResources;
import com.telrator.common.api.AttributeList;
import com.telrator.common.cache.CacheConstants;
import com.telrator.common.format.FormatPrimitives;
import com.telrator.common.logging.Logger;
import com.telrator.common.primitives.ArrayPrimitives;
import com.telrator.common.primitives.ComparisonPrimitives;
import com.telrator.common.primitives.StringPrimitives;
import com.telrator.common.repository.Path;
import com.telrator.common.ws.binding.WSBindingModel;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;
import com.telrator.server.api.core.CacheApi;
import com.telrator.server.api.core.ImpactApi;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.CompositeWebService;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.Dependent;
import com.telrator.server.repository.ForeignKey;
import com.telrator.server.repository.Index;
import com.telrator.server.repository.Link;
import com.telrator.server.repository.Model;
import com.telrator.server.repository.Policy;
import com.telrator.server.repository.Relationship;
import com.telrator.server.repository.RepositoryChangeListener;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.SQLProcedure;
import com.telrator.server.repository.SQLScriptProcedure;
import com.telrator.server.repository.SQLTable;
import com.telrator.server.repository.Table;
import com.telrator.server.repository.TransformProcedure;
import com.telrator.server.repository.Trigger;
import com.telrator.server.repository.WsImplementation;
import com.telrator.server.repository.WsOperation;
import com.telrator.server.repository.WsPort;
import com.telrator.server.repository.WsService;
import com.telrator.server.repository.XQueryScriptProcedure;
import com.telrator.server.repository.XSLTScriptProcedure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Repository change listener that drives impact analysis; it is used through the single INSTANCE
 * because the constructor is private.
 */
public class ImpactApiListenerNew extends LifecycleListener implements RepositoryChangeListener {

   private static Logger logger = Logger.getLogger(ImpactApiListenerNew.class);

   /**
    * The shared listener instance; the private constructor below keeps other code from creating
    * more.
    */
   public static ImpactApiListenerNew INSTANCE = new ImpactApiListenerNew();

   private ImpactApiListenerNew() {
   }

   /**
    * events and ids are parallel arrays: doChangeEvent reads events[i] together with ids[i], so
    * events must be at least as long as ids. Any Throwable raised while analyzing is logged as a
    * warning and not rethrown, so a failure in impact analysis never reaches the code that fired
    * the change event.
    */
   @Override
   public void changeEvent(final short[] events, final int[] ids, final RepositoryConnection before,
         final RepositoryConnection after, final AttributeList configAttributes) {
      // When the after connection asks to bypass the check, nothing runs, including the tracker,
      // so no reset is needed on this path.
      if (after.bypassImpactCheck()) {
         return;
      }

      // The start time is only taken when debug logging is on, because it is only used by the
      // debug timing message at the end.
      long tm = 0L;
      if (logger.isDebug()) {
         tm = System.currentTimeMillis();
      }

      try {
         // The tracker must see the batch first: getDependents later asks it for cached
         // dependents, and the debug output below reads its dirtied resources.
         InferredResourceEventTracker.INSTANCE.changeEvent(events, ids, before, after, configAttributes);

         final InferredResourceMaintainer inferredResourceMaintainer = new InferredResourceMaintainer();

         inferredResourceMaintainer.changeEvent(events, ids, before, after, configAttributes);

         // In this pair the left side holds the maintained resource ids and the right side their
         // event kinds, matching how they are merged below.
         final Pair<int[], short[]> maintainedResources = inferredResourceMaintainer.getMaintainedResources();

         // Both merges put the maintainer's own arrays first and the maintained arrays second, so
         // as long as merge keeps argument order, event i still belongs to id i. For example,
         // events [2] with ids [17] plus a maintained ([40],[1]) give events [2,1] and ids
         // [17,40].
         final short[] mergedEvents = ArrayPrimitives.merge(inferredResourceMaintainer.getEvents(),
               maintainedResources.getRight());
         final int[] mergedIds = ArrayPrimitives.merge(inferredResourceMaintainer.getIds(), maintainedResources.getLeft());

         if (logger.isDebug()) {
            logger.debug("Dirtied Ids: " + ArrayPrimitives.asList(InferredResourceEventTracker.getDirtiedResources().getLeft()));
         }
         if (logger.isDebug()) {
            logger.debug("Maintained Ids: " + ArrayPrimitives.asList(maintainedResources.getLeft()) +
                  " - Maintained Events: " + ArrayPrimitives.asList(maintainedResources.getRight()));
         }

         // Only the merged batch is analyzed, so resources touched by the maintainer are checked
         // along with the ones in the original event.
         doChangeEvent(mergedEvents, mergedIds, before, after, configAttributes);
      } catch (final Throwable t) {
         logger.warn("New Impact API: " + StackTraceUtil.getExceptionStackTrace(t));
      } finally {
         // The reset runs in finally so cached dependents and dirtied ids from this batch are
         // cleared even when analysis failed, and cannot leak into the next batch.
         InferredResourceEventTracker.reset();
      }

      if (logger.isDebug()) {
         logger.debug("Time = " + (System.currentTimeMillis() - tm) + " ms");
      }
   }

   /**
    * Analyzes a single resource on demand. The before state comes from a read-only connection at
    * the resource connection's cid minus one, that is, the repository as it stood one step
    * earlier. The boolean result of the validator is discarded; only the impact state it leaves on
    * the resource matters to callers.
    */
   public static void analyzeImpact(final Resource resource) {
      final RepositoryConnection beforeConnection = RepositoryManager.Provider.getInstance().getReadOnlyConnection(
            resource.getConnection().getCid() - 1);
      try {
         // A clean resource has no earlier version to compare against, so the same object is
         // passed as both before and after.
         final Resource beforeResource = resource.isDirty() ? beforeConnection.getResource(resource.getId()) : resource;
         // Factory.get chooses the validator by the resource's type and subtype, the same mapping
         // the batch path uses.
         final ResourceValidator resourceValidator = ResourceValidator.Factory.get(resource);
         resourceValidator.analyzeImpact(beforeResource, resource);
      } finally {
         try {
            // The read-only connection is closed whatever happens in validation; a failure to
            // close is only logged, so it never hides an exception thrown by the analysis itself.
            beforeConnection.close(true);
         } catch (final Exception e) {
            logger.warn("Unable to close connection while analyzing the impact of " + resource.getPath() + ".Cause: " + FormatPrimitives.LS + StackTraceUtil.getExceptionStackTrace(e));
         }
      }
   }

   /**
    * Returns the union of dependents of the given ids, with duplicates collapsed by the set. It
    * also changes the caller's list: ids whose dependents the tracker has cached are removed, so
    * only the rest go to the repository query. Example: ids [5,7], tracker has {9,10} for 5 and
    * nothing for 7; the list becomes [7], the repository returns {10,11} for 7, and the result is
    * {9,10,11}.
    */
   private static Collection<Integer> getDependents(final List<Integer> ids, final RepositoryConnection repositoryConnection) {
      final Set<Integer> result = new HashSet<>();
      for (final Iterator<Integer> it = ids.iterator(); it.hasNext(); ) {
         final Integer id = it.next();
         final Collection<Integer> cachedDependents = InferredResourceEventTracker.getDependents(id.intValue());

         if (cachedDependents != null) {
            // Removing through the iterator needs a list that supports removal; the caller passes
            // an ArrayList.
            it.remove();
            result.addAll(cachedDependents);
         }
      }

      // When every id was answered from the tracker's cache, the repository is not queried at all.
      if (!ids.isEmpty()) {
         final Collection<Dependent> dependents = repositoryConnection.getDependents(ids);

         for (final Dependent dependent : dependents) {
            final int dependentId = dependent.getId();
            result.add(dependentId);
         }
      }
      return result;
   }

   /**
    * Runs the batch and then walks dependents breadth first: each round collects the dependents of
    * ids queued in the previous round. checkedResourceIds holds every resource already analyzed in
    * this batch, both changed resources and dependents, so each is analyzed at most once and a
    * dependency cycle cannot loop forever.
    */
   private void doChangeEvent(final short[] events, final int[] ids, final RepositoryConnection before,
         final RepositoryConnection after, final AttributeList configAttributes) {
      // Shared across all rounds; the size reported in the debug line below covers only the
      // changed resources, since no dependents have been added yet.
      final Set<Integer> checkedResourceIds = new HashSet<>();

      // Filled by ResourceEventHandler for changed resources and by DependentImpactChecker for
      // dependents whose impact changed; each round empties and refills it.
      final List<Integer> idsOfResourcesWithDependentsToCheck = new ArrayList<>();
      // Each change is handled in batch order; a handler exception stops the loop and is caught in
      // changeEvent.
      for (int i = 0; i < ids.length; ++i) {
         handleChangeEvent(events[i], ids[i], before, after, configAttributes, checkedResourceIds, idsOfResourcesWithDependentsToCheck);
      }

      if (logger.isDebug()) {
         logger.debug("Checked " + checkedResourceIds.size() + " resources: " + checkedResourceIds + " on " + ids.length + " changes.");
      }

      // The loop ends because ids are only queued for resources analyzed in the current round, and
      // those were just added to checkedResourceIds; with a finite set of resources the supply of
      // unchecked dependents runs out.
      for (; !idsOfResourcesWithDependentsToCheck.isEmpty(); ) {
         if (logger.isDebug()) {
            logger.debug("Collecting dependents of: " + idsOfResourcesWithDependentsToCheck + FormatPrimitives.LS + "of size: " + idsOfResourcesWithDependentsToCheck.size());
         }
         // getDependents may remove ids from the list while it works, which is why the list is
         // cleared right afterwards anyway.
         final Collection<Integer> dependentsToCheck = getDependents(idsOfResourcesWithDependentsToCheck, after);

         // Cleared before checkImpact so that it only holds ids queued in this round when the loop
         // condition is tested again.
         idsOfResourcesWithDependentsToCheck.clear();

         if (logger.isDebug()) {
            logger.debug("Checking dependents: " + dependentsToCheck);
         }

         final Collection<Resource> dependentResources = new ArrayList<>();

         for (final Iterator<Integer> it = dependentsToCheck.iterator(); it.hasNext(); ) {
            final Integer dependentId = it.next();

            it.remove();

            // Set.add returns false for an id already analyzed, whether it was a changed resource
            // or a dependent from an earlier round, so it is skipped.
            if (!checkedResourceIds.add(dependentId)) {
               continue;
            }
            // Dependents are read from the after connection, because their current state is what
            // gets validated.
            dependentResources.add(after.getResource(dependentId.intValue()));
         }
         if (logger.isDebug()) {
            logger.debug(dependentResources.size() + " dependent resources will be analyzed for impact: " + dependentResources);
         }

         // Dependents whose impact changed are added back to the list and drive the next round.
         DependentImpactChecker.checkImpact(dependentResources, idsOfResourcesWithDependentsToCheck);
      }
   }

   /**
    * Event kinds handled here: 0 is ignored, 1 is a create, 2 an update and 4 a delete; 8, 16, 32,
    * 64 and 128 are accepted but not analyzed, and any other value throws. Only kinds 1, 2 and 4
    * mark the resource as checked, so resources with the other kinds can still be analyzed later
    * as dependents.
    */
   private void handleChangeEvent(final short event, final int id, final RepositoryConnection before,
         final RepositoryConnection after, final AttributeList configAttributes, final Set<Integer> checkedResourceIds,
         final List<Integer> idsOfResourcesWithDependentsToCheck) {

      Resource beforeResource;
      Resource afterResource;
      switch (event) {
         case 0:
            if (logger.isDebug()) {
               logger.debug("Ignored no op on resource with id "+id);
            }
            break;
         case 1:
            // A created resource exists only in the after connection, so the handler gets null as
            // its before state.
            afterResource = after.getResource(id);
            ResourceEventHandler.INSTANCE.handle(event, null, afterResource, idsOfResourcesWithDependentsToCheck);
            // Marking it checked stops the dependency rounds from analyzing it a second time.
            checkedResourceIds.add(afterResource.getId());
            if (logger.isDebug()) {
               logger.debug("Checked impact on created resource " + afterResource.getPath() + "[" + afterResource.getId() + "]");
            }
            break;
         case 2:
            // An update needs both versions: the validator compares them for path and signature
            // changes.
            beforeResource = before.getResource(id);
            afterResource = after.getResource(id);
            ResourceEventHandler.INSTANCE.handle(event, beforeResource, afterResource, idsOfResourcesWithDependentsToCheck);
            // Same id in both connections, so reading it from the before resource marks the
            // changed resource.
            checkedResourceIds.add(beforeResource.getId());
            if (logger.isDebug()) {
               logger.debug("Checked impact on updated resource " + afterResource.getPath() + "[" + afterResource.getId() + "]");
            }
            break;
         case 4:
            // A deleted resource is only readable from the before connection, so the handler gets
            // null as its after state.
            beforeResource = before.getResource(id);
            ResourceEventHandler.INSTANCE.handle(event, beforeResource, null, idsOfResourcesWithDependentsToCheck);
            checkedResourceIds.add(beforeResource.getId());
            if (logger.isDebug()) {
               logger.debug("Checked impact on deleted resource " + beforeResource.getPath() + "[" + beforeResource.getId() + "]");
            }
            break;
         // These kinds fall through to a plain break and are not added to checkedResourceIds.
         case 8:
         case 16:
         case 32:
         case 64:
         case 128:
            // these change kinds have no impact handling
            break;
         // The exception propagates through doChangeEvent into changeEvent's catch, ending
         // analysis of the batch.
         default:
            throw new IllegalStateException("Unexpected event kind: " + event);
      }
   }

   /**
    * Re-analyzes dependents of changed resources. Each dependent passes itself as both before and
    * after, since its own definition did not change; only its validation result matters. Only the
    * listed types are accepted; any other type, including type 4 which Factory does map, throws.
    * Unlike ResourceEventHandler, it does not ask supportsDependents before queuing an id.
    */
   private static class DependentImpactChecker {

      private static void checkImpact(final Collection<Resource> dependentResources,
            final List<Integer> idsOfResourcesWithDependentsToCheck) {

         for (final Resource dependentResource : dependentResources) {
            switch (dependentResource.getType()) {
               case 1:
               case 2:
               case 3:
               case 8:
               case 9:
               case 10:
               case 12:
               case 18:
               case 19:
               case 20:
                  final ResourceValidator<Resource> dependentValidator = ResourceValidator.Factory.get(dependentResource);
                  // A subtype that Factory does not map yields a null validator, which counts as
                  // no impact change.
                  final boolean impactChanged = dependentValidator != null
                        && dependentValidator.analyzeImpact(dependentResource, dependentResource);
                  // Queuing the id makes the next round look at the dependents of this dependent,
                  // so impact spreads one dependency level per round.
                  if (impactChanged) {
                     idsOfResourcesWithDependentsToCheck.add(dependentResource.getId());
                  }
                  break;
               default:
                  throw new IllegalStateException("Unexpected resource type: " + dependentResource.getType());
            }
         }
      }
   }

   /**
    * Stateless handler for one create, update or delete event; the single INSTANCE is reused for
    * every event.
    */
   private static class ResourceEventHandler {
      private static final ResourceEventHandler INSTANCE = new ResourceEventHandler();

      private void handle(final int event, final Resource before, final Resource after,
            final List<Integer> idsOfResourcesWithDependentsToCheck) {
         // The after version is preferred and the before version is used only for deletes, so the
         // validator and log path come from the resource's current state whenever it exists.
         final Resource resource = Util.coalesce(after, before);

         if (logger.isDebug()) {
            logger.debug("Handling " + event + " on resource: " + resource.getPath() + "[" + resource.getId() + "]");
         }

         final ResourceValidator<Resource> resourceValidator = ResourceValidator.Factory.get(resource);

         // With no validator nothing is analyzed and no dependents are queued, even for a delete.
         if (resourceValidator == null) {
            if (logger.isDebug()) {
               logger.debug("No validator for resource: " + resource.getPath());
            }
            return;
         }

         switch (event) {
            // For a create, dependents are queued whenever the validator supports them, whatever
            // analyzeImpact returns.
            case 1:
               if (resourceValidator.supportsDependents()) {
                  idsOfResourcesWithDependentsToCheck.add(after.getId());
               }

               resourceValidator.analyzeImpact(before, after);
               break;
            case 2:
               // For an update, dependents are queued only when the impact or the interface
               // changed.
               boolean impactChanged = resourceValidator.analyzeImpact(before, after);

               // The interface comparison only runs when analysis left the resource without
               // impact. Example: renaming a valid table gives analyzeImpact false and no impact,
               // but pathChanged is true, so its dependents are queued.
               if (!Util.isImpacted(after)) {
                  // The non-short-circuit |= keeps a true from analyzeImpact even when
                  // interfaceChanged returns false.
                  impactChanged |= resourceValidator.interfaceChanged(before, after);
               }

               if (impactChanged) {
                  if (resourceValidator.supportsDependents()) {
                     idsOfResourcesWithDependentsToCheck.add(after.getId());
                  }
               }
               break;
            // A delete has no after version to analyze, so only its dependents are queued, by the
            // before resource's id.
            case 4:
               if (resourceValidator.supportsDependents()) {
                  idsOfResourcesWithDependentsToCheck.add(before.getId());
               }
               break;
            default:
               throw new IllegalStateException("Unexpected event kind: " + event);
         }
      }
   }

   /**
    * Base of all validators. analyzeImpact caches one result per resource, doAnalyzeImpact clears
    * dependencies when needed and calls validate, and subclasses supply validate and optionally
    * signatureChanged and supportsDependents. validate returns TRUE when impact changed, FALSE to
    * stop with no change, or null when it has no verdict, in which case doAnalyzeImpact decides
    * from the resource's leftover impact.
    */
   private static abstract class ResourceValidator<R extends Resource> {

      /**
       * Maps a resource's type and subtype to a shared validator instance. It returns null for
       * unmapped subtypes of types 1, 3, 10 and 20, and throws for unknown negative table subtypes
       * and for unknown types.
       */
      private static class Factory {

         /**
          * The INSTANCE fields are raw types, so this unchecked return is not verified at compile
          * time; validate's parameters are cast when it runs, so each type/subtype must map to a
          * validator whose resource class matches the actual resource.
          */
         private static <R extends Resource> ResourceValidator<R> get(final R resource) {
            switch (resource.getType()) {
               case 1:
                  switch (resource.getSubType()) {
                     case -304:
                        return ResourceValidators.WsImplementationResource.INSTANCE;
                     case -302:
                        return ResourceValidators.WsPortResource.INSTANCE;
                     case -301:
                        return ResourceValidators.WsServiceResource.INSTANCE;
                     case -10:
                        return ResourceValidators.DummyResource.INSTANCE;
                     default:
                        return null;
                  }
               case 2:
                  switch (resource.getSubType()) {
                     case -3916:
                        return ResourceValidators.DummyTableOrProcedureResource.INSTANCE;
                     case -3903:
                        return ResourceValidators.GenericTableOrProcedureResource.INSTANCE;
                     case -125:
                        return ResourceValidators.DummyTableOrProcedureResource.INSTANCE;
                     case -121:
                        return ResourceValidators.SQLTableResource.INSTANCE;
                     case -120:
                        return ResourceValidators.DatabaseTableResource.INSTANCE;
                     // A table subtype that is not one of the listed negative values is generic
                     // when non-negative and rejected when negative.
                     default:
                        // non-negative subtypes are handled as generic tables
                        if (resource.getSubType() >= 0) {
                           return ResourceValidators.GenericTableOrProcedureResource.INSTANCE;
                        }
                        throw new IllegalStateException("Unknown table subtype " + resource.getSubType());
                  }
               case 3:
                  switch (resource.getSubType()) {
                     case -303:
                        return ResourceValidators.WsOperationResource.INSTANCE;
                     case -132:
                        return ResourceValidators.XSLTScriptProcedureResource.INSTANCE;
                     case -131:
                        return ResourceValidators.XQueryScriptProcedureResource.INSTANCE;
                     case -130:
                     case -119:
                     case -114:
                     case -110:
                        return ResourceValidators.GenericTableOrProcedureResource.INSTANCE;
                     case -127:
                        return ResourceValidators.OldXQueryTransformProcedureResource.INSTANCE;
                     case -126:
                        return ResourceValidators.TransformProcedureResource.INSTANCE;
                     case -118:
                     case -117:
                     case -116:
                        return ResourceValidators.OldTransformProcedureResource.INSTANCE;
                     case -115:
                        return ResourceValidators.SQLScriptProcedureResource.INSTANCE;
                     case -111:
                        return ResourceValidators.PackagedQueryProcedureResource.INSTANCE;
                     default:
                        return null;
                  }
               case 4:
                  return ResourceValidators.DummyResource.INSTANCE;
               case 8:
                  switch (resource.getSubType()) {
                     case -4000:
                        return ResourceValidators.CompositeWebServiceResource.INSTANCE;
                     // Every type 8 subtype other than -4000 is treated as a data source.
                     default:
                        return ResourceValidators.DataSourceResource.INSTANCE;
                  }
               case 9:
                  return ResourceValidators.LinkResource.INSTANCE;
               case 10:
                  switch (resource.getSubType()) {
                     case -124:
                        return ResourceValidators.WSDLDefinitionSetResource.INSTANCE;
                     case -123:
                        return ResourceValidators.XmlSchemaDefinitionSetResource.INSTANCE;
                     case -122:
                        return ResourceValidators.SQLDefinitionSetResource.INSTANCE;
                     default:
                        return null;
                  }
               case 12:
                  return ResourceValidators.TriggerResource.INSTANCE;
               case 18:
                  return ResourceValidators.RelationshipResource.INSTANCE;
               case 19:
                  return ResourceValidators.ModelResource.INSTANCE;
               case 20:
                  switch (resource.getSubType()) {
                     case -200:
                        return ResourceValidators.CachePolicyResource.INSTANCE;
                     case 0:
                        return ResourceValidators.SecurityPolicyResource.INSTANCE;
                     default:
                        return null;
                  }
               default:
                  throw new IllegalStateException("Unexpected resource type: " + resource.getType());
            }
         }

      }

      /**
       * Returns whether impact changed, computing it only once per resource. Within this class the
       * initiated flag is set just before doAnalyzeImpact and the result is stored just after, so
       * an initiated resource with no cached result is one whose analysis has not finished. Such a
       * call clears the resource's impact and reports no change instead of starting a second
       * analysis.
       */
      private boolean analyzeImpact(final R before, final R after) {
         if (logger.isDebug()) {
            logger.debug("1. Analyzing impact for "+after.getPath());
         }
         if (after.isImpactAnalysisInitiated()) {
            final Boolean cachedImpactAnalysisResult = after.getCachedImpactAnalysisResult();

            if (null == cachedImpactAnalysisResult) {
               Util.resetImpact(after);

               if (logger.isDebug()) {
                  logger.debug("2. Analyzing impact for "+after.getPath());
               }
               return false;
            }

            if (logger.isDebug()) {
               logger.debug("3. Analyzing impact for "+after.getPath()+" result = "+cachedImpactAnalysisResult);
            }
            // A stored result is returned as is, so a dependent reached again by a later request
            // gets the same answer without being validated again.
            return cachedImpactAnalysisResult;
         }

         // The flag is set before analysis starts so that a call that reaches this resource again
         // during its own validation takes the no-result branch above.
         after.initiateImpactAnalysis();
         final boolean result = doAnalyzeImpact(before, after);

         // The boolean is stored as a Boolean, which makes it non-null and distinguishes a
         // finished analysis from one still running.
         after.setCachedImpactAnalysisResult(result);

         if (logger.isDebug()) {
            logger.debug("4. Analyzing impact for "+after.getPath()+" result = "+result);
         }
         return result;
      }

      /**
       * Clears dependencies first when the resource is dirty or impacted, so validators that
       * register dependencies only in that case rebuild them from scratch. A non-null validation
       * result is returned directly. With no verdict, leftover impact from an earlier analysis is
       * cleared and reported as a change. Example: a table flagged for a missing foreign key
       * column gets the column back, validators return null, the old impact is reset and true is
       * returned, so its dependents are rechecked.
       */
      private boolean doAnalyzeImpact(final R before, final R after) {
         if (Util.recomputeDependencies(after)) {
            Util.resetDependencies(after);
         }

         final Boolean validationResult = validate(before, after);

         if (logger.isDebug()) {
            logger.debug("Validated resource " + after.getPath() + ". Outcome: " + validationResult);
         }
         if (validationResult != null) {
            return validationResult;
         }

         // Reaching here means no validator reported a problem, so any impact still on the
         // resource is stale.
         if (Util.isImpacted(after)) {
            Util.resetImpact(after);
            return true;
         }

         return false;
      }

      /**
       * Checks the after state, possibly setting impact on it, and returns TRUE, FALSE or null as
       * described for the base class.
       */
      protected abstract Boolean validate(final R before, final R after);

      /**
       * The path is compared first because it applies to every resource type; the type-specific
       * signature is compared only when the path is unchanged.
       */
      private boolean interfaceChanged(final R before, final R after) {
         if (pathChanged(before, after)) {
            return true;
         }

         return signatureChanged(before, after);
      }

      private static boolean pathChanged(final Resource before, final Resource after) {
         final Path beforePath = before.getPath();
         final Path afterPath = after.getPath();

         // Path equality decides; a rename or move counts as an interface change.
         return !beforePath.equals(afterPath);
      }

      /**
       * Types that do not override this report an interface change only through a path change.
       */
      protected boolean signatureChanged(final R before, final R after) {
         return false;
      }

      /**
       * Returning false stops ResourceEventHandler from queuing the resource's dependents.
       */
      protected boolean supportsDependents() {
         return true;
      }
   }

   /**
    * Concrete validators, one per resource kind. Most validate methods chain several checks and
    * return the first non-null verdict, falling through to null when every check is silent.
    */
   private static class ResourceValidators {

      /**
       * Never gives a verdict, so its analysis result depends only on whether leftover impact gets
       * cleared.
       */
      private static class CachePolicyResource extends ResourceValidator<Policy> {

         private static final ResourceValidator INSTANCE = new CachePolicyResource();

         private CachePolicyResource() {
         }

         @Override
         protected Boolean validate(final Policy before, final Policy after) {
            return null;
         }
      }

      /**
       * Validates through ImpactApi and treats a change of the serialized binding model as an
       * interface change.
       */
      private static class CompositeWebServiceResource extends ResourceValidator<CompositeWebService> {

         private static final ResourceValidator INSTANCE = new CompositeWebServiceResource();

         private CompositeWebServiceResource() {
         }

         @Override
         protected Boolean validate(final CompositeWebService before, final CompositeWebService after) {
            return ImpactApi.testCompositeWebServiceImpact_NEW(after);
         }

         @Override
         protected boolean signatureChanged(final CompositeWebService before, final CompositeWebService after) {
            // The binding models are compared as marshalled strings; nullEquals treats two nulls
            // as equal.
            try {
               final String beforeBindingModel = WSBindingModel.marshall(before.getBindingModel());
               final String afterBindingModel = WSBindingModel.marshall(after.getBindingModel());
               return !ComparisonPrimitives.nullEquals(beforeBindingModel, afterBindingModel);
            } catch (final Exception e) {
               // A marshalling failure is logged and counted as a change, so the dependents are
               // rechecked rather than skipped.
               logger.warn(
                     "Error encountered during binding model comparison for " + after.getPath() + ":" + FormatPrimitives.LS + StackTraceUtil
                           .getExceptionStackTrace(e));
               return true;
            }
         }
      }

      /**
       * Checks the table with the generic test, then cache settings, foreign keys and child
       * triggers, stopping at the first verdict. Unlike SQLTableResource, indexes are not checked.
       */
      private static class DatabaseTableResource extends ResourceValidator<Table> {

         private static final ResourceValidator INSTANCE = new DatabaseTableResource();

         private DatabaseTableResource() {
         }

         @Override
         protected Boolean validate(final Table before, final Table after) {
            Boolean result = ImpactApi.testGenericTableOrProcImpact_NEW(after);
            if (result != null) {
               return result;
            }

            result = ResourceCapabilityValidators.CacheableResource.validateCacheableResource(before, after);
            if (result != null) {
               return result;
            }

            result = ResourceCapabilityValidators.ForeignKeyAcceptingResource.validateForeignKeys(after);
            if (result != null) {
               return result;
            }

            result = ImpactApi.testChildTrigger_NEW(after);
            if (result != null) {
               return result;
            }

            return null;
         }

         @Override
         protected boolean signatureChanged(final Table before, final Table after) {
            // Any difference in the table's data type, as judged by
            // DataTypeComparator.exactlyEquals, counts as a signature change.
            return !DataTypeComparator.exactlyEquals(before.getTableDataType(), after.getTableDataType());
         }
      }

      /**
       * Data source check followed by the child trigger check; the trigger result, possibly null,
       * is the final answer.
       */
      private static class DataSourceResource extends ResourceValidator<Container> {

         private static final ResourceValidator INSTANCE = new DataSourceResource();

         private DataSourceResource() {
         }

         @Override
         protected Boolean validate(final Container before, final Container after) {
            Boolean result = ImpactApi.testDataSourceImpact_NEW(after);
            if (result != null) {
               return result;
            }
            result = ImpactApi.testChildTrigger_NEW(after);
            return result;
         }
      }

      /**
       * Gives no verdict; used for resource kinds that carry no checks of their own, so only stale
       * impact is cleared.
       */
      private static class DummyResource extends ResourceValidator<Resource> {

         private static final ResourceValidator INSTANCE = new DummyResource();

         private DummyResource() {
         }

         @Override
         protected Boolean validate(final Resource before, final Resource after) {
            return null;
         }
      }

      /**
       * The only check is on child triggers.
       */
      private static class DummyTableOrProcedureResource extends ResourceValidator<Resource> {

         private static final ResourceValidator INSTANCE = new DummyTableOrProcedureResource();

         private DummyTableOrProcedureResource() {
         }

         @Override
         protected Boolean validate(final Resource before, final Resource after) {
            return ImpactApi.testChildTrigger_NEW(after);
         }
      }

      /**
       * Generic table or procedure check, then child triggers.
       */
      private static class GenericTableOrProcedureResource extends ResourceValidator<Resource> {

         private static final ResourceValidator INSTANCE = new GenericTableOrProcedureResource();

         private GenericTableOrProcedureResource() {
         }

         @Override
         protected Boolean validate(final Resource before, final Resource after) {
            Boolean result = ImpactApi.testGenericTableOrProcImpact_NEW(after);
            if (result != null) {
               return result;
            }

            result = ImpactApi.testChildTrigger_NEW(after);
            return result;
         }
      }

      /**
       * Validates links and compares their resource signatures.
       */
      private static class LinkResource extends ResourceValidator<Link> {

         private static final ResourceValidator INSTANCE = new LinkResource();

         private LinkResource() {
         }

         @Override
         protected Boolean validate(final Link before, final Link after) {
            return ImpactApi.testLinkImpact_NEW(after);
         }

         @Override
         protected boolean signatureChanged(final Link before, final Link after) {
            // The signature comes from Dependency.getResourceSignature for each version, and the
            // two data types must be exactly equal to count as unchanged.
            final DataType beforeDataType = Dependency.getResourceSignature(before);
            final DataType afterDataType = Dependency.getResourceSignature(after);

            return !DataTypeComparator.exactlyEquals(beforeDataType, afterDataType);
         }
      }

      /**
       * Models are validated but never have their dependents queued by ResourceEventHandler.
       */
      private static class ModelResource extends ResourceValidator<Model> {

         private static final ResourceValidator INSTANCE = new ModelResource();

         private ModelResource() {
         }

         @Override
         protected Boolean validate(final Model before, final Model after) {
            return ImpactApi.testModelImpact_NEW(after);
         }

         @Override
         protected boolean supportsDependents() {
            return false;
         }
      }

      /**
       * Old-style transform check, then cache settings; the procedure data type is the signature.
       */
      private static class OldTransformProcedureResource extends ResourceValidator<TransformProcedure> {

         private static final ResourceValidator INSTANCE = new OldTransformProcedureResource();

         private OldTransformProcedureResource() {
         }

         @Override
         protected Boolean validate(final TransformProcedure before, final TransformProcedure after) {
            Boolean result = ImpactApi.testOldTransformImpact_NEW(after);
            if (result != null) {
               return result;
            }

            result = ResourceCapabilityValidators.CacheableResource.validateCacheableResource(before, after);
            return result;
         }

         @Override
         protected boolean signatureChanged(final TransformProcedure before, final TransformProcedure after) {
            return !DataTypeComparator.exactlyEquals(before.getProcDataType(), after.getProcDataType());
         }
      }

      /**
       * XQuery transform check, then cache settings; the procedure data type is the signature.
       */
      private static class OldXQueryTransformProcedureResource extends ResourceValidator<TransformProcedure> {

         private static final ResourceValidator INSTANCE = new OldXQueryTransformProcedureResource();

         private OldXQueryTransformProcedureResource() {
         }

         @Override
         protected Boolean validate(final TransformProcedure before, final TransformProcedure after) {
            Boolean result = ImpactApi.testXQueryTransformImpact_NEW(after);
            if (result != null) {
               return result;
            }

            result = ResourceCapabilityValidators.CacheableResource.validateCacheableResource(before, after);
            return result;
         }

         @Override
         protected boolean signatureChanged(final TransformProcedure before, final TransformProcedure after) {
            return !DataTypeComparator.exactlyEquals(before.getProcDataType(), after.getProcDataType());
         }
      }

      /**
       * Packaged query check, then cache settings; the procedure data type is the signature.
       */
      private static class PackagedQueryProcedureResource extends ResourceValidator<SQLProcedure> {

         private static final ResourceValidator INSTANCE = new PackagedQueryProcedureResource();

         private PackagedQueryProcedureResource() {
         }

         @Override
         protected Boolean validate(final SQLProcedure before, final SQLProcedure after) {
            Boolean result = ImpactApi.testPackagedQueryImpact_NEW(after);
            if (result != null) {
               return result;
            }

            result = ResourceCapabilityValidators.CacheableResource.validateCacheableResource(before, after);
            return result;
         }

         @Override
         protected boolean signatureChanged(final SQLProcedure before, final SQLProcedure after) {
            return !DataTypeComparator.exactlyEquals(before.getProcDataType(), after.getProcDataType());
         }
      }

      /**
       * Relationships are validated but never have their dependents queued by
       * ResourceEventHandler.
       */
      private static class RelationshipResource extends ResourceValidator<Relationship> {

         private static final ResourceValidator INSTANCE = new RelationshipResource();

         private RelationshipResource() {
         }

         @Override
         protected Boolean validate(final Relationship before, final Relationship after) {
            return ImpactApi.testRelationshipImpact_NEW(after);
         }

         @Override
         protected boolean supportsDependents() {
            return false;
         }
      }

      /**
       * Security policies are validated through ImpactApi; the result is returned without further
       * checks.
       */
      private static class SecurityPolicyResource extends ResourceValidator<Policy> {

         private static final ResourceValidator INSTANCE = new SecurityPolicyResource();

         private SecurityPolicyResource() {
         }

         @Override
         protected Boolean validate(final Policy before, final Policy after) {
            return ImpactApi.testPolicyImpact_NEW(after);
         }
      }

      /**
       * Shared base for the three definition set validators. A signature change is reported only
       * when determineOperationKind classifies the before/after pair as U; null and every other
       * kind count as unchanged.
       */
      private abstract static class DefinitionSetResource<R extends Resource> extends ResourceValidator<DefinitionSet> {

         private DefinitionSetResource() {
         }

         @Override
         protected boolean signatureChanged(final DefinitionSet before, final DefinitionSet after) {
            final OperationKind operationKind = determineOperationKind(before, after);
            if (operationKind != null && operationKind == OperationKind.U) {
               return true;
            }

            return false;
         }
      }

      /**
       * SQL definition sets rely on ImpactApi for validation and on the base class for signature
       * changes.
       */
      private static class SQLDefinitionSetResource extends DefinitionSetResource<DefinitionSet> {

         private static final ResourceValidator INSTANCE = new SQLDefinitionSetResource();

         private SQLDefinitionSetResource() {
         }

         @Override
         protected Boolean validate(final DefinitionSet before, final DefinitionSet after) {
            return ImpactApi.testSqlDefinitionSetImpact_NEW(after);
         }
      }

      /**
       * Script check, then cache settings. Its signature covers more than the data type: public
       * constants, public exceptions and public user types all count.
       */
      private static class SQLScriptProcedureResource extends ResourceValidator<SQLScriptProcedure> {

         private static final ResourceValidator INSTANCE = new SQLScriptProcedureResource();

         private SQLScriptProcedureResource() {
         }

         @Override
         protected Boolean validate(final SQLScriptProcedure before, final SQLScriptProcedure after) {
            Boolean result = ImpactApi.testScriptImpact_NEW(after);
            if (result != null) {
               return result;
            }

            result = ResourceCapabilityValidators.CacheableResource.validateCacheableResource(before, after);
            return result;
         }

         @Override
         protected boolean signatureChanged(final SQLScriptProcedure before, final SQLScriptProcedure after) {
            // The procedure data type is compared first; any difference ends the comparison at
            // once.
            if (!DataTypeComparator.exactlyEquals(before.getProcDataType(), after.getProcDataType())) {
               return true;
            }

            if (!ComparisonPrimitives.nullEquals(
                  before.getDecodedPublicConstants(),
                  after.getDecodedPublicConstants())) {
               return true;
            }

            // The exception arrays are compared as sets, so order and repeats do not matter: [A,B]
            // and [B,A] are equal.
            if (!ComparisonPrimitives.nullEquals(
                  ArrayPrimitives.asSet(before.getPublicExceptions()),
                  ArrayPrimitives.asSet(after.getPublicExceptions()))) {
               return true;
            }

            if (!ComparisonPrimitives.nullEquals(
                  before.getDecodedPublicUserTypes(),
                  after.getDecodedPublicUserTypes())) {
               return true;
            }

            return false;
         }
      }

      /**
       * The fullest table check: SQL table test, cache settings, indexes, foreign keys and child
       * triggers, in that order, stopping at the first non-null result.
       */
      private static class SQLTableResource extends ResourceValidator<SQLTable> {

         private static final ResourceValidator INSTANCE = new SQLTableResource();

         private SQLTableResource() {
         }

         @Override
         protected Boolean validate(final SQLTable before, final SQLTable after) {
            Boolean result = ImpactApi.testSQLTableImpact_NEW(after);
            if (result != null) {
               return result;
            }

            result = ResourceCapabilityValidators.CacheableResource.validateCacheableResource(before, after);
            if (result != null) {
               return result;
            }

            result = ResourceCapabilityValidators.IndexAcceptingResource.validateIndexes(after);
            if (result != null) {
               return result;
            }

            result = ResourceCapabilityValidators.ForeignKeyAcceptingResource.validateForeignKeys(after);
            if (result != null) {
               return result;
            }

            result = ImpactApi.testChildTrigger_NEW(after);
            if (result != null) {
               return result;
            }

            // Every earlier check returned null or it would have returned already, so this returns
            // the trigger result, which is null here.
            return result;
         }

         @Override
         protected boolean signatureChanged(final SQLTable before, final SQLTable after) {
            return !DataTypeComparator.exactlyEquals(before.getTableDataType(),
                  after.getTableDataType());
         }
      }

      /**
       * Transform check, then cache settings; the procedure data type is the signature.
       */
      private static class TransformProcedureResource extends ResourceValidator<TransformProcedure> {

         private static final ResourceValidator INSTANCE = new TransformProcedureResource();

         private TransformProcedureResource() {
         }

         @Override
         protected Boolean validate(final TransformProcedure before, final TransformProcedure after) {
            Boolean result = ImpactApi.testTransformImpact_NEW(after);
            if (result != null) {
               return result;
            }

            result = ResourceCapabilityValidators.CacheableResource.validateCacheableResource(before, after);
            return result;
         }

         @Override
         protected boolean signatureChanged(final TransformProcedure before, final TransformProcedure after) {
            return !DataTypeComparator.exactlyEquals(before.getProcDataType(), after.getProcDataType());
         }
      }

      /**
       * Triggers are validated through ImpactApi only and keep the default, path-only interface
       * comparison.
       */
      private static class TriggerResource extends ResourceValidator<Trigger> {

         private static final ResourceValidator INSTANCE = new TriggerResource();

         private TriggerResource() {
         }

         @Override
         protected Boolean validate(final Trigger before, final Trigger after) {
            return ImpactApi.testTriggerImpact_NEW(after);
         }
      }

      /**
       * WSDL definition sets rely on ImpactApi for validation and on the base class for signature
       * changes.
       */
      private static class WSDLDefinitionSetResource extends DefinitionSetResource<DefinitionSet> {

         private static final ResourceValidator INSTANCE = new WSDLDefinitionSetResource();

         private WSDLDefinitionSetResource() {
         }

         @Override
         protected Boolean validate(final DefinitionSet before, final DefinitionSet after) {
            return ImpactApi.testWsdlDefinitionSetImpact_NEW(after);
         }
      }

      /**
       * Web service implementations are validated through ImpactApi only.
       */
      private static class WsImplementationResource extends ResourceValidator<WsImplementation> {

         private static final ResourceValidator INSTANCE = new WsImplementationResource();

         private WsImplementationResource() {
         }

         @Override
         protected Boolean validate(final WsImplementation before, final WsImplementation after) {
            return ImpactApi.testImplementationImpact_NEW(after);
         }
      }

      /**
       * Web service ports are validated through ImpactApi only.
       */
      private static class WsPortResource extends ResourceValidator<WsPort> {

         private static final ResourceValidator INSTANCE = new WsPortResource();

         private WsPortResource() {
         }

         @Override
         protected Boolean validate(final WsPort before, final WsPort after) {
            return ImpactApi.testPortImpact_NEW(after);
         }
      }

      /**
       * Gives no verdict, so only stale impact is cleared for web services.
       */
      private static class WsServiceResource extends ResourceValidator<WsService> {

         private static final ResourceValidator INSTANCE = new WsServiceResource();

         private WsServiceResource() {
         }

         @Override
         protected Boolean validate(final WsService before, final WsService after) {
            return null;
         }
      }

      /**
       * XML schema definition sets rely on ImpactApi for validation and on the base class for
       * signature changes.
       */
      private static class XmlSchemaDefinitionSetResource extends DefinitionSetResource<DefinitionSet> {

         private static final ResourceValidator INSTANCE = new XmlSchemaDefinitionSetResource();

         private XmlSchemaDefinitionSetResource() {
         }

         @Override
         protected Boolean validate(final DefinitionSet before, final DefinitionSet after) {
            return ImpactApi.testXmlSchemaDefinitionSetImpact_NEW(after);
         }
      }

      /**
       * XQuery script check, then cache settings; the procedure data type is the signature.
       */
      private static class XQueryScriptProcedureResource extends ResourceValidator<XQueryScriptProcedure> {

         private static final ResourceValidator INSTANCE = new XQueryScriptProcedureResource();

         private XQueryScriptProcedureResource() {
         }

         @Override
         protected Boolean validate(final XQueryScriptProcedure before, final XQueryScriptProcedure after) {
            Boolean result = ImpactApi.testXQueryImpact_NEW(after);
            if (result != null) {
               return result;
            }

            result = ResourceCapabilityValidators.CacheableResource.validateCacheableResource(before, after);
            return result;
         }

         @Override
         protected boolean signatureChanged(final XQueryScriptProcedure before, final XQueryScriptProcedure after) {
            return !DataTypeComparator.exactlyEquals(before.getProcDataType(), after.getProcDataType());
         }
      }

      /**
       * XSLT script check, then cache settings; the procedure data type is the signature.
       */
      private static class XSLTScriptProcedureResource extends ResourceValidator<XSLTScriptProcedure> {

         private static final ResourceValidator INSTANCE = new XSLTScriptProcedureResource();

         private XSLTScriptProcedureResource() {
         }

         @Override
         protected Boolean validate(final XSLTScriptProcedure before, final XSLTScriptProcedure after) {
            Boolean result = ImpactApi.testXSLTImpact_NEW(after);
            if (result != null) {
               return result;
            }

            result = ResourceCapabilityValidators.CacheableResource.validateCacheableResource(before, after);
            return result;
         }

         @Override
         protected boolean signatureChanged(final XSLTScriptProcedure before, final XSLTScriptProcedure after) {
            return !DataTypeComparator.exactlyEquals(before.getProcDataType(), after.getProcDataType());
         }
      }

      /**
       * Operation check, then cache settings; the procedure data type is the signature.
       */
      private static class WsOperationResource extends ResourceValidator<WsOperation> {

         private static final ResourceValidator INSTANCE = new WsOperationResource();

         private WsOperationResource() {
         }

         @Override
         protected Boolean validate(final WsOperation before, final WsOperation after) {
            Boolean result = ImpactApi.testOperationImpact_NEW(after);
            if (result != null) {
               return result;
            }

            result = ResourceCapabilityValidators.CacheableResource.validateCacheableResource(before, after);
            return result;
         }

         @Override
         protected boolean signatureChanged(final WsOperation before, final WsOperation after) {
            return !DataTypeComparator.exactlyEquals(before.getProcDataType(), after.getProcDataType());
         }
      }
   }

   /**
    * Checks shared by several resource kinds: cache configuration, indexes and foreign keys. Each
    * returns null when it finds nothing to report, so the calling validator continues its chain.
    */
   private static class ResourceCapabilityValidators {

      /**
       * Cache checks for any resource that can be cached, used by table, procedure and operation
       * validators.
       */
      private static class CacheableResource {

         /**
          * The FIRST refresh callback is checked before the SECOND, and SECOND only runs when
          * FIRST gives no verdict. validateBuckets runs last and its result is returned.
          */
         private static Boolean validateCacheableResource(final Resource before, final Resource after) {
            Boolean result = null;

            result = handleRefreshCallback(before, after, CacheConstants.CallbackKind.FIRST);
            if (result != null) {
               return result;
            }

            result = handleRefreshCallback(before, after, CacheConstants.CallbackKind.SECOND);
            if (result != null) {
               return result;
            }

            // Reached only when neither refresh callback gave a verdict; its result, possibly
            // null, is the final answer.
            result = validateBuckets(before, after);

            return result;
         }

         /**
          * Checks one refresh callback; returns null when caching is off. determineOperationKind
          * classifies how the callback string changed. On C or U the new path is parsed,
          * registered as a dependency and validated; on D the missing callback is validated. When
          * nothing changed, a present callback is still validated and an absent one goes to the
          * missing-callback check.
          */
         private static Boolean handleRefreshCallback(final Resource before,
               final Resource after, final CacheConstants.CallbackKind callbackKind) {

            // Read before any dependency registration so the unchanged branch can tell whether
            // doAnalyzeImpact cleared the dependencies.
            final boolean recomputeDependencies = Util.recomputeDependencies(after);

            if (!CacheApi.isCacheEnabled(after)) {
               return null;
            }

            // With no before version the before callback is treated as absent.
            final String beforeRefreshCallback = before == null ?
                  null :
                  callbackKind == CacheConstants.CallbackKind.FIRST ?
                        CacheApi.MetaData.getFirstRefreshCallback(before) :
                        CacheApi.MetaData.getSecondRefreshCallback(before);

            final String afterRefreshCallback = callbackKind == CacheConstants.CallbackKind.FIRST ?
                  CacheApi.MetaData.getFirstRefreshCallback(after) :
                  CacheApi.MetaData.getSecondRefreshCallback(after);

            final OperationKind refreshCallbackOperationKind = determineOperationKind(beforeRefreshCallback,
                  afterRefreshCallback);

            if (refreshCallbackOperationKind != null) {
               switch (refreshCallbackOperationKind) {
                  case C:
                  case U:
                     final Pair<Path, Boolean> outcome = Util.validatePath(CacheApi.MetaData.getCallbackLabel(
                           after, callbackKind), afterRefreshCallback, after);
                     final Path refreshCallbackPath = outcome.getLeft();
                     // An unparsable path was already recorded as impact by validatePath; FALSE is
                     // returned here and ends the cache checks.
                     if (refreshCallbackPath == null) {
                        return false;
                     }

                     // A new or changed callback is always registered, since it was not among the
                     // resource's recorded dependencies.
                     registerRefreshCallbackDependency(after, refreshCallbackPath);

                     return validateRefreshCallback(after, callbackKind, refreshCallbackPath);
                  case D:
                     return validateMissingRefreshCallback(after, callbackKind);
                  default:
                     throw new IllegalStateException("Unexpected operation kind: " + refreshCallbackOperationKind);
               }
            } else {
               // The callback is unchanged but still set, so its target is checked again in case
               // the target itself changed.
               if (afterRefreshCallback != null) {
                  final Pair<Path, Boolean> outcome = Util.validatePath(CacheApi.MetaData.getCallbackLabel(
                        after, callbackKind), afterRefreshCallback, after);
                  final Path refreshCallbackPath = outcome.getLeft();
                  if (refreshCallbackPath == null) {
                     return false;
                  }

                  // An unchanged callback is registered again only when doAnalyzeImpact removed
                  // the dependencies; otherwise the existing dependency is kept and adding it
                  // would duplicate it.
                  if (recomputeDependencies) {
                     registerRefreshCallbackDependency(after, refreshCallbackPath);
                  }

                  return validateRefreshCallback(after, callbackKind, refreshCallbackPath);
               }

               // No callback before or after; CacheApi decides whether having none is itself a
               // problem for this callback kind.
               return validateMissingRefreshCallback(after, callbackKind);
            }
         }

         private static void registerRefreshCallbackDependency(final Resource resource,
               final Path refreshCallback) {
            // The callback target is recorded as a dependency of kind 3, so changes to it reach
            // this resource through getDependents.
            resource.addDependency(new Dependency((short) 3, refreshCallback));
         }

         private static Boolean validateRefreshCallback(final Resource resource,
               final CacheConstants.CallbackKind callbackKind, final Path refreshCallbackPath) {
            // A non-null message means the callback is invalid; the resource gets level 32.
            // setImpact returns FALSE when the same level and message are already set, so an
            // unchanged error does not count as a new change.
            final String message = CacheApi.Validation.validateRefreshCallback(callbackKind, refreshCallbackPath, 5, resource);
            if (message != null) {
               return Util.setImpact(32, message, resource);
            }

            return null;
         }

         private static Boolean validateMissingRefreshCallback(final Resource resource,
               final CacheConstants.CallbackKind callbackKind) {
            // Same reporting as validateRefreshCallback, with CacheApi deciding whether the absent
            // callback is an error.
            final String message = CacheApi.Validation.validateMissingRefreshCallback(callbackKind, resource);
            if (message != null) {
               return Util.setImpact(32, message, resource);
            }

            return null;
         }

         /**
          * Checks for storage bucket clashes between cache-enabled resources in OTPS mode. It only
          * runs when the after resource's storage targets are non-empty and differ from the before
          * ones. Other OTPS resources with the same storage source, or any of them when after has
          * none, are compared by target value; the first shared bucket links both resources as
          * mutual dependencies and sets level 64 on after.
          */
         private static Boolean validateBuckets(final Resource before, final Resource after) {
            if (after == null || !CacheApi.isCacheEnabled(after) || !CacheApi.isInOTPSMode(after)) {
               return null;
            }

            Map<String, String> beforeTargetMap = null;

            if (before != null) {
               beforeTargetMap = CacheApi.getStorageTargets(before);
            }

            // A missing before version or missing targets become an empty map, so any non-empty
            // after targets count as changed.
            if (beforeTargetMap == null) {
               beforeTargetMap = Collections.emptyMap();
            }

            final Map<String, String> afterTargetMap = CacheApi.getStorageTargets(after);

            if (afterTargetMap == null || afterTargetMap.isEmpty()) {
               return null;
            }

            // Unchanged targets are not rechecked. Example: {a: B1} before and after returns null
            // here even if another resource also uses B1.
            if (beforeTargetMap.equals(afterTargetMap)) {
               return null;
            }

            final String afterDSStoragePath = CacheApi.getStorageSource(after);
            // Candidates are the ids the connection returns for type 2 and the cacheConfigured
            // attribute.
            final List<Integer> tables = after.getConnection().getResourceIdsByAttribute((short) 2,
                  "cacheConfigured");

            for (final Integer integer : tables) {
               final int metaId = integer;
               // The resource itself is skipped so it cannot clash with its own buckets.
               if (metaId != after.getId()) {
                  final Resource otherResource = after.getConnection().getResource(metaId);
                  if (CacheApi.isInOTPSMode(otherResource)) {
                     // If storage sources match or the changed resource has no storage source.
                     if (afterDSStoragePath == null ||
                           afterDSStoragePath.equals(CacheApi.getStorageSource(otherResource))) {
                        // storage configurations of other OTPS.
                        final Map<String, String> otherTargetMap = CacheApi.getStorageTargets(otherResource);

                        if (otherTargetMap == null || otherTargetMap.isEmpty()) {
                           continue;
                        }

                        // Check whether storage configuration matches with existing OTPS.
                        final Collection<String> otherBuckets = CacheApi.getStorageTargets(otherResource).values();

                        for (final String otherBucket : otherBuckets) {
                           // Only bucket values are compared; keys are ignored. Example: after {a:
                           // B1} and other {x: B1} clash on B1.
                           if (afterTargetMap.containsValue(otherBucket)) {
                              // Both directions are recorded so a later change to either resource
                              // rechecks the other.
                              after.addDependency(Dependency.create(otherResource));
                              otherResource.addDependency(Dependency.create(after));
                              return Util.setImpact(64, ApiResources.getBundleMessage(
                                    4901630,
                                    new Object[] {otherBucket, after.getPath().toString(),
                                          otherResource.getPath().toString()}), after);
                           }
                        }
                     }
                  }
               }
            }
            return null;
         }


      }

      /**
       * Index checks for SQL tables; the first bad index decides the result.
       */
      private static class IndexAcceptingResource {

         /**
          * Every index must have at least one column and every column it names must exist in the
          * table. A zero-column index is reported with an empty column name; a missing column is
          * reported by name. The result comes from ImpactApi.impactError with level 64.
          */
         private static Boolean validateIndexes(final Table table) {
            Index indx = null;
            final Iterator<String> it = table.getIndexNames();
            // A null iterator means the table has no indexes to check.
            if (it != null)
               while (it.hasNext()) {
                  indx = table.getIndex(it.next());
                  // A name that no longer resolves to an index is skipped.
                  if (indx != null) {
                     final int nIndxCol = indx.getNumColumns();
                     if (nIndxCol == 0) {
                        final String message = ApiResources.getBundleMessage(9901125,
                              new Object[] {indx.getName(), table.getPath(), ""});
                        return ImpactApi.impactError(table, 64, message);
                     }
                     for (int i = 0; i < nIndxCol; i++) {
                        final String indxColName = indx.getColumnName(i);
                        if (table.getColumn(indxColName) == null) {
                           final String message = ApiResources.getBundleMessage(9901125,
                                 new Object[] {indx.getName(), table.getPath(), indxColName});
                           return ImpactApi.impactError(table, 64, message);
                        }
                     }
                  }
               }
            return null;
         }
      }

      private static class ForeignKeyAcceptingResource {

         /**
          * Checks every foreign key of the table and sets one impact message at level 64 when any
          * check fails. The loop keeps going after a failure, so the dependency on each named
          * primary key table is still registered when dependencies are being rebuilt.
          */
         private static Boolean validateForeignKeys(final Table table) {
            final RepositoryConnection repoConn = table.getConnection();

            final boolean recomputeDependencies = Util.recomputeDependencies(table);

            String message = null;

            // check all the foreign keys.
            for (final Iterator<String> fkIt = table.getForeignKeyNames(); fkIt.hasNext(); ) {
               final ForeignKey fk = table.getForeignKey(fkIt.next());

               // Check FK primary key table name
               final String pkTableName = fk.getPrimaryKeyTableName();
               // An empty target table name is reported and the key is skipped; this assignment is
               // not guarded, so it replaces any earlier message.
               if (StringPrimitives.isNullOrEmpty(pkTableName)) {
                  message = ApiResources.getBundleMessage(
                        9906401,
                        new Object[] {table.getPath(), fk.getName()});
                  continue;
               }

               // Find the primary key table
               final Path pkTableNamePath = new Path(pkTableName);

               // The dependency is added only when doAnalyzeImpact cleared the old ones, so it is
               // recorded once per rebuild.
               if (recomputeDependencies) {
                  table.addDependency(new Dependency((short) 2, pkTableNamePath));
               }

               final Table pkTable = (Table) repoConn.getResource(pkTableNamePath, (short) 2);
               // A missing table sets the message only if none is set yet. Since message is then
               // non-null, the message == null guards below keep pkTable from being dereferenced
               // while it is null.
               if (pkTable == null) {
                  if (message == null) {
                     message = ApiResources.getBundleMessage(
                           9906402,
                           new Object[] {table.getPath(), fk.getName(), pkTableName});
                  }
               }

               // check foreign key primary key uses one of the primary keys of primary key table.
               final String pkName = fk.getPrimaryKeyName();
               if (pkName != null) {
                  Index pk = null;

                  if (message == null) {
                     // The named primary key must exist on the target table and have index type 5.
                     pk = pkTable.getIndex(pkName);
                     if (pk == null
                           || pk.getIndexType() != 5) {
                        message = ApiResources.getBundleMessage(
                              9906404,
                              new Object[] {table.getPath(), fk.getName(),
                                    pkTableName, pkName});
                     }
                  }
               }

               // verify each foreign key column maps to a comparable primary key column.
               if (message == null) {
                  // Columns are paired by position: a key from (a,b) to (x,y) checks a against x
                  // and b against y. The first bad pair sets the message and stops this key's
                  // checks.
                  for (int i = 0; i < fk.getNumColumns(); i++) {
                     final String fkColName = fk.getForeignKeyColumnName(i);
                     final String pkColName = fk.getPrimaryKeyColumnName(i);
                     if (fkColName == null || pkColName == null) {
                        message = ApiResources.getBundleMessage(
                              9906405,
                              new Object[] {table.getPath(), fk.getName(),
                                    i});
                        break;
                     }

                     final Column fkCol = table.getColumn(fkColName);
                     if (fkCol == null) {
                        message = ApiResources.getBundleMessage(
                              9906406,
                              new Object[] {table.getPath(), fk.getName(),
                                    fkColName});
                        break;
                     }

                     final Column pkCol = pkTable.getColumn(pkColName);
                     if (pkCol == null) {
                        message = ApiResources.getBundleMessage(
                              9906407,
                              new Object[] {table.getPath(), fk.getName(),
                                    pkColName, pkName});
                        break;
                     }

                     final DataType fkType = fkCol.getDataType();
                     final DataType pkType = pkCol.getDataType();

                     // Paired columns must have data types comparable with equality according to
                     // DataTypeComparator.
                     if (!DataTypeComparator.isComparableToWithEquals(fkType, pkType)) {
                        message = ApiResources.getBundleMessage(
                              9906408,
                              new Object[] {table.getPath(), fk.getName(),
                                    fkColName, pkColName, i});
                        break;
                     }
                  }
               }
            }

            // setImpact returns false when the same message is already set, so an unchanged
            // foreign key error is not reported as a change.
            if (message != null) {
               return Util.setImpact(64, message, table);
            }

            // Null lets the calling validator continue and, if nothing else reports, lets
            // doAnalyzeImpact clear a stale foreign key error.
            return null;
         }
      }
   }

   /**
    * Helpers for reading and writing a resource's impact level and message and for deciding when
    * dependencies must be rebuilt.
    */
   public static class Util {

      /**
       * Dependencies are rebuilt when the resource was edited or currently carries impact, since
       * either can leave its recorded dependencies out of date.
       */
      public static boolean recomputeDependencies(final Resource resource) {
         return resource.isDirty() || isImpacted(resource);
      }

      private static void resetDependencies(final Resource resource) {
         resource.removeDependencies();
      }

      private static boolean isImpacted(final Resource resource) {
         // Either a non-zero level or any message counts as impacted.
         return resource.getImpactLevel() != 0 || resource.getImpactMessage() != null;
      }

      /**
       * Stores the level and message and reports whether anything changed. Example: level 64 with
       * the same message already set returns false and stores nothing; moving from 32 to 64 stores
       * both and returns true, which makes the resource's dependents get rechecked.
       */
      private static boolean setImpact(final int level, final String message,
            final Resource resource) {
         if (resource.getImpactLevel() == level &&
               ComparisonPrimitives.nullEquals(resource.getImpactMessage(), message)) {
            return false;
         }

         resource.setImpactLevel(level);
         resource.setImpactMessage(message);

         return true;
      }

      private static void resetImpact(final Resource resource) {
         resource.setImpactLevel(0);
         resource.setImpactMessage(null);
      }

      /**
       * Parses a path string and records an impact of level 32 when parsing fails. The level and
       * message are stored first, so the setImpact call that follows compares equal and returns
       * false; a failure therefore yields (null, false) and a success yields (path, null).
       */
      private static Pair<Path, Boolean> validatePath(final String label, final String pathString,
            final Resource resource) {
         Path path = null;
         try {
            path = new Path(pathString);
         } catch (final Exception e) {
            resource.setImpactLevel(32);
            resource.setImpactMessage("Invalid " + label + " path " + pathString + ". Cause: " + FormatPrimitives.LS + e);

            final boolean impactSet = setImpact(32,
                  "Invalid " + label + " path " + pathString + ". Cause: " + FormatPrimitives.LS + e, resource);

            return new Pair<>(null, impactSet);
         }

         return new Pair<>(path, null);
      }

      /**
       * Parses the string into a Path, returning null instead of throwing when it cannot be
       * parsed.
       */
      private static Path buildPath(final String path) {
         try {
            return new Path(path);
         } catch (final Exception e) {
            return null;
         }
      }

      /**
       * Uses the after subtype, falling back to before; before must be non-null whenever after is
       * null.
       */
      private static short determineSubtype(final Resource before, final Resource after) {
         return after != null ? after.getSubType() : before.getSubType();
      }
      /**
       * Arguments come in after-then-before order, and the first non-null one is returned.
       */
      private static Resource coalesce(final Resource after, final Resource before) {
         return after != null ? after : before;
      }
   }
}
