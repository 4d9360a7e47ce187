/*
 * Holds the names, string values and shared data type objects for the System definition set,
 * together with one static method that builds that set in the repository. The static initializer
 * runs once, when the class loads, and creates eight type objects. Because createDefinitionSet
 * belongs to the same class, those types always exist before it runs. createDefinitionSet then
 * works in a fixed order: it fetches the util container, creates the set in it, grants privileges
 * on the new set's id, and defines exceptions, then string constants, then types. The public TYPE_
 * fields are shared state: the same objects serve as the value types of the constants and as the
 * registered types.
 */
package com.telrator.server.api.runtime.util;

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

/**
 * The helpers defineException, defineStringConstant and defineType are called without a qualifier
 * from a static method, and nothing in this file declares or imports them, so they resolve to this
 * superclass.
 */
public class SystemDefinitions extends ApiDefinitionSet {

  /**
   * Every type built in the static block points back to this path as its reference definition set.
   * createDefinitionSet builds the set from NamespaceConstants.PATH_LIB_UTIL plus the name System,
   * so this string and that pair must be changed together.
   */
  public static final String DEFSET_PATH = "/lib/util/System";

  /**
   * Each System.-prefixed string is the value stored for the matching unprefixed _NAME constant
   * below. For example, the set defines a constant named NUM_ROWS_AFFECTED whose value is
   * System.NUM_ROWS_AFFECTED.
   */
  public static final String CONSTANT_NUM_ROWS_AFFECTED = "System.NUM_ROWS_AFFECTED";
  public static final String CONSTANT_CASE_SENSITIVE_IN_COMPARISONS = "System.CASE_SENSITIVE_IN_COMPARISONS";
  public static final String CONSTANT_IGNORE_TRAILING_SPACES_IN_COMPARISONS = "System.IGNORE_TRAILING_SPACES_IN_COMPARISONS";

  /**
   * Cache values follow the same rule: each is System. plus the matching _NAME field in the block
   * further down, and each is stored as the value of that name at the GetProperty constants in
   * createDefinitionSet.
   */
  public static final String CONSTANT_CACHED_RESOURCE_PATH = "System.CACHED_RESOURCE_PATH";
  public static final String CONSTANT_CACHED_RESOURCE_TYPE = "System.CACHED_RESOURCE_TYPE";
  public static final String CONSTANT_CACHED_RESOURCE_PARAM_KEY = "System.CACHED_RESOURCE_PARAM_KEY";
  public static final String CONSTANT_CACHE_IS_INCREMENTAL = "System.CACHE_IS_INCREMENTAL";
  public static final String CONSTANT_CACHED_RESOURCE_INCREMENTAL_MAINTENANCE_LEVEL = "System.CACHED_RESOURCE_INCREMENTAL_MAINTENANCE_LEVEL";
  public static final String CONSTANT_CACHE_DATASOURCE_PATH = "System.CACHE_DATASOURCE_PATH";
  public static final String CONSTANT_CACHED_RESOURCE_CACHE_KEY = "System.CACHED_RESOURCE_CACHE_KEY";
  public static final String CONSTANT_CACHED_RESOURCE_BUCKET_PATH = "System.CACHED_RESOURCE_BUCKET_PATH";
  public static final String CONSTANT_CACHED_RESOURCE_REFRESH_OUTCOME = "System.CACHED_RESOURCE_REFRESH_OUTCOME";
  public static final String CONSTANT_CACHED_RESOURCE_ERROR_MESSAGE = "System.CACHED_RESOURCE_ERROR_MESSAGE";

  /**
   * Trigger values use the same System. prefix. They are paired with CONSTANT_TRIGGER_*_NAME when
   * defined.
   */
  public static final String CONSTANT_TRIGGER_PATH = "System.TRIGGER_PATH";
  public static final String CONSTANT_TRIGGER_EVENT_TYPE = "System.TRIGGER_EVENT_TYPE";
  public static final String CONSTANT_TRIGGER_EVENT_NAME = "System.TRIGGER_EVENT_NAME";
  public static final String CONSTANT_TRIGGER_EVENT_VALUE = "System.TRIGGER_EVENT_VALUE";

