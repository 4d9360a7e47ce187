package com.telrator.server.cache;

import com.telrator.common.CompositeResourceBundle;
import com.telrator.common.ResourceBundleParams;

/**
 * Cache resources/messages class.
 *   current definitions start with 19
 */
public class CacheResources extends CompositeResourceBundle {

    /**
     * The same name is the fixed domain returned by getDomain and the module name given to the
     * bundle parameters.
     */
    public static final String CACHE_MODULE_NAME = "cache";

    /**
     * The class name and class loader passed here decide where the bundle is looked up.
     */
    private final static ResourceBundleParams bundleParams =
            new ResourceBundleParams(CacheResources.class.getName(), CacheResources.class.getClassLoader(), CACHE_MODULE_NAME );

    @Override
    public Object[][] getContents() {
        // Returns the shared static table itself on every call.
        return contents;
    }

    public static ResourceBundleParams getBundleParams() {
        return bundleParams;
    }
    public static CompositeResourceBundle getBundle() {
        // Every static message helper goes through this lookup.
        return bundleParams.getBundle(null);
    }

    @Override
    public String getDomain() {
        return CACHE_MODULE_NAME;
    }

    /**
     * Ignored on purpose, so the domain always stays CACHE_MODULE_NAME.
     */
    @Override
    public void setDomain(String domain) {
        // do nothing
    }

    /**
     * Return the formatted message given a message number.
     *
     * @param msgNum the message number
     * @return the formatted message
     */
    public static String getBundleMessage(int msgNum) {
        // Formats the message with an empty argument array.
        return getBundle().getMessage(msgNum, new Object[] {});
    }

    /**
     * A call with only a message number resolves to the int-only overload. Java tries overloads
     * without varargs expansion first.
     */
    public static String getBundleMessage(int msgNum, Object... p) {
        return getBundle().getMessage(msgNum, p);
    }

    /* **********************************
     * CONSTANTS                        *
     * **********************************/

