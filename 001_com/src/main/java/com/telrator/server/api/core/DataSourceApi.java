/*
 * Exposes static server operations over data sources: looking up and listing data source types
 * backed by adapters, creating, updating, testing and editing data source instances, managing
 * custom adapter types, and driving introspection. Most entry points first check an effective
 * right through the shared AuthorizationManager, then resolve the data source's metadata container
 * from the repository, and turn any DataSourceException into an ApiException with a category and
 * error code. Introspection calls go through getIntrospectionHandler, which requires the data
 * source to be enabled and prepares the handler for it. Each method in this class that obtains a
 * handler clears the handler's thread-local data source in a finally block. Long-running work is
 * scheduled as tasks on a TaskManager or on IntrospectionHandlerManager and is then read by task
 * id, either blocking or not.
 */
package com.telrator.server.api.core;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.cdms.datasource.Introspector;
import com.telrator.cdms.datasource.introspect.IntrospectionChangeEntry;
import com.telrator.cdms.datasource.introspect.IntrospectionHandler;
import com.telrator.cdms.datasource.introspect.IntrospectionPlan;
import com.telrator.cdms.datasource.introspect.IntrospectionPlanAction;
import com.telrator.cdms.datasource.introspect.IntrospectionPlanEntry;
import com.telrator.cdms.datasource.introspect.IntrospectionStatus;
import com.telrator.cdms.datasource.introspect.task.GetIntrospectableResourceFieldsResult;
import com.telrator.cdms.datasource.introspect.task.GetIntrospectableResourceFieldsTask;
import com.telrator.cdms.datasource.introspect.task.GetIntrospectableResourceIdsResult;
import com.telrator.cdms.datasource.introspect.task.GetIntrospectableResourceIdsTask;
import com.telrator.cdms.datasource.introspect.task.GetIntrospectedResourceIdsResult;
import com.telrator.cdms.datasource.introspect.task.GetIntrospectedResourceIdsTask;
import com.telrator.cdms.datasource.introspect.task.IntrospectResourcesResult;
import com.telrator.cdms.datasource.introspect.task.IntrospectResourcesTask;
import com.telrator.cdms.datasource.introspect.task.IntrospectionHandlerManager;
import com.telrator.cdms.datasource.metainfo.CustomCapabilities;
import com.telrator.cdms.datasource.util.CryptoUtil;
import com.telrator.cdms.datasource.util.driver.Adapter;
import com.telrator.cdms.datasource.util.driver.AdapterDefinition;
import com.telrator.cdms.datasource.util.driver.AdapterImpl;
import com.telrator.cdms.datasource.util.driver.AdapterManager;
import com.telrator.cdms.datasource.util.driver.ExtendableAdapter;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.Page;
import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.ApiConstants;
import com.telrator.common.api.ApiException;
import com.telrator.common.api.Attribute;
import com.telrator.common.api.AttributeDef;
import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.AttributeList;
import com.telrator.common.ds.DsPropertyDef;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.LinkableResourceId;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.PathType;
import com.telrator.common.repository.PathTypeSubtype;
import com.telrator.common.repository.TypeSubtypePair;
import com.telrator.common.services.security.IdentityService;
import com.telrator.server.ds.DataSourceChildInfo;
import com.telrator.server.ds.DataSourceType;
import com.telrator.server.ds.internal.DataSourceTypeImpl;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Trigger;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.server.services.event.ServerEvents;
import com.telrator.server.session.SessionTlv;
import com.telrator.server.task.TaskManager;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementing ApiConstants puts path constants such as PATH_SERVICES_DATABASES and PATH_SYSTEM in
 * scope unqualified. Every member is static, so all state lives in the two static fields and in
 * the managers reached through their Provider singletons.
 */
