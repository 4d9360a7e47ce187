/*
 * Publishes the names, limits and values that resource procedures work with, and writes them into
 * the repository as one definition set. Class initialization builds eight VARCHAR data types and
 * keeps them in static fields. createDefinitionSet later reads those fields, so it relies on that
 * initialization having finished, which Java guarantees before any static method runs. The method
 * finds the parent container, creates a child set named ResourceDefs and sets explicit privileges
 * on it. It then registers string constants, each tied to one of the data types, and finally
 * registers the types themselves.
 */
package com.telrator.server.api.procedure.resource;

import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.api.ApiDefinitionSet;
import com.telrator.server.api.runtime.util.SystemDefinitions;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.security.AuthorizationManager;

/**
 * Definition set holding the constants and data types used by the procedures in the /lib/resource folder.
 */
public class ResourceDefinitions extends ApiDefinitionSet {

    /**
     * Repository path of the set that createDefinitionSet creates. Every data type in the static
     * block records this path as its reference definition set. Its last segment must stay equal to
     * the "ResourceDefs" name passed to createMetadata, or the types would point at a set that is
     * never created.
     */
    public static final String DEFSET_PATH = "/lib/resource/ResourceDefs";

    /** The Constant CONSTANT_TYPE_CONTAINER = RESOURCE_TYPE_CONTAINER. */
    public static final String CONSTANT_TYPE_CONTAINER = "RESOURCE_TYPE_CONTAINER";

    /** The Constant CONSTANT_TYPE_DATA_SOURCE = RESOURCE_TYPE_DATA_SOURCE. */
    public static final String CONSTANT_TYPE_DATA_SOURCE = "RESOURCE_TYPE_DATA_SOURCE";

    /** The Constant CONSTANT_TYPE_TABLE = RESOURCE_TYPE_TABLE. */
    public static final String CONSTANT_TYPE_TABLE = "RESOURCE_TYPE_TABLE";

    /** The Constant CONSTANT_TYPE_PROCEDURE = RESOURCE_TYPE_PROCEDURE. */
    public static final String CONSTANT_TYPE_PROCEDURE = "RESOURCE_TYPE_PROCEDURE";

    /** The Constant CONSTANT_TYPE_TREE = RESOURCE_TYPE_TREE. */
    public static final String CONSTANT_TYPE_TREE = "RESOURCE_TYPE_TREE";

    /** The Constant CONSTANT_TYPE_LINK = RESOURCE_TYPE_LINK. */
    public static final String CONSTANT_TYPE_LINK = "RESOURCE_TYPE_LINK";

    /** The Constant CONSTANT_TYPE_DEFINITION_SET = RESOURCE_TYPE_DEFINITION_SET. */
    public static final String CONSTANT_TYPE_DEFINITION_SET = "RESOURCE_TYPE_DEFINITION_SET";

    /** The Constant CONSTANT_TYPE_TRIGGER = RESOURCE_TYPE_TRIGGER. */
    public static final String CONSTANT_TYPE_TRIGGER = "RESOURCE_TYPE_TRIGGER";

    /** The Constant CONSTANT_SUBTYPE_NONE = RESOURCE_SUBTYPE_NONE. */
    public static final String CONSTANT_SUBTYPE_NONE = "RESOURCE_SUBTYPE_NONE";

    /** The Constant CONSTANT_SUBTYPE_CATALOG = RESOURCE_SUBTYPE_CATALOG. */
    public static final String CONSTANT_SUBTYPE_CATALOG = "RESOURCE_SUBTYPE_CATALOG";

    /** The Constant CONSTANT_SUBTYPE_DIRECTORY = RESOURCE_SUBTYPE_DIRECTORY. */
    public static final String CONSTANT_SUBTYPE_DIRECTORY = "RESOURCE_SUBTYPE_DIRECTORY";

    /** The Constant CONSTANT_SUBTYPE_FOLDER = RESOURCE_SUBTYPE_FOLDER. */
    public static final String CONSTANT_SUBTYPE_FOLDER = "RESOURCE_SUBTYPE_FOLDER";

    /** The Constant CONSTANT_SUBTYPE_PORT = RESOURCE_SUBTYPE_PORT. */
    public static final String CONSTANT_SUBTYPE_PORT = "RESOURCE_SUBTYPE_PORT";

    /** The Constant CONSTANT_SUBTYPE_SCHEMA = RESOURCE_SUBTYPE_SCHEMA. */
    public static final String CONSTANT_SUBTYPE_SCHEMA = "RESOURCE_SUBTYPE_SCHEMA";

    /** The Constant CONSTANT_SUBTYPE_SERVICE = RESOURCE_SUBTYPE_SERVICE. */
    public static final String CONSTANT_SUBTYPE_SERVICE = "RESOURCE_SUBTYPE_SERVICE";

    /** The Constant CONSTANT_SUBTYPE_FILE_DATA_SOURCE = RESOURCE_SUBTYPE_FILE_DATA_SOURCE. */
    public static final String CONSTANT_SUBTYPE_FILE_DATA_SOURCE = "RESOURCE_SUBTYPE_FILE_DATA_SOURCE";

    /** The Constant CONSTANT_SUBTYPE_RELATIONAL_DATA_SOURCE = RESOURCE_SUBTYPE_RELATIONAL_DATA_SOURCE. */
    public static final String CONSTANT_SUBTYPE_RELATIONAL_DATA_SOURCE = "RESOURCE_SUBTYPE_RELATIONAL_DATA_SOURCE";

