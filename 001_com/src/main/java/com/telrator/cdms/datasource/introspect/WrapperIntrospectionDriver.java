/*
 * Turns an introspection plan and the repository's record of previously introspected resources
 * into a list of selection states, then hands that list to the data source; states are held as 0,
 * 1 and 2, which getStateString names NONE, PARTIAL and FULL. oldIntrospect drives the work, and
 * fetchResource loads resources lazily by walking up to the data-source root and pulling each
 * parent's children into a shared map keyed by data-source-relative path and type. The select and
 * unselect helpers write into one shared selectionStateMap, where a later write for the same key
 * replaces an earlier one, so the order of calls decides the outcome. Removals and auto-add
 * decisions are also recorded in each parent's "userDeletedSet" attribute, a set of child
 * name/type pairs that is copied and set again on each change rather than edited in place. Once
 * the map is settled, NONE entries are deleted from the data source in reverse sorted order and
 * the remaining states are committed in one call.
 */
package com.telrator.cdms.datasource.introspect;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.Introspector;
import com.telrator.cdms.datasource.SelectionState;
import com.telrator.cdms.datasource.util.report.ReportHandler;
import com.telrator.common.api.Attribute;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.NameTypePair;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.PathType;
import com.telrator.common.repository.PathTypeSubtype;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.api.core.ResourceAttributes;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.request.ServerProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *  This driver supports the invocation of an old-style Introspector.  This algorithm is focused on
 *  the selection states of the resources within the data source.  The previously introspected
 *  resources and the introspection plan are combined into a set of selection states, which are
 *  then pushed back down into the data source.
 *
 */
public class WrapperIntrospectionDriver
{
    private static final Logger logger = Logger.getLogger(WrapperIntrospectionDriver.class);

    private static final String PROFILE_OLD_INTROSPECT                     = "ds.introspect.old";
    private static final String PROFILE_OLD_INTROSPECT_PREPARE             = "ds.introspect.old.prepare";

