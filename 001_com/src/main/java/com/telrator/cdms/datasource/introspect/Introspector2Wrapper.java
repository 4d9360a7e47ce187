/*
 * Adapts a data source's old-style introspector to the Introspector2 contract. When a delegate is
 * set, calls are forwarded to it. Otherwise they fall back to the superclass, or to the data
 * source's own metadata and old introspector. Child listing reads metadata through the data source
 * and caches container metadata per repository connection. findContainerMetadata relies on that
 * cache and refills it by listing ancestors recursively. Attribute definitions are gathered by
 * asking the data source for every type and subtype through one reused fake metadata, dropping
 * definitions already known at global or type level.
 */
package com.telrator.cdms.datasource.introspect;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.Introspector;
import com.telrator.cdms.datasource.introspect.resource.IntroResource;
import com.telrator.cdms.datasource.introspect.task.IntrospectableResourceIdPriorityQueue;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.api.AttributeDef;
import com.telrator.common.api.AttributeDefConverter;
import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.AttributeEditorHint;
import com.telrator.common.ds.DsPropertyDef;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.LinkableResourceId;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.PathType;
import com.telrator.common.repository.PathTypeSubtype;
import com.telrator.common.repository.ResourceSubType;
import com.telrator.common.repository.ResourceType;
import com.telrator.common.repository.TypeSubtypePair;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.request.ServerProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.jetbrains.annotations.NotNull;