    /** The Constant CONSTANT_SUBTYPE_WSDL_DATA_SOURCE = RESOURCE_SUBTYPE_WSDL_DATA_SOURCE. */
    public static final String CONSTANT_SUBTYPE_WSDL_DATA_SOURCE = "RESOURCE_SUBTYPE_WSDL_DATA_SOURCE";

    /** The Constant CONSTANT_SUBTYPE_COMPOSITE_WEB_SERVICE = RESOURCE_SUBTYPE_COMPOSITE_WEB_SERVICE. */
    public static final String CONSTANT_SUBTYPE_COMPOSITE_WEB_SERVICE = "RESOURCE_SUBTYPE_COMPOSITE_WEB_SERVICE";

    /** The Constant CONSTANT_SUBTYPE_XML_FILE_DATA_SOURCE = RESOURCE_SUBTYPE_XML_FILE_DATA_SOURCE. */
    public static final String CONSTANT_SUBTYPE_XML_FILE_DATA_SOURCE = "RESOURCE_SUBTYPE_XML_FILE_DATA_SOURCE";

    /** The Constant CONSTANT_SUBTYPE_XML_HTTP_DATA_SOURCE = RESOURCE_SUBTYPE_XML_HTTP_DATA_SOURCE. */
    public static final String CONSTANT_SUBTYPE_XML_HTTP_DATA_SOURCE = "RESOURCE_SUBTYPE_XML_HTTP_DATA_SOURCE";

    /** The Constant CONSTANT_SUBTYPE_REST_DATA_SOURCE = RESOURCE_SUBTYPE_REST_DATA_SOURCE. */
    public static final String CONSTANT_SUBTYPE_REST_DATA_SOURCE = "RESOURCE_SUBTYPE_REST_DATA_SOURCE";

    /** The Constant CONSTANT_SUBTYPE_EXCEL_NON_ODBC_POI_DATA_SOURCE = RESOURCE_SUBTYPE_EXCEL_NON_ODBC_POI_DATA_SOURCE. */
    public static final String CONSTANT_SUBTYPE_EXCEL_NON_ODBC_POI_DATA_SOURCE = "RESOURCE_SUBTYPE_EXCEL_NON_ODBC_POI_DATA_SOURCE";

    /** The Constant CONSTANT_SUBTYPE_SQL_DEFINITION_SET = RESOURCE_SUBTYPE_SQL_DEFINITION_SET. */
    public static final String CONSTANT_SUBTYPE_SQL_DEFINITION_SET = "RESOURCE_SUBTYPE_SQL_DEFINITION_SET";

    /** The Constant CONSTANT_SUBTYPE_WSDL_DEFINITION_SET = RESOURCE_SUBTYPE_WSDL_DEFINITION_SET. */
    public static final String CONSTANT_SUBTYPE_WSDL_DEFINITION_SET = "RESOURCE_SUBTYPE_WSDL_DEFINITION_SET";

    /** The Constant CONSTANT_SUBTYPE_XML_SCHEMA_DEFINITION_SET = RESOURCE_SUBTYPE_XML_SCHEMA_DEFINITION_SET. */
    public static final String CONSTANT_SUBTYPE_XML_SCHEMA_DEFINITION_SET = "RESOURCE_SUBTYPE_XML_SCHEMA_DEFINITION_SET";

    /** The Constant CONSTANT_SUBTYPE_DATABASE_PROCEDURE = RESOURCE_SUBTYPE_DATABASE_PROCEDURE. */
    public static final String CONSTANT_SUBTYPE_DATABASE_PROCEDURE = "RESOURCE_SUBTYPE_DATABASE_PROCEDURE";

    /** The Constant CONSTANT_SUBTYPE_EXTERNAL_SQL_PROCEDURE = RESOURCE_SUBTYPE_EXTERNAL_SQL_PROCEDURE. */
    public static final String CONSTANT_SUBTYPE_EXTERNAL_SQL_PROCEDURE = "RESOURCE_SUBTYPE_EXTERNAL_SQL_PROCEDURE";

    /** The Constant CONSTANT_SUBTYPE_NATIVE_FUNCTION = RESOURCE_SUBTYPE_NATIVE_FUNCTION. */
    public static final String CONSTANT_SUBTYPE_NATIVE_FUNCTION = "RESOURCE_SUBTYPE_NATIVE_FUNCTION";

    /** The Constant CONSTANT_SUBTYPE_JAVA_PROCEDURE = RESOURCE_SUBTYPE_JAVA_PROCEDURE. */
    public static final String CONSTANT_SUBTYPE_JAVA_PROCEDURE = "RESOURCE_SUBTYPE_JAVA_PROCEDURE";

    /** The Constant CONSTANT_SUBTYPE_OPERATION = RESOURCE_SUBTYPE_OPERATION. */
    public static final String CONSTANT_SUBTYPE_OPERATION = "RESOURCE_SUBTYPE_OPERATION";

    /** The Constant CONSTANT_SUBTYPE_SQL_SCRIPT_PROCEDURE = RESOURCE_SUBTYPE_SQL_SCRIPT_PROCEDURE. */
    public static final String CONSTANT_SUBTYPE_SQL_SCRIPT_PROCEDURE = "RESOURCE_SUBTYPE_SQL_SCRIPT_PROCEDURE";