    /**
     * Builds and commits the selection states for one introspection run. The incremental branch
     * applies the plan's own entries only; the full branch starts from every previously
     * introspected resource, layers plan entries on top, then marks every loaded resource that
     * nothing selected as NONE. In both branches removals run after the selections, so a resource
     * that is both added and removed ends as NONE. Any exception thrown while loading resources
     * propagates without a commit.
     */
    public void oldIntrospect( RepositoryConnection repoConn,
                               IntrospectionHandler introspectionHandler,
                               IntrospectionPlan    plan,
                               IntrospectionStatus  status,
                               List<PathTypeSubtype> resourcesToIntrospect,
                               List<PathTypeSubtype> resourcesToRemove )
        throws Exception
    {
        long start = System.currentTimeMillis();
        DataSource  dataSource = introspectionHandler.getDataSource();
        Path        dsPath     = dataSource.getPath();

        // The handler's introspector must be an Introspector2Wrapper; any other type fails here
        // with a ClassCastException before any state is built.
        Introspector2Wrapper introspector = (Introspector2Wrapper) introspectionHandler.getIntrospector();
        Introspector          oldIntrospector = introspector.getOldIntrospector( 4100 );

        // Fetch previously introspected resources.
        SortedSet<PathType> introspectedResourceIds = getIntrospectedResources( repoConn, dataSource );
        // The status receives the same sorted set that later seeds the full branch, so both see
        // one snapshot of the repository.
        status.setIntrospectedResourceIds( introspectedResourceIds );

        ReportHandler reportHandler = oldIntrospector.getIntrospectReportHandler();
        reportHandler.setIntrospectionStatus( status );
        reportHandler.setDataSourcePath( dsPath );

        // This block only logs; the actual choice between incremental and full work is made by
        // doIncrementalIntrospection below.
        if (!plan.isUpdateIntrospectedResources() && !oldIntrospector.isIncrementalIntrospectionSupported())
        {
            if (logger.isDebug())
            {
                logger.debug( "Incremental introspection is not supported this data source '" + dsPath + "'.  All previously introspected resources will be re-introspected as part of this introspection." );
            }
        }

        // Three maps shared by every helper: chosen states, every resource loaded so far, and the
        // child keys loaded for each parent. All are keyed by data-source-relative path plus type.
        Map<PathType, SelectionState> selectionStateMap      = new HashMap<PathType, SelectionState>();
        Map<PathType, Metadata>      introspectableResourceMap  = new HashMap<PathType, Metadata>();
        Map<PathType, List<PathType>> parentChildrenMap          = new HashMap<PathType, List<PathType>>();

        List<PathTypeSubtype> 
           resourcesToAdd = plan.getResourcesToBeAdded();

        List<PathTypeSubtype> resourcesToAddRecursively = plan.getResourcesToBeAddedRecursively();
        // The union of plain and recursive adds is used only by the full branch, where it lets
        // fetchResource clear matching userDeletedSet entries on each parent it loads.
        List<PathTypeSubtype> explicitResourcesToAdd    = new ArrayList<PathTypeSubtype>( resourcesToAdd );
        explicitResourcesToAdd.addAll( resourcesToAddRecursively );

        // Incremental work needs all three conditions: the introspector supports it, the plan does
        // not ask to refresh already introspected resources, and no auto-add scan is requested.
        // Failing any one falls back to the full branch.
        boolean doIncrementalIntrospection =    oldIntrospector.isIncrementalIntrospectionSupported() 
                                            && !plan.isUpdateIntrospectedResources() 
                                            && !plan.isScanForNewResourcesToAutoAdd();

        if (doIncrementalIntrospection)
        {
            try
            {
                // The introspector is limited to the union of paths to introspect and paths to
                // remove; the HashSet drops a path that appears in both lists.
                Set<PathTypeSubtype> incrementalResourceIds = new HashSet<PathTypeSubtype>( resourcesToIntrospect );
                incrementalResourceIds.addAll( resourcesToRemove );

                oldIntrospector.setIncrementalIntrospectionPaths( incrementalResourceIds );

                selectAttributesFromPlan        ( plan,                       dsPath, oldIntrospector, introspectableResourceMap, parentChildrenMap, selectionStateMap );
                selectAddsFromPlan              ( resourcesToIntrospect,      dsPath, oldIntrospector, introspectableResourceMap, parentChildrenMap, selectionStateMap );
                selectRecursiveAddsFromPlan     ( resourcesToAddRecursively,  dsPath, oldIntrospector, introspectableResourceMap, parentChildrenMap, selectionStateMap );
                unselectRemovesFromPlan         ( resourcesToRemove,          dsPath, oldIntrospector, introspectableResourceMap, parentChildrenMap, selectionStateMap );
            }
            finally
            {
                // The restriction is cleared in finally so a failure in any step below does not
                // leave the introspector limited to these paths for later runs.
                oldIntrospector.setIncrementalIntrospectionPaths( null );
            }
        }
        else
        {
            // Seeds the map with every previously introspected resource so that, in a full run,
            // earlier selections survive unless the plan overrides them.
            selectedPreviouslyIntrospectedResources( dsPath,
                                                     oldIntrospector,
                                                     introspectableResourceMap,
                                                     introspectedResourceIds,
                                                     parentChildrenMap,
                                                     explicitResourcesToAdd,
                                                     selectionStateMap );

            selectAttributesFromPlan        ( plan,                       dsPath, oldIntrospector, introspectableResourceMap, parentChildrenMap, selectionStateMap );
            selectAddsFromPlan              ( resourcesToIntrospect,      dsPath, oldIntrospector, introspectableResourceMap, parentChildrenMap, selectionStateMap );
            selectRecursiveAddsFromPlan     ( resourcesToAddRecursively,  dsPath, oldIntrospector, introspectableResourceMap, parentChildrenMap, selectionStateMap );

            // Explicitly mark every introspectable resource that was not selected as deselected.
            explicitlyDeselectNonSelectedResources( introspectableResourceMap, selectionStateMap, dsPath, plan.isScanForNewResourcesToAutoAdd() );
            unselectRemovesFromPlan         ( resourcesToRemove,          dsPath, oldIntrospector, introspectableResourceMap, parentChildrenMap, selectionStateMap );

            // Runs last so container states reflect the removals just applied.
            fixUpPartialSelectionStates   ( parentChildrenMap, selectionStateMap );
        }

        // Built to match the root key fetchResource stores: empty path with type 8.
        PathType rootPathType = new PathType( new Path(""), (short) 8 );
        SelectionState dsState = selectionStateMap.get(rootPathType);
        if (dsState != null)
        {
            // A root left at NONE is raised to PARTIAL, so the root entry never reaches the delete
            // step below.
            if (dsState.selectionState == 0)
            {
                dsState.selectionState = 1;
            }
            else
            if (dsState.selectionState == 2)
            {
                // A FULL root is turned into PARTIAL only when at least one immediate child had no
                // state and was added as FULL; if every child already had a state, the root stays
                // FULL.
                int c = includeImmediateDsChildrenInSelection( rootPathType,
                                                               parentChildrenMap,
                                                               introspectableResourceMap,
                                                               selectionStateMap );
                if (c > 0)
                {
                    dsState.selectionState = 1;
                }
            }
        }

        // Sorting with pathTypeComparator gives the delete step and the commit a fixed order
        // independent of HashMap iteration.
        List<PathType>      selectionPaths = new ArrayList<PathType>( selectionStateMap.keySet() );
        Collections.sort( selectionPaths, pathTypeComparator );
        List<SelectionState> selections = new ArrayList<SelectionState>( selectionPaths.size() );

        for (PathType selectionPath : selectionPaths)
        {
            SelectionState selection = selectionStateMap.get(selectionPath);
            selections.add( selection );
        }

        // The prepare time covers only building the states; the total below also includes
        // deletions and the commit.
        ServerProfile.setTime( PROFILE_OLD_INTROSPECT_PREPARE, System.currentTimeMillis() - start );

        // Turned on before deletions so the changes logged through the report handler are heard by
        // the status.
        status.setListenToHandlerReport( true );
        dumpSelections( selections );
        // Deletes NONE resources and drops them from the list, so the commit only receives PARTIAL
        // and FULL states.
        deleteAllResourcesToBeRemoved( selections, reportHandler );
        // With nothing left to commit the data source is not called at all.
        if (!selections.isEmpty())
        {
            dataSource.commit( selections );
        }

        ServerProfile.setTime( PROFILE_OLD_INTROSPECT, System.currentTimeMillis() - start );
    }

