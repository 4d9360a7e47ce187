/*
 * Turns a list of requested data source child states into one introspection run, then blocks until
 * it finishes. updateDataSourceChildResourcesHelper keys the resources the data source can offer
 * by path and type in a TreeMap. For each child it collects the matching resource ids, then routes
 * them to a remove list, an add list or a recursive add, and may also record a name filter pattern
 * on the matched resources' own paths. The lists and attributes go into one IntrospectionPlan,
 * which is scheduled as a task and awaited. The handler's thread-local data source is cleared on
 * every exit path once a handler is held.
 */
package com.telrator.server.api.core;

import com.telrator.cdms.datasource.introspect.IntrospectionHandler;
import com.telrator.cdms.datasource.introspect.IntrospectionPlan;
import com.telrator.common.api.ApiConstants;
import com.telrator.common.api.ApiException;
import com.telrator.common.api.Attribute;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.LinkableResourceId;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.PathType;
import com.telrator.common.repository.PathTypeSubtype;
import com.telrator.server.ds.DataSourceChildInfo;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.request.TransactionContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.jetbrains.annotations.Nullable;

public class DataSourceApiHelper implements ApiConstants
{
	private static final Logger logger = Logger.getLogger(DataSourceApiHelper.class);

    public static void updateDataSourceChildResourcesHelper(
    		TransactionContext tcontext, 
    		Path dsPath, 
    		List<DataSourceChildInfo> childInfos, 
    		AttributeList attrList,
    		String filterChar)
    {	
        RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
        
        // The right check runs before any handler is obtained, so a failure here leaves nothing
        // for the finally block to clear.
        DataSourceApi.azm.verifyEffectiveRight(repoConn, 1);

        IntrospectionHandler handler = null;
        // The finally block must stay paired with this try so the handler's thread-local data
        // source is cleared even when a child state is rejected or a root removal throws.
        try 
        {
        		// Get DS handler so that introspectable resources are found from connection
        		handler = DataSourceApi.getIntrospectionHandler(repoConn, dsPath, 1);
        		
        	    // Map introspectible resources (resources available at the data source)
        		BlockingQueue<LinkableResourceId> introspectableResourceIds =
                    new LinkedBlockingQueue<LinkableResourceId>();
                // Fills the queue in place. The queue is read only after this call returns.
                DataSourceApi.internalGetIntrospectableResourceIds(
                    repoConn, handler, attrList, null, true, introspectableResourceIds, true);
                
                // Mapping of introspectible resource path-types to resource ids
                TreeMap<PathType, PathTypeSubtype> introspectableMap = 
                	new TreeMap<PathType, PathTypeSubtype>(new PathTypeComparator());
                for (LinkableResourceId linkableResourceId : introspectableResourceIds)
                {
                	PathType resourcePathType = new PathType(linkableResourceId.getResourceId().getPath(),
                		linkableResourceId.getResourceId().getType());
                	// Keys combine path and type, so two ids with the same path and type collapse
                	// to the last one put. The PathTypeComparator order lets the prefix scans in
                	// getMatchingResourceIds and getChildIds walk sibling and child keys with
                	// tailMap.
                	introspectableMap.put(resourcePathType,  linkableResourceId.getResourceId());
                }
                
                // Get introspected resources
                BlockingQueue<PathType> introspectedResourceIds = new LinkedBlockingQueue<PathType>();
                // This set is used only in the parent step below, to avoid re-adding a parent that
                // is already introspected.
                DataSourceApi.internalGetIntrospectedResourceIds(repoConn, dsPath, introspectedResourceIds);
                
                // Create plan for adding and deleting
                List<ResourceAttributes> resourceAttributes = new ArrayList<ResourceAttributes>();
                List<PathTypeSubtype> resourcesToBeAdded = new ArrayList<PathTypeSubtype>();
                List<PathTypeSubtype> resourcesToBeRemoved = new ArrayList<PathTypeSubtype>();

                // For each given child, update add and remove lists depending on state
                for (DataSourceChildInfo childInfo : childInfos)
                {
                    Path resourcePath = childInfo.getPath();
                    PathType resourcePathType = new PathType(resourcePath, childInfo.getType());  
                    List<PathTypeSubtype> resourceIds = new ArrayList<PathTypeSubtype>();
                    // Fills resourceIds as a side effect. It returns a filter pattern only when
                    // the child's name ends with filterChar; otherwise it returns null.
                    String filterPattern = getMatchingResourceIds(
                    		introspectableMap, resourcePathType, resourceIds, filterChar);
                    
                    // The subtype of the first matching resource is used as the filter subtype
                    short resourceSubtype = 0;
                    // With no match the subtype stays 0, and getPatternName then yields a name
                    // only for types 2 and 3.
                    if (!resourceIds.isEmpty()) resourceSubtype = resourceIds.get(0).getSubtype();
                    
                    // State 1 removes, state 4 adds, and state 5 adds the resource and all of its
                    // descendants. Any other state throws, which aborts the whole update before a
                    // task is scheduled, although lists built for earlier children are simply
                    // discarded.
                    switch(childInfo.getIntrospectState())
                    {
	                    case 1:
	                    {
	                    	updateResourcesToBeRemoved(resourcesToBeRemoved, resourceIds);
	                    	break;
	                    }	
	                    case 4:
	                    {
	                    	updateResourcesToBeAdded(
	                    			repoConn, dsPath, resourcesToBeAdded, resourceAttributes, 
	                    			resourceIds, resourcePathType.type, resourceSubtype, filterPattern, 
	                    			introspectableMap);
	                    	break;
	                    }
	                    case 5:
	                    {
	                    	updateResourcesToBeAddedRecursively(
	                    			repoConn, dsPath, resourcesToBeAdded, resourceAttributes, 
	                    			resourceIds, resourcePathType.type, resourceSubtype, filterPattern, 
	                    			introspectableMap);
	                    	break;
	                    }
	                    default :
	                    {
	                    	throw new ApiException("IllegalArgument", 9901090, 
	                    		new Object[]{ConvertApi.convertIntrospectStateIntToString(childInfo.getIntrospectState())});
	                    }
                    }
                }
                
                // Sort by path so that parents come before their children
                Collections.sort(resourcesToBeAdded, new ResourceIdComparator());
                
                // Add parents of children in case parents aren't supposed to be introspected
                List<PathTypeSubtype> copyOfResourcesToBeAdded = new ArrayList<PathTypeSubtype>(resourcesToBeAdded); 
                // The loop walks a copy because it appends to resourcesToBeAdded, which would
                // break an iterator over the live list. Parents appended here come after the
                // sorted entries.
                for (PathTypeSubtype resource : copyOfResourcesToBeAdded)
                {
                	// Parents are looked up only as type 1. A parent held under another type is
                	// not added by this step.
                	PathType parentPathType = new PathType(resource.getPath().getParentPath(), (short) 1);
                	PathTypeSubtype parent = introspectableMap.get(parentPathType);
                	// The parent is added at most once. It is skipped when it is not
                	// introspectable, is already queued, or is already introspected.
                	if (parent != null && !resourcesToBeAdded.contains(parent) && !introspectedResourceIds.contains(parentPathType))
                	{
                		resourcesToBeAdded.add(parent);
                	}
                }
                
                // Neither list is deduplicated except by the parent step above, so a resource
                // matched by two children appears twice.
                IntrospectionPlan plan = new IntrospectionPlan(false, false, true, false, false,
                        resourceAttributes, resourcesToBeAdded, null, resourcesToBeRemoved);
                
                // Create the task
                long introspectTaskId = DataSourceApi.scheduleIntrospectResourcesTask(
                    tcontext, dsPath, plan, attrList);
                
                // Wait until Task returns
                DataSourceApi.introspectResourcesResult(introspectTaskId, true, null);
            }
        finally {
	    	// The handler is null only if getIntrospectionHandler itself threw, in which case
	    	// there is nothing to clear.
	    	if (handler != null) handler.clearThreadLocalDataSource();
        }
    }

    
    /**
     * Finds the resource ids in the introspectable map that match the given path and type and adds
     * them to matchingResourceIds. For the root path the data source id is added. If the resource name
     * ends with filterChar, all resources of the same type and depth whose path starts with the name
     * without its trailing characters are added, and the name is returned as the filter pattern.
     * Otherwise the exact match, if any, is added and null is returned.
     */
    private static String getMatchingResourceIds(
    	TreeMap<PathType,PathTypeSubtype> introspectableMap,
    	PathType resourcePathType,
    	List<PathTypeSubtype> matchingResourceIds,
    	String filterChar)
    {
        // The root path uses an exact lookup and ignores filterChar. The lookup result is added
        // without a null check.
        if (resourcePathType.path.isRoot())
        {
        	PathTypeSubtype dataSourceId = introspectableMap.get(resourcePathType);
        	matchingResourceIds.add(dataSourceId);
        	return null;
        }
        
        // If the filterChar is not null then this processing is only done if the
        // the name of the path ends with filterChar
        if (filterChar != null && !filterChar.isEmpty() && resourcePathType.path.getName() != null &&
        	resourcePathType.path.getName().endsWith(filterChar))
        {
	        // Get name without its trailing characters
	        String pattern = resourcePathType.path.getName();
	        String baseName = pattern;
	        // The code drops the last two characters of the name, so "ABCD" gives the base name
	        // "AB", and any name of length 1 or 2 gives an empty base name.
	        if (baseName.length() <= 1) baseName = "";
	        else baseName = baseName.substring(0, baseName.length()-2);
	        // The base path is a sibling of the requested path, so matches are searched among the
	        // children of the same parent.
	        Path basePath = new Path(resourcePathType.path.getParentPath(), baseName);
	        PathType basePathType = new PathType(basePath, resourcePathType.type);
	        String basePathString = basePath.toString();
	        // The part count restricts matches to the base path's depth, which leaves out deeper
	        // descendants that share the string prefix.
	        int numBasePathParts = basePath.getNumParts();
	        
	        // The scan starts at the base path's key. It relies on the
	        // map's path order to reach the base-prefixed keys.
	        SortedMap<PathType, PathTypeSubtype> tailMap = introspectableMap.tailMap(basePathType);
	        Set<PathType> keys = tailMap.keySet();
	        // The scan ends at the first key whose path string does not start with the base path
	        // string. A deeper key under the prefix is skipped but does not end the scan.
	        for (PathType key : keys)
	        {
	        	// Check that key path starts with beginning of
	        	// basePath.  This means that the children of this key
	        	// could be included in data source.
	        	if (key.path.toString().startsWith(basePathString))
	        	{
	        		// If the number of parts in the key path is the same and the type is the
	        		// same then this is a resource that must be added
	        		if (key.path.getNumParts() == numBasePathParts && key.type == basePathType.type)
	        		{
	        			// Only keys with the requested type are kept, so a table filter does not
	        			// pick up procedures with the same prefix.
	        			PathTypeSubtype matchingResourceId = introspectableMap.get(key);
	        			matchingResourceIds.add(matchingResourceId);	
	        		}
	        	}
	        	else
	        	{
	        		// We are done since next entry in tail map does not start with basePath
	        		break;
	        	}
	        }
	        // The returned pattern is the full name, trailing characters included, and it becomes
	        // the attribute value recorded on the matched resources' paths.
	        return pattern;
        }
        else
        {
        	PathTypeSubtype matchingResourceId = introspectableMap.get(resourcePathType);
        	// An unknown path adds nothing, which leaves resourceIds empty so the child produces
        	// no change.
        	if (matchingResourceId != null) matchingResourceIds.add(matchingResourceId);
        	return null;
        }
    }

