package com.telrator.server.api.ws.resource;

import com.telrator.common.api.AbstractCoder;
import com.telrator.common.logging.Logger;
import com.telrator.server.repository.Resource;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Writes repository resources as XML. Holds the XML element name constants, the lists of
 * attribute names to hide per resource kind, and a convenience method that writes a single
 * resource through the collection-based writer.
 */
public class ResourceCoder extends AbstractCoder {

    static Logger logger = Logger.getLogger(ResourceCoder.class.getName());

    private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";
    private static final String COMMON_NAMESPACE = "http://www.telrator.com/services/system/util/common";
    /**
     * Each value below is the element name written into the XML. The string, not the constant
     * name, fixes the output, so changing a value changes what readers of the documents must
     * match, with case and spelling exactly as they stand.
     */
    protected static final String E_ACTION = "action";
    protected static final String E_ADDED_COUNT = "addedCount";
    protected static final String E_ALL_OR_NOTHING = "allOrNothing";
    protected static final String E_ALTERNATE_URL = "alternateURL";
    protected static final String E_ANNOTATION = "annotation";
    protected static final String E_ATTRIBUTE = "attribute";
    protected static final String E_ATTRIBUTES = "attributes";
    protected static final String E_AUTH_METHODS = "authMethods";
    protected static final String E_AUTO_ROLLBACK = "autoRollback";
    protected static final String E_BINDING_TYPE = "bindingType";
    protected static final String E_BINDING_PROFILE_TYPE = "bindingProfileType";
    protected static final String E_BINDING_PROPERTY = "bindingProperty";
    protected static final String E_BINDING_PROPERTY_ACK_MODE = "bindingPropertyAckMode";
    protected static final String E_BINDING_PROPERTY_DELIEVERY_MODE = "bindingPropertyDelieveryMode";
    protected static final String E_BINDING_PROPERTY_DESTINATION_TYPE = "bindingPropertyDestinationType";
    protected static final String E_BINDING_PROPERTY_EXPIRY = "bindingPropertyExpiry";
    protected static final String E_BINDING_PROPERTY_MESSAGE_TYPE = "bindingPropertyMessageType";
    protected static final String E_BINDING_PROPERTY_PRIORITY = "bindingPropertyPriority";
    protected static final String E_BINDING_PROPERTY_REPLY_ADDRESS = "bindingPropertyReplyAddress";
    protected static final String E_BINDING_PROPERTY_TARGET_ADDRESS = "bindingPropertyTargetAddress";
    protected static final String E_BINDING_PROPERTY_FAULT_ADDRESS = "bindingPropertyFaultAddress";
    protected static final String E_BUCKET_CATALOG = "bucketCatalog";
    protected static final String E_BUCKET_SCHEMA = "bucketSchema";
    protected static final String E_BUCKET_PREFIX = "bucketPrefix";
    protected static final String E_BUCKET_PROPERTIES = "bucketProperties";
    protected static final String E_BUCKET_MODE = "bucketMode";
    protected static final String E_CACHE_CONFIG = "cacheConfig";
    protected static final String E_CACHE_POLICY = "cachePolicy";
    protected static final String E_CHANGE_ENTRY = "changeEntry";
    protected static final String E_CHILD_INFO = "childInfo";
    protected static final String E_CLEAR_RULE = "clearRule";
    protected static final String E_CODE = "code";
    protected static final String E_COLUMN = "column";
    protected static final String E_COMMIT_ON_FAILURE = "commitOnFailure";
    protected static final String E_CONFIGURED = "configured";
    protected static final String E_CONNECTOR = "connector";
    protected static final String E_CONNECTOR_TYPE = "connectorType";
    protected static final String E_CORRELATION_TYPE = "correlationType";
    protected static final String E_COUNT = "count";
    protected static final String E_DATA_TYPE = "dataType";
    protected static final String E_DETAIL = "detail";
    protected static final String E_DIRECTION = "direction";
    protected static final String E_DURATION_MS = "durationMs";
    protected static final String E_ENABLED = "enabled";
    protected static final String E_END_TIME = "endTime";
    protected static final String E_END_TIME_IN_A_DAY = "endTimeInADay";
    protected static final String E_ENTRY = "entry";
    protected static final String E_ENTRIES = "entries";
    protected static final String E_ERROR_COUNT = "errorCount";
    protected static final String E_EXPIRATION_PERIOD = "expirationPeriod";
    protected static final String E_FAIL_FAST = "failFast";
    protected static final String E_FIRST_REFRESH_CALLBACK = "firstRefreshCallback";
    protected static final String E_FROM_TIME_IN_A_DAY = "fromTimeInADay";
    protected static final String E_GROUP_NAME = "groupName";
    protected static final String E_IMPLEMENTATION = "implementation";
    protected static final String E_INCREMENTAL = "incremental";
    protected static final String E_INPUT_MAPPING_TYPE = "inputMappingType";
    protected static final String E_INPUT_MAPPING_OPTIONS = "inputMappingOptions";
    protected static final String E_INPUT_PIPELINE = "inputPipeline";
    protected static final String E_INTERVAL = "interval";
    protected static final String E_INTROSPECT_STATE = "introspectState";
    protected static final String E_INTROSPECTOR_VERSION = "introspectorVersion";
    protected static final String E_IS_CLUSTER = "isCluster";
    protected static final String E_IS_CONNECTOR_GROUP = "isConnectorGroup";
    protected static final String E_IS_FUNCTION = "isFunction";
    protected static final String E_IS_NULLABLE = "isNullable";
    protected static final String E_IS_PRIMARY_KEY = "isPrimaryKey";
    protected static final String E_JMS_CLIENT_ID = "jmsClientID";
    protected static final String E_JMS_CONNECTION_URL = "jmsConnectionUrl";
    protected static final String E_JMS_PASSWORD = "jmsPassword";
    protected static final String E_JMS_PROPERTIES = "jmsProperties";
    protected static final String E_JMS_USER = "jmsUser";
    protected static final String E_JNDI_CONTEXT_FACTORY = "jndiContextFactory";
    protected static final String E_JNDI_PASSWORD = "jndiPassword";
    protected static final String E_JNDI_PROPERTIES = "jndiProperties";
    protected static final String E_JNDI_PROVIDER_URL = "jndiProviderUrl";
    protected static final String E_JNDI_USER = "jndiUser";
    protected static final String E_LINK_TARGET_PATH = "linkTargetPath";
    protected static final String E_DISPLAY_NAME = "displayName";
    protected static final String E_LOCK_CREATE_TIME = "lockCreateTime";
    protected static final String E_LOCK_OWNER_DOMAIN = "lockOwnerDomain";
    protected static final String E_LOCK_OWNER_NAME = "lockOwnerName";
    protected static final String E_LOCK_PARENT_PATH = "lockParentPath";
    protected static final String E_LOCK_STATE = "lockState";
    protected static final String E_MAXPOOL = "maxPool";
    protected static final String E_MESSAGE = "message";
    protected static final String E_MESSAGES = "messages";
    protected static final String E_MINPOOL = "minPool";
    protected static final String E_MODE = "mode";
    protected static final String E_NAME = "name";
    protected static final String E_NUM_BUCKETS = "numBuckets";
    protected static final String E_DROP_CREATE_IDX = "dropCreateIdx";
    protected static final String E_OPERATIONS = "operations";
    protected static final String E_OPERATION_NAME = "operationName";
    protected static final String E_OPERATION_ACK_MODE = "operationAckMode";
    protected static final String E_OPERATION_DELIEVERY_MODE = "operationDelieveryMode";
    protected static final String E_OPERATION_EXPIRY = "operationExpiry";
    protected static final String E_OPERATION_MESSAGE_TYPE = "operationMessageType";
    protected static final String E_OPERATION_PRIORITY = "operationPriority";
    protected static final String E_OPERATION_SOAP_ACTION = "operationSoapAction";
    protected static final String E_OPERATION_STYLE = "operationStyle";
    protected static final String E_OPERATION_TIMEOUT = "operationTimeout";
    protected static final String E_OUTPUT_MAPPING_TYPE = "outputMappingType";
    protected static final String E_OUTPUT_MAPPING_OPTIONS = "outputMappingOptions";
    protected static final String E_OUTPUT_PIPELINE = "outputPipeline";
    protected static final String E_PATH = "path";
    protected static final String E_PARAMETER = "parameter";
    protected static final String E_PERIOD = "period";
    protected static final String E_POOLTIMEOUT = "poolTimeout";
    protected static final String E_PORT_OPERATION_PROPERTY = "portOperationProperty";
    protected static final String E_QUEUE_CONNECTION_FACTORY = "queueConnectionFactory";
    protected static final String E_RECURRING_DAY = "recurringDay";
    protected static final String E_REFRESH = "refresh";
    protected static final String E_REINTROSPECT_REPORT = "reintrospectReport";
    protected static final String E_REMOVED_COUNT = "removedCount";
    protected static final String E_REQUIRE_ALL_AUTH_METHODS = "requireAllAuthMethods";
    protected static final String E_REPORT = "report";
    protected static final String E_RESOURCE = "resource";
    protected static final String E_RESOURCE_ATTRIBUTES_LIST = "resourceAttributesList";
    protected static final String E_RESOURCE_ID = "resourceId";
    protected static final String E_RESOURCES = "resources";
    protected static final String E_SCAN_FOR_NEW_RESOURCES_TO_AUTO_ADD = "scanForNewResourcesToAutoAdd";
    protected static final String E_SCHEDULE = "schedule";
    protected static final String E_SECOND_REFRESH_CALLBACK = "secondRefreshCallback";
    protected static final String E_SIZE = "size";
    protected static final String E_SKIPPED_COUNT = "skippedCount";
    protected static final String E_START = "start";
    protected static final String E_START_TIME = "startTime";
    protected static final String E_STATUS = "status";
    protected static final String E_STORAGE = "storage";
    /**
     * The written name is storageDataSourcePath even though the constant reads
     * STORAGE_SOURCE_PATH. Code that matches the element by its text must use the value.
     */
    protected static final String E_STORAGE_SOURCE_PATH = "storageDataSourcePath";
    protected static final String E_STORAGE_TARGETS = "storageTargets";
    protected static final String E_SUBTYPE = "subtype";
    protected static final String E_TARGET_NAME = "targetName";
    protected static final String E_TIMEOUT = "timeout";
    protected static final String E_TO_BE_ADDED_COUNT = "toBeAddedCount";
    protected static final String E_TO_BE_REMOVED_COUNT = "toBeRemovedCount";
    protected static final String E_TO_BE_UPDATED_COUNT = "toBeUpdatedCount";
    protected static final String E_TOPIC_CONNECTION_FACTORY = "topicConnectionFactory";
    protected static final String E_TOTAL_COMPLETED_COUNT = "totalCompletedCount";
    protected static final String E_TOTAL_TO_BE_COMPLETED_COUNT = "totalToBeCompletedCount";
    protected static final String E_TRANSPORT_SECURITY = "transportSecurity";
    protected static final String E_TYPE = "type";
    protected static final String E_UPDATE_ALL_INTROSPECTED_RESOURCES = "updateAllIntrospectedResources";
    protected static final String E_UPDATED_COUNT = "updatedCount";
    protected static final String E_USE_JNDI = "useJNDI";
    protected static final String E_USE_PORT_MAPPINGS = "usePortMappings";
    protected static final String E_USE_PORT_PIPELINES = "usePortPipelines";
    protected static final String E_WARNING_COUNT = "warningCount";
    protected static final String E_XQUERY_MODEL = "xqueryModel";
    protected static final String E_XQUERY_TEXT = "xqueryText";