    /**
     * Adds a FULL state for each immediate root child that has no state yet and whose metadata is
     * loaded, and returns how many were added. Children loaded under the root with an existing
     * state are left as they are, and if the root's children were never loaded the result is 0.
     */
    private int includeImmediateDsChildrenInSelection( PathType                        rootPathType,
                                                       Map<PathType, List<PathType>> parentChildrenMap,
                                                       Map<PathType, Metadata>       introspectableResourceMap,
                                                       Map<PathType, SelectionState> selectionStateMap )
    {
        int c = 0;
        List<PathType> immediateDsChildPathTypes = parentChildrenMap.get(rootPathType);
        if (immediateDsChildPathTypes != null)
        {
            for (PathType childPathType : immediateDsChildPathTypes)
            {
                SelectionState state = selectionStateMap.get(childPathType);
                if (state == null)
                {
                    Metadata child = introspectableResourceMap.get(childPathType);
                    if (child != null)
                    {
                        c += 1;
                        state = new SelectionState( child, 2 );
                        selectionStateMap.put( childPathType, state );
                    }
                }
            }
        }
        return c;
    }

    private int deleteAllResourcesToBeRemoved( List<SelectionState> selections, ReportHandler reportHandler )
            throws DataSourceException
    {
        // Works on a reversed copy because the original list is edited inside the loop; reversal
        // puts entries that sort later first, for example a deeper path before the parent it
        // extends.
        List<SelectionState> copyOfSelections = new ArrayList<SelectionState>(selections);
        Collections.reverse( copyOfSelections );
        int c = 0;
        for (Iterator<SelectionState> iter=copyOfSelections.iterator(); iter.hasNext(); )
        {
            SelectionState state = iter.next();
            if (state.getSelectionState() == 0)
            {
                reportHandler.logChange( state.getMetadata(), "Deleted", null );
                // Each deletion is logged before it is made, so a failing delete still shows in
                // the report; the DataSourceException ends the loop and the commit never runs.
                state.getMetadata().delete();
                selections.remove( state );
                c++;
            }
        }
        return c;
    }

    /**
     * Builds the dump only at debug level; any state outside 0, 1 or 2 makes getStateString throw
     * here.
     */
    private void dumpSelections( List<SelectionState> selections )
    {
        if (logger.isDebug())
        {
            StringBuilder builder = new StringBuilder();
            builder.append( "Selections:\n" );
            if (selections == null)
            {
                builder.append( "  NULL!\n" );
            }
            else
            {
                for (SelectionState selection : selections)
                {
                    Path   path     = selection.getMetadata().getPath();
                    int    state    = selection.getSelectionState();
                    String stateStr = getStateString( state );

                    builder.append( "  " );
                    builder.append( stateStr );
                    builder.append( " - " );
                    builder.append( path );
                    builder.append( "\n" );
                }
            }
            logger.debug( builder );
        }
    }

    private void revertImplicitPreSelections( DataSource                    dataSource,
                                              Introspector                  oldEditIntrospector,
                                              IntrospectionStatus           status,
                                              Map<PathType, Metadata>      resourceMap,
                                              Map<PathType, List<PathType>> parentChildrenMap,
                                              Map<PathType, SelectionState> selectionStateMap )
            throws Exception
    {
        Path dsPath = dataSource.getPath();
        for (IntrospectionChangeEntry entry : status.getChangeEntries())
        {
            PathType resourceId = new PathType( new Path(dsPath,entry.getPath()), entry.getType() );

            if (selectionStateMap.containsKey( resourceId ))
            {
                continue;
            }

            Metadata resource = fetchResource( oldEditIntrospector,
                                                       dsPath, resourceMap, parentChildrenMap,
                                                       resourceId, null );
            if (resource != null)
            {
                SelectionState state = new SelectionState( resource, 0 );
                selectionStateMap.put( resourceId, state );
            }
        }
    }

    /**
     * Marks as NONE each loaded resource that has no state yet, except in an auto-add scan, where
     * resources whose own autoAddChildren attribute is "true" are collected for applyAutoAdd and
     * children of such parents are left for applyAutoAdd to decide.
     */
    private void explicitlyDeselectNonSelectedResources( Map<PathType, Metadata>      introspectableResourceMap,
                                                         Map<PathType, SelectionState> selectionStateMap,
                                                         Path                          dsPath,
                                                         boolean                       scanForNewResourcesToAutoAdd )
    {
        Set<Metadata> autoAddSet = new HashSet<Metadata>();

        for (Iterator<PathType> iter=introspectableResourceMap.keySet().iterator(); iter.hasNext(); )
        {
            PathType resourceId = iter.next();
            Metadata     resource   = introspectableResourceMap.get( resourceId );
            Boolean       autoAdd    = isAutoAddChildren( resource );

            // An auto-add parent is collected and skipped even if it already has a state, so it is
            // never marked NONE by this method.
            if ( scanForNewResourcesToAutoAdd &&  autoAdd != null && autoAdd )
            {
                autoAddSet.add( resource );
                continue;
            }

            if (!selectionStateMap.containsKey(resourceId))
            {
                Resource parent = resource.getParent();
                Boolean autoAddChildren = isAutoAddChildren( parent );

                if ( scanForNewResourcesToAutoAdd &&  autoAddChildren != null && autoAddChildren )
                {
                    continue;
                }

                SelectionState state = new SelectionState( resource, 0 );
                selectionStateMap.put( resourceId, state );
            }
        }

        // Runs after the loop so applyAutoAdd sees which children this method has just marked
        // NONE.
        applyAutoAdd( selectionStateMap, autoAddSet, dsPath );
    }