    /**
     * Moves each matched id onto the remove list. A root id throws and aborts the whole update,
     * even if earlier ids were already appended.
     */
    private static void updateResourcesToBeRemoved(
    	List<PathTypeSubtype> resourcesToBeRemoved,
        List<PathTypeSubtype> resourceIds)
    {
        for (PathTypeSubtype resourceId : resourceIds)
        {
        	if (resourceId.getPath().isRoot())
        	{
                throw new ApiException("IllegalArgument", 9901141);
        	}
        	else
        	{
        		resourcesToBeRemoved.add(resourceId);
        	}
        }
    }
    
    /**
     * Every matched id is queued for addition. When a filter pattern is present, the matched ids'
     * own paths are also collected into a set, so duplicate paths get one attribute entry each.
     */
    private static void updateResourcesToBeAdded(
    	RepositoryConnection repoConn,
    	Path dsPath,
    	List<PathTypeSubtype> resourcesToBeAdded,
    	List<ResourceAttributes> resourceAttributes,
    	List<PathTypeSubtype> resourceIds,
    	short filterType,
    	short filterSubtype,
    	@Nullable String filterPattern,
    	TreeMap<PathType, PathTypeSubtype> introspectableMap)
    {
        Set<Path> parentPaths = new HashSet<Path>();
    	for (PathTypeSubtype resourceId : resourceIds)
    	{
            resourcesToBeAdded.add(resourceId);
            if (filterPattern != null)
            {
            	parentPaths.add(resourceId.getPath());
            }
    	}
        if (filterPattern != null)
        {
	        addFilterToAttributes(repoConn, dsPath, resourceAttributes, parentPaths,
	        	filterType, filterSubtype, filterPattern, introspectableMap);
        }
    }

