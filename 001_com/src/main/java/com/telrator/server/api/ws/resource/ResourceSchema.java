/*
 * Builds the resource-administration web-service schema as a repository definition set and caches
 * a DataType for each request and response element it declares. The one static method runs in a
 * fixed order. It creates the set in the given Container, sets explicit privileges on it through
 * the AuthorizationManager, loads the XSD text from the classpath and defines it in the set, then
 * resolves each element by name into the static fields. Those package-private fields are the
 * shared state. They are null until createDefinitionSet has finished, and each later call
 * overwrites them. Each operation has a pair of fields: the request is bound to the operation's
 * element name and the response to that name with Response appended.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.data.DataType;
import com.telrator.server.api.ApiDefinitionSet;
import com.telrator.server.api.BuiltInResourceLoader;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.xml.XmlEntityResolver;

/**
 * Adds only static members to ApiDefinitionSet and no instance state. There are no static imports,
 * so getElementDefinitionType and defineXsdContent, called unqualified from the static method,
 * must be static members of the superclass chain.
 */
public class ResourceSchema extends ApiDefinitionSet {
	/**
	 * Repository path of the definition set, passed as the second argument of every element
	 * lookup. It is package-private, while the other three constants are public. Its last segment,
	 * ResourceSchema, equals the simple class name that createDefinitionSet uses as the metadata
	 * name.
	 */
	static final String DEFSET_NAME = "/services/webservices/system/admin/resource/operations/ResourceSchema";
	/**
	 * Target namespace for every element lookup. Each lookup passes this one value, so each
	 * element name resolved below has to be declared under this namespace in the XSD text.
	 */
	public static final String DEFSET_NAMESPACE = "http://www.telrator.com/services/system/admin/resource";
	/**
	 * Classpath resource read by BuiltInResourceLoader.readResourceContents. Its text is the only
	 * source of the element declarations resolved below, so every lookup string must match an
	 * element in this file.
	 */
	public static final String XSD_FILE = "/com/telrator/server/api/ws/resource/resource.xsd";
	/**
	 * Location handed to defineXsdContent. It is the prefix cis:/ followed by DEFSET_NAME: cis:/
	 * plus /services/webservices/system/admin/resource/operations/ResourceSchema gives exactly
	 * this value. Editing one of the two constants without the other breaks that correspondence.
	 */
	public static final String DEFSET_SCHEMA_LOCATION = "cis://services/webservices/system/admin/resource/operations/ResourceSchema";

	/**
	 * The element types are non-final statics because they can only be resolved after the schema
	 * has been defined in the repository. Until createDefinitionSet has assigned them they read as
	 * null. Declaration order only groups the fields; the assignment in createDefinitionSet alone
	 * decides which element each field holds.
	 */
	static DataType CANCEL_DATA_SOURCE_REINTROSPECT_REQUEST;
	static DataType CANCEL_DATA_SOURCE_REINTROSPECT_RESPONSE;

	/**
	 * Statistics operations come as separate cancel, clear and refresh pairs. Each pair is bound
	 * to its own element, so a change to one leaves the others untouched.
	 */
	static DataType CANCEL_RESOURCE_STATISTICS_REQUEST;
	static DataType CANCEL_RESOURCE_STATISTICS_RESPONSE;

	static DataType CHANGE_RESOURCE_OWNER_REQUEST;
	static DataType CHANGE_RESOURCE_OWNER_RESPONSE;

	static DataType CLEAR_INTROSPECTABLE_RESOURCE_ID_CACHE_REQUEST;
	static DataType CLEAR_INTROSPECTABLE_RESOURCE_ID_CACHE_RESPONSE;

	static DataType CLEAR_RESOURCE_CACHE_REQUEST;
	static DataType CLEAR_RESOURCE_CACHE_RESPONSE;

	static DataType CLEAR_RESOURCE_STATISTICS_REQUEST;
	static DataType CLEAR_RESOURCE_STATISTICS_RESPONSE;

	/**
	 * The single and plural forms, copyResource and copyResources, are distinct elements with
	 * their own pairs. The same split recurs for destroy, lock, move and unlock.
	 */
	static DataType COPY_RESOURCE_REQUEST;
	static DataType COPY_RESOURCE_RESPONSE;

	static DataType COPY_RESOURCES_REQUEST;
	static DataType COPY_RESOURCES_RESPONSE;

	/**
	 * Copying privileges has its own pair, separate from the resource copy pairs above. It is
	 * resolved from the copyResourcePrivileges element and its Response element.
	 */
	static DataType COPY_RESOURCE_PRIVILEGES_REQUEST;
	static DataType COPY_RESOURCE_PRIVILEGES_RESPONSE;

	static DataType CREATE_CONNECTOR_REQUEST;
	static DataType CREATE_CONNECTOR_RESPONSE;

	static DataType CREATE_CUSTOM_DATA_SOURCE_TYPE_REQUEST;
	static DataType CREATE_CUSTOM_DATA_SOURCE_TYPE_RESPONSE;

	static DataType CREATE_DATA_SOURCE_REQUEST;
	static DataType CREATE_DATA_SOURCE_RESPONSE;

	static DataType CREATE_LINK_REQUEST;
	static DataType CREATE_LINK_RESPONSE;

	static DataType CREATE_LINKS_RECURSIVELY_REQUEST;
	static DataType CREATE_LINKS_RECURSIVELY_RESPONSE;

	static DataType CREATE_RESOURCE_REQUEST;
	static DataType CREATE_RESOURCE_RESPONSE;