    /**
     * For each auto-add parent, decides every child that has no state and keeps the parent's
     * userDeletedSet in step with children that do. A child with a state counts as deleted only if
     * that state is NONE; a child without a state becomes NONE if listed as deleted, otherwise
     * PARTIAL for a container or FULL for a leaf. Example: children x (NONE) and y (no state, not
     * listed) give x added to the set and y selected.
     */
    private void applyAutoAdd( Map<PathType, SelectionState> selectionStateMap, Set<Metadata> autoAddSet, Path dsPath )
    {
        for (Iterator<Metadata> iter=autoAddSet.iterator(); iter.hasNext(); )
        {
            Metadata    resource = iter.next();
            List<Metadata> children = resource.getChildren();

            Set<NameTypePair> deletedSet = (Set<NameTypePair>) resource.getAttribute( "userDeletedSet" );
            if (deletedSet == null)
            {
                deletedSet = new HashSet<NameTypePair>();
            }
            else
            {
                // Copies the stored set so the stored object is not changed in place; the copy
                // replaces it at the end of the loop body.
                deletedSet = new HashSet<NameTypePair>( deletedSet );
            }

            for (Metadata child : children)
            {
                // Keys use the data-source-relative path so they match those built by
                // fetchChildResources.
                PathType  childPathType   = new PathType( child.getPath().getRelativePath( dsPath ), child.getType() );
                NameTypePair childNameTypePair = new NameTypePair( child.getName(), childPathType.type );

                if (selectionStateMap.containsKey( childPathType ))
                {
                    if (selectionStateMap.get( childPathType ).getSelectionState() == 0)
                    {
                        deletedSet.add( childNameTypePair );
                    }
                    else
                    {
                        deletedSet.remove( childNameTypePair );
                    }

                    continue;
                }

                if (deletedSet.contains( childNameTypePair ))
                {
                    SelectionState state = new SelectionState( child, 0 );
                    selectionStateMap.put( childPathType, state );
                }
                else
                {
                    int select = isContainer( child )
                               ? 1
                               : 2;

                    SelectionState state = new SelectionState( child, select );
                    selectionStateMap.put( childPathType, state );
                }
            }

            // The set is written back even when no entry changed, and a missing attribute ends up
            // as an empty set.
            resource.setAttribute( "userDeletedSet", deletedSet );
        }
    }


    /**
     * Asks the repository to fill a queue with the path/type pairs recorded for this data source,
     * then copies them into a TreeSet; the comparator both sorts them and drops duplicates that
     * compare equal.
     */
    @SuppressWarnings( "unchecked" )
    private SortedSet<PathType> getIntrospectedResources( RepositoryConnection repoConn, DataSource dataSource )
    {
        Path dsPath = dataSource.getPath();

        BlockingQueue<PathType> introspectedResourceIds = new LinkedBlockingDeque<PathType>();
        int cid  = repoConn.getCid();
        int dsId = dataSource.getId();

        RepositoryManager manager = RepositoryManager.Provider.getInstance();
        manager.getRepository().findIntrospectedResourcePathTypes( cid, dsId, dsPath, introspectedResourceIds );
        SortedSet<PathType> introspectedResourceIdSet = new TreeSet<PathType>( new PathTypeComparator() );
        introspectedResourceIdSet.addAll( introspectedResourceIds );
        return introspectedResourceIdSet;
    }

    /**
     * Gives each previously introspected resource still present in the data source a PARTIAL state
     * if it is a container and FULL otherwise; those that fetchResource cannot find are logged and
     * skipped. Passing resourcesToAdd lets parents loaded on the way drop matching userDeletedSet
     * entries.
     */
    private void selectedPreviouslyIntrospectedResources( Path                          dsPath,
                                                          Introspector                  oldEditIntrospector,
                                                          Map<PathType, Metadata>      introspectableResourceMap,
                                                          SortedSet<PathType>            introspectedResourceIds,
                                                          Map<PathType, List<PathType>> parentChildrenMap,
                                                          List<PathTypeSubtype>               resourcesToAdd,
                                                          Map<PathType, SelectionState> selectionStateMap )
            throws Exception
    {
        for (PathType introspectedResourceId : introspectedResourceIds)
        {
            Metadata resource = fetchResource( oldEditIntrospector, dsPath,
                                                            introspectableResourceMap, parentChildrenMap,
                                                            introspectedResourceId, resourcesToAdd );
            if (resource == null)
            {
                if (logger.isDebug())
                {
                    logger.debug( "Previously introspected resource '" + introspectedResourceId +
                                  "' does not exist in data source." );
                }
                continue;
            }

            int select = isContainer(resource)
                       ? 1
                       : 2;
            String selectStr = isContainer(resource) ? "PARTIAL" : "FULL";

            SelectionState state = new SelectionState( resource, select );
            selectionStateMap.put( introspectedResourceId, state );

            if (logger.isDebug())
            {
                logger.debug( "Introspected " + selectStr + ": " + introspectedResourceId );
            }
        }
    }