    /**
     * Adds the given ids, then descends only into ids of type 1 or 8. Recursive calls pass type 0,
     * subtype 0 and a null pattern, so filter attributes are written only at the top level. Depth
     * is bounded by the path depth of the map's keys.
     */
    private static void updateResourcesToBeAddedRecursively(
        	RepositoryConnection repoConn,
        	Path dsPath,
        	List<PathTypeSubtype> resourcesToBeAdded,
        	List<ResourceAttributes> resourceAttributes,
        	List<PathTypeSubtype> resourceIds,
        	short filterType,
        	short filterSubtype,
        	@Nullable String filterPattern,
        	TreeMap<PathType, PathTypeSubtype> introspectableMap)
    {
    	updateResourcesToBeAdded(repoConn, dsPath, resourcesToBeAdded, resourceAttributes, 
    			resourceIds, filterType, filterSubtype, filterPattern, introspectableMap);

        for (PathTypeSubtype resourceId : resourceIds)
        {
	        switch(resourceId.getType())
	        {
	        	case 1:
	        	case 8:
	        	{
	        		List<PathTypeSubtype> childIds = getChildIds(introspectableMap, resourceId);
	        		updateResourcesToBeAddedRecursively(repoConn, dsPath, resourcesToBeAdded, 
	        				resourceAttributes, childIds, (short)0, (short)0, null, introspectableMap);
	        		break;
	        	}
	        }
        }
    }