  // obsolete properties:
  public static final String OBSOLETE_CONSTANT_NUM_ROWS_AFFECTED = "NUM_ROWS_AFFECTED";
  /**
   * Each of these holds exactly the same text as the matching unprefixed _NAME field. For example,
   * OBSOLETE_CONSTANT_TRIGGER_PATH and CONSTANT_TRIGGER_PATH_NAME are both TRIGGER_PATH, so a
   * string comparison cannot tell an obsolete property from a constant name.
   */
  public static final String OBSOLETE_CONSTANT_CASE_SENSITIVE_IN_COMPARISONS = "CASE_SENSITIVE_IN_COMPARISONS";
  public static final String OBSOLETE_CONSTANT_IGNORE_TRAILING_SPACES_IN_COMPARISONS = "IGNORE_TRAILING_SPACES_IN_COMPARISONS";
  public static final String OBSOLETE_CONSTANT_TRIGGER_PATH = "TRIGGER_PATH";
  public static final String OBSOLETE_CONSTANT_TRIGGER_EVENT_TYPE = "TRIGGER_EVENT_TYPE";
  public static final String OBSOLETE_CONSTANT_TRIGGER_EVENT_NAME = "TRIGGER_EVENT_NAME";
  public static final String OBSOLETE_CONSTANT_TRIGGER_EVENT_VALUE = "TRIGGER_EVENT_VALUE";

  // names under which the constants are defined in the definition set (no System. prefix)
  public static final String CONSTANT_NUM_ROWS_AFFECTED_NAME = "NUM_ROWS_AFFECTED";
  public static final String CONSTANT_CASE_SENSITIVE_IN_COMPARISONS_NAME = "CASE_SENSITIVE_IN_COMPARISONS";
  public static final String CONSTANT_IGNORE_TRAILING_SPACES_IN_COMPARISONS_NAME = "IGNORE_TRAILING_SPACES_IN_COMPARISONS";

  /**
   * Ten cache names, each defined in the set with its prefixed counterpart as the value. For
   * example, CACHE_DATASOURCE_PATH holds System.CACHE_DATASOURCE_PATH.
   */
  public static final String CONSTANT_CACHED_RESOURCE_PATH_NAME = "CACHED_RESOURCE_PATH";
  public static final String CONSTANT_CACHED_RESOURCE_TYPE_NAME = "CACHED_RESOURCE_TYPE";
  public static final String CONSTANT_CACHED_RESOURCE_PARAM_KEY_NAME = "CACHED_RESOURCE_PARAM_KEY";
  public static final String CONSTANT_CACHE_IS_INCREMENTAL_NAME = "CACHE_IS_INCREMENTAL";
  public static final String CONSTANT_CACHED_RESOURCE_INCREMENTAL_MAINTENANCE_LEVEL_NAME = "CACHED_RESOURCE_INCREMENTAL_MAINTENANCE_LEVEL";
  public static final String CONSTANT_CACHE_DATASOURCE_PATH_NAME = "CACHE_DATASOURCE_PATH";
  public static final String CONSTANT_CACHED_RESOURCE_CACHE_KEY_NAME = "CACHED_RESOURCE_CACHE_KEY";
  public static final String CONSTANT_CACHED_RESOURCE_BUCKET_PATH_NAME = "CACHED_RESOURCE_BUCKET_PATH";
  public static final String CONSTANT_CACHED_RESOURCE_REFRESH_OUTCOME_NAME = "CACHED_RESOURCE_REFRESH_OUTCOME";
  public static final String CONSTANT_CACHED_RESOURCE_ERROR_MESSAGE_NAME = "CACHED_RESOURCE_ERROR_MESSAGE";

  public static final String CONSTANT_TRIGGER_PATH_NAME = "TRIGGER_PATH";
  public static final String CONSTANT_TRIGGER_EVENT_TYPE_NAME = "TRIGGER_EVENT_TYPE";
  public static final String CONSTANT_TRIGGER_EVENT_NAME_NAME = "TRIGGER_EVENT_NAME";
  public static final String CONSTANT_TRIGGER_EVENT_VALUE_NAME = "TRIGGER_EVENT_VALUE";