    /**
     * Copies each planned attribute onto the resource's metadata, then selects it: PARTIAL for a
     * container, FULL otherwise. A null list does nothing, and resources that cannot be found are
     * skipped without setting any attributes.
     */
    private void selectAttributesFromPlan( IntrospectionPlan plan,
                                           Path                          dsPath,
                                           Introspector                  oldEditIntrospector,
                                           Map<PathType, Metadata>      introspectableResourceMap,
                                           Map<PathType, List<PathType>> parentChildrenMap,
                                           Map<PathType, SelectionState> selectionStateMap )
            throws Exception
    {
        List<ResourceAttributes> updates = plan.getResourceAttributesList();
        if (updates != null)
        {
            for (ResourceAttributes updateResourceAttr : updates)
            {
                PathTypeSubtype     resourcePathTypeSubtype = updateResourceAttr.getResourceIdentifier();
                PathType resourceId = new PathType( resourcePathTypeSubtype.getPath(), resourcePathTypeSubtype.getType() );

                Metadata resource = fetchResource( oldEditIntrospector, dsPath,
                                                           introspectableResourceMap, parentChildrenMap,
                                                           resourceId, null );

                if (resource == null)
                {
                    if (logger.isDebug())
                    {
                        logger.debug( "Intended to introspect '" + resourceId +
                                      "', but introspectable resource not found (attribute update)." );
                    }
                    continue;
                }

                // Values are set before the state is stored, so the committed metadata carries the
                // new attributes.
                for (Attribute attr : updateResourceAttr.getAttributes())
                {
                    resource.setAttribute( attr.getName(), attr.getValue() );
                }

                int select = isContainer(resource)
                           ? 1
                           : 2;

                String selectStr = isContainer(resource) ? "PARTIAL" : "FULL";

                SelectionState state = new SelectionState( resource, select );
                selectionStateMap.put( resourceId, state );

                if (logger.isDebug())
                {
                    logger.debug( "Attribute Update " + selectStr + ": " + resourceId );
                }
            }
        }
    }

    /**
     * Selects each planned add, PARTIAL for a container and FULL for a leaf, and removes its
     * name/type from the parent's userDeletedSet so a resource once deleted by a user can come
     * back. Missing resources are logged and skipped.
     */
    private void selectAddsFromPlan( List<PathTypeSubtype>               resourcesToAdd,
                                     Path                          dsPath,
                                     Introspector                  oldEditIntrospector,
                                     Map<PathType, Metadata>      introspectableResourceMap,
                                     Map<PathType, List<PathType>> parentChildrenMap,
                                     Map<PathType, SelectionState> selectionStateMap )
            throws Exception
    {
        if (resourcesToAdd != null)
        {
            for (PathTypeSubtype                      addId : resourcesToAdd)
            {
                Path path       = addId.getPath();
                PathType resourceId = new PathType( path, addId.getType() );

                Metadata resource = fetchResource( oldEditIntrospector, dsPath,
                                                           introspectableResourceMap, parentChildrenMap,
                                                           resourceId, null );

                if (resource == null)
                {
                    if (logger.isDebug())
                    {
                        logger.debug( "Intended to introspect '" + resourceId +
                                      "', but introspectable resource not found (add)." );
                    }
                    continue;
                }

                int      select    = isContainer(resource)
                                   ? 1
                                   : 2;

                String selectStr = isContainer(resource) ? "PARTIAL" : "FULL";

                SelectionState state     = new SelectionState( resource, select );
                selectionStateMap.put( resourceId, state );
                if (logger.isDebug())
                {
                    logger.debug( "Adds " + selectStr + ": " + resourceId );
                }
                // Here getParent is assumed non-null; a found resource always has a loaded parent,
                // since fetchResource loaded it through that parent's children.
                Resource       parent     = resource.getParent();
                removeUserDeleted( parent, resourceId.path.getName(), resourceId.type );
            }
        }
    }

    /**
     * Same as selectAddsFromPlan except every resource, container or not, gets FULL, which asks
     * for its whole subtree.
     */
    private void selectRecursiveAddsFromPlan( List<PathTypeSubtype>               resourcesToAddRecursively,
                                              Path                          dsPath,
                                              Introspector                  oldEditIntrospector,
                                              Map<PathType, Metadata>       introspectableResourceMap,
                                              Map<PathType, List<PathType>> parentChildrenMap,
                                              Map<PathType, SelectionState> selectionStateMap )
        throws Exception
    {
        if (resourcesToAddRecursively != null)
        {
            for (PathTypeSubtype addId : resourcesToAddRecursively)
            {
                Path path       = addId.getPath();
                PathType resourceId = new PathType( path, addId.getType() );

                Metadata resource = fetchResource( oldEditIntrospector, dsPath,
                                                           introspectableResourceMap, parentChildrenMap,
                                                           resourceId, null );

                if (resource == null)
                {
                    if (logger.isDebug())
                    {
                        logger.debug( "Intended to introspect '" + resourceId +
                                      "', but introspectable resource not found (add)." );
                    }
                    continue;
                }

                int      select   = 2;
                String selectStr  = "FULL";

                SelectionState state = new SelectionState( resource, select );
                selectionStateMap.put( resourceId, state );
                if (logger.isDebug())
                {
                    logger.debug( "Adds (Recursive) " + selectStr + ": " + resourceId );
                }
                Resource       parent    = resource.getParent();
                removeUserDeleted( parent, resourceId.path.getName(), resourceId.type );
            }
        }
    }

