/*
 * Defines the repository's numeric error codes and the English message text for each, so callers
 * can raise an error by code and look up its text. Each code is an int constant. The contents
 * table maps that code, as a decimal string key, to a message pattern with positional placeholders
 * such as {0}. Those placeholders are filled with caller-supplied arguments in index order. The
 * static methods hand out one shared ResourceBundleParams built when the class loads, and
 * getContents serves the same static table to every instance.
 */
package com.telrator.server.repository;

import com.telrator.common.CompositeResourceBundle;
import com.telrator.common.ResourceBundleParams;

/**
 * A resource bundle for the error messages of the repository.
 */
public class RepositoryResources extends CompositeResourceBundle
{
    /**
     * Domain name passed into bundleParams along with this class's name and loader, grouping these
     * messages under "repository".
     */
    public static final String DOMAIN = "repository";

    /**
     * Built once at class initialization and shared by getBundleParams and getBundle. It pairs
     * this class's fully qualified name and class loader with DOMAIN, so any change to the class
     * name or package changes what this object is built from.
     */
    private static final ResourceBundleParams bundleParams = new ResourceBundleParams(RepositoryResources.class.getName(), RepositoryResources.class.getClassLoader(), DOMAIN);

    /**
     * Its message takes no arguments; its key in contents is "2900001".
     */
    public static final int CODE_NO_JDBC_POOL = 2900001;

    /**
     * A pair of codes. CODE_COMMIT_FAILED has fixed text with no placeholders, while
     * CODE_COMMIT_FAILED_WITH_MESSAGE appends one detail string as {0}.
     */
    public static final int CODE_COMMIT_FAILED = 2900002;
    public static final int CODE_COMMIT_FAILED_WITH_MESSAGE = 2900003;

    /**
     * Its message expects the missing property's name as {0} and tells the user to set it in
     * server_values.xml and restart.
     */
    public static final int CODE_MISSING_REQUIRED_PROPERTY = 2900004;
    /**
     * Takes the offending property name as {0}.
     */
    public static final int CODE_INVALID_PROPERTY_VALUE = 2900005;
    /**
     * Takes three arguments in order: {0} the driver class name, then {1} and {2} the two property
     * names the user is told to fix.
     */
    public static final int CODE_CANNOT_LOAD_JDBC_DRIVER = 2900006;
    /**
     * Takes {0} the JDBC URL and {1} the underlying error text, which the message wraps in quotes.
     */
    public static final int CODE_CANNOT_INITIALIZE_CONNECTION_POOL = 2900007;
    /**
     * Takes {0} the repository class name and {1} the property that named it;
     * CODE_CANNOT_LOAD_REPOSITORY_CLASS below uses the same argument order.
     */
    public static final int CODE_CANNOT_INSTANTIATE_REPOSITORY_CLASS = 2900008;
    public static final int CODE_CANNOT_LOAD_REPOSITORY_CLASS = 2900009;
    /**
     * Takes {0} the error text and {1} the source of the SQL statements being run.
     */
    public static final int CODE_CANNOT_CREATE_REPOSITORY_SCHEMA = 2900010;
    /**
     * Takes {0} the file, {1} the statement and {2} the error. The message contains line breaks,
     * so it spans several lines when shown.
     */
    public static final int CODE_ERROR_EXECUTING_SQL_STATEMENT = 2900011;
    /**
     * Its argument order is value first, property second: {0} is the value and {1} the property
     * name, the reverse of the other property messages.
     */
    public static final int CODE_REQUIRED_PROPERTY_NOT_EXIST = 2900012;
    /**
     * The request requires access to deleted data.
     **/
    public static final int CODE_OUT_OF_RANGE_REQUEST = 2900013;
    /**
     * The server is not in operational cluster state.
     **/
    public static final int CODE_CLUSTER_NOT_OPERATIONAL = 2900014;
    /**
     * The driver name property in server_values.xml is invalid.
     **/
    public static final int CODE_INVALID_DRIVER_NAME = 2900015;