public class DataSourceApi
		implements ApiConstants
{
	//===============================================
	// Static Fields
	//===============================================

	static Logger                logger = Logger.getLogger(DataSourceApi.class);
	/**
	 * Obtained once when the class loads and shared by all methods for their rights checks. The
	 * one exception is getTestAllTrigger, which also asks the Provider again.
	 */
	static AuthorizationManager  azm    = AuthorizationManager.Provider.getInstance();


	// ================================
	// Data Source types APIs

	static public DataSourceType[] getDataSourceTypes (RepositoryConnection repoConn)
	throws ApiException
	{
		// The caller must hold effective right 1 on this connection before any adapter is read.
		azm.verifyEffectiveRight(repoConn, 1);

		Adapter[] drivers = null;

		try
		{
			AdapterManager driverManager = AdapterManager.Provider.getInstance();
			// If the adapter manager cannot list adapters, the DataSourceException becomes a
			// ServerError with code 9901057, and nothing is returned.
			drivers = driverManager.getAdapters();
		}
		catch (DataSourceException e)
		{
            throw new ApiException(e, "ServerError", 9901057);
		}

		List<DataSourceType> dataSourceTypes = new ArrayList<>(drivers.length + 2);

		for (int ii = 0; ii < drivers.length; ++ii)
		{
            // Only adapters that report themselves visible are listed. Invisible adapters are
            // still legal types, and getDataSourceType can look them up by name.
            if (drivers[ii].isVisible()) dataSourceTypes.add(new DataSourceTypeImpl(drivers[ii]));
		}

        // Data Source types that only have links into them from other Data Sources.
        dataSourceTypes.add(getDataSourceType(repoConn, "COMPOSITE_DATABASE"));
        // Each of the three fixed types is resolved through getDataSourceType. If any one of them
        // cannot be found, the NotFound it raises fails the whole listing rather than leaving it
        // out.
        dataSourceTypes.add(getDataSourceType(repoConn, "COMPOSITE_SERVICE"));
        dataSourceTypes.add(getDataSourceType(repoConn, "COMPOSITE_WEB_SERVICE"));

		// The array holds the visible adapters in the order the manager returned them, followed by
		// the three fixed composite types.
		return dataSourceTypes.toArray(new DataSourceType[dataSourceTypes.size()]);

	}
	//--------------------------------

	
	static public DataSourceType getDataSourceType (RepositoryConnection repoConn, String dataSourceTypeName)
	{
        // The rights check is repeated here because this method is also public. When called from
        // getDataSourceTypes, the right is verified once per call.
        azm.verifyEffectiveRight(repoConn, 1);

        Adapter adapter = null;

        // VirtualRelational adapters are looked up by type rather than by name.
		if ("VirtualRelational".equals(dataSourceTypeName))
		{
            try
            {
                AdapterManager adapterManager = AdapterManager.Provider.getInstance();
                // The name VirtualRelational is resolved with getAdapterByType, so the match is on
                // the adapter's type rather than on its registered name.
                adapter = adapterManager.getAdapterByType(dataSourceTypeName);
            }
            catch (DataSourceException e)
            {
                // Error code 2962080 from the adapter manager is reported as NotFound with the
                // requested type name. Any other adapter failure becomes a generic ServerError.
                if (e.getErrorCode() == 2962080)
                {
                    throw new ApiException("NotFound", 9901058, new Object[]{dataSourceTypeName});
                }
                throw new ApiException(e, "ServerError", 9901057);
            }
		}
		else
		{
	        try
	        {
	            AdapterManager adapterManager = AdapterManager.Provider.getInstance();
	            // Every other type name is resolved by adapter name. The error mapping is the same
	            // as in the VirtualRelational branch.
	            adapter = adapterManager.getAdapter(dataSourceTypeName);
	        }
	        catch (DataSourceException e)
	        {
	            if (e.getErrorCode() == 2962080)
	            {
	                throw new ApiException("NotFound", 9901058, new Object[]{dataSourceTypeName});
	            }
	            throw new ApiException(e, "ServerError", 9901057);
	        }
		}

        // The returned wrapper is built fresh on each call around the adapter the manager
        // returned.
        return new DataSourceTypeImpl(adapter);

	}
	//--------------------------------


	// ================================
	// Data Source Instance APIs

	static public Resource createDataSource (TransactionContext tcontext,
											 Path parentPath,
											 String name,
											 String dataSourceTypeName,
											 AttributeList attrList,
											 String annotation)
	{
	    // The session is verified before a writable connection is taken, so a request with an
	    // invalid session stops before it touches the repository for writing.
	    ServerApi.verifySession(tcontext);
	    RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

		azm.verifyEffectiveRight(repoConn, 1);

		DataSourceType dataSourceType = getDataSourceType(repoConn, dataSourceTypeName);
		// Data source types whose kind is Jdbc or CustomProc additionally require a full license.
		// Other kinds skip that check.
		if (dataSourceType.getType() == "Jdbc" || dataSourceType.getType() == "CustomProc")
		{
			ServerApi.verifyFullLicense(tcontext);
		}

        // Placement rules depend on the type name. COMPOSITE_DATABASE must sit directly in
        // PATH_SERVICES_DATABASES, because the test is equals and not startsWith, so a folder
        // nested below it is refused.
        if ("COMPOSITE_DATABASE".equals(dataSourceTypeName))
		{
			if (!parentPath.equals(PATH_SERVICES_DATABASES))
			{
				throw new ApiException("NotAllowed", 9902009, new Object[]{name});
			}
		}

        else if ("COMPOSITE_SERVICE".equals(dataSourceTypeName)
                || "COMPOSITE_WEB_SERVICE".equals(dataSourceTypeName))
		{
			// Composite service types may sit anywhere below the web services root, except below
			// its system subtree. For example, a parent path under
			// PATH_SERVICES_WEBSERVICES_SYSTEM passes the first test and then fails the second.
			if (!parentPath.startsWith(PATH_SERVICES_WEBSERVICES))
			{
				throw new ApiException("NotAllowed", 9902010,
						new Object[]{name, parentPath});
			}

			if (parentPath.startsWith(PATH_SERVICES_WEBSERVICES_SYSTEM))
			{
				throw new ApiException("NotAllowed", 9901055, new Object[]{name, parentPath});
			}
		}

		else if (parentPath.startsWith(PATH_SERVICES) || parentPath.startsWith(PATH_SYSTEM))
		{
			throw new ApiException("NotAllowed", 9901055, new Object[]{name, parentPath});
		}

		Container container = null;

		// The parent is first looked up as a type 1 resource with access level 2.
		container = (Container) repoConn.getResource(parentPath, (short) 1, 2);
		
		if (container == null)
		{
			// Only PSoftChild types may fall back to a parent of type 8, the resource type this
			// class uses for data source containers. Any other type whose parent is not found gets
			// NotFound.
			if ("PSoftChild".equals(dataSourceType.getType())) {
				container = (Container) repoConn.getResource(parentPath, (short) 8, 2);
				if (container == null) {
					throw new ApiException("NotFound", 9901012, new Object[]{parentPath});
				}
			} else {
				throw new ApiException("NotFound", 9901012, new Object[]{parentPath});
			}
		}
		//check if parent type or subTypeid correct
		if (container.getSubType() != -10) {
			if (!"PSoftChild".equals(dataSourceType.getType())
				|| !"PeopleSoft".equals( (container.getAttribute("driverName")))) {
				throw new ApiException("NotAllowed", 9901055, new Object[]{name, parentPath});
			}
		}

		// The same rule applies when the parent container belongs to a data source, which shows as
		// a nonzero data source id.
		if(container.getDatasourceId()!=0)//it's PS level
		{
			if (!"PSoftChild".equals(dataSourceType.getType())
					|| !"PeopleSoft".equals( (container.getAttribute("driverName")))) {
				throw new ApiException("NotAllowed", 9901055, new Object[]{name, parentPath});
			}
		}

		// The duplicate check looks only for an existing type 8 child with this name. A resource
		// of another type with the same name does not block creation.
		if (container.getMetadata(name, (short) 8) != null)
		{
			throw new ApiException("DuplicateName", 9901003, new Object[]{name, parentPath});
		}

		// The attribute values are built from the type's attribute definitions, not from attrList.
		// Names in attrList without a definition are ignored here, apart from the cache tables and
		// the introspection properties handled further down.
		Map<String, Object> attrValues = new HashMap<String, Object>();

		AttributeDefList attrDefList = dataSourceType.getDataSourceAttributeDefs();
		// After this line attrList is never null, so the lookups below need no null checks.
		if (attrList == null) attrList = new AttributeList(); // simplify logic below
		for (int ii = 0; ii < attrDefList.size(); ++ii)
		{
			AttributeDef attrDef = attrDefList.get(ii);
			Attribute attr = attrList.get(attrDef.getName());
			if (attr != null)
			{
				// Each supplied attribute is checked against its definition before its value is
				// used.
				attrDef.validate(attr);
				int updateRule = attrDef.getUpdateRule();
				// Example: an attribute whose update rule is 1 is silently dropped when the parent
				// is an ordinary folder. Under a type 8 parent it is kept. Any other rule always
				// keeps the value.
				if (updateRule != 1 || container.getType() == 8) {
					attrValues.put(attr.getName(), attr.getValue());
				}
			}
			else
			{
				// An attribute that was not supplied gets its definition's default only when its
				// update rule is 2 or 3 and the default is not null. Otherwise it is left out of
				// the map.
				if (attrDef.getUpdateRule() == 3
						|| attrDef.getUpdateRule() == 2)
				{
					Object defaultValue = attrDef.getDefaultValue();
					if (defaultValue != null)
					{
						attrValues.put(attrDef.getName(), defaultValue);
					}
				}
			}
		}
		// These three keys are written after the loop, so they replace any same-named value taken
		// from attrList. The type is taken from the resolved type, not from the caller.
		attrValues.put("name", name);
		attrValues.put("type", dataSourceType.getType());
		attrValues.put("driverName", dataSourceType.getName());
		
		// The two cache table names are copied whether or not the type defines them, but only when
		// a non-null value was supplied.
		Attribute cacheAttr = attrList.get("cacheTrackingTable");
		if (cacheAttr != null && cacheAttr.getValue() != null) attrValues.put("cacheTrackingTable", cacheAttr.getValue());
		cacheAttr = attrList.get("cacheStatusTable");
		if (cacheAttr != null && cacheAttr.getValue() != null) attrValues.put("cacheStatusTable", cacheAttr.getValue());


		DataSourceManager dsMgr = DataSourceManager.Provider.getInstance();
		DataSource ds = null;
		
		try
		{
		    // The manager creates the data source under the resolved container from the collected
		    // values. Its failure is reported as ServerError 9901201, carrying the exception text.
		    ds = dsMgr.createDataSource(repoConn, container, attrValues);
		}
		catch (DataSourceException e)
		{
			throw new ApiException(e, "ServerError", 9901201, new Object[]{e.toString()});
		}

		// Apply the updatable introspection properties given in the attribute list.
		Map<String, Object> map = new HashMap<String, Object>();
		// Introspection properties can be applied only after creation, because their definitions
		// are read from the new data source's metadata. Properties that are not updatable, or are
		// read-only, are skipped even if supplied.
		for (DsPropertyDef prop : ds.getIntrospectionPropertyDefs(ds.getMetadata())) {
			if (!prop.isUpdatable() || prop.isReadOnly()) continue;
			Attribute attr = attrList.get(prop.getName());
			if (attr != null) {
				map.put(prop.getName(), attr.getValue());
			}
		}

		// When no matching property was supplied, setIntrospectionProperties is not called at all.
		if (!map.isEmpty()) {
			ds.setIntrospectionProperties(ds.getMetadata(), map);
		}

		// userDeletedSet bypasses the attribute definitions and is written straight onto the data
		// source metadata.
		if (attrList.get("userDeletedSet") != null) {
			ds.getMetadata().setAttribute("userDeletedSet",attrList.getValue("userDeletedSet"));
		}
		
		Resource dataSourceMetadata = ds.getMetadata();

		// Set the annotation if one was provided.
		if (annotation != null) {
			dataSourceMetadata.setAnnotation(annotation);
		}

        try {
            // A metadata history event is recorded for the creation. Any exception here becomes
            // ServerError 9901201, although the data source itself was already created through the
            // writable connection.
            ResourceApi.logMetadataHistoryChangeEvent(dataSourceMetadata, "created");
        } catch (Exception e) {
            throw new ApiException(e, "ServerError", 9901201, new Object[]{e.toString()});
        }

        // The server event is logged after the history event, so it is reached only when history
        // logging succeeded.
        ServerEvents.logResourceCreate(dataSourceMetadata.getName(), dataSourceMetadata.getPath().toString(), dataSourceMetadata.getType(), dataSourceMetadata.getSubType());

		return dataSourceMetadata;
	}

	//--------------------------------

	static public Resource updateDataSource (TransactionContext tcontext,
											 Path path,
											 AttributeList attrList,
											 String annotation)
	{
        ServerApi.verifySession(tcontext);
        RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

		azm.verifyEffectiveRight(repoConn, 1);

		Container dataSourceMetadata = null;
		// The data source is looked up as a type 8 resource with access level 2. A null result
		// means either a missing path or insufficient access, and both report NotFound.
		dataSourceMetadata = (Container) repoConn.getResource(path, (short) 8, 2);

		if (dataSourceMetadata == null)
		{
			throw new ApiException("NotFound", 9901012, new Object[]{path});
		}

		// The lock check runs before any attribute is read or changed.
		ResourceApi.checkMayUpdateIfLocked(repoConn, dataSourceMetadata, path);

		if (attrList != null)
        {
            // The map starts from the attributes currently stored, so any attribute not named in
            // attrList keeps its value in the update. The stored password is decrypted in this map
            // before the new values are merged in and passed to update.
            Map<String, Object> attrValues = dataSourceMetadata.getAttributes();
            try{
                String encPW = (String)attrValues.get("password");
                attrValues.put("password", CryptoUtil.decrypt(encPW));
            }
            catch( DataSourceException ouch )
            {
                throw new ApiException(ouch, "ServerError", 9901201, new Object[]{ouch.getLocalizedMessage()});
            }

            // The type name comes from driverName, falling back to the type attribute when no
            // driverName is stored.
            Object driverValue = attrValues.get("driverName");
            if( driverValue == null )
            {
                driverValue = attrValues.get("type");
            }
            String dataSourceTypeName = (String) driverValue;
			DataSourceType dataSourceType = getDataSourceType(repoConn, dataSourceTypeName);
			// The same license rule as in createDataSource applies, this time to the type of the
			// existing data source.
			if (dataSourceType.getType() == "Jdbc" || dataSourceType.getType() == "CustomProc")
			{
				ServerApi.verifyFullLicense(tcontext);
			}

			AttributeDefList attrDefList = dataSourceType.getDataSourceAttributeDefs();
            for (int ii = 0; ii < attrDefList.size(); ++ii)
            {
            	AttributeDef attrDef = attrDefList.get(ii);
            	Attribute attr = attrList.get(attrDef.getName());
            	if (attr != null)
            	{
            		attrDef.validate(attr);
            		int updateRule = attrDef.getUpdateRule();
            		// Update rules 1 and 3 forbid changing the value after creation. Example: a
            		// rule 3 attribute may be defaulted at creation but raises NotAllowed 9901068
            		// when passed here, while a rule 2 attribute can be both defaulted and
            		// changed.
            		if (updateRule == 1 || updateRule == 3)
            		{
            			throw new ApiException("NotAllowed", 9901068,
            					new Object[]{attr.getName()});
            		}
            		attrValues.put(attr.getName(), attr.getValue());
            	}
            }

            // The cache attributes are removed from attrList so the name check below does not
            // reject them when the type has no definition for them. Unlike in createDataSource,
            // they are copied even when their value is null.
            Attribute cacheAttr = attrList.remove("cacheTrackingTable");
            if (cacheAttr != null) attrValues.put("cacheTrackingTable", cacheAttr.getValue());
            cacheAttr = attrList.remove("cacheStatusTable");
            if (cacheAttr != null) attrValues.put("cacheStatusTable", cacheAttr.getValue());
            
            // verify that all names in attrList are acceptable

            for (int ii = 0; ii < attrList.size(); ++ii)
            {
            	String attrName = attrList.getName(ii);
                if (attrDefList.get(attrName) == null) {
                    throw new ApiException("NotAllowed", 9901065, new Object[]{attrName});
                }
            }

			DataSourceManager dsMgr = DataSourceManager.Provider.getInstance();
			DataSource ds;
	        try
	        {
	        	// The live DataSource is fetched by the metadata id on the same writable
	        	// connection that was used for the lookup.
	        	ds = dsMgr.getDataSource(dataSourceMetadata.getId(), repoConn);
	        }
	        catch (DataSourceException e)
		    {
		    	throw new ApiException(e, "ServerError", 9901201, new Object[]{e.getLocalizedMessage()});
		    }

			// Apply the updatable introspection properties given in the attribute list.
			Map<String, Object> map = new HashMap<String, Object>();
			for (DsPropertyDef prop : ds.getIntrospectionPropertyDefs(ds.getMetadata())) {
				if (!prop.isUpdatable() || prop.isReadOnly()) continue;
				Attribute attr = attrList.get(prop.getName());
				if (attr != null) {
					map.put(prop.getName(), attr.getValue());
				}
			}

			// Introspection properties are applied before update. If update then fails, this
			// method still throws NotAllowed.
			if (!map.isEmpty()) {
				ds.setIntrospectionProperties(ds.getMetadata(), map);
			}

			try
			{
			    // A failure in update is reported as NotAllowed 9901066 with the exception's
			    // message, not as a ServerError.
			    ds.update(attrValues);
			}
			catch (DataSourceException e)
			{
				throw new ApiException(e, "NotAllowed", 9901066,
						new Object[]{e.getLocalizedMessage()});
			}
        }

		// Set the annotation if one was provided.
		if (annotation != null) {
			dataSourceMetadata.setAnnotation(annotation);
		}

		return dataSourceMetadata;

	}
	//--------------------------------

	static public boolean testDataSourceConnection (RepositoryConnection repoConn, Path path, List<String> messages)
	{
		azm.verifyEffectiveRight(repoConn, 1);

		Container dataSourceMetadata = null;

		// A caller holding right 512 looks up the data source without an access level. Everyone
		// else looks it up with access level 1, and a null result from either lookup reports
		// NotFound.
		if ( azm.hasEffectiveRight(repoConn, 512) )
			dataSourceMetadata = (Container) repoConn.getResource(path, (short) 8);
		else
			dataSourceMetadata = (Container) repoConn.getResource(path, (short) 8, 1);

		if (dataSourceMetadata == null)
		{
			throw new ApiException("NotFound", 9901012, new Object[]{path});
		}
		
		DataSourceManager dsMgr = DataSourceManager.Provider.getInstance();
		DataSource ds;
		
		try
		{
		    ds = dsMgr.getDataSource(dataSourceMetadata.getId(), repoConn);
		}
        catch (DataSourceException e)
        {
	    	throw new ApiException(e, "ServerError", 9901201, new Object[]{e.getLocalizedMessage()});
        }
		
		// A disabled data source raises NotAllowed 9901069 without its connectivity being tried.
		if (!ds.isEnabled())
		{
			throw new ApiException("NotAllowed", 9901069, new Object[]{path});
		}

		try 
		{
			// A connectivity failure does not throw. Its message is appended to the caller's list
			// and the method returns false, so messages must be a mutable list.
			dsMgr.testConnectivity(dataSourceMetadata.getId(), repoConn);
			return true;
		}
		catch (DataSourceException e)
		{			
			String message = e.getMessage();
			messages.add(message);
			return false;
		}
	}

	static public boolean testAllDataSourceConnections (TransactionContext tcontext, List<String> messages)
    {
        // Testing all data sources requires right 5. Unlike the single test, this method uses the
        // context's ordinary connection rather than a writable one.
        azm.verifyEffectiveRight(tcontext.getRepositoryConnection(), 5);

        Map<String,String> results;  // map of data source path to test result
        try
        {
            DataSourceManager dsMgr = DataSourceManager.Provider.getInstance();
            results = dsMgr.testAllDataSources(tcontext.getRepositoryConnection());
        }
        catch (DataSourceException e)
        {
            // A failure to run the tests is wrapped in CompositeRuntimeException rather than
            // ApiException.
            throw new CompositeRuntimeException(e);
        }

        boolean passed = true;

        // Each entry adds one line in the form "path: result". Only a result exactly equal to DOWN
        // fails the run. Example: results {/a=UP, /b=DOWN} add two lines and return false, and an
        // empty map returns true.
        for (String key : results.keySet())
        {
            String result = results.get(key);

            messages.add(key + ": " + result);
            if ("DOWN".equals(result))
            {
                passed = false;
            }
        }

        return passed;
    }

	//--------------------------------
	// table level change operations

    static public long startOldDataSourceReintrospect (TransactionContext tcontext, Path path)
    {
        // The reintrospection is scheduled with commitOnFailure false, failFast true, autoRollback
        // false and no attributes. Because a context is passed, the task runs on the context's
        // connection and is not persisted.
        RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
        azm.verifyEffectiveRight(repoConn, 1);
        return scheduleReintrospectResourcesTask(tcontext, path, false, true, false, null);
    }

	static public IntrospectResourcesResult getOldDataSourceReintrospectStatus (TransactionContext tcontext, long taskId, boolean block)
	{
		// This method looks the task up in the introspection TaskManager, while
		// introspectResourcesResult uses IntrospectionHandlerManager.
		azm.verifyEffectiveRight(tcontext.getRepositoryConnection(), 1);

		IntrospectResourcesResult result = null;
		
		TaskManager taskManager = TaskManager.getIntrospectionInstance();

		IntrospectResourcesTask idpTask = (IntrospectResourcesTask)taskManager.getTask(taskId);
		
		// With block true the caller waits for completion. With block false an unfinished task
		// yields null, so callers must poll.
		if (block) idpTask.waitUntilCompleted();
		
		if (idpTask.isCompleted()) {
			// Once the task has completed, the results are read without blocking and without a
			// page.
			result = idpTask.getIncrementalTaskResults(false,null);
		}
		
		return result;
	}
	
	static public IntrospectResourcesResult cancelOldDataSourceReintrospect (TransactionContext tcontext, long taskId)
	{
		azm.verifyEffectiveRight(tcontext.getRepositoryConnection(), 1);

		TaskManager taskManager = TaskManager.getIntrospectionInstance();
		IntrospectResourcesTask idpTask = (IntrospectResourcesTask)taskManager.getTask(taskId);
		
		// The cancellation is requested by the task's own id, and then the results are read with
		// block set to true.
		taskManager.cancelTasks(new long[] {idpTask.getTaskId()});
		
		// return cancelled with the results as they stand.
		IntrospectResourcesResult res = idpTask.getIncrementalTaskResults(true,null);
		
		return res;
	}

	static public void updateDataSourceChildResources2 (TransactionContext tcontext,
	        Path path,
	        List<DataSourceChildInfo> childInfos,
	        AttributeList attrList,
	        String filterChar) 
	{
		// Delegates to the helper and passes the caller's filterChar through unchanged.
		DataSourceApiHelper.updateDataSourceChildResourcesHelper(tcontext, path, childInfos, attrList, filterChar);
	}
	
	
	static public void updateDataSourceChildResources (TransactionContext tcontext,
													   Path path,
													   List<DataSourceChildInfo> childInfos,
													   @Nullable AttributeList attrList)
	{
		// This variant is the same as updateDataSourceChildResources2 with an empty filterChar.
		// Here attrList may be null.
		DataSourceApiHelper.updateDataSourceChildResourcesHelper(tcontext, path, childInfos, attrList, "");
	}

	static public List getDataSourceChildResources(TransactionContext tcontext,
						Path path,
					    Path dsPath,
					    AttributeList attrList)
	{
        azm.verifyEffectiveRight(tcontext.getRepositoryConnection(), 1);

		// The context caches an editable DataSource per path, so repeated browsing within one
		// transaction reuses a single edited instance.
		DataSource dataSource = tcontext.getIntrospectDataSource(path);  // try and get the cached DataSource
		if (dataSource == null) {
				RepositoryConnection updateRepoConn = RepositoryManager.Provider.getInstance().getReadWriteConnection();
				try {
				    dataSource = editDataSource(updateRepoConn, path, attrList);
				    // addIntrospectDataSource returns null when it keeps the new instance. It
				    // returns another instance when one is already cached, and that instance is
				    // used instead.
				    DataSource temp = tcontext.addIntrospectDataSource(dataSource);
                    if (temp == null) {
                        // the context keeps the data source and its connection open
                        updateRepoConn = null;
                    } else {
                        dataSource = temp;
                    }
				} finally {
					// The connection is closed whenever the context did not take ownership,
					// including when editDataSource throws.
					if (updateRepoConn != null)
						updateRepoConn.close(false);
				}
		}

        Introspector i;
        try {
            // The introspector is requested with mode 4100. A failure here becomes ServerError
            // 9901201.
            i = dataSource.getIntrospector(4100);
        } catch (DataSourceException e) {
        	throw new ApiException(e, "ServerError", 9901201, new Object[]{e.toString()});
        }
        Metadata dataSourceMetadata = dataSource.getMetadata();
        Metadata md = dataSourceMetadata;

		try {
		    // The root must be introspected before its children can be read, so this call waits
		    // until they are available.
		    blockUntilIntrospected(i, md);
		} catch (DataSourceException e) {
			throw new ApiException( e, "DataSourceError", 9901087,
			        new Object[]{dataSourceMetadata.getPath(), e.getMessage()});
		}

        // dsPath is walked one part at a time through container children of type 32001, and each
        // level is introspected before descending. Example: for dsPath cat/sch, the root is
        // introspected, then cat, then sch.
        for (int ii = 0; ii < dsPath.getNumParts(); ++ii)
		{
            Metadata next = md.getChild(dsPath.getPart(ii), (short) 32001);
            if (next == null) {
                next = md.getChild(dsPath.getPart(ii), (short) 32002);
                // If a part names a type 32002 child instead of a container, there is nothing
                // below it, and an empty list is returned. A part matching neither type reports
                // NotFound 9901086.
                if (next != null) return Collections.EMPTY_LIST;
                else throw new ApiException("NotFound", 9901086, new Object[]{dsPath, dataSourceMetadata.getPath()});
            }
            md = next;
            try {
                blockUntilIntrospected(i, md);
            } catch (DataSourceException e) {
                throw new ApiException(e, "DataSourceError", 9901087,
                        new Object[]{dataSourceMetadata.getPath(), e.getMessage()});
            }
        }

        // The type 32002 children of the last node reached are returned. Each of them is
        // introspected before the method returns, so the call can block for every table.
        List tables = md.getChildren((short) 32002);
        for (Iterator iterator = tables.iterator(); iterator.hasNext();) {
			Metadata table = (Metadata)iterator.next();
	        try {
	            blockUntilIntrospected(i, table);
	        } catch (DataSourceException e) {
	            throw new ApiException(e, "DataSourceError", 9901087,
	                    new Object[]{dataSourceMetadata.getPath(), e.getMessage()});
	        }
		}

		return tables;
	}

	static public @NotNull final DataSource editDataSource(@NotNull RepositoryConnection repoConn, @NotNull Path path, @Nullable AttributeList attrList) {
	    int currUserId = IdentityService.Provider.getInstance().getUserIdInContext();
	    // Context user ids -1974 and -1973 look up the data source with access level 0. Every
	    // other user needs access level 2.
	    int auth = (currUserId == -1974 || currUserId == -1973) ? 0
                                                                : 2;
	    Container dataSourceMetadata = (Container) repoConn.getResource(path,
                                                                    (short) 8,
                                                                    auth);
	    if (dataSourceMetadata == null) {
	        throw new ApiException("NotFound", 9901012, new Object[]{path});
	    }

	    Map<String,Object> map = null;
	    // A null attrList stays a null map for the manager. Otherwise every name and value pair is
	    // copied, and a later duplicate name overwrites an earlier one.
	    if (attrList != null) {
            map = new HashMap<>();
            for (int ii = 0; ii < attrList.size(); ii++) {
                map.put(attrList.getName(ii), attrList.getValue(ii));
            }
        }

	    // The lock check comes before the manager opens the data source for editing.
	    ResourceApi.checkMayUpdateIfLocked(repoConn, dataSourceMetadata, path);
	    DataSourceManager dsMgr = DataSourceManager.Provider.getInstance();
        DataSource ds;
        try
        {
            // A failure to open the data source for editing is reported as DataSourceError
            // 9901087, carrying the path and the message.
            ds = dsMgr.editDataSource(dataSourceMetadata.getId(), map, repoConn);
        }
        catch (DataSourceException e)
        {
            throw new ApiException(e, "DataSourceError",
                    9901087, new Object[]{path, e.getMessage()});
        }

        // The enabled check runs after editDataSource, so a disabled source has already been
        // opened for editing when NotAllowed is raised.
        if (!ds.isEnabled())
        {
            throw new ApiException("NotAllowed", 9901069, new Object[]{path});
        }
        return ds;

	}

    /**
     * Polls introspectChildren until it returns a non-null array, sleeping 10 ms between attempts.
     * Null means not ready yet, while an empty array ends the loop. There is no timeout, so the
     * thread waits for as long as the introspector keeps returning null.
     */
    public static Metadata[] blockUntilIntrospected(Introspector introspector, Metadata metadata) throws DataSourceException {
        Metadata[] tables = null;
        while (tables == null) {
            tables = introspector.introspectChildren(metadata);
            if (tables == null) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before the wrapping exception is thrown, so
                    // code further up can still see the interrupt.
                    Thread.currentThread().interrupt();
                    throw new CompositeRuntimeException(e);
                }
            }
        }
        return tables;
    }

    //------------------------------------------------
    // Scheduled introspection APIs

    /**
     * Gets the <tt>Trigger</tt> metadata resource representing the scheduled reintrospection for the
     * <tt>DataSource</tt> at the given <tt>path</tt>. If the <tt>Trigger</tt> doesn't yet exist
     * for the <tt>DataSource</tt> and <tt>createIfNotThere</tt> is <tt>true</tt>, then one is created, with
     * default settings and a disabled state.
     *
     * @param repoConn the <tt>RepositoryConnection</tt> to perform all work on
     * @param path the <tt>Path</tt> of the <tt>DataSource</tt> to get the <tt>Trigger</tt> for
     * @param createIfNotThere if the <tt>Trigger</tt> doesn't yet exist should one be created
     * @return the <tt>Trigger</tt>, or <tt>null</tt> if it doesn't exist and none was created
     */
    public static Trigger getDataSourceReintrospectTrigger(RepositoryConnection repoConn, Path path, boolean createIfNotThere) {
        azm.verifyEffectiveRight(repoConn, 1);

        Trigger trigger = null;
        // The data source is looked up at access level 1, and a missing one reports NotFound
        // before any trigger is looked up or created.
        Container ds = (Container) repoConn.getResource(path, (short) 8, 1);
        if (ds == null) {
            throw new ApiException("NotFound", 9901012, new Object[]{path});
        }

        // The trigger is a type 12 metadata child named ScheduledReintrospection on the data
        // source container, so each data source has at most one trigger under that name.
        trigger = (Trigger) ds.getMetadata("ScheduledReintrospection", (short) 12);
        if (trigger == null && createIfNotThere) {
            trigger = (Trigger) ds.createMetadata("ScheduledReintrospection", (short) 12,
                    (short) 0);

            // A new trigger is owned by the data source's owner and starts disabled, so creating
            // it schedules nothing until it is enabled.
            trigger.setUserId(ds.getUserId());
            trigger.setEnabled(false);
            trigger.setConditionType("TIMER");
            trigger.setActionType("REINTROSPECT");

            Map<String, Object> actionDef = new HashMap<String, Object>();
            actionDef.put("TO", "");
            actionDef.put("SUBJECT", "Data Source Re-introspection Results");
            // The action definition records the data source path as a string. TO starts empty and
            // NO_COMMIT is false.
            actionDef.put("PATH", path.toString());
            actionDef.put("NO_COMMIT", Boolean.FALSE);

            trigger.setActionDefinition(actionDef);
            // The hidden attribute is set to true on every trigger this method creates.
            trigger.setAttribute("hidden", Boolean.TRUE);
        }

        return trigger;
    }

    public static Trigger getTestAllTrigger(RepositoryConnection repoConn, boolean createIfNotThere)
    {
        azm.verifyEffectiveRight(repoConn, 1);

        // After the standard check, the same right is tested again through hasEffectiveRight. A
        // false result raises Security 9904000.
        boolean hasPerm = AuthorizationManager.Provider.getInstance().hasEffectiveRight(repoConn, 1);
        if (! hasPerm)
        {
            throw new ApiException("Security", 9904000);
        }
        Trigger trigger = null;
        // The trigger lives at a fixed path, so a single trigger serves the whole server.
        Path triggerPath = new Path("/system/TestAllDataSources");

        trigger = (Trigger)repoConn.getResource(triggerPath, (short) 12);
        if (trigger == null && createIfNotThere)
        {
            // The trigger is created inside the parent folder of the trigger path, which is looked
            // up as a type 1 resource.
            Container system = (Container)repoConn.getResource(triggerPath.getParentPath(), (short) 1);
            trigger = (Trigger)system.createMetadata("TestAllDataSources", (short) 12,
                                                     (short) 0);

            // The trigger runs as user id -1973 rather than as the caller. It starts disabled,
            // with a timer condition and an email action.
            trigger.setUserId(-1973);
            trigger.setEnabled(false);
            trigger.setConditionType("TIMER");
            trigger.setActionType("EMAIL");

            Map<String, Object> actionDef = new HashMap<String, Object>();

            actionDef.put("TO", "");
            actionDef.put("SUBJECT", "Data Source Status");
            // The action runs the procedure at this path with empty parameters. RUN_IF_NO_EMAIL is
            // true, so it also runs when TO stays empty.
            actionDef.put("PATH", "/lib/resource/TestAllDataSourceConnections");
            actionDef.put("TYPE", "PROCEDURE");
            actionDef.put("PARAMETERS", "");
            actionDef.put("RUN_IF_NO_EMAIL", Boolean.TRUE);

            trigger.setActionDefinition(actionDef);
        }
        return trigger;
    }
	//--------------------------------
	
	
	static public void writeResponse(XmlWriter writer, String NAMESPACE, DataSourceType dataSourceType)
	throws XmlException
	{
		writer.writeElement("name", NAMESPACE, dataSourceType.getName());
	    writer.writeElement("type", NAMESPACE, dataSourceType.getType());

	    AttributeList list = dataSourceType.getAttributes();
	    // The attribute list is sorted in place by name before being written, so the output order
	    // does not depend on the adapter's order.
	    list.sortOnName();
	    ApiAttributeCoder.writeAttributeList(writer, "attributes", NAMESPACE, list);
	}
	
	
	//--------------------------------
	
	
	//  ==============================================================================
	//  SELFDRIVER SERVICES
	//	DataSourceType has a "visible" flag (use isVisible()) that says it should be considered an 
	//	API exposed data source. One can use getDataSourceType() and get a type with visible false
	//	and know that the type is a legal driver,but just not exposed to the General Public.
	//  ==============================================================================

	/**
	 * Gets the data source type of the parent adapter of the given data source type.
	 *
	 * @param repoConn the <tt>RepositoryConnection</tt>
	 * @param selfDataSourceTypeName the name of the data source type whose parent is wanted
	 * @return the parent data source type
	 */
	static public DataSourceType getParentDataSourceType(RepositoryConnection repoConn,
			String selfDataSourceTypeName)
	{
		Adapter driver = null;

		try
		{
		    // The parent adapter is resolved from the name of the child type.
		    driver = AdapterManager.Provider.getInstance().getParentAdapter( selfDataSourceTypeName );
		}
		catch (DataSourceException e)
		{
		    // Error code 2962080 maps to NotFound 9901510 with the child type's name. Any other
		    // failure becomes ServerError 9901057.
		    if (e.getErrorCode() == 2962080)
		    {
		        throw new ApiException("NotFound", 9901510, new Object[]{selfDataSourceTypeName});
		    }
		    else
		    {
		        throw new ApiException(e, "ServerError", 9901057);
		    }
		}
		
	    return new DataSourceTypeImpl(driver);
	}
	
	static public DataSourceType createDataSourceType( TransactionContext tcontext,
														String nameString,
														String typeString,
														AttributeList attrList )
	{
		final Map<String,Object> props = new HashMap<String, Object>();
		
		// The attributes go in first, so the explicit driverName and driverType entries replace
		// any same-named attribute.
		props.putAll( attrList.convertToMap() );
		props.put( "driverName", nameString );
		props.put( "driverType", typeString );
		
		try
		{
			AdapterManager driverManager = AdapterManager.Provider.getInstance();
		    // The adapter is added under the session user's id with the flag true. It is then read
		    // back by name, so the returned type reflects what the manager stored.
		    driverManager.addAdapter( tcontext.getSession().getUserId(), props, true );
		    return new DataSourceTypeImpl( driverManager.getAdapter(nameString) );
		}
		catch ( DataSourceException ouch )
		{
			// A DataSourceException from either adding or reading back the adapter is reported as
			// NotFound 9901511, carrying the name and the message.
			throw new ApiException( "NotFound", 9901511, new Object[]{nameString, ouch.getMessage()} );
		}
	}
	
	//----------------------------------------
	
	static public DataSourceType updateCustomDataSourceType( TransactionContext tcontext,
															String nameString,
															String typeString,
															AttributeList attrList )
	{
		final Map<String,Object> props = new HashMap<String, Object>();
		
		props.putAll( attrList.convertToMap() );
		props.put( "driverName", nameString );
		props.put( "driverType", typeString );
		
		try
		{
			AdapterManager driverManager = AdapterManager.Provider.getInstance();
		    // The props are built as in createDataSourceType, but passed to updateAdapter with the
		    // flag false.
		    driverManager.updateAdapter( props, false );
		    return new DataSourceTypeImpl( driverManager.getAdapter(nameString) );
		}
		catch ( DataSourceException ouch )
		{
			throw new ApiException( "NotFound", 9901512, new Object[]{nameString, ouch.getMessage()} );
		}
	}
	
	//----------------------------------------
	
	static public boolean destroyCustomDataSourceType( TransactionContext tcontext,
														String nameString )
	{
		try
		{
		    // The method either returns true or throws NotFound 9901513; it never returns false.
		    AdapterManager.Provider.getInstance().deleteAdapter( nameString );
		    return true;
		}
		catch ( DataSourceException ouch )
		{
			throw new ApiException( "NotFound", 9901513, new Object[]{nameString, ouch.getMessage()} );
		}
	}
	
	static public DataSourceType[] getExtendableDataSourceTypes(RepositoryConnection repoConn)
	{
        try
        {
        	AdapterManager driverManager = AdapterManager.Provider.getInstance();
            AdapterDefinition[] adapters = driverManager.getExtendableAdapters();
            DataSourceType[] dsTypes = new DataSourceType[adapters.length];
            for(int i = 0; i < dsTypes.length; i++)
            {
                // Each extendable adapter definition is cast to ExtendableAdapter before being
                // wrapped, and the array keeps the manager's order.
                dsTypes[i] = new DataSourceTypeImpl((ExtendableAdapter) adapters[i]);
            }
            return dsTypes;
        }
        catch (DataSourceException e)
        {
            throw new ApiException(e, "ServerError", 9901057);
        }
    }

	static public boolean updateDataSourceTypeCustomCapabilities( final RepositoryConnection repoConn
				, final String dataSourceTypeName
				, final AttributeList attrList)
	{

        Adapter adapter = null;
        try
        {
            AdapterManager adapterManager = AdapterManager.Provider.getInstance();
            adapter = adapterManager.getAdapter(dataSourceTypeName);
            // The adapter is cast to AdapterImpl, and its boolean result from updating custom
            // capabilities is returned unchanged.
            return ((AdapterImpl)adapter).updateCustomCapabilities(attrList);
        }
        catch (DataSourceException e)
        {
            if (e.getErrorCode() == 2962080)
            {
                throw new ApiException("NotFound", 9901058, new Object[]{dataSourceTypeName});
            }
            throw new ApiException(e, "ServerError", 9901057);
        }
	}

	static public CustomCapabilities getDataSourceTypeCustomCapabilities( final RepositoryConnection repoConn
			, final String dataSourceTypeName )
	{
        Adapter adapter = null;
        try
        {
            AdapterManager adapterManager = AdapterManager.Provider.getInstance();
            adapter = adapterManager.getAdapter(dataSourceTypeName);
            // The custom capabilities are read through the same AdapterImpl cast. Lookup errors
            // are mapped as in getDataSourceType.
            return ((AdapterImpl)adapter).getCustomCapabilities();
        }
        catch (DataSourceException e)
        {
            if (e.getErrorCode() == 2962080)
            {
                throw new ApiException("NotFound", 9901058, new Object[]{dataSourceTypeName});
            }
            throw new ApiException(e, "ServerError", 9901057);
        }
	}

	/**
	 * Re-introspects only the given tables of the data source at <tt>storageSource</tt> and returns the
	 * paths of the changed resources.
	 */
    static public java.util.List<String> introspectTableChanges(TransactionContext tcontext, 
    							String storageSource, 
    							java.util.List<String> tables) {
    	
    	// A null table list returns a new empty list without scheduling anything. An empty list
    	// returns an empty list in the same way.
    	if (null == tables) {
    		return new ArrayList<String>();
    	}
    	
    	final List<String> res = new ArrayList<String>();

    	if( null != tables && false == tables.isEmpty() )
    	{
	        try
	        {
	            List<IntrospectionPlanEntry> entryList = new ArrayList<IntrospectionPlanEntry>();
	            
	            Path dsP = new Path(storageSource);
	            
	        	Iterator<String> it = tables.iterator();
	        	while (it.hasNext()) {
	        		// Each table path is made relative to the data source path. Example: with
	        		// storageSource /shared/ds, the entry /shared/ds/cat/t1 gives the path of t1
	        		// below /shared/ds.
	        		final Path tablePath = new Path(it.next()).getRelativePath(dsP); 
	        		
	        		// Each table is identified as a type 2, subtype -120 resource and planned for
	        		// ADD_OR_UPDATE.
	        		PathTypeSubtype resourceId =
	        	        new PathTypeSubtype(tablePath, (short) 2, (short) -120);
	        		IntrospectionPlanEntry entry = new IntrospectionPlanEntry(resourceId, IntrospectionPlanAction.ADD_OR_UPDATE, null);
	        		entryList.add(entry);
	        	}
	            
	            // By position, as in scheduleReintrospectResourcesTask, this plan has
	            // commitOnFailure false, failFast true and autoRollback false. Its first and last
	            // flags are false and it carries the explicit entries, where a reintrospection
	            // plan sets both to true and has no entries.
	            IntrospectionPlan plan = new IntrospectionPlan(false, false, true, false, false, entryList);

	            // The task is scheduled on the caller's context and then read with block set to
	            // true, so this method returns only after the introspection finishes.
	            long introspectTaskId = scheduleIntrospectResourcesTask( tcontext, dsP, plan, null );
	            
	            IntrospectResourcesResult ires = introspectResourcesResult( introspectTaskId, true, null );
	    	       
	            // Only the paths of changed resources are returned, in the order of the result's
	            // change entries.
	            for (IntrospectionChangeEntry ice : ires.getChangeEntries() ) {
	    	       res.add( ice.getPath().toString() );
	            }
	        }
	        catch ( Throwable ex)
	        {
	            // Any Throwable, including an ApiException raised while scheduling, is rewrapped
	            // as ServerError 9901201.
	            throw new ApiException(ex, "ServerError", 9901201, new Object[]{ex.toString()});
	        }
    	}
        
        return res;
    }
    
    private static boolean doesTableExist(RepositoryConnection repoConn, String tablePath) {
    	// Returns true when a type 2 resource exists at the given path.
    	return repoConn.getResource(new Path(tablePath), (short) 2, true) != null;
    }
    	
	//--------------------------------

	public static void clearIntrospectableResourceIdCache(RepositoryConnection repoConn, Path path) {
		IntrospectionHandler handler = null;
		try {
			// The handler is obtained first, so the enabled check and the right 1 check run before
			// the type 8 lookup and before the cache is cleared.
			handler = getIntrospectionHandler(repoConn, path, 1 );
			repoConn.getResource(path, (short) 8, 2);
			handler.clearIntrospectableResourceIdCache(repoConn);
		} finally {
			if(handler != null) handler.clearThreadLocalDataSource();
		}
	}

	//--------------------------------

	public static long scheduleGetIntrospectedResourceIdsTask(RepositoryConnection repoConn, Path path,
			AttributeList attrList) {
		IntrospectionHandler handler = null;
		try {
			handler = getIntrospectionHandler(repoConn, path, 1);
			// The task is scheduled on the transient TaskManager, and the handler is passed to it.
			// The finally block then clears only this thread's binding for the handler.
			TaskManager taskManager = TaskManager.getTransientInstance();
			GetIntrospectedResourceIdsTask task = new GetIntrospectedResourceIdsTask(handler, attrList);
			return taskManager.scheduleTask(task);
		} finally {
			if(handler != null) handler.clearThreadLocalDataSource();
		}
	}

	public static GetIntrospectedResourceIdsResult getIntrospectedResourceIdsResult(long taskId, boolean block,
			Page page) {
		// The task is found in the session bound to the current thread, by its id and its expected
		// class.
		final GetIntrospectedResourceIdsTask introspectTask = SessionTlv.getSessionInThread().getTask(taskId, GetIntrospectedResourceIdsTask.class);
		return introspectTask.getIncrementalTaskResults(block, page);
	}

	public static int internalGetIntrospectedResourceIds(RepositoryConnection repoConn, Path path,
			BlockingQueue<PathType> resourceIds) {
		// No rights check is made here. The repository writes the path types for the data source
		// id and connection cid into the queue, and its int result is returned.
		Container dsContainer = (Container) repoConn.getResource(path, (short) 8);
		int cid = repoConn.getCid();
		int dsId = dsContainer.getId();
		return RepositoryManager.Provider.getInstance().getRepository()
				.findIntrospectedResourcePathTypes(cid, dsId, path, resourceIds);
	}

	public static String getIntrospectableResourceAnnotation(RepositoryConnection repoConn, Path path, Path dsPath,
			short dsType) {
		IntrospectionHandler handler = null;
		try {
			handler = getIntrospectionHandler(repoConn, path, 1);
			// The annotation is read through the handler for the resource at dsPath with type
			// dsType.
			return handler.getIntrospectableResourceAnnotation(dsPath, dsType);
		} finally {
			if(handler != null) handler.clearThreadLocalDataSource();
		}
	}

	//--------------------------------

    /**
     * Schedules the asynchronous retrieval of ids representing the introspectable resources of the data source at
     * <tt>path</tt> that match <tt>attrList</tt>.
     * <p>
     * This method and 
     * {@link DataSourceApi#scheduleGetIntrospectableResourceIdsTask(RepositoryConnection, int, AttributeList, PathTypeSubtype, boolean)} 
     * are identical but for how the data source is identified.
     * 
     * @param repoConn the <tt>RepositoryConnection</tt> to perform all work on
     * @param path the <tt>Path</tt> of the data source from which to retrieve introspectable resource ids
     * @param attrList the <tt>AttributeList</tt> containing user specified filter criteria
     * @param dsContainerId <tt>null</tt>, or the {@link PathTypeSubtype} of the target object from which 
     * introspectable ids are to be retrieved
     * @param recurse <tt>true</tt> if all sub-trees should be included, <tt>false</tt> otherwise
     * @return the ID of the created task
     */
    public static long scheduleGetIntrospectableResourceIdsTask(@NotNull RepositoryConnection repoConn, 
            @NotNull Path path, 
            @Nullable AttributeList attrList, 
            @Nullable PathTypeSubtype dsContainerId, 
            boolean recurse) 
    {
        IntrospectionHandler handler = null;
        try {
            handler = getIntrospectionHandler(repoConn, path, 1);
            // The path is resolved to a data source, and the work goes through the shared
            // scheduler. The handler's thread-local binding is cleared once the task is scheduled.
            return internalScheduleGetIntrospectableResourceIdsTask(repoConn, handler, attrList, dsContainerId, recurse);
        }
        finally {
            if(handler != null) handler.clearThreadLocalDataSource();
        }
    }
    
    /**
     * Schedules the asynchronous retrieval of ids representing the introspectable resources of the data 
     * source with id <tt>dsId</tt> that match <tt>attrList</tt>. 
     * <p>
     * This method and 
     * {@link DataSourceApi#scheduleGetIntrospectableResourceIdsTask(RepositoryConnection, Path, AttributeList, PathTypeSubtype, boolean)} 
     * are identical but for how the data source is identified.
     * 
     * @param repoConn the <tt>RepositoryConnection</tt> to perform all work on
     * @param dsId the ID of the data source for which introspectable resource ids are to be retrieved
     * @param attrList the <tt>AttributeList</tt> containing user specified filter criteria
     * @param dsContainerId <tt>null</tt>, or the {@link PathTypeSubtype} of the target object from which 
     * introspectable ids are to be retrieved
     * @param recurse <tt>true</tt> if all sub-trees should be included, <tt>false</tt> otherwise
     * @return the ID of the created task
     */
    public static long scheduleGetIntrospectableResourceIdsTask(@NotNull RepositoryConnection repoConn, 
            int dsId, 
            @Nullable AttributeList attrList,
            @Nullable  PathTypeSubtype dsContainerId, 
            boolean recurse) 
    {
        IntrospectionHandler handler = null;
        try {
            // This overload skips the path lookup and resolves the handler by data source id. It
            // still checks that the source is enabled and that the caller holds right 1.
            handler = getIntrospectionHandler(repoConn, dsId, 1);
            return internalScheduleGetIntrospectableResourceIdsTask(repoConn, handler, attrList, dsContainerId, recurse);
        }
        finally {
            if(handler != null) handler.clearThreadLocalDataSource();
        }
    }

    private static long internalScheduleGetIntrospectableResourceIdsTask(@NotNull RepositoryConnection repoConn, 
            @NotNull IntrospectionHandler handler, 
            @Nullable AttributeList attrList, 
            @Nullable PathTypeSubtype dsContainerId, 
            boolean recurse) 
    {
        TaskManager taskManager = null;

        taskManager = TaskManager.getTransientInstance();
        // The task keeps the handler and the filter values, and runs asynchronously on the
        // transient TaskManager. Callers read its results through
        // getIntrospectableResourceIdsResult using the returned id.
        final GetIntrospectableResourceIdsTask task = new GetIntrospectableResourceIdsTask(handler, attrList, dsContainerId, recurse);
        final long taskId = taskManager.scheduleTask(task);

        return taskId;      
    }
    
    /**
     * Gets a {@link GetIntrospectableResourceIdsResult} representing the current results of the ids of 
     * introspectable resources.
     * 
     * @param taskId the ID of the task used to retrieve introspectable resource ids asynchronously.
     * @param block <tt>true</tt> to wait for results, <tt>false</tt> otherwise
     * @param page the {@link Page} containing the state during pagination, may be <tt>null</tt>
     * @return the <tt>GetIntrospectableResourceIdsResult</tt>
     */
    public static GetIntrospectableResourceIdsResult getIntrospectableResourceIdsResult(long taskId, boolean block, @Nullable Page page) {        
        // As with the introspected ids, the task is found through the session bound to the current
        // thread. block and page are passed straight to the task.
        final GetIntrospectableResourceIdsTask introspectTask = SessionTlv.getSessionInThread().getTask(taskId, GetIntrospectableResourceIdsTask.class);
        return introspectTask.getIncrementalTaskResults(block, page);
    }
    
    /**
     * Retrieves the introspectable resource ids that match <tt>attrList</tt> into <tt>resourceIds</tt>.
     * 
     * @param repoConn the <tt>RepositoryConnection</tt> to perform all work on
     * @param handler the handler for the underlying data source, from which introspectable ids are to be 
     * retrieved
     * @param attrList the <tt>AttributeList</tt> containing user specified filter criteria
     * @param dsContainerId the {@link PathTypeSubtype} of the parent container
     * @param recurse <tt>true</tt> to recurse into subcontainers of parent containers, <tt>false</tt> otherwise
     * @param resourceIds the <tt>BlockingQueue</tt> that results are added to
     * @param forceCacheRefresh <tt>true</tt> if the cache should be refreshed before the retrieval
     * @return the value returned by the handler
     */
    public static int internalGetIntrospectableResourceIds(@NotNull RepositoryConnection repoConn, 
            @NotNull IntrospectionHandler handler, 
            @Nullable AttributeList attrList, 
            @Nullable final PathTypeSubtype dsContainerId, 
            boolean recurse, 
            @NotNull BlockingQueue<LinkableResourceId> resourceIds, 
            boolean forceCacheRefresh) {
        try {
            // The handler's data source is prepared with the filter attributes before the ids are
            // collected into the caller's queue.
            handler.ensureDataSource(repoConn, attrList);
            return handler.getIntrospectableResourceIds(repoConn, dsContainerId, recurse, resourceIds, forceCacheRefresh);
        }
        catch(Throwable t) {
            // Any failure, including an Error, is wrapped in CompositeRuntimeException, and the
            // finally block still runs.
            throw new CompositeRuntimeException(t);
        }
        finally {
            // clear the cached provider
            handler.clearThreadLocalDataSource();
        }
    }

    //--------------------------------

	public static Map<TypeSubtypePair, AttributeDefList> getIntrospectionAttributeDefs(RepositoryConnection repoConn, Path path) {
		IntrospectionHandler handler = null;
		try {
			handler = getIntrospectionHandler(repoConn, path, 1 );
			
			// The definitions come keyed by resource type and subtype pair.
			return handler.getIntrospectionAttributeDefs();
		} finally {
			if(handler != null) handler.clearThreadLocalDataSource();
		}
	}

	//--------------------------------

	public static AttributeList getIntrospectionAttributes(RepositoryConnection repoConn, Path path, Path dsPath, short dsType) {
		IntrospectionHandler handler = null;
		try {			

			handler = getIntrospectionHandler(repoConn, path, 1);

			// The resource path is built from the data source path and the path inside the data
			// source.
			Path resourcePath = new Path( path, dsPath );

			return handler.getIntrospectionAttributes(repoConn, resourcePath, dsType);
		} finally {
			if(handler != null) handler.clearThreadLocalDataSource();
		}
	}

	//--------------------------------

	public static GetIntrospectableResourceFieldsTask getIntrospectableResourceFields(RepositoryConnection repoConn, Path path, Path dsPath, short dsType) {
		IntrospectionHandler handler = null;
		try {
			handler = getIntrospectionHandler(repoConn, path, 1);
			
			// The fields task is returned as the handler built it; nothing in this method
			// schedules it.
			GetIntrospectableResourceFieldsTask task = handler.getIntrospectableResourceFields(dsPath, dsType);
			
			return task;
		} finally {
			if(handler != null) handler.clearThreadLocalDataSource();
		}
	}
	
	//--------------------------------
	
	public static GetIntrospectableResourceFieldsResult getIntrospectableResourceFieldsResult(long taskId, Page page) {
		return null;
	}

	//--------------------------------

    /**
     * Schedules an introspect resources task.
     * <p>
     * The relationship of {@link TransactionContext} and {@link RepositoryConnection} is as follows:
     * <ul>
     *   <li>With a {@link TransactionContext} the {@link RepositoryConnection} is obtained through the {@link TransactionContext}</li>
     *   <li>Otherwise a read-write {@link RepositoryConnection} is obtained internally and closed afterwards</li>
     * </ul>
     * 
     * @param tcontext the context of the transaction, may be <tt>null</tt>
     * @param path the {@link Path} of the data source
     * @param plan the introspection plan to run
     * @param attrList the <tt>AttributeList</tt> containing user specified attributes, may be <tt>null</tt>
     * @return the ID of the newly scheduled task
     */
    public static long scheduleIntrospectResourcesTask(@Nullable
    TransactionContext tcontext, @NotNull
    final Path path, @NotNull
    final IntrospectionPlan plan, @Nullable
    AttributeList attrList) 
    {
        // The public form adds nothing; the plan comes from the caller.
        return scheduleIntrospectResourcesTaskInternal(tcontext, path, plan, attrList);
    }

    /**
     * Schedules a reintrospect resources task.
     * <p>
     * The relationship of {@link TransactionContext} and {@link RepositoryConnection} is as follows:
     * <ul>
     *   <li>With a {@link TransactionContext} the {@link RepositoryConnection} is obtained through the {@link TransactionContext}</li>
     *   <li>Otherwise a read-write {@link RepositoryConnection} is obtained internally and closed afterwards</li>
     * </ul>
     * 
     * @param transactionContext the context of the transaction, may be <tt>null</tt>
     * @param path the {@link Path} of the data source to re-introspect
     * @param commitOnFailure <tt>true</tt> to commit if the re-introspection fails, <tt>false</tt> otherwise
     * @param failFast the fail-fast setting of the plan
     * @param autoRollback the auto-rollback setting of the plan
     * @param attrList the <tt>AttributeList</tt> containing user specified attributes, may be <tt>null</tt>
     * @return the ID of the newly scheduled task
     */
    public static long scheduleReintrospectResourcesTask(@Nullable TransactionContext transactionContext,
    		@NotNull final Path path, final boolean commitOnFailure, final boolean failFast, final boolean autoRollback, 
    		@Nullable final AttributeList attrList)
	{
    	// Every reintrospection plan has its first and fifth flags set to true and no explicit
    	// entries. The three caller flags fill the middle positions.
    	final IntrospectionPlan plan = 
    		new IntrospectionPlan(true, commitOnFailure, failFast, autoRollback, true, null);
    	return scheduleIntrospectResourcesTaskInternal(transactionContext, path, plan, attrList);
    }
    
    private static long scheduleIntrospectResourcesTaskInternal(@Nullable TransactionContext transactionContext,
    		@NotNull final Path path, IntrospectionPlan plan,
    		AttributeList attrList)
	{
        // With a context, its writable connection is used. Without one, a read-write connection is
        // opened here and is closed in the finally block.
        RepositoryConnection repoConn = transactionContext == null ? null: transactionContext.getWritableRepositoryConnection();
        IntrospectionHandler introspectionHandler = null;
        
        try {
        	if(repoConn == null) {
	        	RepositoryManager manager = RepositoryManager.Provider.getInstance();
	            repoConn = manager.getReadWriteConnection();
        	}

            introspectionHandler = getIntrospectionHandler(repoConn, path, 1);
            
            // The task may be persisted if operating outside a transaction context
            final boolean doPersistence = transactionContext == null;
        	TaskManager.getIntrospectionInstance();
	
            final IntrospectResourcesTask task = new IntrospectResourcesTask(introspectionHandler, plan, attrList, doPersistence);
	        // The external context is attached even when it is null, so the task always knows
	        // which mode it runs in.
	        task.setExternalTransactionContext(transactionContext);
	
	        // The task is scheduled and committed by IntrospectionHandlerManager under the data
	        // source path, which returns its id.
	        final long taskId = IntrospectionHandlerManager.getInstance().scheduleAndCommitAndGetTaskId(path, task);
	        
	        return taskId;
        }
        finally {
        	if(introspectionHandler != null) introspectionHandler.clearThreadLocalDataSource();
        	// Only a connection opened by this method is closed, with true. A context's connection
        	// is left to its owner.
        	if(transactionContext == null && repoConn != null) repoConn.close(true);
        }
	}
    
    /**
     * Gets an {@link IntrospectResourcesResult} representing the current results of the introspection operation.
     * <p>
     * Change entries may be retrieved by providing a {@link Page} via <tt>page</tt>.
     * 
     * @param taskId the ID of the introspection task
     * @param block <tt>true</tt> to wait for results, <tt>false</tt> otherwise
     * @param page the {@link Page} containing the state during pagination, may be <tt>null</tt>
     * @return the <tt>IntrospectResourcesResult</tt>
     */
    public static IntrospectResourcesResult introspectResourcesResult(long taskId, boolean block, @Nullable Page page) {
        // The task is looked up through IntrospectionHandlerManager by id and class. With page
        // set, change entries are returned one page at a time.
        final IntrospectResourcesTask introspectTask = IntrospectionHandlerManager.getTask(taskId, IntrospectResourcesTask.class);
        final IntrospectResourcesResult results = introspectTask.getIncrementalTaskResults(block, page);

        return results;
    }
    
    //--------------------------------
    // Util

	public static IntrospectionHandler getIntrospectionHandler(RepositoryConnection repoConn, Path path, int requiredAccess ) {
		// The data source is resolved as a type 8 resource at the required access, then handed on
		// by id, so both public paths share one lookup by id.
		Metadata md = ResourceApi.getResource( repoConn, path, (short) 8, requiredAccess, true );			
		return getIntrospectionHandler(repoConn, md.getId(), requiredAccess);
	}

	private static IntrospectionHandler getIntrospectionHandler(RepositoryConnection repoConn, int dsId, int requiredAccess) {
		
		final DataSourceManager dsm = DataSourceManager.Provider.getInstance();
	    DataSource dataSource;
        try
        {
            dataSource = dsm.getDataSource( dsId, repoConn );

    		// A disabled data source raises NotAllowed 9901069. That exception is not a
    		// DataSourceException, so it passes through the catch unchanged.
    		if (!dataSource.isEnabled())
    		{
    			throw new ApiException("NotAllowed", 9901069, new Object[]{dataSource.getPath()} );
    		}
        }
        catch (DataSourceException e)
        {
            throw new ApiException(e, "ServerError", 9901201, new Object[]{e.getLocalizedMessage()});
        }	        

	    return getIntrospectionHandler(repoConn, dataSource, requiredAccess);
	}

	private static IntrospectionHandler getIntrospectionHandler(RepositoryConnection repoConn, 
			DataSource dataSource,
			int requiredAccess) {
        // Right 1 is verified every time a handler is obtained, in addition to any check the
        // caller made.
        AuthorizationManager.Provider.getInstance().verifyEffectiveRight(repoConn, 1);
        IntrospectionHandler handler = null;
        try {
            IntrospectionHandlerManager manager = IntrospectionHandlerManager.getInstance();
            // The manager supplies the handler for this data source id, and ensureDataSource
            // prepares it. Callers pair this with clearThreadLocalDataSource in a finally block.
            handler = manager.getIntrospectionHandler(repoConn, dataSource.getId());
            handler.ensureDataSource(repoConn);
        } catch (DataSourceException ex) {
            throw new ApiException(ex, "ServerError",
                    9901201, new Object[]{ex.getLocalizedMessage()});
        }

        return handler;
	}
    
    public static IntrospectionStatus getMostRecentIntrospectionStatus(RepositoryConnection repoConn, Path path) {
    	IntrospectionHandler handler = null;
		try {   	
	    	handler = getIntrospectionHandler(repoConn, path, 1);
			// The status is read through the handler on the caller's connection, and the handler's
			// binding is cleared before returning.
			return handler.getMostRecentIntrospectionStatus( repoConn );
		} finally {
			if(handler != null) handler.clearThreadLocalDataSource();
		}
    }
}