	/**
	 * Each destroy pair mirrors a create pair above: connector, custom data source type and
	 * resource. The plural destroyResources form has no plural create counterpart in this list.
	 */
	static DataType DESTROY_CONNECTOR_REQUEST;
	static DataType DESTROY_CONNECTOR_RESPONSE;

	static DataType DESTROY_CUSTOM_DATA_SOURCE_TYPE_REQUEST;
	static DataType DESTROY_CUSTOM_DATA_SOURCE_TYPE_RESPONSE;

	static DataType DESTROY_RESOURCE_REQUEST;
	static DataType DESTROY_RESOURCE_RESPONSE;

	static DataType DESTROY_RESOURCES_REQUEST;
	static DataType DESTROY_RESOURCES_RESPONSE;

	static DataType GET_ALL_RESOURCES_BY_PATH_REQUEST;
	static DataType GET_ALL_RESOURCES_BY_PATH_RESPONSE;

	static DataType GET_ANCESTOR_RESOURCES_REQUEST;
	static DataType GET_ANCESTOR_RESOURCES_RESPONSE;

	static DataType GET_CACHED_RESOURCE_STATISTICS_CONFIG_REQUEST;
	static DataType GET_CACHED_RESOURCE_STATISTICS_CONFIG_RESPONSE;

	static DataType GET_CHILD_RESOURCES_REQUEST;
	static DataType GET_CHILD_RESOURCES_RESPONSE;

	static DataType GET_CONNECTOR_GROUP_REQUEST;
	static DataType GET_CONNECTOR_GROUP_RESPONSE;

	static DataType GET_CONNECTOR_GROUP_NAMES_REQUEST;
	static DataType GET_CONNECTOR_GROUP_NAMES_RESPONSE;

	static DataType GET_CONNECTORS_REQUEST;
	static DataType GET_CONNECTORS_RESPONSE;

	static DataType GET_DATA_SOURCE_CHILD_RESOURCES_REQUEST;
	static DataType GET_DATA_SOURCE_CHILD_RESOURCES_RESPONSE;

	static DataType GET_DATA_SOURCE_REINTROSPECT_RESULT_REQUEST;
	static DataType GET_DATA_SOURCE_REINTROSPECT_RESULT_RESPONSE;

	/**
	 * The request for data-source-type attribute definitions is declared next to the response for
	 * plain data-source attribute definitions, so neighbouring fields here do not form a pair.
	 * Each field still gets the element matching its own name when assigned, and its partner is
	 * declared a little further down.
	 */
	static DataType GET_DATA_SOURCE_TYPE_ATTRIBUTE_DEFS_REQUEST;
	static DataType GET_DATA_SOURCE_ATTRIBUTE_DEFS_RESPONSE;

	/**
	 * Partner of GET_DATA_SOURCE_ATTRIBUTE_DEFS_RESPONSE declared just above. The
	 * statistics-config pair follows on the next lines.
	 */
	static DataType GET_DATA_SOURCE_ATTRIBUTE_DEFS_REQUEST;
	static DataType GET_DATA_SOURCE_STATISTICS_CONFIG_REQUEST;
	static DataType GET_DATA_SOURCE_STATISTICS_CONFIG_RESPONSE;

	/**
	 * Response partner of GET_DATA_SOURCE_TYPE_ATTRIBUTE_DEFS_REQUEST. It is declared apart from
	 * that request, but its assignment in createDefinitionSet comes right after the request's.
	 */
	static DataType GET_DATA_SOURCE_TYPE_ATTRIBUTE_DEFS_RESPONSE;

	static DataType GET_DATA_SOURCE_TYPE_CUSTOM_CAPABILITIES_REQUEST;
	static DataType GET_DATA_SOURCE_TYPE_CUSTOM_CAPABILITIES_RESPONSE;

	static DataType GET_DATA_SOURCE_TYPES_REQUEST;
	static DataType GET_DATA_SOURCE_TYPES_RESPONSE;

	static DataType GET_DEPENDENT_RESOURCES_REQUEST;
	static DataType GET_DEPENDENT_RESOURCES_RESPONSE;

	static DataType GET_EXTENDABLE_DATA_SOURCE_TYPES_REQUEST;
	static DataType GET_EXTENDABLE_DATA_SOURCE_TYPES_RESPONSE;

	/**
	 * Introspection work is split into task and result elements, and each gets its own request and
	 * response fields. A task pair and the matching result pair are looked up independently.
	 */
	static DataType GET_INTROSPECTABLE_RESOURCE_IDS_TASK_REQUEST;
	static DataType GET_INTROSPECTABLE_RESOURCE_IDS_TASK_RESPONSE;

	/**
	 * The field name spells out IDENTIFIERS, while the element it is later bound to uses the
	 * shorter Ids form. Only the lookup string has to match the XSD; the field name has no effect
	 * on resolution.
	 */
	static DataType GET_INTROSPECTABLE_RESOURCE_IDENTIFIERS_RESULT_REQUEST;
	static DataType GET_INTROSPECTABLE_RESOURCE_IDENTIFIERS_RESULT_RESPONSE;

	static DataType GET_INTROSPECTED_RESOURCE_IDS_TASK_REQUEST;
	static DataType GET_INTROSPECTED_RESOURCE_IDS_TASK_RESPONSE;

	static DataType GET_INTROSPECTED_RESOURCE_IDS_RESULT_REQUEST;
	static DataType GET_INTROSPECTED_RESOURCE_IDS_RESULT_RESPONSE;

	static DataType GET_INTROSPECTION_ATTRIBUTES_REQUEST;
	static DataType GET_INTROSPECTION_ATTRIBUTES_RESPONSE;

	static DataType GET_INTROSPECTION_ATTRIBUTE_DEFS_REQUEST;
	static DataType GET_INTROSPECTION_ATTRIBUTE_DEFS_RESPONSE;