    /**
     * Each list holds the resource attribute names to hide for one resource kind. They are plain
     * ArrayLists: order follows insertion, duplicates are not rejected, and a lookup scans the
     * whole list. The static block below fills them during class initialization, and the JVM makes
     * the filled lists visible to every thread that uses the class afterwards. Any change made
     * later at run time would need its own synchronization.
     */
    private static final Collection<String> COMMON_ATTRS_TO_HIDE = new ArrayList<>();
    private static final Collection<String> COLUMN_ATTRS_TO_HIDE = new ArrayList<>();
    private static final Collection<String> CONNECTOR_ATTRS_TO_HIDE = new ArrayList<>();
    private static final Collection<String> CONTAINER_ATTRS_TO_HIDE = new ArrayList<>();
    private static final Collection<String> DATA_SOURCE_ATTRS_TO_HIDE = new ArrayList<>();
    private static final Collection<String> DEFINITION_SET_ATTRS_TO_HIDE = new ArrayList<>();
    private static final Collection<String> INDEX_ATTRS_TO_HIDE = new ArrayList<>();
    private static final Collection<String> LINK_ATTRS_TO_HIDE = new ArrayList<>();
    private static final Collection<String> PARAMETER_ATTRS_TO_HIDE = new ArrayList<>();
    private static final Collection<String> PORT_ATTRS_TO_HIDE = new ArrayList<>();
    private static final Collection<String> PROCEDURE_ATTRS_TO_HIDE = new ArrayList<>();
    private static final Collection<String> TABLE_ATTRS_TO_HIDE = new ArrayList<>();
    private static final Collection<String> TREE_ATTRS_TO_HIDE = new ArrayList<>();
    private static final Collection<String> TRIGGER_ATTRS_TO_HIDE = new ArrayList<>();
    private static final Collection<String> RELATIONSHIP_ATTRS_TO_HIDE = new ArrayList<>();
    private static final Collection<String> MODEL_ATTRS_TO_HIDE = new ArrayList<>();
    private static final Collection<String> POLICY_ATTRS_TO_HIDE = new ArrayList<>();
    /**
     * Resolved once when the class is initialized and shared by every caller. Static initializers
     * run in textual order, so this lookup happens before the static block fills the lists.
     */
    private static AuthorizationManager azm = (AuthorizationManager) AuthorizationManager.Provider.getInstance(new Object[0]);