    /**
     * Removes one name/type pair from the parent's userDeletedSet. The attribute is copied and set
     * again only when the pair is present, so a missing set or key writes nothing.
     */
    protected static void removeUserDeleted( Metadata parent, String childName, short childType )
    {
        Set<NameTypePair> deletedSet = (Set<NameTypePair>) parent.getAttribute( "userDeletedSet" );
        if (deletedSet != null)
        {
            NameTypePair key = new NameTypePair( childName, childType );
            if (deletedSet.contains( key ))
            {
                deletedSet = new HashSet<NameTypePair>( deletedSet );
                deletedSet.remove( key );
                parent.setAttribute( "userDeletedSet", deletedSet );
            }
        }
    }

    /**
     * Only types 1 and 8 count as containers; every other type is treated as a leaf, which decides
     * PARTIAL versus FULL in the select helpers.
     */
    private boolean isContainer( Metadata resource )
    {
        switch (resource.getType())
        {
            case 1: /**Fall-Through*/
            case 8:
                return true;
        }
        return false;
    }

    /**
     * Marks each planned removal and every loaded descendant as NONE and records its name/type in
     * its parent's userDeletedSet. Only descendants already in parentChildrenMap are found, so
     * children never loaded are not listed; resources that cannot be fetched are skipped.
     */
    private void unselectRemovesFromPlan( List<PathTypeSubtype>                 resourcesToRemove,
                                          Path                          dsPath,
                                          Introspector                  oldEditIntrospector,
                                          Map<PathType, Metadata>      introspectableResourceMap,
                                          Map<PathType, List<PathType>> parentChildrenMap,
                                          Map<PathType, SelectionState> selectionStateMap )
            throws Exception
    {
        if (resourcesToRemove != null)
        {
            // Reverse comparator order visits the removals in the opposite of the commit order,
            // and the TreeSet collapses a resource reached both directly and as a descendant.
            SortedSet<PathType> allResourcesToRemove = new TreeSet<PathType>( Collections.reverseOrder( new PathTypeComparator() ) );
            for (PathTypeSubtype removeId : resourcesToRemove)
            {
                Path path       = removeId.getPath();
                PathType resourceId = new PathType( path, removeId.getType() );
                allResourcesToRemove.add( resourceId );
                recursivelyRemoveChildren( resourceId, parentChildrenMap, allResourcesToRemove );
            }

            for (PathType resourceId : allResourcesToRemove)
            {
                Metadata resource = fetchResource( oldEditIntrospector, dsPath,
                                                           introspectableResourceMap, parentChildrenMap,
                                                           resourceId, null );

                if (resource == null)
                {
                    if (logger.isDebug())
                    {
                        logger.debug( "Intended to remove '" + resourceId + "' during introspection, but it does not exist in CIS." );
                    }
                    continue;
                }

                Resource       parent     = resource.getParent();

                // Copies before adding so the stored set is replaced by setAttribute rather than
                // changed in place.
                Set<NameTypePair> deletedSet = (Set<NameTypePair>) parent.getAttribute( "userDeletedSet" );
                if (deletedSet == null)
                {
                    deletedSet = new HashSet<NameTypePair>();
                }
                else
                {
                    deletedSet = new HashSet<NameTypePair>( deletedSet );
                }

                deletedSet.add( new NameTypePair(resourceId.path.getName(), resourceId.type) );

                parent.setAttribute( "userDeletedSet", deletedSet );

                SelectionState state     = new SelectionState( resource, 0 );
                selectionStateMap.put( resourceId, state );
                if (logger.isDebug())
                {
                    logger.debug( "Removes NONE: " + resourceId );
                }
            }
        }
    }

    /**
     * Depth-first walk that adds every descendant known to parentChildrenMap; it ends because each
     * recursion goes one level down a tree of loaded children.
     */
    private void recursivelyRemoveChildren( PathType                     parentId,
                                            Map<PathType, List<PathType>> parentChildrenMap,
                                            Set<PathType>                   allResourcesToRemove )
    {
        List<PathType> children = parentChildrenMap.get( parentId );
        if (children != null)
        {
            for (PathType child : children)
            {
                allResourcesToRemove.add( child );
                recursivelyRemoveChildren( child, parentChildrenMap, allResourcesToRemove );
            }
        }
    }

    /**
     * Recomputes the state of each container that has an entry, visiting them in reverse of the
     * commit ordering. Containers are chosen by the key's type, 1 or 8, the same types isContainer
     * accepts.
     */
    private void fixUpPartialSelectionStates( Map<PathType, List<PathType>> parentChildrenMap,
                                              Map<PathType, SelectionState> selectionStateMap )
    {
        List<PathType> containerIds = new ArrayList<PathType>();
        for (PathType resourceId : selectionStateMap.keySet())
        {
            if (resourceId.type == 1 ||
                resourceId.type == 8)
            {
                containerIds.add( resourceId );
            }
        }
        Collections.sort( containerIds, Collections.reverseOrder( pathTypeComparator ) );

        for (PathType containerId : containerIds)
        {
            fixUpPartialSelectionState( parentChildrenMap, selectionStateMap, containerId );
        }
    }