    /** [CODE_CREATE_TARGET_TABLE_FAILED_CANNOT_INTROSPECT] createTargetTable failed.  {0}:  Cannot find. */
    public static final int CODE_CREATE_TARGET_TABLE_FAILED_CANNOT_INTROSPECT = 1900001;
    /** [CODE_DATASOURCE_PATH_EMPTY] DataSource Path is empty */
    public static final int CODE_DATASOURCE_PATH_EMPTY                  = 1900002;
    /** [CODE_TARGET_DATASOURCE_PATH_EMPTY] targetDataSourcePath must be supplied */
    public static final int CODE_TARGET_DATASOURCE_PATH_EMPTY           = 1900003;
    /** [CODE_UNSUPPORTED_RESOURCE_TYPE] Unsupported resource type \"{0}\". */
    public static final int CODE_UNSUPPORTED_RESOURCE_TYPE              = 1900004;
    /** [CODE_UNEXPECTED_RESOURCE_TYPE_FOR_RESOURCE] Unexpected resource type \"{0}\" for resource \"{1}\". */
    public static final int CODE_UNEXPECTED_RESOURCE_TYPE_FOR_RESOURCE  = 1900005;
    /** [CODE_UNSUPPORTED_DATASOURCE_TABLE_TYPE] Unsupported DS table type: \"{0}\". */
    public static final int CODE_UNSUPPORTED_DATASOURCE_TABLE_TYPE      = 1900006;
    /** [CODE_STORAGE_TABLE_NULL] Cache storage target table cannot be null */
    public static final int CODE_STORAGE_TABLE_NULL                     = 1900007;
    /** [CODE_INVALID_SOURCE_TABLE] Source must be a table or procedure */
    public static final int CODE_INVALID_SOURCE_TABLE                   = 1900008;
    /** [CODE_INVALID_PROCEDURE_CACHE_LIMIT] Invalid procedure cache limit of {0}  */
    public static final int CODE_INVALID_PROCEDURE_CACHE_LIMIT          = 1900009;
    /** [CODE_CACHE_TASK_THREAD_EXITED] Cache task thread has exited.  The server is in a bad state. */
    public static final int CODE_CACHE_TASK_THREAD_EXITED               = 1900010;
    /** [CODE_CREATE_TRIGGER_FAILED] Repository failed to create trigger for resource \"{0}\". */
    public static final int CODE_CREATE_TRIGGER_FAILED                  = 1900011;
    /** [CODE_INVALID_CACHE_REFRESH_SCHEDULE] Invalid mode for cache refresh schedule encountered. */
    public static final int CODE_INVALID_CACHE_REFRESH_SCHEDULE         = 1900012;
    /** [CODE_UNEXPECTED_KIND] Unexpected kind */
    public static final int CODE_UNEXPECTED_KIND                        = 1900014;
    /** [CODE_UNEXPECTED_REFRESH_CALLBACK_KIND] Unexpected refreshCallback kind*/
    public static final int CODE_UNEXPECTED_REFRESH_CALLBACK_KIND       = 1900015;
    /** [CODE_TARGET_TABLE_UNDEFINED] There is no target table defined for resource path: [{0}]*/
    public static final int CODE_TARGET_TABLE_UNDEFINED                 = 1900016;
    /** [CODE_MISSING_RESOURCE] Resource {0} is missing */
    public static final int CODE_MISSING_RESOURCE                       = 1900017;
    /** [CODE_RESOURCE_CANNOT_BE_NULL] Resource cannot be null */
    public static final int CODE_RESOURCE_CANNOT_BE_NULL                = 1900018;
    /** [CODE_DATASOURCE_PATH_NOT_SAVED] Datasource path not saved */
    public static final int CODE_DATASOURCE_PATH_NOT_SAVED              = 1900019;
    /** [CODE_CACHE_EVENT_MAP_MISSING] Missing required cache event map entry */
    public static final int CODE_CACHE_EVENT_MAP_MISSING                = 1900020;
    /** [CODE_INVALID_TRIGGER_EVENT_MAP] Trigger event map entry for time is not a proper number */
    public static final int CODE_INVALID_TRIGGER_EVENT_MAP              = 1900021;
    /** [CODE_INVALID_RESOURCE_TO_CACHE] Only tables, procedures and cache policies can be cached */
    public static final int CODE_INVALID_RESOURCE_TO_CACHE              = 1900013;
    /** [CODE_CACHE_KEY_MORE_THAN_ONE] Found > 1 row for cachekey={0} in table {1} */
    public static final int CODE_CACHE_KEY_MORE_THAN_ONE                = 1900022;
    /** [CODE_UNEXPECTED_STATUS] Unexpected status found: ({0},{1},{2}) */
    public static final int CODE_UNEXPECTED_STATUS                      = 1900023;
    /** [CODE_READ_CACHE_STATUS_ERROR] Unable to read cache status for cachekey={0} with reason: {1}  */
    public static final int CODE_READ_CACHE_STATUS_ERROR                = 1900024;
    /** [CODE_CACHE_REFRESH_FAILED]   Resource \"{0}\" failed to refresh. \nMessage {1} */
    public static final int CODE_CACHE_REFRESH_FAILED                   = 1900025;
    /** [CODE_CACHE_NOT_CONFIGURED_CORRECTLY] Cache not configured properly */
    public static final int CODE_CACHE_NOT_CONFIGURED_CORRECTLY         = 1900026;
    /** [CODE_BAD_TABLE_KEY_FORMAT] Bad table key format */
    public static final int CODE_BAD_TABLE_KEY_FORMAT                   = 1900028;
    /** [CODE_DATA_SOURCE_DOESNT_EXIST] Data source : \"{0}\" doesn't exist */
    public static final int CODE_DATA_SOURCE_DOESNT_EXIST               = 1900027;