  /**
   * Unlike the prefixed groups, each of these strings is passed as both the defined name and the
   * value. A lookup of the constant CURRENT_USER_ID therefore yields the bare text
   * CURRENT_USER_ID, with no System. prefix.
   */
  public static final String CONSTANT_CURRENT_USER_ID = "CURRENT_USER_ID";
  public static final String CONSTANT_CURRENT_USER_NAME = "CURRENT_USER_NAME";
  public static final String CONSTANT_CURRENT_USER_DOMAIN = "CURRENT_USER_DOMAIN";
  public static final String CONSTANT_CLUSTER_ID = "CLUSTER_ID";
  public static final String CONSTANT_SERVER_ID = "SERVER_ID";
  public static final String CONSTANT_SESSION_ID = "SESSION_ID";
  public static final String CONSTANT_TRANSACTION_ID = "TRANSACTION_ID";

  /**
   * Server strings also act as both name and value. Like the user and session strings, they are
   * typed as TYPE_PROPERTY_NAME when defined.
   */
  public static final String CONSTANT_SERVER_HOSTNAME = "SERVER_HOSTNAME";
  public static final String CONSTANT_SERVER_JDBC_PORT = "SERVER_JDBC_PORT";
  public static final String CONSTANT_SERVER_WEB_PORT = "SERVER_WEB_PORT";
  public static final String CONSTANT_SERVER_VERSION = "SERVER_VERSION";
  public static final String CONSTANT_SERVER_VERSION_NUMBER = "SERVER_VERSION_NUMBER";

  /**
   * Status strings are the only constants typed with TYPE_OPERATION_STATUS. Each is also its own
   * defined name.
   */
  public static final String CONSTANT_STATUS_CANCELED = "CANCELED";
  public static final String CONSTANT_STATUS_INCOMPLETE = "INCOMPLETE";
  public static final String CONSTANT_STATUS_SUCCESS = "SUCCESS";
  public static final String CONSTANT_STATUS_FAIL = "FAIL";

  /**
   * These two are self-named like the status strings, but they are typed with TYPE_PROPERTY_NAME,
   * not the status type.
   */
  public static final String CONSTANT_TEXT_PLAIN = "TEXT_PLAIN";
  public static final String CONSTANT_TEXT_HTML = "TEXT_HTML";

  /**
   * Each NAME_ string does three jobs: it is the data type name given to the factory, the
   * reference type set on that type, and the name under which defineType registers it. Changing
   * one of these strings changes all three at once.
   */
  public static final String NAME_CONTENT = "Content";
  public static final String NAME_EMAIL_ADDRESS = "EMailAddress";
  public static final String NAME_PROPERTY_NAME = "PropertyName";
  public static final String NAME_PROPERTY_VALUE = "PropertyValue";
  public static final String NAME_MESSAGE_VALUE = "MessageValue";
  public static final String NAME_OPERATION_STATUS = "OperationStatus";

  public static final String NAME_MAP_VALUE = "MapValue";
  /**
   * The registered name here is Text, not the field name. Anything looking this type up must use
   * Text.
   */
  public static final String NAME_LONG_TEXT_BODY = "Text";

  /**
   * These fields are not final and are assigned in the static block. They are single shared
   * objects, so any code that changes one, for example its max length, changes the type that later
   * defined constants and registrations carry.
   */
  public static PrimitiveDataType TYPE_CONTENT;
  public static PrimitiveDataType TYPE_EMAIL_ADDRESS;
  public static PrimitiveDataType TYPE_PROPERTY_NAME;
  public static PrimitiveDataType TYPE_PROPERTY_VALUE;
  public static PrimitiveDataType TYPE_MESSAGE_VALUE;
  public static PrimitiveDataType TYPE_OPERATION_STATUS;
  /**
   * Unlike the other seven, this is a record type, created through createTreeDataType rather than
   * createDataType.
   */
  public static RecordDataType TYPE_MAP_VALUE;
  public static PrimitiveDataType TYPE_LONG_TEXT_BODY;