    /**
     * Derives a container's state from its loaded children: a missing child counts as unselected.
     * Any PARTIAL child, or a mix of FULL and unselected, gives PARTIAL; all FULL gives FULL and
     * removes the child entries; no FULL child gives NONE only when the autoAddChildren attribute
     * is not "true", and PARTIAL otherwise. Example: children FULL and missing give PARTIAL.
     */
    private void fixUpPartialSelectionState( Map<PathType, List<PathType>> parentChildrenMap,
                                             Map<PathType, SelectionState> selectionStateMap,
                                             PathType             containerId )
    {
        // parentState is not null because containerId comes from the keys of this same map.
        SelectionState parentState = selectionStateMap.get( containerId );
        List<PathType>      childIds    = parentChildrenMap.get( containerId );

        // A container whose children were never loaded keeps whatever state the select helpers
        // gave it.
        if (childIds == null || childIds.isEmpty())
        {
            return;
        }

        boolean  atLeastOneSelected   = false,
                 atLeastOnePartial    = false,
                 atLeastOneUnselected = false;
        int originalState = parentState.selectionState;


        for (PathType childId : childIds)
        {
            SelectionState childState = selectionStateMap.get( childId );

            if (childState == null)
            {
                atLeastOneUnselected = true;
            }
            else
            {
                atLeastOneSelected   = atLeastOneSelected   || childState.selectionState == 2;
                atLeastOnePartial    = atLeastOnePartial    || childState.selectionState == 1;
                atLeastOneUnselected = atLeastOneUnselected || childState.selectionState == 0;
            }

            // Once either PARTIAL condition holds the answer cannot change, so the rest of the
            // children are not read.
            if (    atLeastOnePartial
                 || (atLeastOneSelected && atLeastOneUnselected))
            {
                break;
            }
        }

        boolean partial = atLeastOnePartial || (atLeastOneSelected && atLeastOneUnselected);
        if (partial)
        {
            parentState.selectionState = 1;
        }
        else
        if (atLeastOneSelected)
        {
            parentState.selectionState = 2;
            // A FULL container already covers its children, so their own entries are dropped and
            // only the container reaches the commit; a removed child entry is also kept out of the
            // delete step.
            for (PathType childId : childIds)
            {
                selectionStateMap.remove( childId );
            }
        }
        else
        {
            Boolean autoAddChildren = isAutoAddChildren( parentState.getMetadata() );
            // With no FULL child, the container is unselected unless its autoAddChildren attribute
            // is "true", which keeps it PARTIAL so later children can still be added.
            if (autoAddChildren != null && autoAddChildren == false)
            {
                parentState.selectionState = 0;
            }
            else
            {
                parentState.selectionState = 1;
            }
        }
        if (logger.isDebug())
        {
             logger.debug( "FIX UP STATE - PARENT " + getStateString(originalState) + "->" + getStateString(parentState.selectionState) + " : " + parentState.getMetadata().getPath() );
        }
    }

    /**
     * Maps 0, 1 and 2 to the names used in debug output and throws IllegalStateException for any
     * other value.
     */
    private String getStateString( int state )
    {
        switch (state)
        {
            case 0:
                return "NONE";
            case 1:
                return "PARTIAL";
            case 2:
                return "FULL";
        }
        throw new IllegalStateException( "Unexpected selection state: " + state );
    }


    /**
     * Returns the loaded metadata for a resource, loading its ancestors first when needed, or null
     * when any ancestor or the resource itself is absent. Example: for parts a, b, c with no
     * entry, it asks for a/b as type 1, then a as type 1, then the empty path as type 8, which
     * stores the data source's metadata; each parent's children are then loaded on the way back
     * down.
     */
    @Nullable
    private Metadata fetchResource( @NotNull  Introspector                  oldEditIntrospector,
                                            @NotNull  Path                          dsPath,
                                            @NotNull  Map<PathType, Metadata>      resourceMap,
                                            Map<PathType, List<PathType>> parentChildrenMap,
                                            @NotNull  PathType                     resourceId,
                                            @Nullable List<PathTypeSubtype>               resourcesToAdd )
        throws Exception
    {
        Metadata resource = resourceMap.get( resourceId );
        if (resource == null)
        {
            // Only a non-root key with at least one part has a parent to load; a root or empty key
            // falls to the else branch.
            if (!resourceId.path.isRoot() && resourceId.path.getNumParts()!=0)
            {
                Path     parentPath = resourceId.path.subpath( 0, resourceId.path.getNumParts()-1 );
                PathType parentId;

                // A parent left with no parts is the data-source root and is keyed with type 8;
                // any other parent is keyed with type 1.
                if (!parentPath.isRoot() && parentPath.getNumParts()!=0)
                {
                    parentId = new PathType( parentPath, (short) 1 );
                }
                else
                {
                    parentId = new PathType( parentPath, (short) 8 );
                }

                Metadata parent = fetchResource( oldEditIntrospector, dsPath,
                                                         resourceMap, parentChildrenMap,
                                                         parentId, resourcesToAdd );
                if (parent == null)
                {
                    return null;
                }
                // Clearing explicit adds from the parent's userDeletedSet before its children are
                // loaded; with a null list this does nothing.
                removeAddsFromUserDeleted( dsPath, parent, resourcesToAdd );
                // The parent's children are loaded again on each call where the requested key is
                // missing, and each load replaces the parent's entry in parentChildrenMap.
                fetchChildResources( oldEditIntrospector, dsPath, resourceMap, parentChildrenMap, parentId, parent );
            }
            else
            {
                DataSource   dataSource = oldEditIntrospector.getDataSource();
                resourceMap.put( resourceId, dataSource.getMetadata() );
            }

            // Still null when the parent's loaded children do not include this path and type.
            resource = resourceMap.get( resourceId );
        }
        return resource;
    }