    /** [CODE_CANNOT_REFRESH_ALL_BUCKETS_IN_USE] All buckets for {0} are in use!  Cannot perform cache refresh*/
    public static final int CODE_CANNOT_REFRESH_ALL_BUCKETS_IN_USE      = 1900050;
    /** [CODE_OTPS_STORAGE_DATASOURCE_NOT_RELATIONAL] \"Only Relational data sources support caches in OTPS mode. */
    public static final int CODE_OTPS_STORAGE_DATASOURCE_NOT_RELATIONAL = 1900051;
    /** [CODE_OTPS_DETECTED_MORE_THAN_ONE_BUCKET] Bucket {0} in {1} detected more than once: {2} and {3} */
    public static final int CODE_OTPS_DETECTED_MORE_THAN_ONE_BUCKET     = 1900052;
    // Deconfigure a cache policy
    /** [CODE_CANNOT_DECONFIGURE_CACHE_ON_CACHE_POLICY] Cache cannot be deconfigured on a cache policy resource: \"{0}\" */
    public static final int CODE_CANNOT_DECONFIGURE_CACHE_ON_CACHE_POLICY = 1900070;
    /** [CODE_RESOURCE_NOT_A_CACHE_POLICY] Resource \"{0}\" is not a cache policy. */
    public static final int CODE_RESOURCE_NOT_A_CACHE_POLICY            = 1900071;

    /** [CODE_INCREMENTAL_CACHE_NOT_LOADED] {0} is configured for incremental caching, but cache is not loaded or loading */
    public static final int CODE_INCREMENTAL_CACHE_NOT_LOADED           = 1900100;

    /** [CODE_NO_MATCHING_INDEX_FOUND] "No index is found on \"{0}\" that matches index \"{1}\" on \"{2}\" */
    public static final int CODE_NO_MATCHING_INDEX_FOUND = 1900150;

    /** [CODE_MATCHING_INDEX_FOUND]  Index \"{0}\" found on \"{1}\" has no corresponding index on \"{2}\"." */
    public static final int CODE_MATCHING_INDEX_FOUND = 1900151;

    /** [CODE_INDEX_SORT_ORDER_NOT_SUPPORTED] "Problem occured while creating the DDL for creating index on target table. \nCache source resource contains sort order on its index while target cache datasource doesn't support sort ordering on its indexes.\" */
    public static final int CODE_INDEX_SORT_ORDER_NOT_SUPPORTED = 1900152;