  static {
    // The factory result is cast to PrimitiveDataType. If it returned another kind, the
    // ClassCastException would abort class initialization, and every later use of this class would
    // fail with an initialization error.
    TYPE_CONTENT = (PrimitiveDataType) DataTypeFactory.createDataType(NAME_CONTENT, JdbcDataTypes.VARCHAR);
    // Content values are capped at 65535 characters, the largest bound here apart from the
    // LONGVARCHAR text type.
    TYPE_CONTENT.setMaxLength(65535L);
    // The reference definition set and reference type tie this object back to its own
    // registration: DEFSET_PATH plus NAME_CONTENT, the same name defineType uses later. Each of
    // the other types repeats this pair with its own name.
    TYPE_CONTENT.setReferenceDefinitionSet(DEFSET_PATH);
    TYPE_CONTENT.setReferenceType(NAME_CONTENT);

    // E-mail address values are bounded at 1024.
    TYPE_EMAIL_ADDRESS = (PrimitiveDataType) DataTypeFactory.createDataType(NAME_EMAIL_ADDRESS, JdbcDataTypes.VARCHAR);
    TYPE_EMAIL_ADDRESS.setMaxLength(1024L);
    TYPE_EMAIL_ADDRESS.setReferenceDefinitionSet(DEFSET_PATH);
    TYPE_EMAIL_ADDRESS.setReferenceType(NAME_EMAIL_ADDRESS);

    // The 255 bound matters because nearly every string constant uses this type. The longest
    // value, System.CACHED_RESOURCE_INCREMENTAL_MAINTENANCE_LEVEL, is 7 + 45 = 52 characters, so
    // every current value fits with room to spare.
    TYPE_PROPERTY_NAME = (PrimitiveDataType) DataTypeFactory.createDataType(NAME_PROPERTY_NAME, JdbcDataTypes.VARCHAR);
    TYPE_PROPERTY_NAME.setMaxLength(255L);
    TYPE_PROPERTY_NAME.setReferenceDefinitionSet(DEFSET_PATH);
    TYPE_PROPERTY_NAME.setReferenceType(NAME_PROPERTY_NAME);

    // Property values get a wider bound, 4096, than property names, 255.
    TYPE_PROPERTY_VALUE = (PrimitiveDataType) DataTypeFactory.createDataType(NAME_PROPERTY_VALUE, JdbcDataTypes.VARCHAR);
    TYPE_PROPERTY_VALUE.setMaxLength(4096L);
    TYPE_PROPERTY_VALUE.setReferenceDefinitionSet(DEFSET_PATH);
    TYPE_PROPERTY_VALUE.setReferenceType(NAME_PROPERTY_VALUE);

    // LONGVARCHAR with a bound of Integer.MAX_VALUE, 2147483647, the largest int value. This is
    // far above the 65535 of the VARCHAR Content type.
    TYPE_LONG_TEXT_BODY = (PrimitiveDataType) DataTypeFactory.createDataType(NAME_LONG_TEXT_BODY, JdbcDataTypes.LONGVARCHAR);
    TYPE_LONG_TEXT_BODY.setMaxLength(Integer.MAX_VALUE);
    TYPE_LONG_TEXT_BODY.setReferenceDefinitionSet(DEFSET_PATH);
    TYPE_LONG_TEXT_BODY.setReferenceType(NAME_LONG_TEXT_BODY);

    // Message values are bounded at 64000, slightly below Content's 65535.
    TYPE_MESSAGE_VALUE = (PrimitiveDataType) DataTypeFactory.createDataType(NAME_MESSAGE_VALUE, JdbcDataTypes.VARCHAR);
    TYPE_MESSAGE_VALUE.setMaxLength(64000L);
    TYPE_MESSAGE_VALUE.setReferenceDefinitionSet(DEFSET_PATH);
    TYPE_MESSAGE_VALUE.setReferenceType(NAME_MESSAGE_VALUE);

    // Status strings share the 255 bound with property names. The longest status value,
    // INCOMPLETE, is 10 characters.
    TYPE_OPERATION_STATUS = (PrimitiveDataType) DataTypeFactory.createDataType(NAME_OPERATION_STATUS, JdbcDataTypes.VARCHAR);
    TYPE_OPERATION_STATUS.setMaxLength(255L);
    TYPE_OPERATION_STATUS.setReferenceDefinitionSet(DEFSET_PATH);
    TYPE_OPERATION_STATUS.setReferenceType(NAME_OPERATION_STATUS);

    // The map type is configured after creation: a sub type is set, and it is marked case
    // sensitive. It is then tied back to the set like the primitive types.
    TYPE_MAP_VALUE = DataTypeFactory.createTreeDataType(NAME_MAP_VALUE);
    TYPE_MAP_VALUE.setSubType(17);
    TYPE_MAP_VALUE.setCaseSensitive(true);
    TYPE_MAP_VALUE.setReferenceDefinitionSet(DEFSET_PATH);
    TYPE_MAP_VALUE.setReferenceType(NAME_MAP_VALUE);
  }