	/**
	 * Lock state is exposed through its own query pair here, apart from the lockResource and
	 * unlockResource pairs declared further down.
	 */
	static DataType GET_LOCKED_RESOURCES_REQUEST;
	static DataType GET_LOCKED_RESOURCES_RESPONSE;

	static DataType GET_PARENT_DATA_SOURCE_TYPE_REQUEST;
	static DataType GET_PARENT_DATA_SOURCE_TYPE_RESPONSE;

	static DataType GET_PARENT_RESOURCE_REQUEST;
	static DataType GET_PARENT_RESOURCE_RESPONSE;

	static DataType GET_RESOURCE_REQUEST;
	static DataType GET_RESOURCE_RESPONSE;

	static DataType GET_RESOURCE_CACHE_CONFIG_REQUEST;
	static DataType GET_RESOURCE_CACHE_CONFIG_RESPONSE;

	static DataType GET_RESOURCE_PRIVILEGES_REQUEST;
	static DataType GET_RESOURCE_PRIVILEGES_RESPONSE;

	static DataType GET_RESOURCES_REQUEST;
	static DataType GET_RESOURCES_RESPONSE;

	static DataType GET_RESOURCE_STATISTICS_CONFIG_REQUEST;
	static DataType GET_RESOURCE_STATISTICS_CONFIG_RESPONSE;

	/**
	 * getSOAProjects sits between the resource statistics config and resource updates pairs. The
	 * order does not matter, because every field is assigned by name.
	 */
	static DataType GET_SOA_PROJECTS_REQUEST;
	static DataType GET_SOA_PROJECTS_RESPONSE;

	static DataType GET_RESOURCE_UPDATES_REQUEST;
	static DataType GET_RESOURCE_UPDATES_RESPONSE;

	static DataType GET_USED_RESOURCES_REQUEST;
	static DataType GET_USED_RESOURCES_RESPONSE;

	static DataType GET_MOST_RECENT_INTROSPECTION_STATUS_REQUEST;
	static DataType GET_MOST_RECENT_INTROSPECTION_STATUS_RESPONSE;

	static DataType GET_TRANSFORM_FUNCTIONS_REQUEST;
	static DataType GET_TRANSFORM_FUNCTIONS_RESPONSE;

	static DataType INTROSPECT_RESOURCES_TASK_REQUEST;
	static DataType INTROSPECT_RESOURCES_TASK_RESPONSE;

	static DataType INTROSPECT_RESOURCES_RESULT_REQUEST;
	static DataType INTROSPECT_RESOURCES_RESULT_RESPONSE;

	/**
	 * Single and plural lock pairs, with matching unlock pairs below. All four are distinct
	 * elements, so each needs its own lookup.
	 */
	static DataType LOCK_RESOURCE_REQUEST;
	static DataType LOCK_RESOURCE_RESPONSE;

	static DataType LOCK_RESOURCES_REQUEST;
	static DataType LOCK_RESOURCES_RESPONSE;

	static DataType MOVE_RESOURCE_REQUEST;
	static DataType MOVE_RESOURCE_RESPONSE;

	static DataType MOVE_RESOURCES_REQUEST;
	static DataType MOVE_RESOURCES_RESPONSE;

	static DataType REBIND_RESOURCES_REQUEST;
	static DataType REBIND_RESOURCES_RESPONSE;

	static DataType REFRESH_RESOURCE_CACHE_REQUEST;
	static DataType REFRESH_RESOURCE_CACHE_RESPONSE;

	static DataType REFRESH_RESOURCE_STATISTICS_REQUEST;
	static DataType REFRESH_RESOURCE_STATISTICS_RESPONSE;

	static DataType REINTROSPECT_DATA_SOURCE_REQUEST;
	static DataType REINTROSPECT_DATA_SOURCE_RESPONSE;

	static DataType RENAME_RESOURCE_REQUEST;
	static DataType RENAME_RESOURCE_RESPONSE;

	static DataType RESOURCE_EXISTS_REQUEST;
	static DataType RESOURCE_EXISTS_RESPONSE;

	static DataType TEST_DATA_SOURCE_CONNECTION_REQUEST;
	static DataType TEST_DATA_SOURCE_CONNECTION_RESPONSE;

	static DataType UNLOCK_RESOURCE_REQUEST;
	static DataType UNLOCK_RESOURCE_RESPONSE;

	static DataType UNLOCK_RESOURCES_REQUEST;
	static DataType UNLOCK_RESOURCES_RESPONSE;

	/**
	 * The update pairs make up the largest group. Adding another operation means declaring two
	 * fields here and adding two matching lookups in createDefinitionSet, using the exact element
	 * names from the XSD.
	 */
	static DataType UPDATE_BASIC_TRANSFORM_PROCEDURE_REQUEST;
	static DataType UPDATE_BASIC_TRANSFORM_PROCEDURE_RESPONSE;

	static DataType UPDATE_CACHED_RESOURCE_STATISTICS_CONFIG_REQUEST;
	static DataType UPDATE_CACHED_RESOURCE_STATISTICS_CONFIG_RESPONSE;

	static DataType UPDATE_CONNECTOR_REQUEST;
	static DataType UPDATE_CONNECTOR_RESPONSE;

	static DataType UPDATE_CUSTOM_DATA_SOURCE_TYPE_REQUEST;
	static DataType UPDATE_CUSTOM_DATA_SOURCE_TYPE_RESPONSE;

	static DataType UPDATE_DATA_SOURCE_REQUEST;
	static DataType UPDATE_DATA_SOURCE_RESPONSE;