    /** The Constant CONSTANT_SUBTYPE_TRANSFORM_PROCEDURE = RESOURCE_SUBTYPE_TRANSFORM_PROCEDURE. */
    public static final String CONSTANT_SUBTYPE_TRANSFORM_PROCEDURE = "RESOURCE_SUBTYPE_TRANSFORM_PROCEDURE";

    /**
     * @deprecated use {@link #CONSTANT_SUBTYPE_TRANSFORM_PROCEDURE}
     * */
    @Deprecated
    public static final String CONSTANT_SUBTYPE_BASIC_TRANSFORM_PROCEDURE = "RESOURCE_SUBTYPE_BASIC_TRANSFORM_PROCEDURE";

    /**
     * @deprecated use {@link #CONSTANT_SUBTYPE_TRANSFORM_PROCEDURE}
     * */
    @Deprecated
    public static final String CONSTANT_SUBTYPE_STREAM_TRANSFORM_PROCEDURE = "RESOURCE_SUBTYPE_STREAM_TRANSFORM_PROCEDURE";

    /**
     * @deprecated use {@link #CONSTANT_SUBTYPE_TRANSFORM_PROCEDURE}
     * */
    @Deprecated
    public static final String CONSTANT_SUBTYPE_XQUERY_TRANSFORM_PROCEDURE = "RESOURCE_SUBTYPE_XQUERY_TRANSFORM_PROCEDURE";

    /**
     * @deprecated use {@link #CONSTANT_SUBTYPE_TRANSFORM_PROCEDURE}
     * */
    @Deprecated
    public static final String CONSTANT_SUBTYPE_XSLT_TRANSFORM_PROCEDURE = "RESOURCE_SUBTYPE_XSLT_TRANSFORM_PROCEDURE";

    /** The Constant CONSTANT_SUBTYPE_DATABASE_TABLE = RESOURCE_SUBTYPE_DATABASE_TABLE. */
    public static final String CONSTANT_SUBTYPE_DATABASE_TABLE = "RESOURCE_SUBTYPE_DATABASE_TABLE";

    /** The Constant CONSTANT_SUBTYPE_DELIMITED_FILE = RESOURCE_SUBTYPE_DELIMITED_FILE. */
    public static final String CONSTANT_SUBTYPE_DELIMITED_FILE = "RESOURCE_SUBTYPE_DELIMITED_FILE";

    /** The Constant CONSTANT_SUBTYPE_SQL_TABLE = RESOURCE_SUBTYPE_SQL_TABLE. */
    public static final String CONSTANT_SUBTYPE_SQL_TABLE = "RESOURCE_SUBTYPE_SQL_TABLE";

    /** The Constant CONSTANT_SUBTYPE_XML_FILE = RESOURCE_SUBTYPE_XML_FILE. */
    public static final String CONSTANT_SUBTYPE_XML_FILE = "RESOURCE_SUBTYPE_XML_FILE";

    /** The Constant CONSTANT_ALTER_NAME_IF_EXISTS = ALTER_NAME_IF_EXISTS. */
    public static final String CONSTANT_ALTER_NAME_IF_EXISTS = "ALTER_NAME_IF_EXISTS";

    /** The Constant CONSTANT_FAIL_IF_EXISTS = FAIL_IF_EXISTS. */
    public static final String CONSTANT_FAIL_IF_EXISTS = "FAIL_IF_EXISTS";

    /** The Constant CONSTANT_OVERWRITE_MERGE_IF_EXISTS = OVERWRITE_MERGE_IF_EXISTS. */
    public static final String CONSTANT_OVERWRITE_MERGE_IF_EXISTS = "OVERWRITE_MERGE_IF_EXISTS";

    /** The Constant CONSTANT_OVERWRITE_REPLACE_IF_EXISTS = OVERWRITE_REPLACE_IF_EXISTS. */
    public static final String CONSTANT_OVERWRITE_REPLACE_IF_EXISTS = "OVERWRITE_REPLACE_IF_EXISTS";

    /** The Constant CONSTANT_OPTION_CSV_ATTACH = CSV_ATTACH. */
    public static final String CONSTANT_OPTION_CSV_ATTACH = "CSV_ATTACH";

    /** The Constant CONSTANT_OPTION_SEND_ERROR = SEND_ERROR. */
    public static final String CONSTANT_OPTION_SEND_ERROR = "SEND_ERROR";

    /** The Constant CONSTANT_OPTION_SKIP_IF_NO_RESULTS = SKIP_IF_NO_RESULTS. */
    public static final String CONSTANT_OPTION_SKIP_IF_NO_RESULTS = "SKIP_IF_NO_RESULTS";

    /** The Constant CONSTANT_OPTION_SUMMARY = SUMMARY. */
    public static final String CONSTANT_OPTION_SUMMARY = "SUMMARY";

    //
    // Data types
    //