    /**
     * Attribute value format errors, numbered from 2900100. Each of the seven typed codes through
     * SHORT takes the rejected value as {0}. CODE_INVALID_ATTR_VALUE_DATA_TYPE instead takes the
     * attribute name as {0}.
     */
    public static final int CODE_INVALID_ATTR_VALUE_BYTE = 2900100;
    public static final int CODE_INVALID_ATTR_VALUE_DATE = 2900101;
    public static final int CODE_INVALID_ATTR_VALUE_DOUBLE = 2900102;
    public static final int CODE_INVALID_ATTR_VALUE_FLOAT = 2900103;
    public static final int CODE_INVALID_ATTR_VALUE_INT = 2900104;
    public static final int CODE_INVALID_ATTR_VALUE_LONG = 2900105;
    public static final int CODE_INVALID_ATTR_VALUE_SHORT = 2900106;
    public static final int CODE_INVALID_ATTR_VALUE_DATA_TYPE = 2900107;
    /**
     * Takes the cid as {0}, as in "CID 42 not found in token range."
     */
    public static final int CODE_INVALID_CID = 2900108;
    /**
     * This code and CODE_UNKNOWN_ATTRIBUTE_TYPE both take the type name as {0}.
     */
    public static final int CODE_ATTRIBUTE_TYPE_UNSUPPORTED = 2900109;
    public static final int CODE_UNKNOWN_ATTRIBUTE_TYPE = 2900110;
    /**
     * Fixed text with no arguments.
     */
    public static final int CODE_INVALID_SEQUENCE = 2900111;
    /**
     * Takes {0} the SQL text and {1} a detail message, which follows it after a period.
     */
    public static final int CODE_SQL_FAILURE = 2900112;

    /**
     * MySQL-specific codes, numbered from 2900200. Both messages are fixed text with no arguments.
     */
    public static final int CODE_MYSQL_PACKET_TOO_BIG = 2900200;
    public static final int CODE_MYSQL_NO_DISK_SPACE = 2900201;

    /**
     * Second family of codes, starting at 1900001, for errors caused by the requested change
     * rather than by setup. CODE_COMMIT_FAILED_USER_ERROR uses the same text as
     * CODE_COMMIT_FAILED_WITH_MESSAGE, with the detail as {0}.
     */
    public static final int CODE_COMMIT_FAILED_USER_ERROR = 1900001;
    /**
     * Takes only the resource name as {0}; the renamed and already-exists codes that follow take
     * {0} the name and {1} the type.
     */
    public static final int CODE_COMMIT_FAILED_RESOURCE_DELETED = 1900002;
    public static final int CODE_COMMIT_FAILED_RESOURCE_RENAMED = 1900003;
    public static final int CODE_COMMIT_FAILED_RESOURCE_ALREADY_EXISTS = 1900004;
    /**
     * This code and the next take one argument, the table or procedure name.
     */
    public static final int CODE_COMMIT_FAILED_UNNAMED_COLUMN = 1900005;
    public static final int CODE_COMMIT_FAILED_UNNAMED_PARAMETER = 1900006;
    /**
     * The four user and group codes from here take the user or group name as {0}.
     */
    public static final int CODE_COMMIT_FAILED_USER_ALREADY_EXISTS = 1900007;
    public static final int CODE_COMMIT_FAILED_GROUP_ALREADY_EXISTS = 1900008;
    public static final int CODE_COMMIT_FAILED_USER_DELETED = 1900009;
    public static final int CODE_COMMIT_FAILED_GROUP_DELETED = 1900010;
    /**
     * Takes the resource name as {0}.
     */
    public static final int CODE_COMMIT_FAILED_SCHEDULED_OPERATION_UNCONFIGURED = 1900011;