  /**
   * Builds the System set inside the util container and fills it. The connection must be able to
   * reach NamespaceConstants.PATH_LIB_UTIL. Any exception from a lookup, cast, grant or definition
   * propagates out of the method, and the steps already completed stay as they are.
   */
  public static void createDefinitionSet(RepositoryConnection repoConn) throws Exception {
    // The resource at the util path is cast to Container. If it is some other kind of resource, a
    // ClassCastException ends the method before anything is created.
    Container util = (Container) repoConn.getResource(NamespaceConstants.PATH_LIB_UTIL, (short) 1);
    // The name System must match the last segment of DEFSET_PATH, because every type's reference
    // definition set points at that path.
    DefinitionSet utilLib = (DefinitionSet) util.createMetadata("System", (short) 10, (short) -122);

    // set our own privileges
    AuthorizationManager azm = AuthorizationManager.Provider.getInstance();
    // The grants are keyed by utilLib.getId(), so they can only run after createMetadata has
    // returned the new set. The three calls differ only in their third argument.
    azm.setExplicitPrivilege(repoConn, utilLib.getId(), 2, 1);
    azm.setExplicitPrivilege(repoConn, utilLib.getId(), 3, 1);
    azm.setExplicitPrivilege(repoConn, utilLib.getId(), -1976, 1);

    // Twenty-five exceptions are defined here, each with a name and a description. These are
    // entries in the definition set, not Java classes, even where a name such as
    // IllegalArgumentException matches a JDK type.
    defineException(utilLib, "CannotExecuteSelectException", "This exception is raised when an attempt is made to execute a SELECT statement.  SELECT statements are opened, not executed.  INSERT, UPDATE, and DELETE statements are executed.");
    defineException(utilLib, "CannotOpenCursorException", "This exception is raised when an attempt is made to open a CURSOR that is either a NULL reference variable, or is a CURSOR that is not defined within the current procedure that has already been closed.");
    defineException(utilLib, "CannotOpenNonSelectException", "This exception is raised when an attempt is made to open an INSERT, UPDATE, or DELETE statement.  INSERT, UPDATE, and DELETE statements are executed, not opened.  SELECT statements are opened.");
    defineException(utilLib, "CursorAlreadyOpenException", "This exception is raised when an attempt is made to open a CURSOR that is already open.");
    defineException(utilLib, "CursorNotOpenException", "This exception is raised when an attempt is made to fetch from or to close a CURSOR that is closed, or to insert into or close a PIPE that is closed.");
    defineException(utilLib, "CursorTypeMismatchException", "This exception is raised when an attempt is made to open a CURSOR using dynamic SQL and the projections from the SQL do not match the CURSOR's type definition.");
    defineException(utilLib, "DuplicateNameException", "This exception is raised when an attempt is made to name something and that name is already in use.");
    defineException(utilLib, "EvaluationException", "This exception is raised when an error is encountered evaluating an expression.");
    defineException(utilLib, "IllegalArgumentException", "This exception is raised when an argument is passed into a procedure with an illegal value.");
    defineException(utilLib, "IllegalStateException", "This exception is raised when a procedure cannot perform its task due to some unexpected state.");
    defineException(utilLib, "NotAllowedException", "This exception is raised when an attempt is made to perform a task that is not allowed due to policy restrictions or other limitations.");
    defineException(utilLib, "NotFoundException", "This exception is raised when an attempt is made to use a resource or other item that does not exist.");
    defineException(utilLib, "NotSupportedException", "This exception is raised when an attempt is made to use a feature that is not supported in the current release.");
    defineException(utilLib, "NullVariableException", "This exception is raised when an attempt is made to access a data member of a NULL variable.  For example, to access a data member of a ROW variable that is currently NULL.");
    defineException(utilLib, "ParseException", "This exception is raised when a dynamic SQL statement fails to parse or resolve correctly.   This may be due to a syntax error or a reference to a non-existant column, table, procedure, or function.");
    defineException(utilLib, "PipeNotOpenException", "This exception is raised when an attempt is made to insert into or to close a PIPE that is already closed.");
    defineException(utilLib, "ProcedureClosedException", "This exception is raised when a procedure is closed forcibly by the system due to being aborted by the caller or an administrator.");
    defineException(utilLib, "ProtocolException", "This exception is raised when a task fails due to a processing error on a data protocol.");
    defineException(utilLib, "SecurityException", "This exception is raised when an attempt is made to perform an action without proper privileges.");
    defineException(utilLib, "SystemException", "This exception is raised when a general failure in the runtime is encountered.");
    defineException(utilLib, "TransactionClosedException", "This exception is raised when an attempt is made to perform a transactional task (such as fetching from a CURSOR) after the transaction has been committed or rolled back.");
    defineException(utilLib, "TransactionFailureException", "This exception is raised when a transaction failure occurs.");
    defineException(utilLib, "UnexpectedRowCountException", "This exception is raised when an a CURSOR has an unexpected number of rows returned.  For example, the SELECT INTO statement requires the cursor to return exactly one row.");
    defineException(utilLib, "UnopenedCursorReturnedException", "This exception is raised when an an unopened CURSOR is returned from a procedure.  CURSORs must either be NULL or be currently open when returned.");
    defineException(utilLib, "SOAPFaultException", "This exception is raised when an a SOAP Fault is returned from a Web service.");

    // For these three, the unprefixed _NAME is the defined name and the System.-prefixed string is
    // the value. Per their descriptions, they are the environment-property constants, not the
    // GetProperty ones.
    defineStringConstant(utilLib, CONSTANT_NUM_ROWS_AFFECTED_NAME, TYPE_PROPERTY_NAME, CONSTANT_NUM_ROWS_AFFECTED, "This constant is used with /lib/util/GetEnvironemnt() and /lib/util/SetEnvironment().");
    defineStringConstant(utilLib, CONSTANT_CASE_SENSITIVE_IN_COMPARISONS_NAME, TYPE_PROPERTY_NAME, CONSTANT_CASE_SENSITIVE_IN_COMPARISONS, "This constant is used with /lib/util/GetEnvironemnt() and /lib/util/SetEnvironment().");
    defineStringConstant(utilLib, CONSTANT_IGNORE_TRAILING_SPACES_IN_COMPARISONS_NAME, TYPE_PROPERTY_NAME, CONSTANT_IGNORE_TRAILING_SPACES_IN_COMPARISONS, "This constant is used with /lib/util/GetEnvironemnt() and /lib/util/SetEnvironment().");

    // User, cluster, server and session constants pass the same string as both name and value, so
    // each value equals its own name.
    defineStringConstant(utilLib, CONSTANT_CURRENT_USER_ID, TYPE_PROPERTY_NAME, CONSTANT_CURRENT_USER_ID, "This constant is used with /lib/util/GetProperty().");
    defineStringConstant(utilLib, CONSTANT_CURRENT_USER_NAME, TYPE_PROPERTY_NAME, CONSTANT_CURRENT_USER_NAME, "This constant is used with /lib/util/GetProperty().");
    defineStringConstant(utilLib, CONSTANT_CURRENT_USER_DOMAIN, TYPE_PROPERTY_NAME, CONSTANT_CURRENT_USER_DOMAIN, "This constant is used with /lib/util/GetProperty().");

    defineStringConstant(utilLib, CONSTANT_CLUSTER_ID, TYPE_PROPERTY_NAME, CONSTANT_CLUSTER_ID, "This constant is used with /lib/util/GetProperty().");
    defineStringConstant(utilLib, CONSTANT_SERVER_HOSTNAME, TYPE_PROPERTY_NAME, CONSTANT_SERVER_HOSTNAME, "This constant is used with /lib/util/GetProperty().");
    defineStringConstant(utilLib, CONSTANT_SERVER_ID, TYPE_PROPERTY_NAME, CONSTANT_SERVER_ID, "This constant is used with /lib/util/GetProperty().");
    defineStringConstant(utilLib, CONSTANT_SESSION_ID, TYPE_PROPERTY_NAME, CONSTANT_SESSION_ID, "This constant is used with /lib/util/GetProperty().");
    defineStringConstant(utilLib, CONSTANT_TRANSACTION_ID, TYPE_PROPERTY_NAME, CONSTANT_TRANSACTION_ID, "This constant is used with /lib/util/GetProperty().");

    // Cache constants again pair an unprefixed name with a System.-prefixed value. Their
    // descriptions link them to GetProperty, like the self-named group above.
    defineStringConstant(utilLib, CONSTANT_CACHED_RESOURCE_PATH_NAME, TYPE_PROPERTY_NAME, CONSTANT_CACHED_RESOURCE_PATH, "This constant is used with /lib/util/GetProperty().");
    defineStringConstant(utilLib, CONSTANT_CACHED_RESOURCE_TYPE_NAME, TYPE_PROPERTY_NAME, CONSTANT_CACHED_RESOURCE_TYPE, "This constant is used with /lib/util/GetProperty().");
    defineStringConstant(utilLib, CONSTANT_CACHED_RESOURCE_PARAM_KEY_NAME, TYPE_PROPERTY_NAME, CONSTANT_CACHED_RESOURCE_PARAM_KEY, "This constant is used with /lib/util/GetProperty().");
    defineStringConstant(utilLib, CONSTANT_CACHE_IS_INCREMENTAL_NAME, TYPE_PROPERTY_NAME, CONSTANT_CACHE_IS_INCREMENTAL, "This constant is used with /lib/util/GetProperty().");
    defineStringConstant(utilLib, CONSTANT_CACHED_RESOURCE_INCREMENTAL_MAINTENANCE_LEVEL_NAME, TYPE_PROPERTY_NAME, CONSTANT_CACHED_RESOURCE_INCREMENTAL_MAINTENANCE_LEVEL, "This constant is used with /lib/util/GetProperty().");
    defineStringConstant(utilLib, CONSTANT_CACHE_DATASOURCE_PATH_NAME, TYPE_PROPERTY_NAME, CONSTANT_CACHE_DATASOURCE_PATH, "This constant is used with /lib/util/GetProperty().");
    defineStringConstant(utilLib, CONSTANT_CACHED_RESOURCE_CACHE_KEY_NAME, TYPE_PROPERTY_NAME, CONSTANT_CACHED_RESOURCE_CACHE_KEY, "This constant is used with /lib/util/GetProperty().");
    defineStringConstant(utilLib, CONSTANT_CACHED_RESOURCE_BUCKET_PATH_NAME, TYPE_PROPERTY_NAME, CONSTANT_CACHED_RESOURCE_BUCKET_PATH, "This constant is used with /lib/util/GetProperty().");
    defineStringConstant(utilLib, CONSTANT_CACHED_RESOURCE_REFRESH_OUTCOME_NAME, TYPE_PROPERTY_NAME, CONSTANT_CACHED_RESOURCE_REFRESH_OUTCOME, "This constant is used with /lib/util/GetProperty().");
    defineStringConstant(utilLib, CONSTANT_CACHED_RESOURCE_ERROR_MESSAGE_NAME, TYPE_PROPERTY_NAME, CONSTANT_CACHED_RESOURCE_ERROR_MESSAGE, "This constant is used with /lib/util/GetProperty().");

    // Trigger constants follow the cache pattern: unprefixed name, prefixed value, typed as
    // TYPE_PROPERTY_NAME.
    defineStringConstant(utilLib, CONSTANT_TRIGGER_PATH_NAME, TYPE_PROPERTY_NAME, CONSTANT_TRIGGER_PATH, "This constant is used with /lib/util/GetProperty().");
    defineStringConstant(utilLib, CONSTANT_TRIGGER_EVENT_TYPE_NAME, TYPE_PROPERTY_NAME, CONSTANT_TRIGGER_EVENT_TYPE, "This constant is used with /lib/util/GetProperty().");
    defineStringConstant(utilLib, CONSTANT_TRIGGER_EVENT_NAME_NAME, TYPE_PROPERTY_NAME, CONSTANT_TRIGGER_EVENT_NAME, "This constant is used with /lib/util/GetProperty().");
    defineStringConstant(utilLib, CONSTANT_TRIGGER_EVENT_VALUE_NAME, TYPE_PROPERTY_NAME, CONSTANT_TRIGGER_EVENT_VALUE, "This constant is used with /lib/util/GetProperty().");

    // The port and version constants complete the self-named GetProperty group.
    defineStringConstant(utilLib, CONSTANT_SERVER_JDBC_PORT, TYPE_PROPERTY_NAME, CONSTANT_SERVER_JDBC_PORT, "This constant is used with /lib/util/GetProperty().");
    defineStringConstant(utilLib, CONSTANT_SERVER_WEB_PORT, TYPE_PROPERTY_NAME, CONSTANT_SERVER_WEB_PORT, "This constant is used with /lib/util/GetProperty().");
    defineStringConstant(utilLib, CONSTANT_SERVER_VERSION, TYPE_PROPERTY_NAME, CONSTANT_SERVER_VERSION, "This constant is used with /lib/util/GetProperty().");
    defineStringConstant(utilLib, CONSTANT_SERVER_VERSION_NUMBER, TYPE_PROPERTY_NAME, CONSTANT_SERVER_VERSION_NUMBER, "This constant is used with /lib/util/GetProperty().");

    // The four status constants carry TYPE_OPERATION_STATUS, keeping their type separate from the
    // property-name constants.
    defineStringConstant(utilLib, CONSTANT_STATUS_CANCELED, TYPE_OPERATION_STATUS, CONSTANT_STATUS_CANCELED, "This constant is used with procedures in the /lib folder.");
    defineStringConstant(utilLib, CONSTANT_STATUS_INCOMPLETE, TYPE_OPERATION_STATUS, CONSTANT_STATUS_INCOMPLETE, "This constant is used with procedures in the /lib folder.");
    defineStringConstant(utilLib, CONSTANT_STATUS_SUCCESS, TYPE_OPERATION_STATUS, CONSTANT_STATUS_SUCCESS, "This constant is used with procedures in the /lib folder.");
    defineStringConstant(utilLib, CONSTANT_STATUS_FAIL, TYPE_OPERATION_STATUS, CONSTANT_STATUS_FAIL, "This constant is used with procedures in the /lib folder.");

    // The text-format constants are self-named but typed as TYPE_PROPERTY_NAME.
    defineStringConstant(utilLib, CONSTANT_TEXT_PLAIN, TYPE_PROPERTY_NAME, CONSTANT_TEXT_PLAIN, "This constant is used with procedures in the /lib folder.");
    defineStringConstant(utilLib, CONSTANT_TEXT_HTML, TYPE_PROPERTY_NAME, CONSTANT_TEXT_HTML, "This constant is used with procedures in the /lib folder.");

    // Types are registered last. The constants above already carry these same objects,
    // TYPE_PROPERTY_NAME and TYPE_OPERATION_STATUS, before the types themselves are registered
    // here under their NAME_ strings.
    defineType(utilLib, NAME_CONTENT, TYPE_CONTENT, "This data type is used with procedures in the /lib/util folder.");
    defineType(utilLib, NAME_EMAIL_ADDRESS, TYPE_EMAIL_ADDRESS, "This data type is used with procedures in the /lib/util folder.");
    defineType(utilLib, NAME_PROPERTY_NAME, TYPE_PROPERTY_NAME, "This data type is used with procedures in the /lib/util folder.");
    defineType(utilLib, NAME_PROPERTY_VALUE, TYPE_PROPERTY_VALUE, "This data type is used with procedures in the /lib/util folder.");
    defineType(utilLib, NAME_OPERATION_STATUS, TYPE_OPERATION_STATUS, "This data type is used with procedures in the /lib/util folder.");
    defineType(utilLib, NAME_MESSAGE_VALUE, TYPE_MESSAGE_VALUE, "This data type is used with procedures in the /lib/util folder.");
    // The map record type is registered under MapValue, with the same case-sensitive setting it
    // received in the static block.
    defineType(utilLib, NAME_MAP_VALUE, TYPE_MAP_VALUE, "This data type is used with procedures in the /lib/util folder.");
    // The Text type is the only registration whose description refers to the /lib folder rather
    // than /lib/util.
    defineType(utilLib, NAME_LONG_TEXT_BODY, TYPE_LONG_TEXT_BODY, "This data type is used with procedures in the /lib folder.");
  }

}
