package com.telrator.server.api.core;

import com.telrator.common.logging.Logger;
import com.telrator.common.repository.PathType;
import com.telrator.common.security.AuthorizationConstants;
import com.telrator.server.repository.CompositeWebService;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.Dependent;
import com.telrator.server.repository.Link;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Model;
import com.telrator.server.repository.Policy;
import com.telrator.server.repository.Relationship;
import com.telrator.server.repository.RepositoryConnection;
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
import com.telrator.server.repository.XQueryScriptProcedure;
import com.telrator.server.repository.XSLTScriptProcedure;
import com.telrator.server.request.ServerProfile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

// Works out how changes to repository objects affect their dependents: finds the dependents of
// changed items, collects dirty and deleted ids, and dispatches an impact test by type and subtype.
public class ImpactApi implements AuthorizationConstants
{
    public static boolean IS_DISABLE = false;
    static Logger logger = Logger.getLogger( ImpactApi.class.getName() );

    /**
     * Any value of the property, even an empty one, sets IS_DISABLE once at class load.
     */
    static 
    {
    	if(System.getProperty("disableImpactApi") != null)
    	{
    		logger.info("Using New Impact Api Mechanism");
    		IS_DISABLE = true;
    	}
    }
    
    /**
     * Children are collected only for types 1 and 8. Otherwise the list stays empty and nothing is
     * checked.
     */
    public static void checkDependentsOfChildren(RepositoryConnection repoConn, Metadata meta) 
    {
        List ids = new ArrayList();

        if(meta.getType() == 1 || meta.getType() == 8)
        {
            getIdsOfChildren(repoConn, meta, ids);
        }
        if (ids != null && ids.size() > 0)
        {
            checkDependentsOfIds(repoConn, ids);
        }
    }

    /**
     * Appends child ids to ids without removing duplicates. Whether it descends into a child is
     * decided by the type of meta, the node being walked.
     */
    public static void getIdsOfChildren(RepositoryConnection repoConn, Metadata meta, List ids)
    {
        List children = meta.getChildren((short) 32002);
        Iterator ii = children.iterator();
        while(ii.hasNext())
        {
            Metadata child = (Metadata)ii.next();
            ids.add(new Integer(child.getId()));

            if(meta.getType() == 1 || meta.getType() == 8)
            {
                getIdsOfChildren(repoConn, child, ids);
            }
        }
    }

    /**
     * Every dirty resource is tested whatever the result. Then the dependents of all dirty and
     * deleted ids, with qualifying parents, are walked in one shared pass. An exception from
     * testImpact stops this method before that pass.
     */
    public static void testImpactOfDirty(RepositoryConnection repoConn) throws Exception
    {
        // First test all dirty resources.
        Iterator it = repoConn.getDirtyResources((short) 32002).iterator();
        while(it.hasNext())
        {
            Resource resource = (Resource)it.next();
            testImpact(repoConn, resource);
        }
        // Check dependents of all dirty resources.
        checkDependentsOfDirty(repoConn);
    }

    /**
     * Only ids that are both in limitedIds and in the dirty/deleted set are tested. A deleted id
     * yields no resource and is skipped. Each checkDependents call below starts with a fresh
     * checked set. A dependent reached from two of these ids can therefore be tested twice.
     */
    public static void testImpactOfDirty(RepositoryConnection repoConn, List limitedIds) throws Exception
    {
        Set idSet = new HashSet(getDirtyIds(repoConn));
        for(int i = 0; i < limitedIds.size(); ++i)
        {
            Integer id = (Integer)limitedIds.get(i);
            if(idSet.contains(id)) /* Check only if the id is dirty. */
            {
                Resource resource = repoConn.getResource(id.intValue());
                if(resource != null && testImpact(repoConn, resource))
                {
                    checkDependents(repoConn, resource);
                }
            }
        }
    }

    public static void checkDependentsOfDirty(RepositoryConnection repoConn)
    {
        List idList = getDirtyIds(repoConn);
        if(idList.size() > 0)
        {
            checkDependentsOfIds(repoConn, idList);
        }
    }