    /**
     * The repository root container may not be deleted.
     **/
    public static final int CODE_CANNOT_DELETE_ROOT = 1900100;
    /**
     * The 255-character limit exists here only as literal message text. It must be kept in step
     * with whatever check raises this code; the same holds for the 65535 and 255 limits in the
     * next codes and the 64/255 limits in the password message.
     */
    public static final int CODE_NAME_TOO_LONG = 1900101;
    /**
     * Takes the ambiguous name as {0}.
     */
    public static final int CODE_NAME_AMBIGUOUS = 1900102;
    public static final int CODE_ANNOTATION_TOO_LONG = 1900103;
    public static final int CODE_ATTRIBUTE_NAME_TOO_LONG = 1900104;
    /**
     * Takes {0} the child type and {1} the child subtype.
     */
    public static final int CODE_CHILD_NOT_ALLOWED = 1900107;
    /**
     * CODE_NAME_COLLISION takes only the name; CODE_NAME_COLLISION_IN_PARENT adds the parent as
     * {1}.
     */
    public static final int CODE_NAME_COLLISION = 1900108;
    public static final int CODE_NAME_COLLISION_IN_PARENT = 1900109;
    public static final int CODE_NAME_NULL = 1900110;
    /**
     * The domain code takes one argument. The user and group codes take {0} the name and {1} the
     * domain.
     */
    public static final int CODE_DOMAIN_NAME_COLLISION = 1900111;
    public static final int CODE_USER_NAME_COLLISION = 1900112;
    public static final int CODE_GROUP_NAME_COLLISION = 1900113;
    public static final int CODE_PASSWORD_TOO_LONG = 1900114;
    /**
     * Takes {0} the member's domain and {1} the group's domain, in that order.
     */
    public static final int CODE_MEMBER_NOT_IN_DOMAIN = 1900115;
    public static final int CODE_ATTRIBUTE_NAME_NULL = 1900116;
    /**
     * Takes {0} the user and {1} the group.
     */
    public static final int CODE_NOT_MEMBER_OF_GROUP = 1900117;

    /**
     * Privilege codes mostly come in pairs: a base ending in 0 and a _WITH_LOCATION code one
     * higher that inserts line and column arguments. For example, CODE_NO_WRITE_PRIV (1900310)
     * uses {0} user, {1} resource, {2} held privileges. CODE_NO_WRITE_PRIV_WITH_LOCATION (1900311)
     * uses {2} line, {3} column, {4} held privileges. The read pair also ends with the required
     * access, as {3} or {5}.
     */
    public static final int CODE_NO_READ_PRIV = 1900300;
    public static final int CODE_NO_READ_PRIV_WITH_LOCATION = 1900301;
    public static final int CODE_NO_WRITE_PRIV = 1900310;
    public static final int CODE_NO_WRITE_PRIV_WITH_LOCATION = 1900311;
    public static final int CODE_NO_EXECUTE_PRIV = 1900320;
    public static final int CODE_NO_EXECUTE_PRIV_WITH_LOCATION = 1900321;
    public static final int CODE_NO_SELECT_PRIV = 1900330;
    public static final int CODE_NO_SELECT_PRIV_WITH_LOCATION = 1900331;
    public static final int CODE_NO_UPDATE_PRIV = 1900340;
    public static final int CODE_NO_UPDATE_PRIV_WITH_LOCATION = 1900341;
    public static final int CODE_NO_INSERT_PRIV = 1900350;
    public static final int CODE_NO_INSERT_PRIV_WITH_LOCATION = 1900351;
    public static final int CODE_NO_DELETE_PRIV = 1900360;
    public static final int CODE_NO_DELETE_PRIV_WITH_LOCATION = 1900361;
    /**
     * The pairing breaks here. CODE_NO_READ_WRITE_PRIV is 1900362 but its location variant is
     * 1900364, with CODE_NO_LICENSE_PRIV between them at 1900363.
     */
    public static final int CODE_NO_READ_WRITE_PRIV = 1900362;
    /**
     * Has no user argument: {0} is the resource, {1} the line and {2} the column.
     */
    public static final int CODE_NO_LICENSE_PRIV = 1900363;
    public static final int CODE_NO_READ_WRITE_PRIV_WITH_LOCATION = 1900364;

