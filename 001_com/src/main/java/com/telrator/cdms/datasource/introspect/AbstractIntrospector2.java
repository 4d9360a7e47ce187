package com.telrator.cdms.datasource.introspect;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceCodes;
import com.telrator.cdms.datasource.DataSourceConstants;
import com.telrator.cdms.datasource.introspect.resource.IntroField;
import com.telrator.cdms.datasource.introspect.resource.IntroResource;
import com.telrator.cdms.datasource.introspect.task.IntrospectableResourceIdPriorityQueue;
import com.telrator.cdms.datasource.metainfo.Capabilities;
import com.telrator.cdms.datasource.metainfo.MetaInfoConstants;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.api.AttributeDef;
import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.AttributeEditorHint;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.LinkableResourceId;
import com.telrator.common.repository.MetadataConstants;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.PathTypeSubtype;
import com.telrator.common.repository.TypeSubtypePair;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.services.security.SecurityContext;
import com.telrator.common.thread.ThreadPool;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.api.core.MessageSeverity;
import com.telrator.server.request.ServerProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * AbstractIntrospector2 provides a basic function set for introspectors including functions for fetching introspectables
 * as well as support for the capabilities data source meta information.
 */
public abstract class AbstractIntrospector2
    implements Introspector2, DataSourceConstants, DataSourceCodes, MetadataConstants, MetaInfoConstants {

    protected static final Logger       logger = Logger.getLogger(AbstractIntrospector2.class);

    /**
     * Data source and capabilities are held per thread, so each pool thread must call
     * setDataSource before doing work. getIntrospectableResourceIds does this in every job it
     * submits.
     */
    protected ThreadLocal<DataSource>   dataSourceTlv = new ThreadLocal<DataSource>();      // data source
    protected ThreadLocal<Capabilities> capabilitiesTlv = new ThreadLocal<Capabilities>();

    /**
     * Counts operations that are waiting or running. incrementWaitingOrRunning raises it and
     * cleanupCancelOperation lowers it. cancelIntrospection only takes effect while it is
     * positive.
     */
    private AtomicInteger waitingOrRunning = new AtomicInteger();
    /**
     * Volatile so that a cancel set on one thread is seen by worker threads calling
     * verifyNotCancelled.
     */
    protected volatile boolean cancelled;

    protected AbstractIntrospector2() {}

    /** {@inheritDoc} */
    @Override
    public void setDataSource(DataSource dataSource) { dataSourceTlv.set(dataSource); }

    /** {@inheritDoc} */
    @Override
    public DataSource getDataSource() {
        return dataSourceTlv.get();
    }

    /**
     * Fetches meta information from the connected data source and saves it in a local cache.
     */
    protected Capabilities getCapabilities() {
        // Cached per thread: the first call on each thread fetches the meta info. A failed fetch
        // is not cached, so the next call tries again. With no data source set, this returns null.
        if(capabilitiesTlv.get() == null) {
            final DataSource dataSource = getDataSource();
            if(dataSource != null) {
                try {
                    capabilitiesTlv.set(dataSource.getMetaInfo(null));
                } catch (Throwable ex) {
                    final String message = "Unable to load capabilities for data source '" + dataSource.getPath() + "'.";
                    logger.log(message, ex);
                    // Any Throwable, errors included, is logged and then rethrown unchecked.
                    throw new CompositeRuntimeException(ex);
                }
            }
        }
        return capabilitiesTlv.get();
    }

    /**
     * This method either returns a null or the string value of the capability requested.  This is not the default string value
     * but the string value contained in the result returned by getMetaInfo.
     */
    protected String getStringCapability(String op){
        Capabilities capabilities = getCapabilities();
        // With no data source there are no capabilities, so this returns null rather than failing.
        if(capabilities == null)
            return null;
        return capabilities.getString(op);
    }

    /**
     * This method either returns a false or the boolean value of the capability requested.  This is not the default boolean value
     * but the boolean value contained in the result returned by getMetaInfo.
     */
    protected boolean getBooleanCapability(String op){
        Capabilities capabilities = getCapabilities();
        if(capabilities == null)
            return false;
        return capabilities.getBoolean(op);
    }

    /**
     * This method either returns a 0 or the integer value of the capability requested.  This is not the default integer value
     * but the integer value contained in the result returned by getMetaInfo.
     */
    protected int getIntegerCapability(String op){
        Capabilities capabilities = getCapabilities();
        if(capabilities == null)
            return 0;
        return capabilities.getInteger(op);
    }

    /**
     * Version checking for Introspector2 rather than using meta info static version.
     */
    @Override
    public boolean useIntrospector1() {
       // Reports false when no data source is set, so Introspector2 is used.
       return getBooleanCapability("introspect.use_introspector_1");
    }

    /**  Returns a list of all the attributes, by metadata type and subtype, that the introspector
     * will work with.
     * The default implementation inserts the autoAddChildren attribute into container and data source.
     * Override in sub-classes to add more attributes if needed.
     *
     * @return a map of type/subtype pairs to attribute def lists
     */
    @Override
    public Map<TypeSubtypePair, AttributeDefList> getIntrospectionAttributeDefs() {
        final Map<TypeSubtypePair,AttributeDefList> defs = new HashMap<>();

        // add the details for all container reintrospect options
        TypeSubtypePair type = new TypeSubtypePair((short)1, (short)0);
        // Enabled by default. A separate def object is built for data sources below, so the two
        // types never share one.
        AttributeDef def = createAttributeDef("autoAddChildren",
                                              "Detect New Resources During Re-Introspection",
                                              Boolean.TRUE,
                                              1,
                                              AttributeEditorHint.CHECK);
        def.setDefaultValue(Boolean.TRUE);
        addDefToMap(defs, type, def);

        // add the details for all data source reintrospect options
        type = new TypeSubtypePair((short)8, (short)0);
        def = createAttributeDef("autoAddChildren",
                                 "Detect New Resources During Re-Introspection",
                                 Boolean.TRUE,
                                 1,
                                 AttributeEditorHint.CHECK);
        def.setDefaultValue(Boolean.TRUE);
        addDefToMap(defs, type, def);

        return defs;
    }

    /**
     * Constructs an AttributeDef for the given name, dialog name, required, and type.
     *
     * @param name - a pointer to a String representing the name of the attribute to be used to access the value.
     * @param displayName - a pointer to a String representing the dialog name for the attribute.
     * @param required - a pointer to a Boolean indicating whether attribute value is required.
     * @param type - an int representing the type of the attribute.
     * @return a pointer to a AttributeDef that represents the AttributeDef.
     */
    protected AttributeDef createAttributeDef(String name, String displayName, Boolean required,
                                              int type, AttributeEditorHint editorHint) {
        // The 2 and null are fixed for every def built here. Only name, type, display name,
        // required flag and editor hint vary.
        AttributeDef def = new AttributeDef(name, type, 2, null);
        def.setDisplayName(displayName);
        def.setRequired(required);
        def.setEditorHint(editorHint);

        return def;
    }

    /**
     * Constructs an AttributeDef for the given name, required, and type.
     *
     * @param name - a pointer to a String representing the name of the attribute to be used to access the value.
     * @param required - a pointer to a Boolean indicating whether attribute value is required.
     * @param type - an int representing the type of the attribute.
     */
    protected AttributeDef createAttributeDef(String name, Boolean required, int type, AttributeEditorHint editorHint) {
        // Same as the overload above, except that no display name is set.
        AttributeDef def = new AttributeDef(name, type, 2, null);
        def.setRequired(required);
        def.setEditorHint(editorHint);

        return def;
    }

    /**
     * Add the AttributeDef to the end of the array list of defs for the given type.
     *
     * @param map - a pointer to a Map of object types to attribute def lists.
     * @param type - a TypeSubtypePair representing the object type to get the attribute def list for.
     * @param def - a pointer to an AttributeDef to add to the list.
     */
    protected void addDefToMap(Map<TypeSubtypePair,AttributeDefList> map, TypeSubtypePair type,
                               AttributeDef def) {
        // Lists are created on first use, and defs keep the order they were added in. No duplicate
        // check is made here.
        AttributeDefList list = map.get(type);
        if(list == null) {
            list = new AttributeDefList();
            map.put(type, list);
        }

        list.add(def);
    }

    /**
     * Adds a copy of the given attribute def for the type that is hidden from the dialog and not required.
     */
    protected void hideDefForType(Map<TypeSubtypePair,AttributeDefList> defs, TypeSubtypePair type
                                  , AttributeDef def) {
        // The hidden def is a new object built from def, so the visibility and required changes
        // below leave the passed-in def untouched.
        AttributeDef columnDef = new AttributeDef(def);
        columnDef.setVisible(false);
        columnDef.setRequired(false);
        addDefToMap(defs, type, columnDef);
    }

    /**
     * Get the annotation for the resource to be added. Default implementation returns null.
     *
     * @param parentId A path representing a resource parent id.
     */
    @Override
    public String getIntrospectableResourceAnnotation(Path parentId, short childSubtype){
        return null;
    }

    /** {@inheritDoc}
     * For the recurse case, this implementation make a best effort to fetch all introspectable
     * resources (i.e. recursive) from the parent ID. It will make concurrent requests according
     * to the value of getIntrospectionParallelismDegree(). The concurrent requests are formed
     * by calling getIntrospectableResourceChildIds for each queued parent, which queues further
     * children. This class launches its own thread pool to do the parallel work.
     */
    @Override
    public int getIntrospectableResourceIds(final LinkableResourceId dsResourceId, final boolean recurse,
                                            final IntrospectableResourceIdQueues introspectableResourceIds)
    throws Exception {
        // Shared by every worker job, hence atomic.
        final AtomicInteger totalCount = new AtomicInteger(0);
        final IntrospectableResourceIdPriorityQueue parentQueue = new IntrospectableResourceIdPriorityQueue();

        // Called outside the try, so if it throws (for example on cancellation),
        // cleanupAfterIntrospectables does not run.
        prepareForIntrospectables();
        try {

            // common case.
            if (!recurse) {
                 // Non-recursive: only the direct children of dsResourceId are fetched, on the
                 // caller's thread. Anything they queue in parentQueue is discarded.
                 verifyNotCancelled();
                 totalCount.addAndGet(getIntrospectableResourceChildIds(dsResourceId, introspectableResourceIds, parentQueue));
                 return totalCount.get();
            }

            // Priority grows with path depth, so a 3-part path gets 30. DONE later uses
            // Integer.MAX_VALUE, which places it after any real parent.
            parentQueue.add(dsResourceId, dsResourceId.getPath().getNumParts() * 10);

            //Save security context to be able to set them for jobs submitted in the pool
            final SecurityContext userContext =
                 IdentityService.Provider.getInstance().getCurrentContext();

            // Captured here because the data source is thread-local, and pool threads would
            // otherwise see none.
            final DataSource dataSource = getDataSource();
            final int parallelismDegree = getIntrospectionParallelismDegree();

            if (logger.isDebug()) {
                logger.debug("");
                logger.debug("Fetching introspectable children of: " + dsResourceId + " Recurse: " +
                         recurse + " Parallelism: " + parallelismDegree );
            }

            //Create a thread pool to submit jobs for introspection parallelism.
            final AtomicInteger submittedJobs = new AtomicInteger(0);
            // Sentinel compared by identity (!=), so a real resource with the same fields cannot
            // end the loop.
            final LinkableResourceId DONE = new LinkableResourceId(Path.ROOT, (short) 0,
                                             (short) 0, Path.ROOT, "DONE");

            // A new pool is created for each call and shut down in the finally below.
            ExecutorService executor = createExecutorServiceForResourceIds(parallelismDegree, "introspect-resourceids-" + dataSource.getId());
            try {
               // take() blocks. The loop ends only when DONE is taken. Every job decrements in its
               // finally, so even failed or cancelled jobs let the count reach zero and DONE be
               // added.
               LinkableResourceId id = parentQueue.take();
               while (id != DONE) {
                   final LinkableResourceId finalId = id;
                   // Incremented before submit so the count cannot reach zero while this job is
                   // still pending.
                   submittedJobs.incrementAndGet();

                   executor.submit(new Runnable() {
                       @Override
                       public void run() {
                           try {
                               // After a cancel, each remaining job throws here. The exception is
                               // not logged, but the job still decrements, so the loop still ends.
                               verifyNotCancelled();

                               //Set parent security context for this thread
                               IdentityService.Provider.getInstance().setContext(userContext);

                               // Pool threads start without the caller's data source. It must be
                               // set before fetching children, which may queue further parents.
                               setDataSource(dataSource);
                               totalCount.addAndGet(getIntrospectableResourceChildIds(finalId, introspectableResourceIds, parentQueue));
                           } catch(Throwable e) {
                               // Errors are logged and swallowed so one failing parent does not
                               // stop the walk. That parent's children are simply not counted.
                               if(!(e instanceof CancellationException))
                                   logger.log("Error during introspection of child resources for data source " + dsResourceId, e);
                           } finally {
                               // Cleared so the pooled thread does not carry this user's context
                               // into its next job.
                               IdentityService.Provider.getInstance().clearCurrentContext();

                               //Decrease submittedJobs and if no more jobs and parentQueue empty, add DONE record
                               //We need to use overloaded add(Object o, int priority) method so that DONE is at the end
                               //of the queue, and not blocked by any other Resource just added and waiting
                               //at the end of parentQueue
                               int numJobs = submittedJobs.decrementAndGet();
                               // peek() avoids blocking. The condition is checked again when the
                               // extra job runs, because the main loop may take a parent and count
                               // a new job in between.
                               if ( numJobs == 0 && parentQueue.peek() == null)
                                   executor.submit(new Runnable() {
                                       public void run() {
                                           // Adds DONE only if everything is still idle. Otherwise
                                           // a later finishing job repeats this check.
                                           if (submittedJobs.get() == 0 && parentQueue.size() == 0 )
                                               parentQueue.add(DONE, Integer.MAX_VALUE);
                                       }
                                   });
                           }
                       }
                   });

                   id = parentQueue.take();
                   // DONE may have been added while a taken parent was not yet counted. It is
                   // skipped while jobs are counted or parents remain; a later job adds it again.
                   while (id == DONE && (submittedJobs.get() > 0 || parentQueue.peek() != null))
                       id = parentQueue.take();
               }
            } finally {
                // shutdown() does not wait. When DONE was added, no counted job was still running.
                if (executor != null)
                    executor.shutdown();
            }

            if (logger.isDebug())
               logger.debug("Done finding introspectables for " + dsResourceId );

        } finally {
            // Runs even when the recursive walk or the single fetch throws.
            cleanupAfterIntrospectables();
        }
        // Sum of the counts returned by each getIntrospectableResourceChildIds call.
        return totalCount.get();
    }

    /**
     * Shared by all introspectors, so thread names stay unique across pools, e.g.
     * "introspect-resourceids-42-7" for data source id 42.
     */
    private static final AtomicInteger threadCounter = new AtomicInteger(0);
    private ExecutorService createExecutorServiceForResourceIds(int parallelismDegree, final String threadName){
        return Executors.newFixedThreadPool(parallelismDegree,
              new ThreadFactory(){
                  public Thread newThread(Runnable runnable) {
                         Thread t = new Thread(runnable);
                         // Workers run at the lowest thread priority.
                         t.setPriority(Thread.MIN_PRIORITY);
                         t.setName(threadName + "-" + threadCounter.incrementAndGet());
                         return t;
                  }
        });
    }

    /** {@inheritDoc}
     * This method is not implemented and always throws UnsupportedOperationException.
     */
    @Override
    public int getIntrospectableResourceFields(PathTypeSubtype resourceId, BlockingQueue<IntroField> fields) {
        // Always logs and throws. Subclasses that support fields override this.
        logger.log("Attempted to get introspectable resource fields from " + resourceId + ", but this feature isn't implemented yet" +
            " in " + this.getClass().getName());
        throw new UnsupportedOperationException("getIntrospectableResourceFields() is not implemented");
    }

    /**
     * This method is called just prior to introspection of the resources.
     */
    @Override
    public void prepareForIntrospection() throws Exception {
        verifyNotCancelled();
    }

    /** This method is called just after introspection of the resources. */
    @Override
    public void cleanupAfterIntrospection() throws Exception {
    }

    /**
     * This method is called just prior to fetching introspectables.
     */
    @Override
    public void prepareForIntrospectables() throws Exception {
        // Fails fast with CancellationException before any fetching starts.
        verifyNotCancelled();
    }

    /** This method is called just after fetching introspectables. */
    @Override
    public void cleanupAfterIntrospectables() throws Exception {
    }

    /**
     * Cleanup after cancellation. Resets the cancelled state and decrements the count of
     * waiting or running operations.
     */
    @Override
    public void cleanupCancelOperation() throws Exception {
        // Clears the flag for the next operation and balances incrementWaitingOrRunning.
        cancelled = false;
        waitingOrRunning.decrementAndGet();
    }

    /**Return the maxBatchSize from the capabilities table. */
    protected int getMaxBatchSizeCapability() {
        // Returns 0 when no capabilities are available.
        return getIntegerCapability("introspect.max_batch_size");
    }

    /**
     * This method returns the maximum number of tasks that can be in a single batch. This limit is
     * read from the data source meta information under the key <b>introspect.max_batch_size</b>.
     */
    @Override
    public int getMaxBatchSize() { return getMaxBatchSizeCapability(); }

    /**
     * This method introspects a single table or procedure.
     */
    @Override
    public void introspectResource(@NotNull IntroResource resource, @NotNull List<MessageEntry> messages) throws Exception {
        // The default always throws after the cancel check. introspectResourcesNoBatch records
        // that exception per resource in exceptionsById.
        verifyNotCancelled();
        // Guarded so the log message can still be built when null is passed.
        final PathTypeSubtype resourceId = resource == null ? null : resource.getResourceId();
        logger.log("Attempted to introspect " + resourceId + ", but this feature isn't implemented yet" +
            " in " + this.getClass().getName());
        throw new UnsupportedOperationException(this.getClass().getName() +
                                                "introspectResource() NOT IMPLEMENTED.");
   }

   /**
    * Implements various resource introspection interfaces. This is not the same routine as
    * introspectResource or the other introspect* interfaces which are called from this method.
    *
    * @param parentPath the path of the parent of the children being introspected
    * @param childType the type of children being introspected
    * @param childSubtype the subtype of children being introspected
    * @param resourcesById the children used to introspect. The exact type is indicated by childType and childSubtype.
    */
   @Override
   public void introspectResources(@Nullable Path parentPath, short childType, short childSubtype,
                                   @NotNull Map<PathTypeSubtype, IntroResource> resourcesById,
                                   @NotNull Map<PathTypeSubtype, List<MessageEntry>> messagesByResourceId,
                                   @NotNull Map<PathTypeSubtype, Throwable> exceptionsById
                                   ) throws Exception {
      // The early return also keeps the default branch's sample lookup,
      // keySet().iterator().next(), from failing on an empty map.
      if (resourcesById.isEmpty()) {
         return;
      }

      if (logger.isDebug()) {
         logger.debug("Introspecting " + resourcesById.size() + " resources (" +
                      ConvertApi.convertMetadataOrInternalTypeToTypeString(childType) + "/" +
                      ConvertApi.convertMetadataSubtypeToSubtypeString(childSubtype) + ") in " +
                      parentPath);
      }

      // dispatch to the type-specific introspect* method
      switch(childType) {
      // Each case passes the same arguments through. Any other type code throws below.
      case 1:
         introspectContainers(parentPath, childSubtype, resourcesById, messagesByResourceId, exceptionsById);
         break;
      case 2:
         introspectTables(parentPath, childSubtype, resourcesById, messagesByResourceId, exceptionsById);
         break;
      case 3:
         introspectProcedures(parentPath, childSubtype, resourcesById, messagesByResourceId, exceptionsById);
         break;
      case 4:
         introspectTrees(parentPath, childSubtype, resourcesById, messagesByResourceId, exceptionsById);
         break;
      case 8:
         introspectDataSources(parentPath, childSubtype, resourcesById, messagesByResourceId, exceptionsById);
         break;
      case 10:
         introspectDefinitionSet(parentPath, childSubtype, resourcesById, messagesByResourceId, exceptionsById);
         break;
      case 12:
         introspectTriggers(parentPath, childSubtype, resourcesById, messagesByResourceId, exceptionsById);
         break;
      default:
         throw new UnsupportedOperationException("Introspecting resources of type '" +
                  ConvertApi.convertMetadataOrInternalTypeToTypeString(childType) + "' " +
                  "and subtype '" + ConvertApi.convertMetadataSubtypeToSubtypeString(childSubtype) + "' " +
                  "using '" + this.getClass().getName() + "' is not supported." +
                  " Sample Resource: " + resourcesById.keySet().iterator().next().getPath());
      }
   }

   /**
    * Called to fetch attributes/annotations of the given data sources.
    */
   @Override
   public void introspectDataSources(Path parentPath, short resourceSubType, Map<PathTypeSubtype, IntroResource> resourcesById,
                                Map<PathTypeSubtype, List<MessageEntry>> messagesByResourceId,
                                Map<PathTypeSubtype, Throwable> exceptionsById) throws Exception {
      introspectResourcesNoBatch(resourcesById, messagesByResourceId, exceptionsById);
   }

   /**
    * Called to fetch attributes/annotations of the given container.
    */
   @Override
   public void introspectContainers(Path parentPath, short resourceSubType, Map<PathTypeSubtype, IntroResource> resourcesById,
                                    Map<PathTypeSubtype, List<MessageEntry>> messagesByResourceId,
                                    Map<PathTypeSubtype, Throwable> exceptionsById) throws Exception {
      introspectResourcesNoBatch(resourcesById, messagesByResourceId, exceptionsById);
   }

   public void introspectDefinitionSet(Path parentPath, short resourceSubType, Map<PathTypeSubtype, IntroResource> resourcesById,
                                       Map<PathTypeSubtype, List<MessageEntry>> messagesByResourceId,
                                       Map<PathTypeSubtype, Throwable> exceptionsById) throws Exception {
       introspectResourcesNoBatch(resourcesById, messagesByResourceId, exceptionsById);
   }

   /**
    * Called to fetch attributes/annotations of the given tables.
    */
   @Override
   public void introspectTables(Path parentPath, short tableSubtype, Map<PathTypeSubtype, IntroResource> resourcesById,
                                Map<PathTypeSubtype, List<MessageEntry>> messagesByResourceId,
                                Map<PathTypeSubtype, Throwable> exceptionsById) throws Exception {
      introspectResourcesNoBatch(resourcesById, messagesByResourceId, exceptionsById);
   }

   /**
    * Called to fetch attributes/annotations of the given procedures.
    */
   @Override
   public void introspectProcedures(Path parentPath, short procSubtype, Map<PathTypeSubtype, IntroResource> resourcesById,
                                    Map<PathTypeSubtype, List<MessageEntry>> messagesByResourceId,
                                    Map<PathTypeSubtype, Throwable> exceptionsById) throws Exception {
      introspectResourcesNoBatch(resourcesById, messagesByResourceId, exceptionsById);
   }

   @Override
   public void incrementWaitingOrRunning() {
       // Must be balanced by cleanupCancelOperation. Otherwise cancelIntrospection keeps setting
       // the flag after the work has ended.
       waitingOrRunning.incrementAndGet();
   }

   /**
     * Called to fetch attributes/annotations of the given trees.
     *
     * @param parentPath - a Path to the parent container
     * @param treeSubtype - a Short specifying the tree subtype.
     * @param resourcesById - a pointer to an Map containing the resources to introspect.
     * @param messagesByResourceId - an (output) map from resource id to any messages encountered during
     *    introspection of them.
     * @param exceptionsById - an (output) map from resource id to any exception encountered during introspection.
     */
    public void introspectTrees(Path parentPath, short treeSubtype, Map<PathTypeSubtype, IntroResource> resourcesById,
                                Map<PathTypeSubtype, List<MessageEntry>> messagesByResourceId,
                                Map<PathTypeSubtype, Throwable> exceptionsById) throws Exception {
        introspectResourcesNoBatch(resourcesById, messagesByResourceId, exceptionsById);
    }

    /**
     * Checks that the given triggers are ones this class can handle; throws for any other trigger.
     *
     * @param parentPath - a Path to the parent container
     * @param triggerSubtype - a Short specifying the trigger subtype.
     * @param resourcesById - a pointer to an Map containing the triggers.
     * @param messagesByResourceId - not used.
     * @param exceptionsById - not used.
     */
     private void introspectTriggers(Path parentPath, short triggerSubtype, Map<PathTypeSubtype, IntroResource> resourcesById,
                                    Map<PathTypeSubtype, List<MessageEntry>> messagesByResourceId,
                                    Map<PathTypeSubtype, Throwable> exceptionsById) {
        // Only three names pass: ScheduledReintrospection, ScheduledStatistics, and the parent's
        // name plus "Trigger" (parent "orders" gives "ordersTrigger"). Accepted triggers record
        // nothing. The first other name throws and ends the check. parentPath is dereferenced
        // here.
        for (PathTypeSubtype resourceId : resourcesById.keySet()) {
            String resourceName = resourceId.getPath().getName();

            if ("ScheduledReintrospection".equals(resourceName) ||
                "ScheduledStatistics".equals(resourceName)  ||
                (parentPath.getName() + "Trigger").equals(resourceName) )
                    continue;

            //We can only handle the above triggers. If we come to here, we have a trigger we don't know about
            throw new UnsupportedOperationException("Introspecting resources of type '" +
                    ConvertApi.convertMetadataOrInternalTypeToTypeString(resourceId.type) + "' " +
                    "and subtype '" + ConvertApi.convertMetadataSubtypeToSubtypeString(triggerSubtype) + "' " +
                    "using '" + this.getClass().getName() + "' is not supported." +
                    " Sample Resource: " + resourcesById.keySet().iterator().next().getPath());
        }
    }

    /**
     * Ensure the introspection procedure hasn't been cancelled. If so, throw a CancellationException.
     */
    @Override
    public final void verifyNotCancelled() {
         // Final so subclasses cannot drop the check that every loop here relies on.
         if(cancelled)
            throw new CancellationException("Introspection has been cancelled");
    }

    /**
     *  This can be used to cancel any running introspection process. The cancelled state is only
     *  set if an operation is waiting or running.
     */
    @Override
    public void cancelIntrospection() {
        // Cancels only while something is waiting or running. Otherwise the flag would stay set
        // and fail the next operation at its first check.
        int rw = waitingOrRunning.get();
        if(rw > 0)
           cancelled = true;
    }

    /**
     * Convenience method to translate a nullable value into a string representation.
     */
    protected String convertNullable(byte nullable) {
        // 0 means unknown, 1 means true, and any other value is reported as false.
        if ( nullable == 0 ) {
            return "NULLABLE_UNKNOWN";
        } else if ( nullable == 1 ) {
            return "NULLABLE_TRUE";
        } else {
            return "NULLABLE_FALSE";
        }
    }

    /**
     * Get the start time to set in end time.
     */
    protected final long getStartTime(@Nullable String profileLabel) {
        // The label is ignored. Pass the result to setEndTime.
        return System.currentTimeMillis();
    }

    /**
     * Set the end time into the profile for given key and start time.
     */
    @SuppressWarnings("UnusedDeclaration")
    protected final void setEndTime(String profileLabel, long startTime) {
        // Records elapsed milliseconds: start 1000 and end 1250 give 250.
        long endTime = System.currentTimeMillis();
        ServerProfile.setTime(profileLabel, endTime - startTime);
    }

    /**
     * Log an warning with given details to the messages list.
     */
    protected void logWarning(@NotNull List<MessageEntry> messages, @NotNull String message, @Nullable String detail) {
        logMessage(messages, MessageSeverity.WARNING, message, detail);
    }

    /**
     * Log a message in the introspection messages with the given severity and details.
     */
    private void logMessage(@NotNull List<MessageEntry> messages, @NotNull MessageSeverity severity,
                            @NotNull String message, @Nullable String detail) {
        // The first two fields are always empty. Only message, detail and severity vary.
        MessageEntry entry = new MessageEntry("", "", message, detail, severity);
        messages.add(entry);
    }

    /**
     * Introspects each resource individually through introspectResource, recording any
     * exception thrown for a resource in exceptionsById.
     */
    protected void introspectResourcesNoBatch(@NotNull Map<PathTypeSubtype, IntroResource> resourcesById,
                                              @NotNull Map<PathTypeSubtype, List<MessageEntry>> messagesByResourceId,
                                              @NotNull Map<PathTypeSubtype, Throwable> exceptionsById
    ) throws Exception {
       // verifyNotCancelled sits outside the try, so a cancel stops the loop and propagates. Any
       // other Throwable from one resource is recorded and the loop moves on. messages is null
       // when messagesByResourceId has no entry for the id.
       for(IntroResource resource : resourcesById.values()) {
           verifyNotCancelled();
           try{
               final List<MessageEntry> messages = messagesByResourceId.get(resource.getResourceId());
               introspectResource(resource, messages);
           } catch(Throwable ex) {
               exceptionsById.put(resource.getResourceId(), ex);
           }
       }
    }

    /**
     * Helper to get the number of threads to use when concurrently introspection resource ids.
     * <p>
     * The concurrency level is determined based upon the maximum number of data source connections from
     * the pool. Half of those connections may be used at once or the number of available processors whatever
     * is lower. If the max number of connections is not available then the number of processors is used.
     *
     * @return the number of concurrency threads to use given the connected data source.
     */
    private final int getIntrospectionParallelismDegree() {
        // Example: 8 processors and a max pool of 10 give min(8, 5) = 5. A max pool of 1 gives 1,
        // never 0. A max size of 0 or less falls back to the processor count. Requires a data
        // source on this thread.
        int maxPoolSize = getDataSource().getPoolStatistics().getMaxSize();
        int degree = Runtime.getRuntime().availableProcessors();
        if( maxPoolSize > 0){
            degree = Math.min(degree, Math.max(1, maxPoolSize/2));
        }
        degree = Math.max(1, degree);
        return degree;
    }

    // ==========================================================================
    // Nested classes

    /**
     * A helper class to make it simple to execute parallel requests in a thread pool.
     * This class generates a {@link FutureTask} and passes it to
     * {@link ThreadPool#runJob}.
     */
    protected static class ParallelOperation {
        private List<FutureTask> tasks = new ArrayList<FutureTask>();

        public ParallelOperation() {}

        /**
         * Add a piece of work to this.  Each work is wrapped in a {@link FutureTask}
         * so that its results can be checked.  Work is submitted in the order that
         * it was added.
         */
        public void addWork(Callable<Object> callable) {
            // Wrapping lets execute read each result or exception through get().
            tasks.add(new FutureTask(callable));
        }

        /**
         * Execute all of the tasks that were added to this using the thread
         * pool.  Once all tasks complete, any exceptions are rethrown.
         */
        public Object execute() {

            // Queue up the tasks
            for(FutureTask task : tasks) {
                // All tasks are queued before any is awaited, so they run in parallel.
                ThreadPool.getInstance().runJob(task);
            }
            Throwable error = null;
            // Waits for every task even after one fails.
            for(FutureTask task : tasks) {
                try {
                    task.get();
                } catch (ExecutionException ex) {
                    // Cancellation wins: it replaces an earlier ordinary error, and once it is
                    // held, later errors are ignored. Otherwise only the first error is kept.
                    if(ex.getCause() instanceof CancellationException) {
                        if(!(error instanceof CancellationException)) {
                            error = ex.getCause();
                            logger.info("Introspection process has been cancelled");
                        }
                    } else {
                        if(error == null) {
                            logger.log(ex);
                            error = ex.getCause();
                        }
                    }
                } catch (Throwable t) {
                    // Other failures from get(), such as interruption, are logged every time, but
                    // the error is only kept if none is already held.
                    logger.log(t);
                    if(error == null) {
                        error = t;
                    }
                }
            }
            // Cancellation is rethrown as is, so callers can tell it apart. Any other error is
            // wrapped.
            if(error instanceof CancellationException) {
                throw (CancellationException)error;
            } else if(error != null) {
                throw new CompositeRuntimeException(error);
            }
            // Always true when no task failed.
            return true;
        }
    }
}