	static DataType UPDATE_DATA_SOURCE_CHILD_INFOS_REQUEST;
	static DataType UPDATE_DATA_SOURCE_CHILD_INFOS_RESPONSE;

	static DataType UPDATE_DATA_SOURCE_CHILD_INFOS_WITH_FILTER_REQUEST;
	static DataType UPDATE_DATA_SOURCE_CHILD_INFOS_WITH_FILTER_RESPONSE;

	static DataType UPDATE_DATA_SOURCE_STATISTICS_CONFIG_REQUEST;
	static DataType UPDATE_DATA_SOURCE_STATISTICS_CONFIG_RESPONSE;

	static DataType UPDATE_DATA_SOURCE_TYPE_CUSTOM_CAPABILITIES_REQUEST;
	static DataType UPDATE_DATA_SOURCE_TYPE_CUSTOM_CAPABILITIES_RESPONSE;

	static DataType UPDATE_DEFINITION_SET_REQUEST;
	static DataType UPDATE_DEFINITION_SET_RESPONSE;

	static DataType UPDATE_EXTERNAL_SQL_PROCEDURE_REQUEST;
	static DataType UPDATE_EXTERNAL_SQL_PROCEDURE_RESPONSE;

	static DataType UPDATE_IMPLEMENTATION_CONTAINER_REQUEST;
	static DataType UPDATE_IMPLEMENTATION_CONTAINER_RESPONSE;

	static DataType UPDATE_LINK_REQUEST;
	static DataType UPDATE_LINK_RESPONSE;

	static DataType UPDATE_OPERATION_PROCEDURE_REQUEST;
	static DataType UPDATE_OPERATION_PROCEDURE_RESPONSE;

	/**
	 * The data service port and data source port pairs differ only in Service versus Source.
	 * Swapping the two lookup strings would bind each field to the other element's type.
	 */
	static DataType UPDATE_DATA_SERVICE_PORT_REQUEST;
	static DataType UPDATE_DATA_SERVICE_PORT_RESPONSE;

	static DataType UPDATE_DATA_SOURCE_PORT_REQUEST;
	static DataType UPDATE_DATA_SOURCE_PORT_RESPONSE;

	static DataType UPDATE_RESOURCES_REQUEST;
	static DataType UPDATE_RESOURCES_RESPONSE;

	static DataType UPDATE_RESOURCE_ANNOTATION_REQUEST;
	static DataType UPDATE_RESOURCE_ANNOTATION_RESPONSE;

	static DataType UPDATE_RESOURCE_CACHE_CONFIG_REQUEST;
	static DataType UPDATE_RESOURCE_CACHE_CONFIG_RESPONSE;

	static DataType UPDATE_RESOURCE_ENABLED_REQUEST;
	static DataType UPDATE_RESOURCE_ENABLED_RESPONSE;

	static DataType UPDATE_RESOURCE_PRIVILEGES_REQUEST;
	static DataType UPDATE_RESOURCE_PRIVILEGES_RESPONSE;

	static DataType UPDATE_RESOURCE_STATISTICS_CONFIG_REQUEST;
	static DataType UPDATE_RESOURCE_STATISTICS_CONFIG_RESPONSE;

	static DataType UPDATE_SQL_SCRIPT_PROCEDURE_REQUEST;
	static DataType UPDATE_SQL_SCRIPT_PROCEDURE_RESPONSE;

	static DataType UPDATE_XQUERY_PROCEDURE_REQUEST;
	static DataType UPDATE_XQUERY_PROCEDURE_RESPONSE;

	static DataType UPDATE_XSLT_PROCEDURE_REQUEST;
	static DataType UPDATE_XSLT_PROCEDURE_RESPONSE;

	static DataType UPDATE_SQL_TABLE_REQUEST;
	static DataType UPDATE_SQL_TABLE_RESPONSE;

	static DataType UPDATE_STREAM_TRANSFORM_PROCEDURE_REQUEST;
	static DataType UPDATE_STREAM_TRANSFORM_PROCEDURE_RESPONSE;

	static DataType UPDATE_TRANSFORM_PROCEDURE_REQUEST;
	static DataType UPDATE_TRANSFORM_PROCEDURE_RESPONSE;

	static DataType UPDATE_TRIGGER_REQUEST;
	static DataType UPDATE_TRIGGER_RESPONSE;

	static DataType UPDATE_XQUERY_TRANSFORM_PROCEDURE_REQUEST;
	static DataType UPDATE_XQUERY_TRANSFORM_PROCEDURE_RESPONSE;

	static DataType UPDATE_XSLT_TRANSFORM_PROCEDURE_REQUEST;
	static DataType UPDATE_XSLT_TRANSFORM_PROCEDURE_RESPONSE;