    public static final String NAME_PARAMETER_VALUES = "ParameterValues";
    /**
     * Each NAME_ string is used in three places: as the name given to DataTypeFactory, as the
     * reference type set in the static block, and as the name under which defineType registers the
     * type. A rename therefore changes all three consistently.
     */
    public static final String NAME_RESOURCE_PATH    = "ResourcePath";
    /**
     * Names the single type shared by every RESOURCE_TYPE_ and RESOURCE_SUBTYPE_ constant
     * registered in createDefinitionSet, including the deprecated transform subtypes.
     */
    public static final String NAME_RESOURCE_TYPE    = "ResourceType";
    public static final String NAME_RESOURCE_NAME    = "ResourceName";
    /**
     * Declared next to the resource name because the static block gives the two types the same
     * 255-character limit, yet they stay separate types.
     */
    public static final String NAME_RESOURCE_VERSION = "ResourceVersion";
    public static final String NAME_STATISTICS_ID = "StatisticsId";
    /**
     * Names only the identifier type; the report produced alongside it uses the separate
     * ReintrospectReport type, which has a much larger limit.
     */
    public static final String NAME_REINTROSPECT_ID = "ReintrospectId";
    /**
     * Names the type of the four *_IF_EXISTS constants, which createDefinitionSet registers with
     * TYPE_COPY_MODE.
     */
    public static final String NAME_COPY_MODE = "CopyMode";
    /**
     * The type behind this name gets the largest limit in the class, set in the static block.
     */
    public static final String NAME_REINTROSPECT_REPORT = "ReintrospectReport";

    /** The type TYPE_PARAMETER_VALUES. */
    public static PrimitiveDataType TYPE_PARAMETER_VALUES = (PrimitiveDataType) DataTypeFactory.createDataType(NAME_PARAMETER_VALUES, JdbcDataTypes.VARCHAR);

    /** The type TYPE_RESOURCE_PATH. */
    public static PrimitiveDataType TYPE_RESOURCE_PATH;

    /** The type TYPE_RESOURCE_TYPE. */
    public static PrimitiveDataType TYPE_RESOURCE_TYPE;

    /** The type TYPE_RESOURCE_NAME. */
    public static PrimitiveDataType TYPE_RESOURCE_NAME;

    /** The type TYPE_RESOURCE_VERSION. */
    public static PrimitiveDataType TYPE_RESOURCE_VERSION;

    /** The type TYPE_REINTROSPECT_ID. */
    public static PrimitiveDataType TYPE_REINTROSPECT_ID;

    /** The type TYPE_COPY_MODE. */
    public static PrimitiveDataType TYPE_COPY_MODE;

    /** The type TYPE_REINTROSPECT_REPORT. */
    public static PrimitiveDataType TYPE_REINTROSPECT_REPORT;

    static {
        // TYPE_PARAMETER_VALUES was already created by its field initializer, which Java runs
        // first because it appears earlier in the text. This block only sets its limit and
        // references, the same three steps every other type gets right after creation. Moving the
        // block above that declaration would be an illegal forward reference.
        TYPE_PARAMETER_VALUES.setMaxLength(4096);
        // The reference definition set and reference type together make each type name itself. For
        // this one the pair is /lib/resource/ResourceDefs and ParameterValues, exactly the set and
        // name defineType later registers it under.
        TYPE_PARAMETER_VALUES.setReferenceDefinitionSet(DEFSET_PATH);
        TYPE_PARAMETER_VALUES.setReferenceType(ResourceDefinitions.NAME_PARAMETER_VALUES);

        // The cast assumes DataTypeFactory returns a PrimitiveDataType for a VARCHAR request. If
        // it did not, the ClassCastException would surface as ExceptionInInitializerError, and
        // every later use of this class would fail with NoClassDefFoundError.
        TYPE_RESOURCE_PATH = (PrimitiveDataType) DataTypeFactory.createDataType(NAME_RESOURCE_PATH, JdbcDataTypes.VARCHAR);
        // Same 4096-character limit as ParameterValues, so a path value and a parameter-values
        // string have equal capacity.
        TYPE_RESOURCE_PATH.setMaxLength(4096);
        TYPE_RESOURCE_PATH.setReferenceDefinitionSet(DEFSET_PATH);
        TYPE_RESOURCE_PATH.setReferenceType(ResourceDefinitions.NAME_RESOURCE_PATH);

        TYPE_RESOURCE_TYPE = (PrimitiveDataType) DataTypeFactory.createDataType(NAME_RESOURCE_TYPE, JdbcDataTypes.VARCHAR);
        // Every literal registered with this type in createDefinitionSet fits within 40
        // characters. The longest, XQUERY_TRANSFORM_PROCEDURE and STREAM_TRANSFORM_PROCEDURE, have
        // 26 characters each, so any new subtype literal should also stay within 40.
        TYPE_RESOURCE_TYPE.setMaxLength(40);
        TYPE_RESOURCE_TYPE.setReferenceDefinitionSet(DEFSET_PATH);
        TYPE_RESOURCE_TYPE.setReferenceType(ResourceDefinitions.NAME_RESOURCE_TYPE);

        TYPE_RESOURCE_NAME = (PrimitiveDataType) DataTypeFactory.createDataType(NAME_RESOURCE_NAME, JdbcDataTypes.VARCHAR);
        // 255 characters, the same limit used for ResourceVersion, ReintrospectId and CopyMode.
        TYPE_RESOURCE_NAME.setMaxLength(255);
        TYPE_RESOURCE_NAME.setReferenceDefinitionSet(DEFSET_PATH);
        TYPE_RESOURCE_NAME.setReferenceType(ResourceDefinitions.NAME_RESOURCE_NAME);

        TYPE_RESOURCE_VERSION = (PrimitiveDataType) DataTypeFactory.createDataType(NAME_RESOURCE_VERSION, JdbcDataTypes.VARCHAR);
        TYPE_RESOURCE_VERSION.setMaxLength(255);
        TYPE_RESOURCE_VERSION.setReferenceDefinitionSet(DEFSET_PATH);
        TYPE_RESOURCE_VERSION.setReferenceType(ResourceDefinitions.NAME_RESOURCE_VERSION);

        // Built with the same VARCHAR, 255-character and self-reference steps as ResourceName.
        // defineType later registers it under NAME_REINTROSPECT_ID.
        TYPE_REINTROSPECT_ID = (PrimitiveDataType) DataTypeFactory.createDataType(NAME_REINTROSPECT_ID, JdbcDataTypes.VARCHAR);
        TYPE_REINTROSPECT_ID.setMaxLength(255);
        TYPE_REINTROSPECT_ID.setReferenceDefinitionSet(DEFSET_PATH);
        TYPE_REINTROSPECT_ID.setReferenceType(ResourceDefinitions.NAME_REINTROSPECT_ID);

        TYPE_COPY_MODE = (PrimitiveDataType) DataTypeFactory.createDataType(NAME_COPY_MODE, JdbcDataTypes.VARCHAR);
        // The longest copy-mode literal, OVERWRITE_REPLACE_IF_EXISTS, has 27 characters, well
        // inside this 255-character limit.
        TYPE_COPY_MODE.setMaxLength(255);
        TYPE_COPY_MODE.setReferenceDefinitionSet(DEFSET_PATH);
        TYPE_COPY_MODE.setReferenceType(ResourceDefinitions.NAME_COPY_MODE);

        TYPE_REINTROSPECT_REPORT = (PrimitiveDataType) DataTypeFactory.createDataType(NAME_REINTROSPECT_REPORT, JdbcDataTypes.VARCHAR);
        // 32767 equals Short.MAX_VALUE and is the largest limit given to any type in this class.
        TYPE_REINTROSPECT_REPORT.setMaxLength(32767);
        TYPE_REINTROSPECT_REPORT.setReferenceDefinitionSet(DEFSET_PATH);
        TYPE_REINTROSPECT_REPORT.setReferenceType(ResourceDefinitions.NAME_REINTROSPECT_REPORT);
    }