    /**
     * Each row is keyed by the decimal string of a CODE_ constant, so 1900001 maps to "1900001". A
     * CODE_ constant without a row here has no message text. The text in a row can differ from the
     * text in the constant's doc comment. The row is what gets formatted, with {n} marking
     * argument positions. Row order does not have to follow the order of the constants. All codes
     * keep the 19 prefix named in the class comment.
     */
    static final Object[][] contents = new Object[][]{

    /* **********************************
     * MESSAGE NUMBERS                  *
     * **********************************/

    { Integer.toString(CODE_CREATE_TARGET_TABLE_FAILED_CANNOT_INTROSPECT),  "\"{0}\" is not found after introspection.  Failed to create it.\"" },
    { Integer.toString(CODE_DATASOURCE_PATH_EMPTY),                         "DataSource Path is empty." },
    { Integer.toString(CODE_TARGET_DATASOURCE_PATH_EMPTY),                  "Target data source path must be supplied." },
    { Integer.toString(CODE_UNSUPPORTED_RESOURCE_TYPE),                     "Unsupported resource type \"{0}\"." },
    { Integer.toString(CODE_UNEXPECTED_RESOURCE_TYPE_FOR_RESOURCE),         "Unexpected resource type \"{0}\" for resource \"{1}\"." },
    { Integer.toString(CODE_UNSUPPORTED_DATASOURCE_TABLE_TYPE),             "Unsupported DS table type: \"{0}\"." },
    { Integer.toString(CODE_STORAGE_TABLE_NULL),                            "Cache storage target table cannot be null." },
    { Integer.toString(CODE_INVALID_SOURCE_TABLE),                              "Source must be a table or procedure." },
    { Integer.toString(CODE_INVALID_PROCEDURE_CACHE_LIMIT),                     "Cannot have procedure cache variant limit of {0} on {1}" },
    { Integer.toString(CODE_CACHE_TASK_THREAD_EXITED),                      "Cache task thread has exited.  The server is in a bad state." },
    { Integer.toString(CODE_CREATE_TRIGGER_FAILED),                         "Repository failed to create trigger for resource \"{0}\"." },
    { Integer.toString(CODE_INVALID_CACHE_REFRESH_SCHEDULE),                "Invalid mode for cache refresh schedule encountered." },
    { Integer.toString(CODE_UNEXPECTED_KIND),                               "Unexpected kind \"{0}\"" },
    { Integer.toString(CODE_UNEXPECTED_REFRESH_CALLBACK_KIND),              "Unexpected refresh callback kind: \"{0}\"" },
    { Integer.toString(CODE_TARGET_TABLE_UNDEFINED),                        "There is no target table defined for \"{0}\".\n" },
    { Integer.toString(CODE_MISSING_RESOURCE),                              "Resource {0} is missing." },
    { Integer.toString(CODE_RESOURCE_CANNOT_BE_NULL),                       "Resource cannot be null" },
    { Integer.toString(CODE_DATASOURCE_PATH_NOT_SAVED),                     "DataSource Path is not saved or empty.\n Save changes and then retry." },
    { Integer.toString(CODE_INVALID_RESOURCE_TO_CACHE),                     "\"Only tables, procedures and cache policies can be cached\"" },
    { Integer.toString(CODE_CACHE_EVENT_MAP_MISSING),                       "Missing required cache event map entry" },
    { Integer.toString(CODE_INVALID_TRIGGER_EVENT_MAP),                     "Trigger event map entry for time is not a proper number" },
    { Integer.toString(CODE_CACHE_KEY_MORE_THAN_ONE),                       "Found > 1 row for cachekey={0} in {1}" },
    { Integer.toString(CODE_UNEXPECTED_STATUS),                             "Unexpected status found: ({0},{1},{2})" },
    { Integer.toString(CODE_READ_CACHE_STATUS_ERROR),                       "Unable to read cache status for cachekey={0} with reason: {1}" },
    { Integer.toString(CODE_CACHE_REFRESH_FAILED),                          "Resource \"{0}\" failed to refresh. \nMessage {1}" },
    { Integer.toString(CODE_CACHE_NOT_CONFIGURED_CORRECTLY),                "Cache not configured properly" },
    { Integer.toString(CODE_BAD_TABLE_KEY_FORMAT),                          "Bad table key format" },
    { Integer.toString(CODE_DATA_SOURCE_DOESNT_EXIST),                      "Data source : \"{0}\" doesn't exist" },
    { Integer.toString(CODE_CANNOT_REFRESH_ALL_BUCKETS_IN_USE),             "All buckets for {0} are in use!  Cannot perform cache refresh.\n{1}" },
    { Integer.toString(CODE_OTPS_STORAGE_DATASOURCE_NOT_RELATIONAL),        "\"Only Relational data sources support caches in OTPS mode.\"." },
    { Integer.toString(CODE_OTPS_DETECTED_MORE_THAN_ONE_BUCKET),            "Bucket {0} in {1} detected more than once: {2} and {3}" },
    { Integer.toString(CODE_CANNOT_DECONFIGURE_CACHE_ON_CACHE_POLICY),      "Cache cannot be de-configured on a Cache Policy resource: \"{0}\"." },
    { Integer.toString(CODE_RESOURCE_NOT_A_CACHE_POLICY),                   "Resource \"{0}\" is not a cache policy." },
    { Integer.toString(CODE_INCREMENTAL_CACHE_NOT_LOADED),                  "{0} is configured for incremental caching, but cache is not loaded or loading\"" },
    { Integer.toString(CODE_NO_MATCHING_INDEX_FOUND),                       "No index is found on \"{0}\" that matches index \"{1}\" on \"{2}\"." },
    { Integer.toString(CODE_MATCHING_INDEX_FOUND),                          "Index \"{0}\" found on \"{1}\" has no corresponding index on \"{2}\"." },
    { Integer.toString(CODE_INDEX_SORT_ORDER_NOT_SUPPORTED),                "Problem occured while creating the DDL for creating index on target table. \nCache source resource contains sort order on its index while target cache datasource doesn't support sort ordering on its indexes." }

    };
}
