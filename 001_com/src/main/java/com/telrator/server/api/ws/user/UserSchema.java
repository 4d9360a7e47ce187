/*
 * Builds the repository definition set for the user, group and domain admin operations from a
 * bundled XSD, then caches the element types it declares in static fields. createDefinitionSet
 * runs the steps in a fixed order: it creates the metadata object through the container, grants
 * explicit privileges on it, reads the schema text from the classpath, and registers that text
 * under the schema location. Only after that does it resolve each request and response element by
 * local name. The static fields stay null until that method has returned, so code in this package
 * that reads them relies on it having run first.
 */
package com.telrator.server.api.ws.user;

import com.telrator.data.DataType;
import com.telrator.server.api.ApiDefinitionSet;
import com.telrator.server.api.BuiltInResourceLoader;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.xml.XmlEntityResolver;

/**
 * Has no instance state; every member is static, so the class acts as a shared holder of constants
 * and resolved types rather than as an object to construct.
 */
public class UserSchema
        extends ApiDefinitionSet
{
    /**
     * Repository path passed to every element lookup below. It is package-private, unlike the
     * other three constants, and is the same path as DEFSET_SCHEMA_LOCATION without the scheme
     * prefix.
     */
    static final String DEFSET_NAME               = "/services/webservices/system/admin/user/operations/UserSchema";
    /**
     * Namespace URI that qualifies every local element name looked up in createDefinitionSet.
     */
    public static final String DEFSET_NAMESPACE      = "http://www.telrator.com/services/system/admin/user";
    /**
     * Classpath resource path that BuiltInResourceLoader reads in full to get the schema text.
     */
    public static final String XSD_FILE              = "/com/telrator/server/api/ws/user/user.xsd";
    /**
     * Location under which the schema text is registered. It differs from DEFSET_NAME only by the
     * leading "cis:/" prefix, so the two must be changed together to keep naming the same set.
     */
    public static final String DEFSET_SCHEMA_LOCATION = "cis://services/webservices/system/admin/user/operations/UserSchema";

    /**
     * Each operation has a pair of fields, request then response, and each is assigned once in
     * createDefinitionSet. They are not final because they are filled at run time from repository
     * lookups, not in a static initializer.
     */
    static DataType ADD_USERS_TO_GROUP_REQUEST;
    static DataType ADD_USERS_TO_GROUP_RESPONSE;
    static DataType ADD_USER_TO_GROUPS_REQUEST;
    static DataType ADD_USER_TO_GROUPS_RESPONSE;
    static DataType CANCEL_CREATE_DOMAIN_REQUEST;
    static DataType CANCEL_CREATE_DOMAIN_RESPONSE;
    static DataType CREATE_DOMAIN_REQUEST;
    static DataType CREATE_DOMAIN_RESPONSE;
    static DataType CREATE_GROUP_REQUEST;
    static DataType CREATE_GROUP_RESPONSE;
    static DataType CREATE_USER_REQUEST;
    static DataType CREATE_USER_RESPONSE;
    static DataType DESTROY_DOMAIN_REQUEST;
    static DataType DESTROY_DOMAIN_RESPONSE;
    static DataType DESTROY_GROUP_REQUEST;
    static DataType DESTROY_GROUP_RESPONSE;
    static DataType DESTROY_USER_REQUEST;
    static DataType DESTROY_USER_RESPONSE;
    static DataType GET_DOMAIN_GROUPS_REQUEST;
    static DataType GET_DOMAIN_GROUPS_RESPONSE;
    static DataType GET_DOMAINS_REQUEST;
    static DataType GET_DOMAINS_RESPONSE;
    static DataType GET_DOMAIN_TYPE_ATTRIBUTE_DEFS_REQUEST;
    static DataType GET_DOMAIN_TYPE_ATTRIBUTE_DEFS_RESPONSE;
    static DataType GET_DOMAIN_TYPES_REQUEST;
    static DataType GET_DOMAIN_TYPES_RESPONSE;
    static DataType GET_DOMAIN_USERS_REQUEST;
    static DataType GET_DOMAIN_USERS_RESPONSE;
    static DataType GET_GROUPS_REQUEST;
    static DataType GET_GROUPS_RESPONSE;
    static DataType GET_GROUPS_BY_USER_REQUEST;
    static DataType GET_GROUPS_BY_USER_RESPONSE;
    static DataType GET_USER_REQUEST;
    static DataType GET_USER_RESPONSE;
    static DataType GET_USERS_REQUEST;
    static DataType GET_USERS_RESPONSE;
    static DataType GET_USERS_BY_GROUP_REQUEST;
    static DataType GET_USERS_BY_GROUP_RESPONSE;
    static DataType REMOVE_USERS_FROM_GROUP_REQUEST;
    static DataType REMOVE_USERS_FROM_GROUP_RESPONSE;
    static DataType REMOVE_USER_FROM_GROUPS_REQUEST;
    static DataType REMOVE_USER_FROM_GROUPS_RESPONSE;
    static DataType UPDATE_DOMAIN_REQUEST;
    static DataType UPDATE_DOMAIN_RESPONSE;
    static DataType UPDATE_GROUP_REQUEST;
    static DataType UPDATE_GROUP_RESPONSE;
    static DataType UPDATE_USER_REQUEST;
    static DataType UPDATE_USER_RESPONSE;
    /**
     * Although these fields say STATUS, they are bound to the elements named updateUserLockState
     * and updateUserLockStateResponse. Searching the XSD by field name will not find them.
     */
    static DataType UPDATE_USER_LOCK_STATUS_REQUEST;
    static DataType UPDATE_USER_LOCK_STATUS_RESPONSE;

    /**
     * The container creates the metadata object and the resolver is used when the XSD content is
     * defined. Any step can throw, and nothing here catches the exception. If a lookup fails
     * partway through, the fields assigned before it keep their new values and the later ones keep
     * their old values.
     */
    public static void createDefinitionSet(final Container util, final XmlEntityResolver resolver) throws Exception
    {
        // The cast assumes the container returns a DefinitionSet for this name and these two short
        // codes. A different result type fails here with a ClassCastException, before any
        // privilege or content is written.
        DefinitionSet xsdLib = (DefinitionSet) util.createMetadata( "UserSchema", (short) 10, (short) -123 );

        // The authorization manager comes from its provider rather than being passed in, so the
        // grants below go to whatever instance that provider returns.
        AuthorizationManager azm = AuthorizationManager.Provider.getInstance();
        // The connection is taken from the new set itself, so the privilege writes go through the
        // same repository connection that created it.
        RepositoryConnection repoConn = xsdLib.getConnection();
        // Three explicit privileges are set on the new set's id, each with the same final
        // argument. The codes are passed through unchanged, and the grants happen before any
        // schema content exists.
        azm.setExplicitPrivilege( repoConn, xsdLib.getId(), 2, 1 );
        azm.setExplicitPrivilege( repoConn, xsdLib.getId(), 3, 1 );
        azm.setExplicitPrivilege( repoConn, xsdLib.getId(), -1976, 1 );

        // The whole schema is read into one string. This has to come before defineXsdContent,
        // which needs the text.
        String xsdText = BuiltInResourceLoader.readResourceContents( XSD_FILE );

        // Registers the schema text under DEFSET_SCHEMA_LOCATION and hands the resolver along for
        // any entities the schema refers to. Every lookup below depends on this content being
        // defined first.
        defineXsdContent( xsdLib, DEFSET_SCHEMA_LOCATION, xsdText, resolver );


        // Each lookup uses the same path and namespace and differs only in the local name. A
        // request uses the bare operation name, and its response appends "Response"; for example,
        // addUsersToGroup pairs with addUsersToGroupResponse.
        ADD_USERS_TO_GROUP_REQUEST = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "addUsersToGroup" );
        ADD_USERS_TO_GROUP_RESPONSE = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "addUsersToGroupResponse" );
        // addUserToGroups is a different element from addUsersToGroup above. The two names differ
        // only in where the plural "s" sits, so the field names have to be matched with care.
        ADD_USER_TO_GROUPS_REQUEST = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "addUserToGroups" );
        ADD_USER_TO_GROUPS_RESPONSE = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "addUserToGroupsResponse" );
        CANCEL_CREATE_DOMAIN_REQUEST = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "cancelCreateDomain" );
        CANCEL_CREATE_DOMAIN_RESPONSE = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "cancelCreateDomainResponse" );
        CREATE_DOMAIN_REQUEST = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "createDomain" );
        CREATE_DOMAIN_RESPONSE = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "createDomainResponse" );
        CREATE_GROUP_REQUEST = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "createGroup" );
        CREATE_GROUP_RESPONSE = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "createGroupResponse" );
        CREATE_USER_REQUEST = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "createUser" );
        CREATE_USER_RESPONSE = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "createUserResponse" );
        DESTROY_DOMAIN_REQUEST = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "destroyDomain" );
        DESTROY_DOMAIN_RESPONSE = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "destroyDomainResponse" );
        DESTROY_GROUP_REQUEST = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "destroyGroup" );
        DESTROY_GROUP_RESPONSE = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "destroyGroupResponse" );
        DESTROY_USER_REQUEST = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "destroyUser" );
        DESTROY_USER_RESPONSE = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "destroyUserResponse" );
        GET_DOMAIN_GROUPS_REQUEST = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "getDomainGroups" );
        GET_DOMAIN_GROUPS_RESPONSE = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "getDomainGroupsResponse" );
        GET_DOMAINS_REQUEST = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "getDomains" );
        GET_DOMAINS_RESPONSE = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "getDomainsResponse" );
        // The lookup follows the same request and response pattern for domain type attribute
        // definitions; the field name expands "Defs" only as far as DEFS.
        GET_DOMAIN_TYPE_ATTRIBUTE_DEFS_REQUEST = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "getDomainTypeAttributeDefs" );
        GET_DOMAIN_TYPE_ATTRIBUTE_DEFS_RESPONSE = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "getDomainTypeAttributeDefsResponse" );
        GET_DOMAIN_TYPES_REQUEST = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "getDomainTypes" );
        GET_DOMAIN_TYPES_RESPONSE = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "getDomainTypesResponse" );
        GET_DOMAIN_USERS_REQUEST = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "getDomainUsers" );
        GET_DOMAIN_USERS_RESPONSE = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "getDomainUsersResponse" );
        GET_GROUPS_REQUEST = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "getGroups" );
        GET_GROUPS_RESPONSE = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "getGroupsResponse" );
        // getGroupsByUser is looked up separately from getGroups above, and each gets its own pair
        // of fields.
        GET_GROUPS_BY_USER_REQUEST = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "getGroupsByUser" );
        GET_GROUPS_BY_USER_RESPONSE = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "getGroupsByUserResponse" );
        GET_USER_REQUEST = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "getUser" );
        GET_USER_RESPONSE = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "getUserResponse" );
        GET_USERS_REQUEST = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "getUsers" );
        GET_USERS_RESPONSE = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "getUsersResponse" );
        GET_USERS_BY_GROUP_REQUEST = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "getUsersByGroup" );
        GET_USERS_BY_GROUP_RESPONSE = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "getUsersByGroupResponse" );
        // This mirrors the add pair at the top. removeUsersFromGroup and removeUserFromGroups are
        // two distinct elements, told apart only by the placement of the plural "s".
        REMOVE_USERS_FROM_GROUP_REQUEST = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "removeUsersFromGroup" );
        REMOVE_USERS_FROM_GROUP_RESPONSE = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "removeUsersFromGroupResponse" );
        REMOVE_USER_FROM_GROUPS_REQUEST = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "removeUserFromGroups" );
        REMOVE_USER_FROM_GROUPS_RESPONSE = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "removeUserFromGroupsResponse" );
        UPDATE_DOMAIN_REQUEST = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "updateDomain" );
        UPDATE_DOMAIN_RESPONSE = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "updateDomainResponse" );
        UPDATE_GROUP_REQUEST = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "updateGroup" );
        UPDATE_GROUP_RESPONSE = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "updateGroupResponse" );
        UPDATE_USER_REQUEST = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "updateUser" );
        UPDATE_USER_RESPONSE = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "updateUserResponse" );
        // The request field is named with STATUS but looks up updateUserLockState. Renaming either
        // side means keeping this string in step with the XSD.
        UPDATE_USER_LOCK_STATUS_REQUEST = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "updateUserLockState" );
        // This is the last of the fifty assignments. Once it returns, every declared field holds a
        // looked-up type.
        UPDATE_USER_LOCK_STATUS_RESPONSE = getElementDefinitionType( xsdLib, DEFSET_NAME, DEFSET_NAMESPACE,
                "updateUserLockStateResponse" );
    }
}