    /**
     * Waits for the introspector to list the parent's children, then records each child not marked
     * deleted in resourceMap and in the parent's child list. A null result leaves
     * parentChildrenMap without an entry for the parent, so its children are treated as never
     * loaded.
     */
    private void fetchChildResources( @NotNull Introspector                  oldEditIntrospector,
                                      @NotNull Path                          dsPath,
                                      @NotNull Map<PathType, Metadata>       resourceMap,
                                               Map<PathType, List<PathType>> parentChildrenMap,
                                               PathType                      parentId,
                                      @NotNull Metadata                      parent )
        throws Exception
    {
        Metadata[] children = DataSourceApi.blockUntilIntrospected( oldEditIntrospector, parent );

        if (children != null)
        {
            List<PathType> childIds = new ArrayList<PathType>();
            parentChildrenMap.put( parentId, childIds );

            for (Metadata child : children)
            {
                if (!child.isDeleted())
                {
                    // Child keys are made relative to the data-source path so they match keys
                    // built from plan paths.
                    Path childPath = child.getPath().getRelativePath( dsPath );
                    PathType childId = new PathType( childPath, child.getType() );
                    resourceMap.put( childId, child );
                    childIds.add( childId );
                }
            }
        }
    }

    /**
     * Removes from the parent's userDeletedSet every planned add that is a direct child of that
     * parent. The set is copied before each removal so the stored object is replaced through
     * setAttribute rather than changed in place.
     */
    private void removeAddsFromUserDeleted( @NotNull Path             dsPath,
                                            @NotNull Metadata         parent,
                                            List<PathTypeSubtype>           resourcesToAdd )
        throws Exception
    {
        Set<NameTypePair> deletedSet = (Set<NameTypePair>) parent.getAttribute( "userDeletedSet" );
        if (deletedSet == null || resourcesToAdd==null)
        {
            return;
        }

        for (PathTypeSubtype resource : resourcesToAdd)
        {
            // The parent's path is made relative first so it can be compared with the
            // data-source-relative plan paths.
            if (isChild( parent.getPath().getRelativePath( dsPath ),
                         resource.getPath() ))
            {
                NameTypePair key = new NameTypePair( resource.getPath().getName(), resource.getType() );
                if (deletedSet.contains( key ))
                {
                    deletedSet = new HashSet<NameTypePair>( deletedSet );
                    deletedSet.remove( key );
                    parent.setAttribute( "userDeletedSet", deletedSet );
                }
            }
        }
    }

    /**
     * A resource whose parent path is null, root or empty is a child only of a root or empty
     * metadata path.
     */
    private boolean isChild( Path metadataPath, Path resourcePath )
        throws Exception
    {
        boolean isChild = false;
        // Example: a metadata path with parts a, b is the parent of a resource with parts a, b, c
        // but not of one with parts a, b, c, d.
        Path parentPath = resourcePath.getParentPath();
        if (parentPath == null ||
            parentPath.isRoot() ||
            parentPath.getNumParts() == 0)
        {
            isChild = metadataPath.isRoot() || metadataPath.getNumParts() == 0;
        }
        else
        if (parentPath.equals(metadataPath))
        {
            isChild = true;
        }
        return isChild;
    }

    /**
     * True only when the attribute is present and its text is "true" in any letter case; a missing
     * attribute or any other value gives false.
     */
    protected boolean isAutoAddChildren( Metadata parent )
    {
        Object attr = parent.getAttribute( "autoAddChildren" );
        return attr != null && "true".equalsIgnoreCase( attr.toString() );
    }

    /**
     * Shared ordering for the final commit list and for the container fix-up;
     * getIntrospectedResources and unselectRemovesFromPlan create their own instances.
     */
    PathTypeComparator pathTypeComparator = new PathTypeComparator();

    /**
     * Orders pairs by path, then by type: a null pair or null path sorts first, and identical
     * references compare equal without further checks.
     */
    private class PathTypeComparator implements Comparator<PathType>
    {
        public int compare( PathType o1, PathType o2 )
        {
            if (o1 == o2)    { return 0;}
            if (o1 == null)  { return -1; }
            if ( o2 == null) { return 1; }
            // A reference check only skips compareTo when both pairs hold the same Path object;
            // equal but distinct paths still go through compareTo and return 0 there.
            if (o1.path != o2.path)
            {
                if (o1.path == null)
                {
                    return -1;
                }
                else if (o2.path == null)
                {
                    return 1;
                }
                int str = o1.path.compareTo( o2.path );
                if (str != 0)
                {
                    return str;
                }
            }
            // Both types are shorts widened to int, so the subtraction cannot overflow; for the
            // same path, type 1 against type 8 gives -7 and type 1 sorts first.
            return o1.type - o2.type;
        }
    }
}