    /**
     * Runs every step in a fixed order: create the set, set privileges, load and define the XSD,
     * then resolve the elements. Any step may throw, and the exception propagates through the
     * throws Exception clause. Fields assigned before the failure keep their new values; the rest
     * keep what they held before, which is null on a first run.
     */
    public static void createDefinitionSet(Container util, XmlEntityResolver resolver) throws Exception {
		// The metadata is created under the simple class name, ResourceSchema, with two short
		// arguments whose meaning Container defines. The result is cast to DefinitionSet, so
		// anything else returned here ends in a ClassCastException before any privilege is set.
		DefinitionSet xsdLib = (DefinitionSet)util.createMetadata(ResourceSchema.class.getSimpleName(), 
				(short) 10, (short) -123);
        // The manager comes from its Provider rather than from a parameter, so this method uses
        // whatever instance that provider returns at the time of the call.
        AuthorizationManager azm = AuthorizationManager.Provider.getInstance();
		// The connection is taken from the newly created set, so the privilege calls write through
		// the same repository connection that holds xsdLib.
		RepositoryConnection repoConn = xsdLib.getConnection();
        // grant the fixed set of explicit privileges on the schema definition set
        azm.setExplicitPrivilege(repoConn, xsdLib.getId(), 2, 1);
        // Each of the three calls targets xsdLib.getId() with a different privilege argument and
        // the same final argument 1. Each call stands alone; none uses the result of another.
        azm.setExplicitPrivilege(repoConn, xsdLib.getId(), 3, 1);
        azm.setExplicitPrivilege(repoConn, xsdLib.getId(), -1976, 1);
		// The schema text is read only after the set has been created and its privileges set. If
		// this read throws, the repository already holds a set with privileges but no schema
		// content.
		String xsdText = BuiltInResourceLoader.readResourceContents(XSD_FILE);
		// Defining the content must come before every getElementDefinitionType call below, because
		// those lookups read element declarations out of xsdLib. A lookup moved above this line
		// would search a set that has no schema yet. The caller's resolver is passed through
		// unchanged.
		defineXsdContent(xsdLib, DEFSET_SCHEMA_LOCATION, xsdText, resolver);

		// Every lookup passes the same set, path and namespace and differs only in the local
		// element name. A request element is named after the operation and its response element
		// adds Response, so cancelDataSourceReintrospect pairs with
		// cancelDataSourceReintrospectResponse.
		CANCEL_DATA_SOURCE_REINTROSPECT_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "cancelDataSourceReintrospect");
		CANCEL_DATA_SOURCE_REINTROSPECT_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "cancelDataSourceReintrospectResponse");

		CANCEL_RESOURCE_STATISTICS_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "cancelResourceStatistics");
		CANCEL_RESOURCE_STATISTICS_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "cancelResourceStatisticsResponse");

		CHANGE_RESOURCE_OWNER_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "changeResourceOwner");
		CHANGE_RESOURCE_OWNER_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "changeResourceOwnerResponse");

		// XML element names are case-sensitive, so each string must match its XSD declaration
		// exactly, including the Id in clearIntrospectableResourceIdCache.
		CLEAR_INTROSPECTABLE_RESOURCE_ID_CACHE_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "clearIntrospectableResourceIdCache");
		CLEAR_INTROSPECTABLE_RESOURCE_ID_CACHE_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "clearIntrospectableResourceIdCacheResponse");

		CLEAR_RESOURCE_CACHE_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "clearResourceCache");
		CLEAR_RESOURCE_CACHE_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "clearResourceCacheResponse");

		CLEAR_RESOURCE_STATISTICS_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "clearResourceStatistics");
		CLEAR_RESOURCE_STATISTICS_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "clearResourceStatisticsResponse");

		// copyResource and copyResources are looked up as whole, separate names. Each binds its
		// own request and response fields, even though one name is the other plus a trailing s.
		COPY_RESOURCE_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "copyResource");
		COPY_RESOURCE_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "copyResourceResponse");

		COPY_RESOURCES_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "copyResources");
		COPY_RESOURCES_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "copyResourcesResponse");

		COPY_RESOURCE_PRIVILEGES_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "copyResourcePrivileges");
		COPY_RESOURCE_PRIVILEGES_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "copyResourcePrivilegesResponse");

		CREATE_CONNECTOR_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "createConnector");
		CREATE_CONNECTOR_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "createConnectorResponse");

		CREATE_CUSTOM_DATA_SOURCE_TYPE_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "createCustomDataSourceType");
		CREATE_CUSTOM_DATA_SOURCE_TYPE_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "createCustomDataSourceTypeResponse");

		CREATE_DATA_SOURCE_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "createDataSource");
		CREATE_DATA_SOURCE_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "createDataSourceResponse");

		CREATE_LINK_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "createLink");
		CREATE_LINK_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "createLinkResponse");

		CREATE_LINKS_RECURSIVELY_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "createLinksRecursively");
		CREATE_LINKS_RECURSIVELY_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "createLinksRecursivelyResponse");

		CREATE_RESOURCE_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "createResource");
		CREATE_RESOURCE_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "createResourceResponse");

		// The destroy lookups follow the create lookups in the same order as their field
		// declarations. Each one resolves independently of the create element it mirrors.
		DESTROY_CONNECTOR_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "destroyConnector");
		DESTROY_CONNECTOR_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "destroyConnectorResponse");

		DESTROY_CUSTOM_DATA_SOURCE_TYPE_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "destroyCustomDataSourceType");
		DESTROY_CUSTOM_DATA_SOURCE_TYPE_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "destroyCustomDataSourceTypeResponse");

		DESTROY_RESOURCE_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "destroyResource");
		DESTROY_RESOURCE_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "destroyResourceResponse");

		DESTROY_RESOURCES_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "destroyResources");
		DESTROY_RESOURCES_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "destroyResourcesResponse");

		GET_ALL_RESOURCES_BY_PATH_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getAllResourcesByPath");
		GET_ALL_RESOURCES_BY_PATH_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getAllResourcesByPathResponse");

		GET_ANCESTOR_RESOURCES_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getAncestorResources");
		GET_ANCESTOR_RESOURCES_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getAncestorResourcesResponse");

		GET_CACHED_RESOURCE_STATISTICS_CONFIG_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getCachedResourceStatisticsConfig");
		GET_CACHED_RESOURCE_STATISTICS_CONFIG_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getCachedResourceStatisticsConfigResponse");

		GET_CHILD_RESOURCES_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getChildResources");
		GET_CHILD_RESOURCES_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getChildResourcesResponse");

		GET_CONNECTOR_GROUP_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getConnectorGroup");
		GET_CONNECTOR_GROUP_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getConnectorGroupResponse");

		GET_CONNECTOR_GROUP_NAMES_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getConnectorGroupNames");
		GET_CONNECTOR_GROUP_NAMES_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getConnectorGroupNamesResponse");

		GET_CONNECTORS_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getConnectors");
		GET_CONNECTORS_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getConnectorsResponse");

		GET_DATA_SOURCE_CHILD_RESOURCES_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getDataSourceChildResources");
		GET_DATA_SOURCE_CHILD_RESOURCES_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getDataSourceChildResourcesResponse");

		// The reintrospect result pair is resolved here, apart from cancelDataSourceReintrospect
		// at the start and reintrospectDataSource further down. Assignments follow the
		// declarations closely but not strictly alphabetically.
		GET_DATA_SOURCE_REINTROSPECT_RESULT_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getDataSourceReintrospectResult");
		GET_DATA_SOURCE_REINTROSPECT_RESULT_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getDataSourceReintrospectResultResponse");

		// The data-source attribute definitions pair is resolved first, then statistics config,
		// then the data-source-type attribute definitions. So the fields declared out of pair
		// order each still receive the element that matches their own name.
		GET_DATA_SOURCE_ATTRIBUTE_DEFS_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getDataSourceAttributeDefs");
		GET_DATA_SOURCE_ATTRIBUTE_DEFS_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getDataSourceAttributeDefsResponse");

		GET_DATA_SOURCE_STATISTICS_CONFIG_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getDataSourceStatisticsConfig");
		GET_DATA_SOURCE_STATISTICS_CONFIG_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getDataSourceStatisticsConfigResponse");

		GET_DATA_SOURCE_TYPE_ATTRIBUTE_DEFS_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getDataSourceTypeAttributeDefs");
		GET_DATA_SOURCE_TYPE_ATTRIBUTE_DEFS_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getDataSourceTypeAttributeDefsResponse");

		GET_DATA_SOURCE_TYPE_CUSTOM_CAPABILITIES_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getDataSourceTypeCustomCapabilities");
		GET_DATA_SOURCE_TYPE_CUSTOM_CAPABILITIES_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getDataSourceTypeCustomCapabilitiesResponse");

		GET_DATA_SOURCE_TYPES_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getDataSourceTypes");
		GET_DATA_SOURCE_TYPES_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getDataSourceTypesResponse");

		GET_DEPENDENT_RESOURCES_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getDependentResources");
		GET_DEPENDENT_RESOURCES_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getDependentResourcesResponse");

		GET_EXTENDABLE_DATA_SOURCE_TYPES_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getExtendableDataSourceTypes");
		GET_EXTENDABLE_DATA_SOURCE_TYPES_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getExtendableDataSourceTypesResponse");

		GET_INTROSPECTABLE_RESOURCE_IDS_TASK_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getIntrospectableResourceIdsTask");
		GET_INTROSPECTABLE_RESOURCE_IDS_TASK_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getIntrospectableResourceIdsTaskResponse");

		// The string here is getIntrospectableResourceIdsResult, the short form, even though the
		// field spells out IDENTIFIERS. The response follows the same suffix rule:
		// getIntrospectableResourceIdsResultResponse.
		GET_INTROSPECTABLE_RESOURCE_IDENTIFIERS_RESULT_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getIntrospectableResourceIdsResult");
		GET_INTROSPECTABLE_RESOURCE_IDENTIFIERS_RESULT_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getIntrospectableResourceIdsResultResponse");

		// The introspected pairs use Introspected where the pairs above use Introspectable. The
		// two spellings name different elements, so mixing them up would bind a field to the wrong
		// type.
		GET_INTROSPECTED_RESOURCE_IDS_TASK_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getIntrospectedResourceIdsTask");
		GET_INTROSPECTED_RESOURCE_IDS_TASK_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getIntrospectedResourceIdsTaskResponse");

		GET_INTROSPECTED_RESOURCE_IDS_RESULT_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getIntrospectedResourceIdsResult");
		GET_INTROSPECTED_RESOURCE_IDS_RESULT_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getIntrospectedResourceIdsResultResponse");

		GET_INTROSPECTION_ATTRIBUTES_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getIntrospectionAttributes");
		GET_INTROSPECTION_ATTRIBUTES_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getIntrospectionAttributesResponse");

		GET_INTROSPECTION_ATTRIBUTE_DEFS_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getIntrospectionAttributeDefs");
		GET_INTROSPECTION_ATTRIBUTE_DEFS_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getIntrospectionAttributeDefsResponse");

		GET_LOCKED_RESOURCES_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getLockedResources");
		GET_LOCKED_RESOURCES_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getLockedResourcesResponse");

		GET_PARENT_DATA_SOURCE_TYPE_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getParentDataSourceType");
		GET_PARENT_DATA_SOURCE_TYPE_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getParentDataSourceTypeResponse");

		GET_PARENT_RESOURCE_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getParentResource");
		GET_PARENT_RESOURCE_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getParentResourceResponse");

		GET_RESOURCE_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getResource");
		GET_RESOURCE_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getResourceResponse");

		GET_RESOURCE_CACHE_CONFIG_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getResourceCacheConfig");
		GET_RESOURCE_CACHE_CONFIG_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getResourceCacheConfigResponse");

		GET_RESOURCE_PRIVILEGES_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getResourcePrivileges");
		GET_RESOURCE_PRIVILEGES_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getResourcePrivilegesResponse");

		GET_RESOURCES_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getResources");
		GET_RESOURCES_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getResourcesResponse");

		GET_RESOURCE_STATISTICS_CONFIG_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getResourceStatisticsConfig");
		GET_RESOURCE_STATISTICS_CONFIG_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getResourceStatisticsConfigResponse");

		// getSOAProjects keeps SOA in capitals. Written as getSoaProjects, it would name a
		// different XML element from the one this field is meant to receive.
		GET_SOA_PROJECTS_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getSOAProjects");
		GET_SOA_PROJECTS_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getSOAProjectsResponse");

		// getResourceUpdates, getUsedResources and getMostRecentIntrospectionStatus sit out of
		// alphabetical order, matching the order of their field declarations. Moving these lookups
		// anywhere after defineXsdContent changes nothing.
		GET_RESOURCE_UPDATES_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getResourceUpdates");
		GET_RESOURCE_UPDATES_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getResourceUpdatesResponse");

		GET_USED_RESOURCES_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getUsedResources");
		GET_USED_RESOURCES_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getUsedResourcesResponse");

		GET_MOST_RECENT_INTROSPECTION_STATUS_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getMostRecentIntrospectionStatus");
		GET_MOST_RECENT_INTROSPECTION_STATUS_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getMostRecentIntrospectionStatusResponse");

		GET_TRANSFORM_FUNCTIONS_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getTransformFunctions");
		GET_TRANSFORM_FUNCTIONS_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "getTransformFunctionsResponse");

		// introspectResourcesTask and introspectResourcesResult are two different elements.
		// Applying the suffix rule to each gives introspectResourcesTaskResponse and
		// introspectResourcesResultResponse.
		INTROSPECT_RESOURCES_TASK_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "introspectResourcesTask");
		INTROSPECT_RESOURCES_TASK_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "introspectResourcesTaskResponse");

		INTROSPECT_RESOURCES_RESULT_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "introspectResourcesResult");
		INTROSPECT_RESOURCES_RESULT_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "introspectResourcesResultResponse");

		// The lock and unlock lookups resolve single and plural forms separately. lockResource and
		// lockResources are whole, distinct element names.
		LOCK_RESOURCE_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "lockResource");
		LOCK_RESOURCE_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "lockResourceResponse");

		LOCK_RESOURCES_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "lockResources");
		LOCK_RESOURCES_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "lockResourcesResponse");

		MOVE_RESOURCE_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "moveResource");
		MOVE_RESOURCE_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "moveResourceResponse");

		MOVE_RESOURCES_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "moveResources");
		MOVE_RESOURCES_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "moveResourcesResponse");

		REBIND_RESOURCES_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "rebindResources");
		REBIND_RESOURCES_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "rebindResourcesResponse");

		REFRESH_RESOURCE_CACHE_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "refreshResourceCache");
		REFRESH_RESOURCE_CACHE_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "refreshResourceCacheResponse");

		REFRESH_RESOURCE_STATISTICS_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "refreshResourceStatistics");
		REFRESH_RESOURCE_STATISTICS_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "refreshResourceStatisticsResponse");

		// reintrospectDataSource is the request element whose follow-up result and cancel elements
		// were resolved earlier in this method. All three are plain lookups with no dependency on
		// one another.
		REINTROSPECT_DATA_SOURCE_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "reintrospectDataSource");
		REINTROSPECT_DATA_SOURCE_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "reintrospectDataSourceResponse");

		RENAME_RESOURCE_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "renameResource");
		RENAME_RESOURCE_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "renameResourceResponse");

		RESOURCE_EXISTS_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "resourceExists");
		RESOURCE_EXISTS_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "resourceExistsResponse");

		TEST_DATA_SOURCE_CONNECTION_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "testDataSourceConnection");
		TEST_DATA_SOURCE_CONNECTION_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "testDataSourceConnectionResponse");

		UNLOCK_RESOURCE_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "unlockResource");
		UNLOCK_RESOURCE_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "unlockResourceResponse");

		UNLOCK_RESOURCES_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "unlockResources");
		UNLOCK_RESOURCES_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "unlockResourcesResponse");

		// Each update element is resolved on its own. A misspelt string here affects only its own
		// field, and the XSD must declare both the operation element and its Response element.
		UPDATE_BASIC_TRANSFORM_PROCEDURE_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateBasicTransformProcedure");
		UPDATE_BASIC_TRANSFORM_PROCEDURE_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateBasicTransformProcedureResponse");

		UPDATE_CACHED_RESOURCE_STATISTICS_CONFIG_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateCachedResourceStatisticsConfig");
		UPDATE_CACHED_RESOURCE_STATISTICS_CONFIG_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateCachedResourceStatisticsConfigResponse");

		UPDATE_CONNECTOR_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateConnector");
		UPDATE_CONNECTOR_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateConnectorResponse");

		UPDATE_CUSTOM_DATA_SOURCE_TYPE_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateCustomDataSourceType");
		UPDATE_CUSTOM_DATA_SOURCE_TYPE_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateCustomDataSourceTypeResponse");

		UPDATE_DATA_SOURCE_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateDataSource");
		UPDATE_DATA_SOURCE_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateDataSourceResponse");

		// updateDataSourceChildInfos and updateDataSourceChildInfosWithFilter exist side by side.
		// Each full string is passed unchanged to its own lookup.
		UPDATE_DATA_SOURCE_CHILD_INFOS_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateDataSourceChildInfos");
		UPDATE_DATA_SOURCE_CHILD_INFOS_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateDataSourceChildInfosResponse");

		UPDATE_DATA_SOURCE_CHILD_INFOS_WITH_FILTER_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateDataSourceChildInfosWithFilter");
		UPDATE_DATA_SOURCE_CHILD_INFOS_WITH_FILTER_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateDataSourceChildInfosWithFilterResponse");

		UPDATE_DATA_SOURCE_STATISTICS_CONFIG_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateDataSourceStatisticsConfig");
		UPDATE_DATA_SOURCE_STATISTICS_CONFIG_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateDataSourceStatisticsConfigResponse");

		UPDATE_DATA_SOURCE_TYPE_CUSTOM_CAPABILITIES_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateDataSourceTypeCustomCapabilities");
		UPDATE_DATA_SOURCE_TYPE_CUSTOM_CAPABILITIES_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateDataSourceTypeCustomCapabilitiesResponse");

		UPDATE_DEFINITION_SET_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateDefinitionSet");
		UPDATE_DEFINITION_SET_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateDefinitionSetResponse");

		UPDATE_EXTERNAL_SQL_PROCEDURE_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateExternalSqlProcedure");
		UPDATE_EXTERNAL_SQL_PROCEDURE_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateExternalSqlProcedureResponse");

		UPDATE_IMPLEMENTATION_CONTAINER_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateImplementationContainer");
		UPDATE_IMPLEMENTATION_CONTAINER_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateImplementationContainerResponse");

		UPDATE_LINK_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateLink");
		UPDATE_LINK_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateLinkResponse");

		UPDATE_OPERATION_PROCEDURE_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateOperationProcedure");
		UPDATE_OPERATION_PROCEDURE_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateOperationProcedureResponse");

		// updateDataServicePort and updateDataSourcePort are separate elements whose names differ
		// in one word. The Service string must go to the DATA_SERVICE fields and the Source string
		// to the DATA_SOURCE fields.
		UPDATE_DATA_SERVICE_PORT_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateDataServicePort");
		UPDATE_DATA_SERVICE_PORT_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateDataServicePortResponse");

		UPDATE_DATA_SOURCE_PORT_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateDataSourcePort");
		UPDATE_DATA_SOURCE_PORT_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateDataSourcePortResponse");

		UPDATE_RESOURCES_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateResources");
		UPDATE_RESOURCES_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateResourcesResponse");

		UPDATE_RESOURCE_ANNOTATION_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateResourceAnnotation");
		UPDATE_RESOURCE_ANNOTATION_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateResourceAnnotationResponse");

		UPDATE_RESOURCE_CACHE_CONFIG_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateResourceCacheConfig");
		UPDATE_RESOURCE_CACHE_CONFIG_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateResourceCacheConfigResponse");

		UPDATE_RESOURCE_ENABLED_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateResourceEnabled");
		UPDATE_RESOURCE_ENABLED_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateResourceEnabledResponse");

		UPDATE_RESOURCE_PRIVILEGES_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateResourcePrivileges");
		UPDATE_RESOURCE_PRIVILEGES_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateResourcePrivilegesResponse");

		UPDATE_RESOURCE_STATISTICS_CONFIG_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateResourceStatisticsConfig");
		UPDATE_RESOURCE_STATISTICS_CONFIG_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateResourceStatisticsConfigResponse");

		UPDATE_SQL_SCRIPT_PROCEDURE_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateSqlScriptProcedure");
		UPDATE_SQL_SCRIPT_PROCEDURE_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateSqlScriptProcedureResponse");

		// updateXQueryProcedure keeps a capital Q, and updateXSLTProcedure on the next pair writes
		// XSLT in capitals. Both spellings must match the XSD exactly.
		UPDATE_XQUERY_PROCEDURE_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateXQueryProcedure");
		UPDATE_XQUERY_PROCEDURE_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateXQueryProcedureResponse");

		UPDATE_XSLT_PROCEDURE_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateXSLTProcedure");
		UPDATE_XSLT_PROCEDURE_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateXSLTProcedureResponse");

		// updateSqlTable uses Sql in mixed case, like updateSqlScriptProcedure and
		// updateExternalSqlProcedure. Each case-sensitive name is passed as written.
		UPDATE_SQL_TABLE_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateSqlTable");
		UPDATE_SQL_TABLE_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateSqlTableResponse");

		UPDATE_STREAM_TRANSFORM_PROCEDURE_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateStreamTransformProcedure");
		UPDATE_STREAM_TRANSFORM_PROCEDURE_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateStreamTransformProcedureResponse");

		UPDATE_TRANSFORM_PROCEDURE_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateTransformProcedure");
		UPDATE_TRANSFORM_PROCEDURE_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateTransformProcedureResponse");

		UPDATE_TRIGGER_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateTrigger");
		UPDATE_TRIGGER_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateTriggerResponse");

		// The XQuery transform element reuses the capital-Q spelling of updateXQueryProcedure and
		// adds Transform before Procedure. The request and response strings differ only by the
		// Response suffix.
		UPDATE_XQUERY_TRANSFORM_PROCEDURE_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateXQueryTransformProcedure");
		UPDATE_XQUERY_TRANSFORM_PROCEDURE_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateXQueryTransformProcedureResponse");

		// updateXsltTransformProcedure writes Xslt in mixed case, unlike updateXSLTProcedure
		// above. This pair is assigned last, so every field is populated only once this lookup
		// returns.
		UPDATE_XSLT_TRANSFORM_PROCEDURE_REQUEST = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateXsltTransformProcedure");
		UPDATE_XSLT_TRANSFORM_PROCEDURE_RESPONSE = getElementDefinitionType(xsdLib, DEFSET_NAME, 
				DEFSET_NAMESPACE, "updateXsltTransformProcedureResponse");
    }
}