    /**
     * A change in the repository connection cannot be saved in the server's current mode.
     **/
    public static final int CODE_BELOW_ADMIN_LEVEL = 1900365;
    /**
     * Takes {0} the child resource and {1} the user holding the lock; CODE_CANNOT_UNLOCK uses the
     * same order for the resource and its lock holder.
     */
    public static final int CODE_CHILD_RESOURCE_LOCKED = 1900366;
    public static final int CODE_CANNOT_UNLOCK = 1900367;

    /**
     * Returns the single instance created in the static initializer, not a new one per call.
     */
    public static ResourceBundleParams getBundleParams()
    {
        return bundleParams;
    }

    /**
     * Delegates to the shared bundleParams, passing null as the only argument, so the result
     * depends entirely on how ResourceBundleParams handles that call.
     */
    public static CompositeResourceBundle getBundle()
    {
        return bundleParams.getBundle(null);
    }

    /**
     * Returns the static table itself rather than a copy, so every instance of this bundle serves
     * the same rows.
     */
    @Override
    public Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each row is {key, pattern}, where the key is the code turned into a decimal string, e.g.
     * CODE_NAME_NULL 1900110 becomes "1900110". Every code constant above has exactly one row
     * here, and all code values are distinct, so each key maps to one message. A new code needs
     * both a unique constant and a matching row, or its lookup finds no text.
     */
    static final Object[][] contents = new Object[][]
    {
        { Integer.toString(CODE_NO_JDBC_POOL),
            "Could not obtain a JDBC connection pool" },
        { Integer.toString(CODE_CANNOT_DELETE_ROOT),
            "The repository root container may not be deleted." },
        { Integer.toString(CODE_COMMIT_FAILED),
            "One or more resources changes could not be committed." },
        { Integer.toString(CODE_COMMIT_FAILED_WITH_MESSAGE),
            "One or more resource changes could not be committed. {0}" },
        { Integer.toString(CODE_COMMIT_FAILED_USER_ERROR),
            "One or more resource changes could not be committed. {0}" },
        { Integer.toString(CODE_COMMIT_FAILED_RESOURCE_DELETED),
            "The resource named \"{0}\" could not be saved. It was deleted by another user or process." },
        { Integer.toString(CODE_COMMIT_FAILED_RESOURCE_RENAMED),
            "The resource named \"{0}\" of type \"{1}\" could not be saved. It was renamed by another user or process." },
        { Integer.toString(CODE_COMMIT_FAILED_RESOURCE_ALREADY_EXISTS),
            "The resource named \"{0}\" of type \"{1}\" could not be saved. Another resource with the same name and type was created by another user or process." },
        { Integer.toString(CODE_COMMIT_FAILED_UNNAMED_COLUMN),
            "The table named \"{0}\" cannot be saved. It contains a column that has no name." },
        { Integer.toString(CODE_COMMIT_FAILED_UNNAMED_PARAMETER),
            "The procedure named \"{0}\" cannot be saved. It contains a parameter that has no name." },
        { Integer.toString(CODE_COMMIT_FAILED_USER_ALREADY_EXISTS),
            "Changes for user \"{0}\" could not be saved. Another user with the same name was created by another user or process." },
        { Integer.toString(CODE_COMMIT_FAILED_GROUP_ALREADY_EXISTS),
            "Changes for group \"{0}\" could not be saved. Another group with the same name was created by another user or process." },
        { Integer.toString(CODE_COMMIT_FAILED_USER_DELETED),
            "Changes for user \"{0}\" could not be saved. The user no longer exists. It was deleted by another user or process." },
        { Integer.toString(CODE_COMMIT_FAILED_GROUP_DELETED),
            "Changes for group \"{0}\" could not be saved. The group no longer exists. It was deleted by another user or process." },
        { Integer.toString(CODE_COMMIT_FAILED_SCHEDULED_OPERATION_UNCONFIGURED),
            "Changes to the scheduled cache refresh or reintrospection of resource named \"{0}\" could not be saved. The scheduled cache refresh or reintrospection was disabled by another user or process." },
        { Integer.toString(CODE_NAME_COLLISION),
            "A resource named \"{0}\" already exists." },
        { Integer.toString(CODE_NAME_COLLISION_IN_PARENT),
            "A resource named \"{0}\" already exists in \"{1}\"." },
        { Integer.toString(CODE_NAME_TOO_LONG),
            "Resource names may not exceed 255 characters." },
        { Integer.toString(CODE_NAME_AMBIGUOUS),
            "The name \"{0}\" is ambiguous." },
        { Integer.toString(CODE_ANNOTATION_TOO_LONG),
            "Annotations may not exceed 65535 characters." },
        { Integer.toString(CODE_ATTRIBUTE_NAME_TOO_LONG),
            "Attribute names may not exceed 255 characters." },
        { Integer.toString(CODE_ATTRIBUTE_TYPE_UNSUPPORTED),
            "Attributes of type \"{0}\" are not supported." },
        { Integer.toString(CODE_UNKNOWN_ATTRIBUTE_TYPE),
            "Unknown attribute type \"{0}\"." },
        { Integer.toString(CODE_CHILD_NOT_ALLOWED),
            "The resource does not allow children of type \"{0}\" and subtype \"{1}\"." },
        { Integer.toString(CODE_NAME_NULL),
            "The name may not be null." },
        { Integer.toString(CODE_DOMAIN_NAME_COLLISION),
            "The domain \"{0}\" already exists." },
        { Integer.toString(CODE_USER_NAME_COLLISION),
            "The user \"{0}\" already exists in domain \"{1}\"." },
        { Integer.toString(CODE_GROUP_NAME_COLLISION),
            "The group \"{0}\" already exists in domain \"{1}\"." },
        { Integer.toString(CODE_PASSWORD_TOO_LONG),
            "Password strings may not exceed 64 characters, and once encrypted cannot exceed 255 characters." },
        { Integer.toString(CODE_MEMBER_NOT_IN_DOMAIN),
            "Cannot add member in domain \"{0}\" to group in domain \"{1}\"." },
        { Integer.toString(CODE_ATTRIBUTE_NAME_NULL),
            "The attribute name may not be null." },
        { Integer.toString(CODE_NOT_MEMBER_OF_GROUP),
            "The user \"{0}\" is not a member of group \"{1}\"." },
        { Integer.toString(CODE_INVALID_SEQUENCE),
            "Invalid sequence value." },

          { Integer.toString(CODE_MISSING_REQUIRED_PROPERTY),
            "A required property is missing or has a null value. Please make sure the property \"{0}\" is set " +
            "in \"server_values.xml\" and restart the server." },

          { Integer.toString(CODE_INVALID_PROPERTY_VALUE),
            "The \"{0}\" property in \"server_values.xml\" is invalid. " +
            "Please fix the property value and restart the server." },

          { Integer.toString(CODE_CANNOT_LOAD_JDBC_DRIVER),
            "Error loading the repository JDBC driver class \"{0}\". " +
            "Please fix the \"{1}\" and \"{2}\" property values in \"server_values.xml\" " +
            "and restart the server." },

          { Integer.toString(CODE_CANNOT_INITIALIZE_CONNECTION_POOL),
            "An error occurred while trying to connect to the repository using JDBC URL {0}. \"{1}\". " +
            "Please ensure that the database is available and that the property values in \"server_values.xml\" are correct, " +
            "and then restart the server." },

          { Integer.toString(CODE_CANNOT_INSTANTIATE_REPOSITORY_CLASS),
            "An error occurred instantiating the repository class \"{0}\". " +
            "Please ensure that the \"{1}\" property value in \"server_values.xml\" is correct, " +
            "and restart the server." },

          { Integer.toString(CODE_CANNOT_LOAD_REPOSITORY_CLASS),
            "The repository class \"{0}\" could not be loaded. " +
            "Please ensure that the \"{1}\" property value in \"server_values.xml\" is correct, " +
            "and restart the server." },

          { Integer.toString(CODE_CANNOT_CREATE_REPOSITORY_SCHEMA),
            "An error occured while creating the repository schema. \"{0}\". " +
            "Please ensure that the SQL statements in \"{1}\" are correct, and restart the server." },

          { Integer.toString(CODE_ERROR_EXECUTING_SQL_STATEMENT),
            "An error occurRed while executing a SQL statement in file {0}:\n  SQL Statement: {1}\n  Error: {2}" },

          { Integer.toString(CODE_REQUIRED_PROPERTY_NOT_EXIST),
            "The value \"{0}\" set for property \"{1}\" does not exist." },

          { Integer.toString(CODE_OUT_OF_RANGE_REQUEST),
            "The request requires access to deleted data.  The requested cid is {0}" },

          { Integer.toString(CODE_CLUSTER_NOT_OPERATIONAL),
            "The server is not in operational cluster state." },

          { Integer.toString(CODE_INVALID_CID),
            "CID {0} not found in token range." },

          // BEGIN attribute value database errors
        { Integer.toString(CODE_INVALID_ATTR_VALUE_BYTE),
            "The value \"{0}\" is not a properly formatted BYTE." },
        { Integer.toString(CODE_INVALID_ATTR_VALUE_DATE),
            "The value \"{0}\" is not a properly formatted DATE." },
        { Integer.toString(CODE_INVALID_ATTR_VALUE_DOUBLE),
            "The value \"{0}\" is not a properly formatted DOUBLE." },
        { Integer.toString(CODE_INVALID_ATTR_VALUE_FLOAT),
            "The value \"{0}\" is not a properly formatted FLOAT." },
        { Integer.toString(CODE_INVALID_ATTR_VALUE_INT),
            "The value \"{0}\" is not a properly formatted INT." },
        { Integer.toString(CODE_INVALID_ATTR_VALUE_LONG),
            "The value \"{0}\" is not a properly formatted LONG." },
        { Integer.toString(CODE_INVALID_ATTR_VALUE_SHORT),
            "The value \"{0}\" is not a properly formatted SHORT." },
        { Integer.toString(CODE_INVALID_ATTR_VALUE_DATA_TYPE),
            "The value of attribute \"{0}\" is not a properly encoded data type." },

          { Integer.toString(CODE_INVALID_DRIVER_NAME),
            "The driver name property in \"server_values.xml\" is invalid. \n" +
            "The valid names are \"MySQL 4.1\" for MySQL, \"Oracle 10g (Thin Driver)\" or \"Oracle 10g (OCI Driver)\" for Oracle, \"Sybase\" for Sybase." },

          { Integer.toString(CODE_MYSQL_PACKET_TOO_BIG),
            "Unable to save a resource because it exceeds the MySQL packet size limit. Edit the 'my.ini' " +
            "or 'my.cnf' file 'max_allowed_packet' setting to a larger value and restart MySQL in order to save this resource." },
        { Integer.toString(CODE_MYSQL_NO_DISK_SPACE),
            "The MySQL database failed to complete the request because there is not enough disk space or temp space available." },

          { Integer.toString(CODE_NO_READ_PRIV),
            "User \"{0}\" has insufficient privileges to access \"{1}\". " +
            "User has {2} privileges for that resource.  The required access is {3}." },

          { Integer.toString(CODE_NO_READ_PRIV_WITH_LOCATION),
            "User \"{0}\" has insufficient privileges to access \"{1}\", on line {2}, column {3}. " +
            "User has {4} privileges for that resource. The required access is {5}." },

          { Integer.toString(CODE_NO_WRITE_PRIV),
            "User \"{0}\" has insufficient privileges to write to " +
            "\"{1}\". User has {2} privileges for that resource." },

          { Integer.toString(CODE_NO_WRITE_PRIV_WITH_LOCATION),
            "User \"{0}\" has insufficient privileges to write to " +
            "\"{1}\", on line {2}, column {3}. User has {4} privileges for that resource." },

          { Integer.toString(CODE_NO_EXECUTE_PRIV),
            "User \"{0}\" has insufficient privileges to execute " +
            "\"{1}\". User has {2} privileges for that resource." },

          { Integer.toString(CODE_NO_EXECUTE_PRIV_WITH_LOCATION),
            "User \"{0}\" has insufficient privileges to execute " +
            "\"{1}\", on line {2}, column {3}. User has {4} privileges for that resource." },

          { Integer.toString(CODE_NO_SELECT_PRIV),
            "User \"{0}\" has insufficient privileges to select on " +
            "\"{1}\". User has {2} privileges for that resource." },

          { Integer.toString(CODE_NO_SELECT_PRIV_WITH_LOCATION),
            "User \"{0}\" has insufficient privileges to select on " +
            "\"{1}\", on line {2}, column {3}. User has {4} privileges for that resource." },

          { Integer.toString(CODE_NO_UPDATE_PRIV),
            "User \"{0}\" has insufficient privileges to update " +
            "\"{1}\". User has {2} privileges for that resource." },

          { Integer.toString(CODE_NO_UPDATE_PRIV_WITH_LOCATION),
            "User \"{0}\" has insufficient privileges to update " +
            "\"{1}\", on line {2}, column {3}. User has {4} privileges for that resource." },

          { Integer.toString(CODE_NO_INSERT_PRIV),
            "User \"{0}\" has insufficient privileges to insert into " +
            "\"{1}\". User has {2} privileges for that resource." },

          { Integer.toString(CODE_NO_INSERT_PRIV_WITH_LOCATION),
            "User \"{0}\" has insufficient privileges to insert into " +
            "\"{1}\", on line {2}, column {3}. User has {4} privileges for that resource." },

          { Integer.toString(CODE_NO_DELETE_PRIV),
            "User \"{0}\" has insufficient privileges to delete " +
            "\"{1}\". User has {2} privileges for that resource." },

          { Integer.toString(CODE_NO_DELETE_PRIV_WITH_LOCATION),
            "User \"{0}\" has insufficient privileges to delete from " +
            "\"{1}\", on line {2}, column {3}. User has {4} privileges for that resource." },

          { Integer.toString(CODE_NO_READ_WRITE_PRIV),
            "User \"{0}\" has insufficient privileges to both access " +
            "and write to \"{1}\". User has {2} privileges for that resource." },

          { Integer.toString(CODE_NO_READ_WRITE_PRIV_WITH_LOCATION),
            "User \"{0}\" has insufficient privileges to both access and write " +
            "to \"{1}\", on line {2}, column {3}.  User has {4} privileges for that resource." },

          { Integer.toString(CODE_NO_LICENSE_PRIV),
            "No valid license to access \"{0}\".  On line {1}, column {2}." },

        { Integer.toString(CODE_BELOW_ADMIN_LEVEL),
            "Change in repository connection cannot be saved, since the server is currently under \"{0}\" mode." },

          { Integer.toString(CODE_CHILD_RESOURCE_LOCKED),
            "Child resource {0} is locked by user {1}." },

          { Integer.toString(CODE_CANNOT_UNLOCK),
            "Resource {0} cannot be unlocked.  It is locked by user {1}." },
         { Integer.toString(CODE_SQL_FAILURE),
            "Failed executing SQL {0}. {1}" }
    };
}