    /**
     * The returned list holds the deleted ids followed by the dirty ids. For types 3, 10, 9 and 2
     * it also holds the parent's id. Duplicates are removed only among the dirty ids, so an id
     * both deleted and dirty can appear twice. The dirty ids come from a HashSet and have no
     * defined order.
     */
    public static List getDirtyIds(RepositoryConnection repoConn) 
    {
        List idList = repoConn.getDeletedResourceIds( (short) 32002 );

        // Get all the resources that are marked as dirty.
        List dirtyList = repoConn.getDirtyResources( (short) 32002 );
        // With nothing dirty, the list from getDeletedResourceIds is returned unchanged.
        if ( dirtyList.isEmpty() )
            return idList;

        // Take out duplicates.
        Set set = new HashSet();

        Iterator it = dirtyList.iterator();
        while(it.hasNext())
        {
            Metadata meta = (Metadata)it.next();
            set.add(new Integer(meta.getId()));

            if (meta.getType() == 3 || meta.getType() == 10 ||
                meta.getType() == 9 || meta.getType() == 2) {
                Metadata parent = meta.getParent();
                if (parent != null) {
                    Integer id = new Integer(parent.getId());
                    set.add(id);
                }
            }
        }
        // This appends to the list that getDeletedResourceIds returned.
        idList.addAll(set); // add the dirty ids to the deleted ones
        return idList;
    }

    /**
     * Each call starts a new walk with an empty checked set.
     */
    public static void checkDependentsOfIds(RepositoryConnection repoConn, List<Integer> idList) {
    	checkDependentsOfIds(repoConn, idList, new HashSet<Integer>());
    }
    
    private static void checkDependentsOfIds(RepositoryConnection repoConn, List<Integer> idList, HashSet<Integer> checkedIds)
    {
        // An empty list ends the recursion.
        if(idList.isEmpty())
            return;

        Set<Integer> idSet = new HashSet<Integer>(idList);

        Collection<Dependent> deps = repoConn.getDependents(idList);
        checkDependents(repoConn, deps, checkedIds);
    }

    /**
     * Starts its own walk, independent of any earlier one.
     */
    public static void checkDependents(RepositoryConnection repoConn, int metaId)
    {
        Collection deps = repoConn.getDependents(metaId);
        checkDependents(repoConn, deps);
    }

    public static void checkDependentsByPathType(RepositoryConnection repoConn, Set<PathType> pathTypes)
    {
        Collection deps = repoConn.getDependents(pathTypes);
        checkDependents(repoConn, deps);
    }
    
    /**
     * Dependents of the parent are gathered too, so the query holds one or two ids.
     */
    public static void checkDependents(RepositoryConnection repoConn, Metadata meta)
    {
        List idList = new ArrayList(2);
        idList.add(new Integer(meta.getId()));
        if(meta.getParent() != null)
            idList.add(new Integer(meta.getParent().getId()));

        Collection deps = repoConn.getDependents(idList);
        checkDependents(repoConn, deps);
    }

    public static void checkDependents(RepositoryConnection repoConn, Collection<Dependent> deps)
    {
    	checkDependents(repoConn, deps, new HashSet<Integer>());
    }
    
    /**
     * Walks the dependency graph breadth-first by recursing through checkDependentsOfIds. One
     * checkedIds set is shared by the whole walk, so each dependent is tested at most once. This
     * is what ends the walk on cyclic dependencies. Only dependents whose testImpact returns true
     * have their own dependents followed.
     */
    public static void checkDependents(RepositoryConnection repoConn, Collection<Dependent> deps, HashSet<Integer> checkedIds)
    {
    	// When IS_DISABLE is set, nothing is tested and no dependents are followed.
    	if(IS_DISABLE)return;
    	List changedIds = new ArrayList();
        for(Dependent d : deps)
        {
            Integer id = d.getId();

            if (!checkedIds.contains(id))
            {
            	// The id is marked before the block check and before the test. A blocked
            	// dependent, or one whose test throws, is therefore never retried later in the
            	// same walk.
            	checkedIds.add(id);
                Resource depResource = repoConn.getResource(id.intValue());

                if (blockDependency(repoConn, d))
                {
                	continue;
                }

                try
                {
                    if (depResource != null && testImpact(repoConn, depResource))
                    {
                        changedIds.add(id);
                    }
                }
                catch (Exception e)
                {
                    // A failing test is logged and the loop goes on. That dependent counts as
                    // unchanged, so its own dependents are not visited.
                    logger.log(e);
                }
            }
        }

        // Follow the dependents of everything that changed.
        checkDependentsOfIds(repoConn, changedIds, checkedIds);
    }
    
