/*
 * Builds the user definition types once, when the class is initialized, and registers them in the
 * repository when createDefinitionSet is called. The static block sets each type's length limits
 * and points its reference back to DEFSET_PATH under its own name, so the public static fields are
 * configured before any caller reads them. createDefinitionSet then creates the UserDefs metadata
 * in the users library container, sets one explicit privilege on it, and defines one exception and
 * the four types.
 */
package com.telrator.server.api.procedure.user;

import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.api.ApiDefinitionSet;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.security.AuthorizationManager;

public class UserDefinitions extends ApiDefinitionSet {

    /**
     * Written as the reference definition set of all four types in the static block below.
     */
    public static final String DEFSET_PATH       = "/lib/users/UserDefs";

    public static final String NAME_USER_NAME = "UserName";
    public static final String NAME_DOMAIN_NAME = "DomainName";
    public static final String NAME_USER_GROUPS = "UserGroups";
    public static final String NAME_USER_GROUPS_TYPE = "UserGroupsType";

    /**
     * Created in its field initializer rather than in the static block; Java runs static
     * initializers in textual order, so this type already exists when the block below configures
     * it.
     */
    public static PrimitiveDataType TYPE_USER_NAME = (PrimitiveDataType) DataTypeFactory.createDataType(NAME_USER_NAME, JdbcDataTypes.VARCHAR);
    public static PrimitiveDataType TYPE_DOMAIN_NAME;
    public static RecordDataType TYPE_USER_GROUPS;
    public static PrimitiveDataType TYPE_USER_GROUPS_TYPE;

    static {
        TYPE_USER_NAME.setMaxLength(255);
        TYPE_USER_NAME.setReferenceDefinitionSet(DEFSET_PATH);
        TYPE_USER_NAME.setReferenceType(NAME_USER_NAME);

        TYPE_DOMAIN_NAME = (PrimitiveDataType) DataTypeFactory.createDataType(NAME_DOMAIN_NAME, JdbcDataTypes.VARCHAR);
        TYPE_DOMAIN_NAME.setMaxLength(255);
        TYPE_DOMAIN_NAME.setReferenceDefinitionSet(DEFSET_PATH);
        TYPE_DOMAIN_NAME.setReferenceType(NAME_DOMAIN_NAME);

        // A CHAR type whose minimum and maximum length are both 1, so a value of this type holds
        // exactly one character.
        TYPE_USER_GROUPS_TYPE = (PrimitiveDataType) DataTypeFactory.createDataType(NAME_USER_GROUPS_TYPE, JdbcDataTypes.CHAR);
        TYPE_USER_GROUPS_TYPE.setMinLength(1);
        TYPE_USER_GROUPS_TYPE.setMaxLength(1);
        TYPE_USER_GROUPS_TYPE.setReferenceDefinitionSet(DEFSET_PATH);
        TYPE_USER_GROUPS_TYPE.setReferenceType(NAME_USER_GROUPS_TYPE);

        // The table type is built last because its elements reuse the three primitive types
        // configured above; built earlier, TYPE_DOMAIN_NAME and TYPE_USER_GROUPS_TYPE would still
        // be null when passed to addElement.
        TYPE_USER_GROUPS = DataTypeFactory.createTableDataType( NAME_USER_GROUPS );
        TYPE_USER_GROUPS.addElement("type", TYPE_USER_GROUPS_TYPE, (byte) 2);
        // Unlike the other three elements, id uses the plain JDBC INTEGER type directly rather
        // than a named type from this set.
        TYPE_USER_GROUPS.addElement("id", JdbcDataTypes.INTEGER, (byte) 2);
        TYPE_USER_GROUPS.addElement("domain", TYPE_DOMAIN_NAME, (byte) 2);
        TYPE_USER_GROUPS.addElement("name", TYPE_USER_NAME, (byte) 2);
        TYPE_USER_GROUPS.setReferenceDefinitionSet(DEFSET_PATH);
        TYPE_USER_GROUPS.setReferenceType(NAME_USER_GROUPS);
    }

    public static void createDefinitionSet(RepositoryConnection repoConn ) {
        // The casts assume the resource at the users library path is a Container and the created
        // metadata is a DefinitionSet; any other object fails with a ClassCastException.
        Container user = (Container) repoConn.getResource( NamespaceConstants.PATH_LIB_USERS, (short) 1);
        DefinitionSet userDefs = (DefinitionSet) user.createMetadata( "UserDefs", (short) 10, (short) -122);
        AuthorizationManager azm = AuthorizationManager.Provider.getInstance();
        // The privilege is set on the new definition set's id, so the definition set must be
        // created first.
        azm.setExplicitPrivilege( repoConn , userDefs.getId(), 2, 1);

        // Defines the exception first, then the four types, with UserGroups after the three types
        // its elements refer to.
        defineException(userDefs, "UnknownUserException",
                       "This exception is raised when an unknown domain, user, or group is referenced.");

        defineType(userDefs, NAME_USER_NAME, TYPE_USER_NAME,        "This data type is used with procedures in the /lib/user folder.");
        defineType(userDefs, NAME_DOMAIN_NAME, TYPE_DOMAIN_NAME,    "This data type is used with procedures in the /lib/user folder.");
        defineType(userDefs, NAME_USER_GROUPS_TYPE, TYPE_USER_GROUPS_TYPE,    "This data type is used with procedures in the /lib/user folder.");
        defineType(userDefs, NAME_USER_GROUPS, TYPE_USER_GROUPS,    "This data type is used with procedures in the /lib/user folder.");
    }

}