    /**
     * Scans the map from the parent's own key for keys whose path string starts with the parent's
     * path string. It stops at the first key that does not share that prefix.
     */
    private static List<PathTypeSubtype> getChildIds(
        	TreeMap<PathType, PathTypeSubtype> introspectableMap,
            PathTypeSubtype parentId)
    {
    	PathType parentPathType = new PathType(parentId.getPath(), parentId.getType());
    	int numParentPathParts = parentPathType.path.getNumParts();
    	String parentPathString = parentPathType.path.toString();
    	
    	List<PathTypeSubtype> childIds = new ArrayList<PathTypeSubtype>();
        
        SortedMap<PathType, PathTypeSubtype> tailMap = 
        		introspectableMap.tailMap(parentPathType);
        Set<PathType> keys = tailMap.keySet();
        for (PathType key : keys)
        {
        	// Check that key path starts with beginning of
        	// parent path.  This means that the children of this key
        	// could be included in data source.
        	if (key.path.toString().startsWith(parentPathString))
        	{
        		if (key.path.getParent().equals(parentPathString))
        		{
        			// Exactly one more part marks a direct child. Grandchildren are skipped here
        			// and reached by the recursive call instead.
        			if (key.path.getNumParts() == numParentPathParts+1)
        			{
	        			PathTypeSubtype childId = introspectableMap.get(key);
	        			childIds.add(childId);	
        			}
        		}
        	}
        	else
        	{
        		// We are done since next entry in tail map does not start with parent path
        		break;
        	}
        }
        
        return childIds;
    }