    /**
     * Creates the definition set.
     *
     * @param repoConn the repo connection
     * @throws Exception the exception
     */
    public static void createDefinitionSet(final RepositoryConnection repoConn) throws Exception {

        // Looks up the parent container at NamespaceConstants.PATH_LIB_RESOURCE. The cast throws
        // ClassCastException if the resource found is not a Container. This exception, like any
        // repository failure, leaves the method through its throws clause before anything is
        // created.
        final Container resource = (Container)repoConn.getResource(NamespaceConstants.PATH_LIB_RESOURCE, (short) 1);
        // Creates the set as a child named ResourceDefs, which must match the last segment of
        // DEFSET_PATH. The cast assumes createMetadata returns a DefinitionSet for these short
        // arguments; every call below writes into this one object.
        final DefinitionSet resourceDefs = (DefinitionSet)resource.createMetadata("ResourceDefs",
                                                                                  (short) 10, (short) -122);
        // Privileges are set immediately after creation and before any constant or type is added.
        // They are written through the shared manager instance, using the same repository
        // connection.
        final AuthorizationManager azm = AuthorizationManager.Provider.getInstance();
        // Three explicit privilege entries are written against the new set's id. They differ only
        // in the second number and all pass 1 last; AuthorizationManager interprets these numbers.
        azm.setExplicitPrivilege(repoConn, resourceDefs.getId(), 2, 1);
        azm.setExplicitPrivilege(repoConn, resourceDefs.getId(), 3, 1);
        azm.setExplicitPrivilege(repoConn, resourceDefs.getId(), -1976, 1);

        // Each call registers one Java constant from above together with a separate literal, both
        // typed by the third argument. For this call the constant's text is
        // RESOURCE_TYPE_CONTAINER and the literal is CONTAINER. The Java field and the registered
        // literal are therefore different strings and must not be compared as if they were equal.
        defineStringConstant(resourceDefs, CONSTANT_TYPE_CONTAINER, TYPE_RESOURCE_TYPE, "CONTAINER",
                             "This constant is used with procedures in the /lib/resource folder.");
        defineStringConstant(resourceDefs, CONSTANT_TYPE_DATA_SOURCE, TYPE_RESOURCE_TYPE, "DATA_SOURCE",
                             "This constant is used with procedures in the /lib/resource folder.");
        defineStringConstant(resourceDefs, CONSTANT_TYPE_DEFINITION_SET, TYPE_RESOURCE_TYPE, "DEFINITION_SET",
                             "This constant is used with procedures in the /lib/resource folder.");
        defineStringConstant(resourceDefs, CONSTANT_TYPE_LINK, TYPE_RESOURCE_TYPE, "LINK",
                             "This constant is used with procedures in the /lib/resource folder.");
        defineStringConstant(resourceDefs, CONSTANT_TYPE_PROCEDURE, TYPE_RESOURCE_TYPE, "PROCEDURE",
                             "This constant is used with procedures in the /lib/resource folder.");
        defineStringConstant(resourceDefs, CONSTANT_TYPE_TABLE, TYPE_RESOURCE_TYPE, "TABLE",
                             "This constant is used with procedures in the /lib/resource folder.");
        // Type literals are the constant text with the RESOURCE_TYPE_ prefix removed. For example,
        // RESOURCE_TYPE_TREE pairs with TREE, and the same holds for all eight type constants.
        defineStringConstant(resourceDefs, CONSTANT_TYPE_TREE, TYPE_RESOURCE_TYPE, "TREE",
                             "This constant is used with procedures in the /lib/resource folder.");
        defineStringConstant(resourceDefs, CONSTANT_TYPE_TRIGGER, TYPE_RESOURCE_TYPE, "TRIGGER",
                             "This constant is used with procedures in the /lib/resource folder.");
        // Subtypes start here and reuse TYPE_RESOURCE_TYPE rather than having a type of their own.
        // A caller cannot tell a type literal from a subtype literal by its data type alone.
        defineStringConstant(resourceDefs, CONSTANT_SUBTYPE_NONE, TYPE_RESOURCE_TYPE, "NONE",
                             "This constant is used with procedures in the /lib/resource folder.");
        // Container subtypes get a _CONTAINER suffix that their constant text lacks. For example,
        // RESOURCE_SUBTYPE_CATALOG pairs with CATALOG_CONTAINER, and the same pattern runs through
        // SERVICE_CONTAINER.
        defineStringConstant(resourceDefs, CONSTANT_SUBTYPE_CATALOG, TYPE_RESOURCE_TYPE, "CATALOG_CONTAINER",
                             "This constant is used with procedures in the /lib/resource folder.");
        defineStringConstant(resourceDefs, CONSTANT_SUBTYPE_DIRECTORY, TYPE_RESOURCE_TYPE, "DIRECTORY_CONTAINER",
                             "This constant is used with procedures in the /lib/resource folder.");
        defineStringConstant(resourceDefs, CONSTANT_SUBTYPE_FOLDER, TYPE_RESOURCE_TYPE, "FOLDER_CONTAINER",
                             "This constant is used with procedures in the /lib/resource folder.");
        defineStringConstant(resourceDefs, CONSTANT_SUBTYPE_PORT, TYPE_RESOURCE_TYPE, "PORT_CONTAINER",
                             "This constant is used with procedures in the /lib/resource folder.");
        defineStringConstant(resourceDefs, CONSTANT_SUBTYPE_SCHEMA, TYPE_RESOURCE_TYPE, "SCHEMA_CONTAINER",
                             "This constant is used with procedures in the /lib/resource folder.");
        defineStringConstant(resourceDefs, CONSTANT_SUBTYPE_SERVICE, TYPE_RESOURCE_TYPE, "SERVICE_CONTAINER",
                             "This constant is used with procedures in the /lib/resource folder.");
        // Data-source subtype literals drop the RESOURCE_SUBTYPE_ prefix and keep the rest. For
        // example, RESOURCE_SUBTYPE_FILE_DATA_SOURCE becomes FILE_DATA_SOURCE; the Excel entry
        // below is the one exception in this group.
        defineStringConstant(resourceDefs, CONSTANT_SUBTYPE_FILE_DATA_SOURCE, TYPE_RESOURCE_TYPE, "FILE_DATA_SOURCE",
                             "This constant is used with procedures in the /lib/resource folder.");
        defineStringConstant(resourceDefs, CONSTANT_SUBTYPE_RELATIONAL_DATA_SOURCE, TYPE_RESOURCE_TYPE, "RELATIONAL_DATA_SOURCE",
                             "This constant is used with procedures in the /lib/resource folder.");
        defineStringConstant(resourceDefs, CONSTANT_SUBTYPE_WSDL_DATA_SOURCE, TYPE_RESOURCE_TYPE, "WSDL_DATA_SOURCE",
                             "This constant is used with procedures in the /lib/resource folder.");
        defineStringConstant(resourceDefs, CONSTANT_SUBTYPE_COMPOSITE_WEB_SERVICE, TYPE_RESOURCE_TYPE, "COMPOSITE_WEB_SERVICE",
                             "This constant is used with procedures in the /lib/resource folder.");
        defineStringConstant(resourceDefs, CONSTANT_SUBTYPE_XML_FILE_DATA_SOURCE, TYPE_RESOURCE_TYPE, "XML_FILE_DATA_SOURCE",
                             "This constant is used with procedures in the /lib/resource folder.");
        defineStringConstant(resourceDefs, CONSTANT_SUBTYPE_XML_HTTP_DATA_SOURCE, TYPE_RESOURCE_TYPE, "XML_HTTP_DATA_SOURCE",
                             "This constant is used with procedures in the /lib/resource folder.");
        // This literal is EXCEL_NON_ODBC_POI, without the _DATA_SOURCE ending that the constant's
        // text RESOURCE_SUBTYPE_EXCEL_NON_ODBC_POI_DATA_SOURCE carries.
        defineStringConstant(resourceDefs, CONSTANT_SUBTYPE_EXCEL_NON_ODBC_POI_DATA_SOURCE, TYPE_RESOURCE_TYPE, "EXCEL_NON_ODBC_POI",
                             "This constant is used with procedures in the /lib/resource folder.");
        defineStringConstant(resourceDefs, CONSTANT_SUBTYPE_REST_DATA_SOURCE, TYPE_RESOURCE_TYPE, "REST_DATA_SOURCE",
                             "This constant is used with procedures in the /lib/resource folder.");
        // Definition-set subtype literals follow the prefix-removal rule exactly.
        // RESOURCE_SUBTYPE_SQL_DEFINITION_SET pairs with SQL_DEFINITION_SET, as do the WSDL and
        // XML schema entries.
        defineStringConstant(resourceDefs, CONSTANT_SUBTYPE_SQL_DEFINITION_SET, TYPE_RESOURCE_TYPE, "SQL_DEFINITION_SET",
                             "This constant is used with procedures in the /lib/resource folder.");
        defineStringConstant(resourceDefs, CONSTANT_SUBTYPE_WSDL_DEFINITION_SET, TYPE_RESOURCE_TYPE, "WSDL_DEFINITION_SET",
                             "This constant is used with procedures in the /lib/resource folder.");
        defineStringConstant(resourceDefs, CONSTANT_SUBTYPE_XML_SCHEMA_DEFINITION_SET, TYPE_RESOURCE_TYPE, "XML_SCHEMA_DEFINITION_SET",
                             "This constant is used with procedures in the /lib/resource folder.");
        // The deprecated basic transform subtype is still registered, so its literal
        // BASIC_TRANSFORM_PROCEDURE stays available in the set next to TRANSFORM_PROCEDURE.
        defineStringConstant(resourceDefs, CONSTANT_SUBTYPE_BASIC_TRANSFORM_PROCEDURE, TYPE_RESOURCE_TYPE, "BASIC_TRANSFORM_PROCEDURE",
                             "This constant is used with procedures in the /lib/resource folder.");
        defineStringConstant(resourceDefs, CONSTANT_SUBTYPE_DATABASE_PROCEDURE, TYPE_RESOURCE_TYPE, "DATABASE_PROCEDURE",
                             "This constant is used with procedures in the /lib/resource folder.");
        defineStringConstant(resourceDefs, CONSTANT_SUBTYPE_EXTERNAL_SQL_PROCEDURE, TYPE_RESOURCE_TYPE, "EXTERNAL_SQL_PROCEDURE",
                             "This constant is used with procedures in the /lib/resource folder.");
        defineStringConstant(resourceDefs, CONSTANT_SUBTYPE_NATIVE_FUNCTION, TYPE_RESOURCE_TYPE, "NATIVE_FUNCTION",
                             "This constant is used with procedures in the /lib/resource folder.");
        defineStringConstant(resourceDefs, CONSTANT_SUBTYPE_JAVA_PROCEDURE, TYPE_RESOURCE_TYPE, "JAVA_PROCEDURE",
                             "This constant is used with procedures in the /lib/resource folder.");
        // The operation subtype's literal gains a suffix: RESOURCE_SUBTYPE_OPERATION pairs with
        // OPERATION_PROCEDURE, not OPERATION.
        defineStringConstant(resourceDefs, CONSTANT_SUBTYPE_OPERATION, TYPE_RESOURCE_TYPE, "OPERATION_PROCEDURE",
                             "This constant is used with procedures in the /lib/resource folder.");
        defineStringConstant(resourceDefs, CONSTANT_SUBTYPE_SQL_SCRIPT_PROCEDURE, TYPE_RESOURCE_TYPE, "SQL_SCRIPT_PROCEDURE",
                             "This constant is used with procedures in the /lib/resource folder.");
        // This is the replacement that the @deprecated tags point to. It is registered among the
        // deprecated transform variants, and each of those keeps its own distinct literal.
        defineStringConstant(resourceDefs, CONSTANT_SUBTYPE_TRANSFORM_PROCEDURE, TYPE_RESOURCE_TYPE, "TRANSFORM_PROCEDURE",
                             "This constant is used with procedures in the /lib/resource folder.");
        // The stream, XQuery and XSLT transform subtypes are deprecated in Java but still
        // registered here with their own literals. STREAM_TRANSFORM_PROCEDURE and
        // XQUERY_TRANSFORM_PROCEDURE are the longest values stored under ResourceType.
        defineStringConstant(resourceDefs, CONSTANT_SUBTYPE_STREAM_TRANSFORM_PROCEDURE, TYPE_RESOURCE_TYPE, "STREAM_TRANSFORM_PROCEDURE",
                             "This constant is used with procedures in the /lib/resource folder.");
        defineStringConstant(resourceDefs, CONSTANT_SUBTYPE_XQUERY_TRANSFORM_PROCEDURE, TYPE_RESOURCE_TYPE, "XQUERY_TRANSFORM_PROCEDURE",
                             "This constant is used with procedures in the /lib/resource folder.");
        defineStringConstant(resourceDefs, CONSTANT_SUBTYPE_XSLT_TRANSFORM_PROCEDURE, TYPE_RESOURCE_TYPE, "XSLT_TRANSFORM_PROCEDURE",
                             "This constant is used with procedures in the /lib/resource folder.");
        // Table and tree subtypes end their literals with the resource kind. DELIMITED_FILE pairs
        // with DELIMITED_FILE_TABLE and XML_FILE with XML_FILE_TREE, while DATABASE_TABLE and
        // SQL_TABLE already end in TABLE.
        defineStringConstant(resourceDefs, CONSTANT_SUBTYPE_DATABASE_TABLE, TYPE_RESOURCE_TYPE, "DATABASE_TABLE",
                             "This constant is used with procedures in the /lib/resource folder.");
        defineStringConstant(resourceDefs, CONSTANT_SUBTYPE_DELIMITED_FILE, TYPE_RESOURCE_TYPE, "DELIMITED_FILE_TABLE",
                             "This constant is used with procedures in the /lib/resource folder.");
        defineStringConstant(resourceDefs, CONSTANT_SUBTYPE_SQL_TABLE, TYPE_RESOURCE_TYPE, "SQL_TABLE",
                             "This constant is used with procedures in the /lib/resource folder.");
        defineStringConstant(resourceDefs, CONSTANT_SUBTYPE_XML_FILE, TYPE_RESOURCE_TYPE, "XML_FILE_TREE",
                             "This constant is used with procedures in the /lib/resource folder.");

        // Copy-mode constants use TYPE_COPY_MODE. Unlike the resource types, each literal equals
        // the constant's text exactly; ALTER_NAME_IF_EXISTS, for example, is both the Java value
        // and the literal.
        defineStringConstant(resourceDefs, CONSTANT_ALTER_NAME_IF_EXISTS, TYPE_COPY_MODE, "ALTER_NAME_IF_EXISTS",
                             "This constant is used with procedures in the /lib/resource folder.");
        defineStringConstant(resourceDefs, CONSTANT_FAIL_IF_EXISTS, TYPE_COPY_MODE, "FAIL_IF_EXISTS",
                             "This constant is used with procedures in the /lib/resource folder.");
        defineStringConstant(resourceDefs, CONSTANT_OVERWRITE_MERGE_IF_EXISTS, TYPE_COPY_MODE, "OVERWRITE_MERGE_IF_EXISTS",
                             "This constant is used with procedures in the /lib/resource folder.");
        defineStringConstant(resourceDefs, CONSTANT_OVERWRITE_REPLACE_IF_EXISTS, TYPE_COPY_MODE, "OVERWRITE_REPLACE_IF_EXISTS",
                             "This constant is used with procedures in the /lib/resource folder.");

        // These four option constants are typed with SystemDefinitions.TYPE_PROPERTY_VALUE rather
        // than a type built in this class, so they do not depend on the static block above. Each
        // literal again equals its constant's text.
        defineStringConstant(resourceDefs, ResourceDefinitions.CONSTANT_OPTION_CSV_ATTACH, SystemDefinitions.TYPE_PROPERTY_VALUE, "CSV_ATTACH",
                             "This constant is used with procedures in the /lib/resource folder.");
        defineStringConstant(resourceDefs, ResourceDefinitions.CONSTANT_OPTION_SEND_ERROR, SystemDefinitions.TYPE_PROPERTY_VALUE, "SEND_ERROR",
                             "This constant is used with procedures in the /lib/resource folder.");
        defineStringConstant(resourceDefs, ResourceDefinitions.CONSTANT_OPTION_SKIP_IF_NO_RESULTS, SystemDefinitions.TYPE_PROPERTY_VALUE, "SKIP_IF_NO_RESULTS",
                             "This constant is used with procedures in the /lib/resource folder.");
        defineStringConstant(resourceDefs, ResourceDefinitions.CONSTANT_OPTION_SUMMARY, SystemDefinitions.TYPE_PROPERTY_VALUE, "SUMMARY",
                             "This constant is used with procedures in the /lib/resource folder.");

        // Types are added only after all constants, each under the same NAME_ string it was
        // created with. All eight TYPE_ fields built in this class are registered exactly once,
        // and every type and constant gets the same description text.
        defineType(resourceDefs, NAME_PARAMETER_VALUES,   TYPE_PARAMETER_VALUES, "This data type is used with procedures in the /lib/resource folder.");
        defineType(resourceDefs, NAME_RESOURCE_PATH,      TYPE_RESOURCE_PATH, "This data type is used with procedures in the /lib/resource folder.");
        defineType(resourceDefs, NAME_RESOURCE_TYPE,      TYPE_RESOURCE_TYPE, "This data type is used with procedures in the /lib/resource folder.");
        // ResourceName and ResourceVersion share a 255-character limit but are separate types with
        // separate names, so each one gets its own registration.
        defineType(resourceDefs, NAME_RESOURCE_NAME,      TYPE_RESOURCE_NAME, "This data type is used with procedures in the /lib/resource folder.");
        defineType(resourceDefs, NAME_RESOURCE_VERSION,   TYPE_RESOURCE_VERSION, "This data type is used with procedures in the /lib/resource folder.");
        defineType(resourceDefs, NAME_REINTROSPECT_ID,    TYPE_REINTROSPECT_ID, "This data type is used with procedures in the /lib/resource folder.");
        defineType(resourceDefs, NAME_COPY_MODE,          TYPE_COPY_MODE, "This data type is used with procedures in the /lib/resource folder.");
        // ReintrospectReport, the 32767-character type, is the last entry written before the
        // method returns. No commit or close happens here; the connection stays owned by the
        // caller.
        defineType(resourceDefs, NAME_REINTROSPECT_REPORT, TYPE_REINTROSPECT_REPORT, "This data type is used with procedures in the /lib/resource folder.");

    }
}