public class Introspector2Wrapper
    extends AbstractIntrospector2 {
    /** get a handle on the logger instance. */
    protected final static Logger logger = Logger.getLogger( Introspector2Wrapper.class );

    /** the old style introspector class */
    protected Class<com.telrator.cdms.datasource.Introspector> oldIntrospectorClass;

    /** Optional Introspector2 that calls are forwarded to. */
    private Introspector2 introspector2delegate;

    /** Cached metadata by resource id, per repository connection. */
    private Map<RepositoryConnection,Map<PathType,Metadata>> introspectableMetadataByIdByRepoConn =
        new ConcurrentHashMap<RepositoryConnection,Map<PathType,Metadata>>();

    public Introspector2Wrapper( Class<com.telrator.cdms.datasource.Introspector> oldIntrospectorClass ) {
        this.oldIntrospectorClass = oldIntrospectorClass;
    }

    /**
     * To be used when an Introspector2 example IS the delegate.  This allows easier handling the creation & configuration
     * of Introspector2 instances.
     */
    public void setIntrospector2Delegate( Introspector2 introspector2delegate ) {
        this.introspector2delegate = introspector2delegate;
    }

    @Override
    public void setDataSource( DataSource dataSource ) {
        super.setDataSource( dataSource );
        // The delegate only receives the data source if it was set before this call; setting the
        // delegate afterwards leaves it without one.
        if (introspector2delegate != null) {
            introspector2delegate.setDataSource( dataSource );
        }
    }

    /**
     * Files the metadata under the connection it carries itself, while getCachedMetadataById looks
     * up by the data source's current connection, so an entry is found only while those two
     * connections are equal.
     */
    private void cacheMetadataById( PathType resourceId, Metadata metadata ) {
        Map<PathType,Metadata> introspectableMetadataById = introspectableMetadataByIdByRepoConn.get( metadata.getConnection() );
        if (introspectableMetadataById == null) {
            introspectableMetadataById = new HashMap<PathType,Metadata>();
            introspectableMetadataByIdByRepoConn.put( metadata.getConnection(), introspectableMetadataById );
        }
        introspectableMetadataById.put( resourceId, metadata );
    }

    /**
     * Returns null both when nothing was cached for the current connection and when the id has no
     * entry; callers treat either as a cache miss.
     */
    private Metadata getCachedMetadataById( PathType resourceId ) {
        DataSource ds = getDataSource();
        RepositoryConnection repoConn = ds.getRepositoryConnection();
        Map<PathType,Metadata> introspectableMetadataById = introspectableMetadataByIdByRepoConn.get( repoConn );
        if( introspectableMetadataById != null ) {
            return introspectableMetadataById.get( resourceId );
        }
        return null;
    }

    @Override
    public int getIntrospectableResourceChildIds( LinkableResourceId parentId,
                                                  IntrospectableResourceIdQueues introspectableResourceIds,
                                                  IntrospectableResourceIdPriorityQueue containerIds )
    throws Exception {
        // The elapsed time is recorded in the finally block, so it also covers a delegate return
        // and a failure.
        long start = System.currentTimeMillis();
        int count = 0;
        Introspector oldIntrospector = null;
        try {
            // A delegate that throws UnsupportedOperationException falls through to the old path
            // below. Any other failure reaches the outer catch while oldIntrospector is still
            // null, so it is rethrown.
            if (introspector2delegate != null) {
                try {
                    return introspector2delegate.getIntrospectableResourceChildIds( parentId, introspectableResourceIds, containerIds );
                } catch (UnsupportedOperationException ignored) {
                    // the delegate may not support this; fall back to the old introspector
                }
            }
            PathTypeSubtype parentResourceId = parentId.getResourceId();
            DataSource dataSource = getDataSource();
            Path dsPath = dataSource.getPath();
            Metadata parent = null;
            // A root or empty path means the data source itself is the parent. Its metadata is
            // cached under that id so later lookups for the root hit the cache.
            if( parentResourceId.getPath().isRoot() || parentResourceId.getPath().getNumParts() == 0 ) {
                parent = dataSource.getMetadata();
                cacheMetadataById( (PathType) parentResourceId, parent );
            } else {
                // A cache miss triggers findContainerMetadata, which lists ancestors until this
                // container's metadata has been cached.
                parent = getCachedMetadataById( (PathType) parentResourceId );
                if( parent == null ) {
                    parent = findContainerMetadata( dataSource, (PathType) parentId );
                }
            }
            // This exception is caught by the outer catch with oldIntrospector still null, so the
            // caller receives it wrapped in a CompositeRuntimeException.
            if( parent == null ) {
                throw new IllegalStateException( "Data source '" + dsPath +
                                                 "':  Metadata for " + parentResourceId +
                                                 " does not exist.  Unable to find introspectable children." );
            }
            Metadata[] children = new Metadata[0];
            // The state value is passed to the data source unchanged; the same introspector is
            // used below to wait on and to clear errors.
            oldIntrospector = dataSource.getIntrospector( 4100 );
            // Children are listed, then the parent is waited on until introspected, then listed
            // again so children found by that introspection are included. On any failure the
            // introspector's error is cleared and children keeps its last value, either the empty
            // array or the first listing. The failure is logged only when debug logging is on.
            try {
                children = dataSource.getChildren( parent, false );
                DataSourceApi.blockUntilIntrospected( oldIntrospector, parent );
                children = dataSource.getChildren( parent, false );
            } catch(Throwable t) {
                oldIntrospector.clearException();
                if( logger.isDebug() ) {
                    logger.warn("Failed to introspectable children of '" + parentResourceId + "'", t);
                }
            }
            if( children != null ) {
                for( Metadata child: children ) {
                    // Deleted children are skipped and do not add to the returned count.
                    if( child.isDeleted() ) {
                        continue;
                    }
                    Path childPath = child.getPath();
                    short childType = child.getType();
                    short childSubType = child.getSubType();
                    // Makes the path relative to the data source by dropping its leading parts.
                    // For example, with a data source path of two parts, a child path a/b/c/d
                    // becomes c/d.
                    childPath = childPath.subpath( dsPath.getNumParts(), childPath.getNumParts() );
                    LinkableResourceId childId = new LinkableResourceId( childPath, childType, childSubType, null, null );
                    introspectableResourceIds.add( childId );
                    // containers and data sources are queued for further introspection
                    if( ( childType == 1 ) || ( childType == 8 ) ) {
                        // Only containers and data sources are cached, which is why
                        // findContainerMetadata can resolve those types and no others. The queue
                        // weight is depth times ten, so c/d gets 20.
                        cacheMetadataById( (PathType) childId, child );
                        containerIds.add( childId, childPath.getNumParts() * 10 );
                    }
                    count++;
                }
            }
        } catch(Throwable t) {
            // Once the old introspector was obtained, failures are logged and swallowed, and the
            // count reached so far is returned. Before that point they are rethrown. A
            // cancellation is recreated with only its message, and everything else is wrapped.
            logger.warn("Failed to introspectable children of '" + parentId.getResourceId().getPath().getName() + "'", t);
            if( oldIntrospector != null ) {
                oldIntrospector.clearException();
            } else {
                if (t instanceof CancellationException) {
                    throw new CancellationException( t.getMessage() );
                }
                throw new CompositeRuntimeException(t);
            }
        } finally {
            ServerProfile.setTime( "introspector2.wrapper.getIntrospectableResourceChildIds", start );
        }
        return count;
    }

    @Override
    public void prepareForIntrospectables() throws Exception {
        // These lifecycle hooks go to the delegate alone when one is set; the superclass version
        // runs only without a delegate.
        if (introspector2delegate != null) {
            introspector2delegate.prepareForIntrospectables();
        } else {
            super.prepareForIntrospectables();
        }
    }

    @Override
    public void cleanupAfterIntrospectables() throws Exception {
        if (introspector2delegate != null) {
            introspector2delegate.cleanupAfterIntrospectables();
        } else {
            super.cleanupAfterIntrospectables();
        }
    }

    @Override
    public void cleanupCancelOperation() throws Exception {
        if (introspector2delegate != null) {
            introspector2delegate.cleanupCancelOperation();
        } else {
            super.cleanupCancelOperation();
        }
    }

    /**
     * Finds the metadata of a container, listing the children of its ancestors as needed to fill the cache.
     */
    private Metadata findContainerMetadata( DataSource dataSource, PathType resourcePathType ) throws Exception {
        // Each recursive step moves to the parent path, and an empty parent path becomes the root,
        // so the recursion ends at the root. For a missing a/b/c it resolves the root, lists it to
        // cache a, lists a to cache a/b, then lists a/b to cache a/b/c.
        Metadata resource = null;
        if( resourcePathType.path.isRoot() ) {
            resource = dataSource.getMetadata();
            cacheMetadataById( resourcePathType, resource );
        } else {
            resource = getCachedMetadataById( resourcePathType );
        }
        if( resource != null ) {
            if( logger.isDebug() ) {
                logger.debug( "Found resource: " + resourcePathType );
            }
            return resource;
        }

        // The parent is assumed to be a container, or the data source when it sits at the root.
        // Those are the two types that the child listing caches.
        Path parentPath = resourcePathType.path.getParentPath();
        if( parentPath.equals( Path.EMPTY ) ) {
            parentPath = Path.ROOT;
        }
        // container, or data source at the root
        short parentType = 1;
        if( parentPath.isRoot() ) {
            parentType = 8;
        }
        PathType parentId = new PathType( parentPath, parentType );

        Metadata parent = findContainerMetadata( dataSource, parentId );
        if( parent == null ) {
            if( logger.isDebug() ) {
                logger.debug( "Could not find " + parentId + " as parent of " + resourcePathType );
            }
            return null;
        }

        // The parent's subtype comes from its found metadata. The queues are throwaway, and the
        // call is made only to fill the cache. When a delegate handles the listing, this cache is
        // not filled, and the lookup below sees only earlier entries.
        LinkableResourceId linkableParentId = new LinkableResourceId( parentId.path, parentId.type, parent.getSubType(), null, null);
        IntrospectableResourceIdQueues introspectableResourceIdQueues = new IntrospectableResourceIdQueues(
            new LinkedBlockingQueue<>(),
            new LinkedBlockingQueue<>() );
        IntrospectableResourceIdPriorityQueue containerIds = new IntrospectableResourceIdPriorityQueue();
        getIntrospectableResourceChildIds(
            linkableParentId,
            introspectableResourceIdQueues,
            containerIds );

        // Stays null when the resource is not a container or data source, or was not among the
        // listed children.
        resource = getCachedMetadataById( resourcePathType );
        if( logger.isDebug() ) {
            logger.debug( "Found resource2: " + resourcePathType + " Metadata: " + resource );
        }
        return resource;
    }

    /**
     * Calls com.telrator.cdms.datasource.Introspector.getIntrospectionPropertyDefs( metadataItem )
     * for each type/subtype combination and populates the returned map.
     *
     * For the data source type, introspect.wrapped=true is added as an AttributeDef.
     */
    @Override
    public Map<TypeSubtypePair,AttributeDefList> getIntrospectionAttributeDefs() {
        // Timed through ServerProfile in the finally block, like the child listing.
        long start = System.currentTimeMillis();
        try {
            if (introspector2delegate != null) {
                try {
                    return introspector2delegate.getIntrospectionAttributeDefs();
                } catch (UnsupportedOperationException ignored) {
                    // the delegate may not support this; fall back to the old introspector
                }
            }
            // fake our parameters to reuse an introspector as at this point we may not have one to use
            FakeMetadata fakeMetadata = new FakeMetadata();

            // to aid in filtering out duplicate values.  Holds all fetched defs.
            Map<TypeSubtypePair,LinkedHashMap<String,AttributeDef>> defsByTypeSubtypeByName =
                new HashMap<TypeSubtypePair,LinkedHashMap<String,AttributeDef>>();

            if( logger.isDebug() ) {
                logger.debug( "Fetch start ======" );
            }

            // first fetch for the NONE NONE ==> Global type
            TypeSubtypePair globalType = new TypeSubtypePair( ResourceType.NONE, ResourceSubType.NONE);
            if( logger.isDebug() ) {
                logger.debug( "Fetch Global: " + globalType );
            }
            // The global pair is fetched first so that every later fetch can drop definitions
            // already held globally.
            fetchAttributeDefs( defsByTypeSubtypeByName, globalType, fakeMetadata );

            // fetch for each type+subtype

            // tracks the type+subtypes already fetched
            Set<TypeSubtypePair> fetchedPairs = new HashSet<TypeSubtypePair>();
            // For each type, the type-level pair is fetched before its subtypes. Subtype fetches
            // can then drop definitions already held at type level, so only definitions specific
            // to a subtype are stored under it.
            for( ResourceType type : ResourceType.values() ) {

                TypeSubtypePair currentType = new TypeSubtypePair( type, ResourceSubType.NONE );
                if( logger.isDebug() ) {
                    logger.debug( "Fetch Type: " + currentType );
                }
                fetchAttributeDefs( defsByTypeSubtypeByName, currentType, fakeMetadata );

                for( ResourceSubType subType : ResourceSubType.values() ) {
                    TypeSubtypePair currentSubtype = new TypeSubtypePair( type, subType );
                    if( logger.isDebug() ) {
                        logger.debug( "Fetch Sub Type: " + currentSubtype );
                    }

                    // The set keeps a subtype pair from being fetched a second time; it does not
                    // cover the type-level fetch above.
                    if( !fetchedPairs.contains( currentSubtype ) ) {
                        fetchAttributeDefs( defsByTypeSubtypeByName, currentSubtype, fakeMetadata );
                    }
                    // keep track of which type+subtypes have been fetched
                    fetchedPairs.add( currentSubtype );
                }
            } // end for type

            if( logger.isDebug() ) {
                logger.info("Fetch complete");
            }

            // convert to final map: AttributeDefList by TypeSubType instead of name.
            Map<TypeSubtypePair,AttributeDefList> result = new HashMap<TypeSubtypePair,AttributeDefList>();
            // Each list keeps the insertion order of its LinkedHashMap. The order of the outer
            // result map is not defined.
            for( TypeSubtypePair type : defsByTypeSubtypeByName.keySet() ) {
                LinkedHashMap<String,AttributeDef> defMap = defsByTypeSubtypeByName.get( type) ;
                AttributeDefList defs = new AttributeDefList();
                for (AttributeDef def : defMap.values()) {
                    defs.add( def );
                }
                result.put( type, defs );
            }

            // put in introspect.wrapped=true for the DATA SOURCE
            TypeSubtypePair dsType = new TypeSubtypePair( (short)8, (short)0);
            AttributeDefList defs = result.get( dsType );
            if( defs == null ) {
                defs = new AttributeDefList();
                result.put( dsType, defs );
            }
            AttributeDef isWrapped = new AttributeDef( "introspect.wrapped", (short)1, 1, "Introspection on this data source is performed via a wrapper.  Some capabilities such as incremental and parallel introspection may not be available." );
            // The flag is hidden, defaults to true and is optional, so it never has to be supplied
            // for a data source. A copy is added to the list rather than the configured instance.
            isWrapped.setVisible( false );
            isWrapped.setDefaultValue( true );
            isWrapped.setEditorHint( AttributeEditorHint.CHECK );
            isWrapped.setRequired( false );
            defs.add( new AttributeDef( isWrapped ) );
            return result;
        } finally {
            ServerProfile.setTime("introspector2.wrapper.getIntrospectionAttributeDefs", start );
        }
    }

    /**
     * @param defsByTypeSubtypeByName accumulating map to hold resulting defs
     * @param typeSubtype              the Type + SubType combination to fetch
     * @param fakeMetadata             metadata stand-in passed to the data source
     */
    private void fetchAttributeDefs(Map<TypeSubtypePair,LinkedHashMap<String,AttributeDef>> defsByTypeSubtypeByName,
        TypeSubtypePair typeSubtype, FakeMetadata fakeMetadata) {
        // get maps for global & type (subtypes are NOT global)
        TypeSubtypePair globalType = new TypeSubtypePair( ResourceType.NONE, ResourceSubType.NONE );

        // null out subtype for Type level lookup
        TypeSubtypePair currentType = new TypeSubtypePair(typeSubtype.type, ResourceSubType.NONE.getSubType());

        // Either map may be null, for example during the global fetch itself, which happens before
        // anything has been stored.
        LinkedHashMap<String,AttributeDef> globalDefs = defsByTypeSubtypeByName.get( globalType );
        LinkedHashMap<String,AttributeDef> typeDefs = defsByTypeSubtypeByName.get( currentType );

        DataSource dataSource = getDataSource();
        // The shared fake metadata is overwritten on every call, so fetches must run one after
        // another and the data source must not keep it between calls.
        fakeMetadata.setType( typeSubtype.type );
        fakeMetadata.setSubType( typeSubtype.subtype );

        // convert the old defs, then remove those already known at global or type level
        List<DsPropertyDef> oldDefs = dataSource.getIntrospectionPropertyDefs( fakeMetadata );
        List<AttributeDef> newDefs = new ArrayList<AttributeDef>();
        // Each old definition is converted into zero or more entries appended to newDefs. A null
        // list from the data source would fail here with a NullPointerException.
        for( DsPropertyDef oldDef : oldDefs ) {
            AttributeDefConverter.convertDsPropertyDef( oldDef, newDefs );
        }
        if( ( globalDefs != null ) || ( typeDefs != null ) ) {
            Iterator<AttributeDef> iter = newDefs.iterator();
            while( iter.hasNext() ) {
                AttributeDef def = iter.next();
                // Matching uses AttributeDef equality, not names. A definition equal to one
                // already held globally or at type level is dropped, but one that shares only a
                // name is kept.
                if( ( globalDefs != null ) && globalDefs.containsValue( def ) ) {
                    iter.remove();
                } else if( ( typeDefs != null ) && typeDefs.containsValue( def ) ) {
                    iter.remove();
                }
            }
        }

        // Pairs that produce nothing new get no entry at all, so the result holds only pairs with
        // their own definitions, plus the data source pair.
        if( ! newDefs.isEmpty() ) {
            addDefsToMap( defsByTypeSubtypeByName, typeSubtype, newDefs );
        }

        return;
    }

    private void addDefsToMap(Map<TypeSubtypePair,LinkedHashMap<String,AttributeDef>> defsByTypeSubtypeByName,
        TypeSubtypePair typeSubtype, List<AttributeDef> newDefs)
    {
        // Adding definitions twice to a pair that already has any is treated as a configuration
        // error for this data source; an existing empty map is reused instead.
        LinkedHashMap<String,AttributeDef> defsByName = defsByTypeSubtypeByName.get( typeSubtype );
        if( ( defsByName != null ) && ( ! defsByName.isEmpty() ) ) {
            DataSource dataSource = getDataSource();
            ResourceType type = ResourceType.get( typeSubtype.type );
            ResourceSubType subtype = ResourceSubType.get( typeSubtype.subtype );
            throw new IllegalStateException( "Duplicate attribute defs list for type '" + type + "', subtype '" + subtype +
                                             "' in data source '" + dataSource.getPath() + "'." );
        }
        if( defsByName == null ) {
            // current implemenation of AttributeDefs need order preserved.
            defsByName = new LinkedHashMap<String,AttributeDef>();
            defsByTypeSubtypeByName.put( typeSubtype, defsByName );
        }

        for( AttributeDef def : newDefs ) {
            // Within one list, a later definition with the same name replaces the earlier one but
            // keeps the earlier position. For example, x, y, x gives two entries, with x first
            // holding the second value.
            defsByName.put( def.getName(), def );
        }
        return;
    }

    @Override
    public void introspectResource( @NotNull IntroResource resource, @NotNull List<MessageEntry> messages )
    throws Exception {
        // Cancellation is checked before the delegate, so a cancelled run fails the same way with
        // or without one.
        verifyNotCancelled();

        if( introspector2delegate == null) {
            // No old-introspector fallback exists for single resources; this path needs a
            // delegate.
            throw new UnsupportedOperationException( this.getClass().getName() + "introspectResource() NOT IMPLEMENTED." );
        }

        introspector2delegate.introspectResource( resource, messages );

        return;
    }

    @Override
    public void introspectDataSources( Path parentPath, short subtype,
        Map<PathTypeSubtype,IntroResource> resourcesById,
        Map<PathTypeSubtype,List<MessageEntry>> messagesByResourceId,
        Map<PathTypeSubtype,Throwable> exceptionsById )
    throws Exception {
        // Each batch method for data sources, containers, tables and procedures runs the
        // superclass version without a delegate and forwards everything otherwise.
        if (introspector2delegate == null) {
            super.introspectDataSources( parentPath, subtype, resourcesById, messagesByResourceId, exceptionsById );
        } else {
            introspector2delegate.introspectDataSources( parentPath, subtype, resourcesById, messagesByResourceId, exceptionsById );
        }
    }

    @Override
    public void introspectContainers( Path parentPath, short subtype,
        Map<PathTypeSubtype,IntroResource> resourcesById,
        Map<PathTypeSubtype,List<MessageEntry>> messagesByResourceId,
        Map<PathTypeSubtype,Throwable> exceptionsById )
    throws Exception {
        if (introspector2delegate == null) {
            super.introspectContainers( parentPath, subtype, resourcesById, messagesByResourceId, exceptionsById );
        } else {
            introspector2delegate.introspectContainers( parentPath, subtype, resourcesById, messagesByResourceId, exceptionsById );
        }
    }

    @Override
    public void introspectTables( Path parentPath, short subtype,
        Map<PathTypeSubtype,IntroResource> resourcesById,
        Map<PathTypeSubtype,List<MessageEntry>> messagesByResourceId,
        Map<PathTypeSubtype,Throwable> exceptionsById )
    throws Exception {
        if (introspector2delegate == null) {
            super.introspectTables( parentPath, subtype, resourcesById, messagesByResourceId, exceptionsById );
        } else {
            introspector2delegate.introspectTables( parentPath, subtype, resourcesById, messagesByResourceId, exceptionsById );
        }
    }

    @Override
    public void introspectProcedures( Path parentPath, short subtype,
        Map<PathTypeSubtype,IntroResource> resourcesById,
        Map<PathTypeSubtype,List<MessageEntry>> messagesByResourceId,
        Map<PathTypeSubtype,Throwable> exceptionsById )
    throws Exception {
        if (introspector2delegate == null) {
            super.introspectProcedures( parentPath, subtype, resourcesById, messagesByResourceId, exceptionsById );
        } else {
            introspector2delegate.introspectProcedures( parentPath, subtype, resourcesById, messagesByResourceId, exceptionsById );
        }
    }

    /**
     * True if a delegate is set and it is not marked with UseOldIntrospector.
     */
    public boolean isIntrospector2StyleIntrospectionSupported() {
        // A delegate marked with UseOldIntrospector still receives forwarded calls, but callers
        // are told that Introspector2 style introspection is not supported.
        return ( (introspector2delegate != null) && !( introspector2delegate instanceof UseOldIntrospector ));
    }

    /**
     * The state is passed to the data source unchanged, as getIntrospectableResourceChildIds does
     * with its own fixed value.
     */
    public Introspector getOldIntrospector( int state ) throws Exception {
        DataSource dataSource = getDataSource();
        return dataSource.getIntrospector( state );
    }

    @Override
    public void incrementWaitingOrRunning() {
        // The counter is kept by the delegate when present, not by the superclass, so both are
        // never incremented for one call.
        if (introspector2delegate != null) {
            introspector2delegate.incrementWaitingOrRunning();
        } else {
            super.incrementWaitingOrRunning();
        }
    }

    @Override
    public void cancelIntrospection() {
        // Cancellation reaches only the delegate when one is set; the superclass is not told.
        if (introspector2delegate != null) {
            introspector2delegate.cancelIntrospection();
        } else {
            super.cancelIntrospection();
        }
    }

    @Override
    public void prepareForIntrospection() throws Exception {
        // Like the other hooks, preparation and cleanup run on exactly one of the delegate or the
        // superclass.
        if (introspector2delegate != null) {
            introspector2delegate.prepareForIntrospection();
        } else {
            super.prepareForIntrospection();
        }
    }

    @Override
    public void cleanupAfterIntrospection() throws Exception {
        if (introspector2delegate != null) {
            introspector2delegate.cleanupAfterIntrospection();
        } else {
            super.cleanupAfterIntrospection();
        }
    }

    @Override
    public int getMaxBatchSize() {
        // The batch size comes from the delegate when present, so its limit applies to the
        // forwarded batch calls.
        if (introspector2delegate != null) {
            return introspector2delegate.getMaxBatchSize();
        } else {
            return super.getMaxBatchSize();
        }
    }
}