    /**
     * Each path is looked up as type 1 first, then as type 8. If neither exists, a warning is
     * logged and that path is skipped.
     */
    private static void addFilterToAttributes(
        	RepositoryConnection repoConn,
        	Path dsPath,
        	List<ResourceAttributes> resourceAttributes,
        	Set<Path> parentPaths,
        	short filterType,
        	short filterSubtype,
        	String filterPattern,
        	TreeMap<PathType, PathTypeSubtype> introspectableMap)
    {
    	for (Path parentPath : parentPaths)
    	{
        	PathType parentPathType = new PathType(parentPath, (short) 1);
            PathTypeSubtype parentId = introspectableMap.get(parentPathType);
            if (parentId == null)
            {
            	parentPathType = new PathType(parentPath, (short) 8);
            	parentId = introspectableMap.get(parentPathType);
            	if (parentId == null)
                {
            		logger.warn("Parent path '" + parentPath + "' not found during updateDataSourceChildInfos");
                    continue;
                }
            }
            
            if (filterPattern != null)
            {
            	// A null pattern name, such as type 1 with any subtype other than -102 or -101,
            	// records nothing for that path.
            	String patternName = getPatternName(filterType, filterSubtype);
                if (patternName != null)
                {
                	// Starts from the path's stored introspection attributes, or from an empty
                	// list when none exist, so existing patterns are kept.
                	AttributeList attributes = DataSourceApi.getIntrospectionAttributes(repoConn, dsPath, parentPath, parentPathType.type);
                	if (attributes == null) attributes = new AttributeList();
        			
	        		Attribute attribute = attributes.get(patternName);
	        		if (attribute == null)
	                {
	        			attribute = new Attribute(patternName, 9, filterPattern);
	        			attributes.add(attribute);
	                }
	            	else if (attribute.getValue() == null || attribute.getValue().equals(""))
	            	{
	            		attribute.setValue(filterPattern);
	            	}
	            	else
	            	{
	            		// A non-empty value is extended with the stored "patternSeparator" value,
	            		// or "," if that is absent. For example, "A%" plus "B%" gives "A%,B%".
	            		Attribute separatorAttribute = attributes.get("patternSeparator");
	            		String separator = separatorAttribute != null ? (String)separatorAttribute.getValue() : null;
	            		if (separator == null) separator = ",";
	            		attribute.setValue(attribute.getValue() + separator + filterPattern);	            		
	            	}
	        		// One entry is appended per path on each call, so two children filtering under
	        		// the same path produce two entries.
	        		ResourceAttributes resourceAttrs =  new ResourceAttributes(parentId, attributes);
	        		resourceAttributes.add(resourceAttrs);
                }
            }
    	}
    }

    /**
     * Maps a resource type and subtype to the attribute name that holds its name patterns. Type 1
     * maps only for subtypes -102 and -101, and any other type returns null.
     */
    private static String getPatternName(short filterType, short filterSubtype)
    {
        switch (filterType)
        {
            case 1 : 
	            switch(filterSubtype)
	            {
	    		    case -102: return "schemaPatterns";
	    		    case -101: return "catalogPatterns";
	    		    default : return null;
	            }
	            
            case 2 :
	            return "tablePatterns";
	            
            case 3 :
	            return "procedurePatterns";
	            
            default : return null;
        }
    }
    
    /**
     * Orders keys by path, then by type difference. A null PathType, or a null path, sorts after
     * non-null ones, and identical path references skip compareTo.
     */
    private static class PathTypeComparator implements Comparator<PathType> 
    {
        
        /**
         * @see java.util.Comparator#compare(Object, Object)
         */
        public int compare(PathType o1, PathType o2) {
            if (o1 == o2) {
                return 0;
            } else if (o1 == null) {
                return 1;
            } else if (o2 == null) {
                return -1;
            } else if (o1.path != o2.path) {
                if (o1.path == null) {
                    return 1;
                } else if (o2.path == null) {
                    return -1;
                }
                int result = o1.path.compareTo(o2.path);
                if (result != 0)
                {
                	return result;
                }
            }
            return o1.type - o2.type;
        }
    }
    
    /**
     * Orders ids by path, then type, then subtype. Here null ids and null paths sort first, unlike
     * PathTypeComparator. The sort makes a parent precede its children only as far as
     * Path.compareTo orders prefixes first.
     */
    private static class ResourceIdComparator implements Comparator<PathTypeSubtype> 
    {
        
        /**
         * @see java.util.Comparator#compare(Object, Object)
         */
        public int compare(PathTypeSubtype o1, PathTypeSubtype o2) 
        {
            if (o1 == o2) return 0;
            if (o1 == null) return -1;
            if (o2 == null) return 1;
            
            int result = comparePaths(o1.getPath(), o2.getPath());
            if (result != 0)
            {
            	return result;
            }

            result = o1.getType() - o2.getType();
            if (result != 0)
            {
            	return result;
            }
            
            return o1.getSubtype() - o2.getSubtype();
        }
        
        private int comparePaths(Path path1, Path path2)
        {
            if (path1 == path2) return 0;
            if (path1 == null) return -1;
            if (path2 == null) return 1;
            return path1.compareTo(path2);
        }

    }
        
}