    static {
        // The common list must be filled first. The kind lists copy it with addAll, which takes
        // only the elements present at that moment, so a name added here later would not reach
        // them.
        COMMON_ATTRS_TO_HIDE.add("impactLevel");
        COMMON_ATTRS_TO_HIDE.add("impactMessage");
        COMMON_ATTRS_TO_HIDE.add("triggerId");
        COMMON_ATTRS_TO_HIDE.add("explicitly.designed");

        // Starts from the four common names, then adds five column names, for nine entries in all.
        COLUMN_ATTRS_TO_HIDE.addAll(COMMON_ATTRS_TO_HIDE);
        COLUMN_ATTRS_TO_HIDE.add("isPrimaryKey");
        COLUMN_ATTRS_TO_HIDE.add("delimiter");
        COLUMN_ATTRS_TO_HIDE.add("hasHeaders");
        COLUMN_ATTRS_TO_HIDE.add("qualifier");
        COLUMN_ATTRS_TO_HIDE.add("charset");

        // Four common names plus twenty-one connector names, twenty-five entries in all.
        CONNECTOR_ATTRS_TO_HIDE.addAll(COMMON_ATTRS_TO_HIDE);
        CONNECTOR_ATTRS_TO_HIDE.add("groupName");
        CONNECTOR_ATTRS_TO_HIDE.add("type");
        CONNECTOR_ATTRS_TO_HIDE.add("useJndi");
        CONNECTOR_ATTRS_TO_HIDE.add("jmsConnectionUrl");
        CONNECTOR_ATTRS_TO_HIDE.add("jmsUser");
        CONNECTOR_ATTRS_TO_HIDE.add("jmsPassword");
        CONNECTOR_ATTRS_TO_HIDE.add("jmsClientid");
        CONNECTOR_ATTRS_TO_HIDE.add("jmsProperties");
        CONNECTOR_ATTRS_TO_HIDE.add("queueConnectionFactory");
        CONNECTOR_ATTRS_TO_HIDE.add("topicConnectionFactory");
        CONNECTOR_ATTRS_TO_HIDE.add("jndiContextfactory");
        CONNECTOR_ATTRS_TO_HIDE.add("jndiProviderUrl");
        CONNECTOR_ATTRS_TO_HIDE.add("jndiUser");
        CONNECTOR_ATTRS_TO_HIDE.add("jndiPassword");
        CONNECTOR_ATTRS_TO_HIDE.add("jndiProperties");
        CONNECTOR_ATTRS_TO_HIDE.add("minPool");
        CONNECTOR_ATTRS_TO_HIDE.add("maxPool");
        CONNECTOR_ATTRS_TO_HIDE.add("poolTimeout");
        CONNECTOR_ATTRS_TO_HIDE.add("portNumber");
        CONNECTOR_ATTRS_TO_HIDE.add("hostname");
        CONNECTOR_ATTRS_TO_HIDE.add("enabled");

        // Unlike most kinds, this list does not start from the common names. impactLevel,
        // impactMessage, triggerId and explicitly.designed are not in it, so it holds only these
        // three names.
        DATA_SOURCE_ATTRS_TO_HIDE.add("name");
        DATA_SOURCE_ATTRS_TO_HIDE.add("driverName");
        DATA_SOURCE_ATTRS_TO_HIDE.add("isEnabled");

        // Four common names plus three, seven entries in all.
        DEFINITION_SET_ATTRS_TO_HIDE.addAll(COMMON_ATTRS_TO_HIDE);
        DEFINITION_SET_ATTRS_TO_HIDE.add("schemaLocation");
        DEFINITION_SET_ATTRS_TO_HIDE.add("sourceText");
        DEFINITION_SET_ATTRS_TO_HIDE.add("sourceURI");

        // Four common names plus one, five entries in all.
        INDEX_ATTRS_TO_HIDE.addAll(COMMON_ATTRS_TO_HIDE);
        INDEX_ATTRS_TO_HIDE.add("indexType");

        // Four common names plus two, six entries in all.
        LINK_ATTRS_TO_HIDE.addAll(COMMON_ATTRS_TO_HIDE);
        LINK_ATTRS_TO_HIDE.add("targetPath");
        LINK_ATTRS_TO_HIDE.add("targetType");

        // Copies whatever the container list holds at this moment. Because addAll takes a
        // snapshot, entries added to the container list after this line never appear in the port
        // list. The port list does not copy the common names directly.
        PORT_ATTRS_TO_HIDE.addAll(CONTAINER_ATTRS_TO_HIDE);
        PORT_ATTRS_TO_HIDE.add("authMethods");
        PORT_ATTRS_TO_HIDE.add("requireAllAuthMethods");
        PORT_ATTRS_TO_HIDE.add("transportSecurity");
        PORT_ATTRS_TO_HIDE.add("inputMappingType");
        PORT_ATTRS_TO_HIDE.add("inputMappingOptions");
        PORT_ATTRS_TO_HIDE.add("outputMappingType");
        PORT_ATTRS_TO_HIDE.add("outputMappingOptions");
        PORT_ATTRS_TO_HIDE.add("alternateUrl");

        // Four common names plus twenty-five procedure names, twenty-nine entries in all. Several
        // names, such as SQL, model and the cache names, also appear in the table list. Each list
        // holds its own entries, so editing one leaves the other unchanged.
        PROCEDURE_ATTRS_TO_HIDE.addAll(COMMON_ATTRS_TO_HIDE);
        PROCEDURE_ATTRS_TO_HIDE.add("Script");
        PROCEDURE_ATTRS_TO_HIDE.add("SQL");
        PROCEDURE_ATTRS_TO_HIDE.add("xslt");
        PROCEDURE_ATTRS_TO_HIDE.add("model");
        PROCEDURE_ATTRS_TO_HIDE.add("sourceName");
        PROCEDURE_ATTRS_TO_HIDE.add("sourcePath");
        PROCEDURE_ATTRS_TO_HIDE.add("sourceType");
        PROCEDURE_ATTRS_TO_HIDE.add("className");
        PROCEDURE_ATTRS_TO_HIDE.add("soapAction");
        PROCEDURE_ATTRS_TO_HIDE.add("soapName");
        PROCEDURE_ATTRS_TO_HIDE.add("soapStyle");
        PROCEDURE_ATTRS_TO_HIDE.add("passThroughSource");
        PROCEDURE_ATTRS_TO_HIDE.add("transformModel");
        PROCEDURE_ATTRS_TO_HIDE.add("transformSource");
        PROCEDURE_ATTRS_TO_HIDE.add("xquery");
        PROCEDURE_ATTRS_TO_HIDE.add("xqueryModel");
        PROCEDURE_ATTRS_TO_HIDE.add("cacheClearRule");
        PROCEDURE_ATTRS_TO_HIDE.add("cacheConfigured");
        PROCEDURE_ATTRS_TO_HIDE.add("cacheEnabled");
        PROCEDURE_ATTRS_TO_HIDE.add("cacheExpiration");
        PROCEDURE_ATTRS_TO_HIDE.add("cacheLastTracking");
        PROCEDURE_ATTRS_TO_HIDE.add("cacheProcedureLimit");
        PROCEDURE_ATTRS_TO_HIDE.add("cacheStorageSource");
        PROCEDURE_ATTRS_TO_HIDE.add("cacheStorageTargets");
        PROCEDURE_ATTRS_TO_HIDE.add("cacheStorageType");

        // Four common names plus nineteen table names, twenty-three entries in all.
        TABLE_ATTRS_TO_HIDE.addAll(COMMON_ATTRS_TO_HIDE);
        TABLE_ATTRS_TO_HIDE.add("eol");
        TABLE_ATTRS_TO_HIDE.add("charset");
        TABLE_ATTRS_TO_HIDE.add("delimiter");
        TABLE_ATTRS_TO_HIDE.add("hasHeaders");
        TABLE_ATTRS_TO_HIDE.add("indexData");
        TABLE_ATTRS_TO_HIDE.add("foreignKeyData");
        TABLE_ATTRS_TO_HIDE.add("model");
        TABLE_ATTRS_TO_HIDE.add("path");
        TABLE_ATTRS_TO_HIDE.add("url");
        TABLE_ATTRS_TO_HIDE.add("qualifier");
        TABLE_ATTRS_TO_HIDE.add("SQL");
        TABLE_ATTRS_TO_HIDE.add("cacheClearRule");
        TABLE_ATTRS_TO_HIDE.add("cacheConfigured");
        TABLE_ATTRS_TO_HIDE.add("cacheEnabled");
        TABLE_ATTRS_TO_HIDE.add("cacheExpiration");
        TABLE_ATTRS_TO_HIDE.add("cacheLastTracking");
        TABLE_ATTRS_TO_HIDE.add("cacheStorageSource");
        TABLE_ATTRS_TO_HIDE.add("cacheStorageTargets");
        TABLE_ATTRS_TO_HIDE.add("cacheStorageType");

        // Like the data source list, this one does not begin with the common names, so those four
        // are not hidden for this kind through this list.
        TREE_ATTRS_TO_HIDE.add("charset");
        TREE_ATTRS_TO_HIDE.add("schemaLocation");
        TREE_ATTRS_TO_HIDE.add("url");
        TREE_ATTRS_TO_HIDE.add("path");
        TREE_ATTRS_TO_HIDE.add("noNamespaceSchemaLocation");

        // Four common names plus nine trigger names, thirteen entries in all.
        TRIGGER_ATTRS_TO_HIDE.addAll(COMMON_ATTRS_TO_HIDE);
        TRIGGER_ATTRS_TO_HIDE.add("enabled");
        TRIGGER_ATTRS_TO_HIDE.add("conditionType");
        TRIGGER_ATTRS_TO_HIDE.add("conditionProperties");
        TRIGGER_ATTRS_TO_HIDE.add("actionType");
        TRIGGER_ATTRS_TO_HIDE.add("actionProperties");
        TRIGGER_ATTRS_TO_HIDE.add("maxEventsQueued");
        TRIGGER_ATTRS_TO_HIDE.add("conditionSchedule");
        TRIGGER_ATTRS_TO_HIDE.add("conditionAttributes");
        TRIGGER_ATTRS_TO_HIDE.add("actionAttributes");

        // Four common names plus two, six entries in all.
        RELATIONSHIP_ATTRS_TO_HIDE.addAll(COMMON_ATTRS_TO_HIDE);
        RELATIONSHIP_ATTRS_TO_HIDE.add("fromColumns");
        RELATIONSHIP_ATTRS_TO_HIDE.add("toColumns");
    }

    /**
     * Wraps a single resource in a list so the collection-based overload does the writing.
     * detailLevel is passed through unchanged.
     */
    public static void writeResources(final XmlWriter writer, final int detailLevel, final Resource resource)
            throws XmlException {
        // A new list is made on each call, so nothing is shared between calls or threads.
        final List<Resource> resources = new ArrayList<>();
        // A null resource leaves the list empty rather than adding null, so the overload never
        // receives a null element from this method.
        if (resource != null) resources.add(resource);
        writeResources(writer, detailLevel, resources);
    }

}