    /**
     * Returns false for any type not listed here. Of types 2 and 3, a negative subtype that is not
     * handled throws IllegalStateException; checkDependents logs it. Time is recorded only when
     * the switch completes without throwing.
     */
    public static boolean testImpact(RepositoryConnection repoConn, Metadata depMeta) throws Exception
    {
    	if(IS_DISABLE)return false;
    	
    	long startTest = System.currentTimeMillis();
        boolean result = false;
        switch(depMeta.getType())
        {
            case 1:
                switch(depMeta.getSubType())
                {
                    case -304:
                        result = testImplementationImpact(repoConn, (WsImplementation)depMeta);
                        break;

                    case -302:
                        result = testPortImpact(repoConn, (WsPort)depMeta);
                        break;
                }
                break;

            case 2:
                switch(depMeta.getSubType())
                {
                    case -3916:
                        /// FALLTHROUGH, these tables are handled like generic tables.
                    case -3903:
                    {
                        result = testGenericTableOrProcImpact(repoConn, (Resource)depMeta);
                        break;
                    }

                    case -121:
                        result = testSQLTableImpact(repoConn, (SQLTable)depMeta);
                        break;

                    case -120:
                        result = testDatabaseTableImpact(repoConn, (Table)depMeta);
                        break;

                    // No test runs for this subtype, so the result stays false, but child triggers
                    // are still checked below.
                    case -125:
                        break;

                    default:
                        // Should be a regular table.
                        if(depMeta.getSubType() >= 0)
                        {
                            result = testGenericTableOrProcImpact(repoConn, (Resource)depMeta);
                        }
                        else
                        {
                            throw new IllegalStateException("Unknown table subtype " + depMeta.getSubType());
                        }
                        break;
                }

                // The trigger check does not feed into the returned result.
                testChildTrigger(repoConn, depMeta);
                break;

            case 3:
                switch(depMeta.getSubType())
                {
                    case -303:
                        result = testOperationImpact(repoConn, (WsOperation)depMeta);
                        break;

                    case -130:
                    case -119:
                    case -114:
                        /// FALLTHROUGH, these procedures are handled like generic tables.
                    case -110:
                    {
                        result = testGenericTableOrProcImpact(repoConn, (Resource)depMeta);
                        break;
                    }

                    case -111:
                        result = testPackagedQueryImpact(repoConn, (SQLProcedure)depMeta);
                        break;
                       
                    case -115:
                        result = testScriptImpact(repoConn, (SQLScriptProcedure)depMeta);
                        break;

                    case -118:
                    case -117:
                    case -116:
                        result = testOldTransformImpact(repoConn, (TransformProcedure)depMeta);
                        break;

                    case -126:
                        result = testTransformImpactByDependencyChange(repoConn, (TransformProcedure)depMeta);
                        break;

                    case -127:
                        result = testXQueryTransformImpact(repoConn, (TransformProcedure)depMeta);
                        break;

                    case -131:
                        result = testXQueryImpact(repoConn, (XQueryScriptProcedure)depMeta);
                        break;

                    case -132:
                        result = testXSLTImpact(repoConn, (XSLTScriptProcedure)depMeta);
                        break;

                    default:
                        // Should be a regular procedure.
                        if(depMeta.getSubType() >= 0)
                        {
                            result = testGenericTableOrProcImpact(repoConn, (Resource)depMeta);
                        }
                        else
                        {
                            throw new IllegalStateException("Unknown procedure subtype "+depMeta.getSubType());
                        }
                        break;
                }

                testChildTrigger(repoConn, depMeta);
                break;

            case 10:
                result = testDefinitionSetImpact(repoConn, (DefinitionSet)depMeta);
                break;

            case 8:
                if(depMeta.getSubType() == -4000)
                {
                    result = testCompositeWebServiceImpact(repoConn, (CompositeWebService)depMeta);
                    // This break skips testChildTrigger, which the other subtypes of type 8 still
                    // run.
                    break;
                }

                result = testDataSourceImpact(repoConn, (Container)depMeta);
                testChildTrigger(repoConn, depMeta);
                break;

            case 12:
                result = testTriggerImpact(repoConn, (Trigger)depMeta);
                break;

            case 18:
                result = testRelationshipImpact(repoConn, (Relationship)depMeta);
                break;

            case 19:
                result = testModelImpact(repoConn, (Model)depMeta);
                break;

            case 20:
                result = testPolicyImpact(repoConn, (Policy)depMeta);
                break;

            case 9:
                result = testLinkImpact(repoConn, (Link)depMeta);
                break;
        }

        if ( ServerProfile.isDetailedProfilingOn() ) {
            ServerProfile.setTime("internal.repository.impact", System.currentTimeMillis() - startTest);
        }

        return result;
    }
    
}
