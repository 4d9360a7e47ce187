/*
 * Builds the repository definition set that holds the server administration web service schema,
 * and caches the element types each operation needs. createDefinitionSet creates the set in the
 * given container and grants explicit privileges on it. It then loads the bundled XSD text,
 * defines it under the schema location, and looks up one request and one response element type per
 * operation, storing them in the static fields. The operation classes read these fields in
 * getBuiltInProcedureInfo, so createDefinitionSet has to run before any operation builds its info.
 */
package com.telrator.server.api.ws.server;

import com.telrator.data.DataType;
import com.telrator.server.api.ApiDefinitionSet;
import com.telrator.server.api.BuiltInResourceLoader;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.xml.XmlEntityResolver;

/**
 * Utility to create the definition set and accessors for the Web Service Schema
 *
 * @see DefinitionSet
 */
public class ServerSchema
extends ApiDefinitionSet {
    static final String DEFSET_NAME = "/services/webservices/system/admin/server/operations/ServerSchema";
    /**
     * The operation classes compare request element namespaces against their own NAMESPACE literal
     * with this same text rather than referring to this constant, so a change here must be
     * repeated in each of them.
     */
    public static final String DEFSET_NAMESPACE = "http://www.telrator.com/services/system/admin/server";

    /**
     * Classpath resource path read by BuiltInResourceLoader when the definition set is created;
     * the XSD is bundled with the code, not fetched.
     */
    public static final String XSD_FILE = "/com/telrator/server/api/ws/server/server.xsd";

    /**
     * Location under which the XSD content is defined, passed to defineXsdContent together with
     * the entity resolver.
     */
    public static final String DEFSET_SCHEMA_LOCATION = "cis://services/webservices/system/admin/server/operations/ServerSchema";

    /**
     * Cached element types, one request and one response per operation, package-private so the
     * operation classes in this package can read them; all stay null until createDefinitionSet
     * assigns them, and a second call replaces them with types from the newly created set.
     */
    static DataType ADD_LICENSES_REQUEST;
    static DataType ADD_LICENSES_RESPONSE;
    static DataType CREATE_CLUSTER_REQUEST;
    static DataType CREATE_CLUSTER_RESPONSE;
    static DataType CREATE_DB_HEALTHMONITOR_TABLE_REQUEST;
    static DataType CREATE_DB_HEALTHMONITOR_TABLE_RESPONSE;
    static DataType GET_CREATE_DB_HEALTHMONITOR_TABLE_SQL_REQUEST;
    static DataType GET_CREATE_DB_HEALTHMONITOR_TABLE_SQL_RESPONSE;
    static DataType GET_CLUSTER_CONFIG_REQUEST;
    static DataType GET_CLUSTER_CONFIG_RESPONSE;
    static DataType GET_LICENSES_REQUEST;
    static DataType GET_LICENSES_RESPONSE;
    static DataType GET_SERVER_ACTIONS_REQUEST;
    static DataType GET_SERVER_ACTIONS_RESPONSE;
    static DataType GET_SERVER_ATTRIBUTE_DEF_CHILDREN_REQUEST;
    static DataType GET_SERVER_ATTRIBUTE_DEF_CHILDREN_RESPONSE;
    static DataType GET_SERVER_ATTRIBUTE_DEFS_REQUEST;
    static DataType GET_SERVER_ATTRIBUTE_DEFS_RESPONSE;
    static DataType GET_SERVER_ATTRIBUTES_REQUEST;
    static DataType GET_SERVER_ATTRIBUTES_RESPONSE;
    static DataType GET_SERVER_NAME_REQUEST;
    static DataType GET_SERVER_NAME_RESPONSE;
    static DataType JOIN_CLUSTER_REQUEST;
    static DataType JOIN_CLUSTER_RESPONSE;
    static DataType PERFORM_SERVER_ACTION_REQUEST;
    static DataType PERFORM_SERVER_ACTION_RESPONSE;
    static DataType REMOVE_FROM_CLUSTER_REQUEST;
    static DataType REMOVE_FROM_CLUSTER_RESPONSE;
    static DataType REMOVE_LICENSES_REQUEST;
    static DataType REMOVE_LICENSES_RESPONSE;
    static DataType REPAIR_CLUSTER_REQUEST;
    static DataType REPAIR_CLUSTER_RESPONSE;
    static DataType UPDATE_CLUSTER_NAME_REQUEST;
    static DataType UPDATE_CLUSTER_NAME_RESPONSE;
    static DataType UPDATE_SERVER_ATTRIBUTES_REQUEST;
    static DataType UPDATE_SERVER_ATTRIBUTES_RESPONSE;
    static DataType UPDATE_SERVER_NAME_REQUEST;
    static DataType UPDATE_SERVER_NAME_RESPONSE;

    /**
     * The definition-set definition and creation.
     *
     * @param container management domain to create in
     * @param entityResolver for resolving XSD references
     *
     * @throws Exception if there is a problem
     */
    public static void createDefinitionSet(final Container container,
                                           final XmlEntityResolver entityResolver)
                                       throws Exception {
        // Creates the metadata entry named ServerSchema in the container and casts it to
        // DefinitionSet; a container that returned another type for these arguments would fail
        // here with a ClassCastException before anything else runs.
        final DefinitionSet xsdLib = (DefinitionSet)container.createMetadata("ServerSchema", (short)10, (short)-123);

        // Privileges are granted through the provider's shared AuthorizationManager instance
        // rather than one created here.
        final AuthorizationManager authManager =
            AuthorizationManager.Provider.getInstance();
        // The privilege calls use the new definition set's own connection and id, so they must
        // follow createMetadata.
        final RepositoryConnection repoConn = xsdLib.getConnection();
        // Three explicit privilege grants on the new definition set, each passing the same final
        // argument; the numeric codes are passed through as given.
        authManager.setExplicitPrivilege(repoConn, xsdLib.getId(), 2, 1);
        authManager.setExplicitPrivilege(repoConn, xsdLib.getId(), 3, 1);
        authManager.setExplicitPrivilege(repoConn, xsdLib.getId(), -1976, 1);

        // The XSD text is read in full before defining, so a missing resource fails here before
        // any schema content is registered.
        final String xsdText = BuiltInResourceLoader.readResourceContents(XSD_FILE);
        // Defines the schema content under DEFSET_SCHEMA_LOCATION, using the resolver for
        // references inside the XSD; all element lookups below come after this call.
        defineXsdContent(xsdLib,
                         DEFSET_SCHEMA_LOCATION,
                         xsdText,
                         entityResolver);

        // directly create the elements for the operations
        ADD_LICENSES_REQUEST = ApiDefinitionSet.getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "addLicenses");
        // Each lookup name must match an element declared in server.xsd in DEFSET_NAMESPACE, and
        // each response name is the request name plus Response, for example addLicenses and
        // addLicensesResponse.
        ADD_LICENSES_RESPONSE = ApiDefinitionSet.getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "addLicensesResponse");
        CREATE_CLUSTER_REQUEST = ApiDefinitionSet.getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "createCluster");
        CREATE_CLUSTER_RESPONSE = ApiDefinitionSet.getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "createClusterResponse");
        CREATE_DB_HEALTHMONITOR_TABLE_REQUEST = ApiDefinitionSet.getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "createDBHealthMonitorTable");
        CREATE_DB_HEALTHMONITOR_TABLE_RESPONSE = ApiDefinitionSet.getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "createDBHealthMonitorTableResponse");
        // The SQL-returning health monitor operation has its own element pair, separate from the
        // createDBHealthMonitorTable pair above.
        GET_CREATE_DB_HEALTHMONITOR_TABLE_SQL_REQUEST = ApiDefinitionSet.getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "getCreateDBHealthMonitorTableSQL");
        GET_CREATE_DB_HEALTHMONITOR_TABLE_SQL_RESPONSE = ApiDefinitionSet.getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "getCreateDBHealthMonitorTableSQLResponse");
        GET_CLUSTER_CONFIG_REQUEST = ApiDefinitionSet.getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "getClusterConfig");
        GET_CLUSTER_CONFIG_RESPONSE = ApiDefinitionSet.getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "getClusterConfigResponse");
        GET_LICENSES_REQUEST = ApiDefinitionSet.getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "getLicenses");
        GET_LICENSES_RESPONSE = ApiDefinitionSet.getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "getLicensesResponse");
        GET_SERVER_ACTIONS_REQUEST = ApiDefinitionSet.getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "getServerActions");
        GET_SERVER_ACTIONS_RESPONSE = ApiDefinitionSet.getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "getServerActionsResponse");
        GET_SERVER_ATTRIBUTE_DEF_CHILDREN_REQUEST = ApiDefinitionSet.getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "getServerAttributeDefChildren");
        GET_SERVER_ATTRIBUTE_DEF_CHILDREN_RESPONSE = ApiDefinitionSet.getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "getServerAttributeDefChildrenResponse");
        GET_SERVER_ATTRIBUTE_DEFS_REQUEST = ApiDefinitionSet.getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "getServerAttributeDefs");
        GET_SERVER_ATTRIBUTE_DEFS_RESPONSE = ApiDefinitionSet.getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "getServerAttributeDefsResponse");
        GET_SERVER_ATTRIBUTES_REQUEST = ApiDefinitionSet.getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "getServerAttributes");
        GET_SERVER_ATTRIBUTES_RESPONSE = ApiDefinitionSet.getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "getServerAttributesResponse");
        GET_SERVER_NAME_REQUEST = ApiDefinitionSet.getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "getServerName");
        GET_SERVER_NAME_RESPONSE = ApiDefinitionSet.getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "getServerNameResponse");
        // Cluster membership operations (join, remove, repair, rename) each get their own pair,
        // read by the matching operation class through these fields.
        JOIN_CLUSTER_REQUEST = ApiDefinitionSet.getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "joinCluster");
        JOIN_CLUSTER_RESPONSE = ApiDefinitionSet.getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "joinClusterResponse");
        PERFORM_SERVER_ACTION_REQUEST = ApiDefinitionSet.getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "performServerAction");
        PERFORM_SERVER_ACTION_RESPONSE = ApiDefinitionSet.getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "performServerActionResponse");
        REMOVE_FROM_CLUSTER_REQUEST = ApiDefinitionSet.getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "removeFromCluster");
        REMOVE_FROM_CLUSTER_RESPONSE = ApiDefinitionSet.getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "removeFromClusterResponse");
        REMOVE_LICENSES_REQUEST = ApiDefinitionSet.getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "removeLicenses");
        REMOVE_LICENSES_RESPONSE = ApiDefinitionSet.getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "removeLicensesResponse");
        REPAIR_CLUSTER_REQUEST = ApiDefinitionSet.getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "repairCluster");
        REPAIR_CLUSTER_RESPONSE = ApiDefinitionSet.getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "repairClusterResponse");
        // UPDATE_CLUSTER_NAME_REQUEST and its response are what UpdateClusterNameOperation passes
        // to createInfo with access level 3.
        UPDATE_CLUSTER_NAME_REQUEST = ApiDefinitionSet.getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "updateClusterName");
        UPDATE_CLUSTER_NAME_RESPONSE = ApiDefinitionSet.getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "updateClusterNameResponse");
        // UpdateServerAttributesOperation uses this pair; its request carries an attributes
        // element decoded by ApiAttributeCoder.
        UPDATE_SERVER_ATTRIBUTES_REQUEST = ApiDefinitionSet.getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "updateServerAttributes");
        UPDATE_SERVER_ATTRIBUTES_RESPONSE = ApiDefinitionSet.getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "updateServerAttributesResponse");
        // UpdateServerNameOperation reads this pair in getBuiltInProcedureInfo, so it depends on
        // this assignment having run.
        UPDATE_SERVER_NAME_REQUEST = ApiDefinitionSet.getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "updateServerName");
        // If any lookup throws partway through, the fields after it keep their previous values,
        // which are null on a first run, so callers see a partly filled set of types.
        UPDATE_SERVER_NAME_RESPONSE = ApiDefinitionSet.getElementDefinitionType(xsdLib, DEFSET_NAME, DEFSET_NAMESPACE, "updateServerNameResponse");

    }
}
