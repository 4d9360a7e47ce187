/*
 * Encodes repository resources as XML, and decodes XML and Ca objects back into server API
 * objects. Resource output flows through writeResources, which sorts the items;
 * writeResourceInternal then turns the caller's privileges into a read flag and an any-access
 * flag, and writes the shared basic elements plus one block chosen by resource type. Detail code 0
 * skips a resource, 3 stops after the basic elements, and 2 adds annotations and attributes.
 * Static hide lists, built at class load, filter the generic attributes block. Readers collect
 * child elements in a loop and check required values afterwards, and createResource and
 * updateResource dispatch on type and subtype to the update APIs.
 */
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
import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.ResourceRef;
import com.telrator.server.api.core.ApiResourceRef;
import com.telrator.server.repository.LockState;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.User;
import com.telrator.server.repository.WsDataServicePort;
import com.telrator.server.repository.WsDataSourcePort;
import com.telrator.server.repository.WsPort;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.soa.deployment.SoaProject;
import com.telrator.xml.xsd.XsdCoder;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.xml.XMLConstants;
import com.telrator.common.api.ApiModel;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.data.DataType;
import com.telrator.data.Value;
import com.telrator.server.api.ws.common.CommonCoder;
import com.telrator.server.repository.Definition;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.Link;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.SQLProcedure;
import com.telrator.server.repository.SQLScriptProcedure;
import com.telrator.server.repository.TransformProcedure;
import com.telrator.server.repository.WsOperation;
import com.telrator.server.repository.XQueryScriptProcedure;
import com.telrator.server.repository.XSLTScriptProcedure;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import javax.xml.namespace.QName;
import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.Schedule;
import com.telrator.common.repository.NameTypePair;
import com.telrator.data.RecordDataType;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.ForeignKey;
import com.telrator.server.repository.Index;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Model;
import com.telrator.server.repository.Policy;
import com.telrator.server.repository.Relationship;
import com.telrator.server.repository.SQLTable;
import com.telrator.server.repository.Table;
import com.telrator.server.repository.Tree;
import com.telrator.server.repository.Trigger;
import java.util.Map;
import java.util.Set;
import com.telrator.common.cache.CacheConstants;
import com.telrator.common.primitives.StringPrimitives;
import com.telrator.common.repository.DefinitionSetSource;
import com.telrator.data.ValueFactory;
import com.telrator.server.api.core.ApiSqlDefinition;
import com.telrator.server.api.core.ResourceCacheConfigInfo;
import com.telrator.server.repository.Connector;
import com.telrator.server.repository.RepositoryDefinitionsResolver;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlReporter;
import com.telrator.xml.util.DefinitionsResolver;
import com.telrator.xml.wsdl.WsdlDefinitions;
import com.telrator.xml.wsdl.WsdlImport;
import com.telrator.xml.wsdl.WsdlReader;
import com.telrator.xml.wsdl.WsdlReaderFactory;
import com.telrator.xml.xs.XsReader;
import com.telrator.xml.xs.XsReaderFactory;
import com.telrator.xml.xs.XsReference;
import com.telrator.xml.xs.XsSchema;
import com.telrator.cdms.services.parser.ParserImpl;
import com.telrator.client.data.admin.resource.CaJmsConnector;
import com.telrator.client.data.admin.resource.CaJmsPortBindingProperties;
import com.telrator.client.data.admin.resource.CaPortBindingProperties;
import com.telrator.client.data.admin.resource.CaPortOperationProperty;
import com.telrator.client.data.util.common.CaDataType;
import com.telrator.common.api.ApiException;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.coder.XmlDataTypeCoder;
import com.telrator.server.api.core.ApiConnector;
import com.telrator.server.api.core.ApiJmsConnector;
import com.telrator.xml.stream.StreamReader;
import java.io.StringReader;
import java.util.HashMap;
import com.telrator.client.CaStreamingAttributeMap;
import com.telrator.client.data.admin.resource.CaColumn;
import com.telrator.client.data.admin.resource.CaParameter;
import com.telrator.client.data.admin.resource.CaSchedule;
import com.telrator.client.data.util.common.CaAttribute;
import com.telrator.client.data.util.common.CaAttributeTypeValue;
import com.telrator.common.api.ScheduleWithRecurrenceRestriction;
import com.telrator.server.api.core.ApiColumn;
import com.telrator.server.api.core.ApiParameter;
import java.util.HashSet;
import java.util.Map.Entry;
import com.telrator.cdms.datasource.AbstractIntrospector;
import com.telrator.cdms.datasource.introspect.IntrospectionAction;
import com.telrator.cdms.datasource.introspect.IntrospectionChangeEntry;
import com.telrator.client.data.admin.resource.CaResource;
import com.telrator.client.internal.CaDerivedTypeFactory;
import com.telrator.client.internal.CaJavaXmlCoder;
import com.telrator.common.api.Attribute;
import com.telrator.data.RecordElement;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.ds.DataSourceChildInfo;
import com.telrator.server.qe.stats.CachedResourceStatisticsConfig;
import com.telrator.server.qe.stats.DataSourceStatisticsConfig;
import com.telrator.server.qe.stats.ResourceStatisticsConfig;
import com.telrator.server.qe.stats.Scheduled;
import java.util.Calendar;
import com.telrator.client.data.admin.resource.CaContainerResource;
import com.telrator.client.data.admin.resource.CaDataSourceResource;
import com.telrator.client.data.admin.resource.CaDefinitionSetResource;
import com.telrator.client.data.admin.resource.CaLinkResource;
import com.telrator.client.data.admin.resource.CaModel;
import com.telrator.client.data.admin.resource.CaProcedureResource;
import com.telrator.client.data.admin.resource.CaResourceBundle;
import com.telrator.client.data.admin.resource.CaTableResource;
import com.telrator.client.data.admin.resource.CaTreeResource;
import com.telrator.client.data.admin.resource.CaTriggerResource;
import com.telrator.client.data.admin.resource.CaXmlDocumentSet;
import com.telrator.server.api.core.CreateResourceApi;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.api.core.ImpactApi;
import com.telrator.server.api.core.ServerApi;
import com.telrator.server.api.core.UpdateResourceApi;
import com.telrator.server.repository.Domain;
import com.telrator.cdms.datasource.introspect.IntrospectionPlan;
import com.telrator.cdms.datasource.introspect.IntrospectionPlanAction;
import com.telrator.cdms.datasource.introspect.IntrospectionPlanEntry;
import com.telrator.cdms.datasource.introspect.IntrospectionStatus;
import com.telrator.common.Page;
import com.telrator.common.api.AttributeDefList;
import com.telrator.common.repository.LinkableResourceId;
import com.telrator.common.repository.PathType;
import com.telrator.common.repository.PathTypeSubtype;
import com.telrator.common.repository.TypeSubtypePair;
import com.telrator.server.task.TaskResult;

/**
 * Writes repository resources as XML. Holds the XML element name constants, the lists of
 * attribute names to hide per resource kind, and a convenience method that writes a single
 * resource through the collection-based writer.
 */
public class ResourceCoder extends AbstractCoder {

    /**
     * Shared by every static method here. Debug output covers skipped attributes and failed owner
     * lookups, while log() records unresolved references, unexpected types and data sources whose
     * enabled state cannot be read.
     */
    static Logger logger = Logger.getLogger(ResourceCoder.class.getName());

    /**
     * These are the two namespaces every element here is written into and read from. Resource data
     * lives in the resource namespace, while paging, task responses and the message parts of
     * reports use the common one. The methods below repeat both URIs as string literals instead of
     * using these constants, so changing a value here alone does not change what is written or
     * accepted.
     */
    private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";
    private static final String COMMON_NAMESPACE = "http://www.telrator.com/services/system/util/common";
    /**
     * Local element names of the resource namespace. The writers and readers in this class spell
     * these names out as literals rather than through the constants, so renaming an element means
     * changing every literal use as well as the constant here.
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
     * Per-kind lists of attribute names that writeAttributes leaves out of the generic attributes
     * block. Many of them hold values that a dedicated element already carries, such as
     * impactLevel, impactMessage and, for triggers, conditionType. getBlockedAttributes picks one
     * list by resource type, and several writers pass a list directly for columns, parameters,
     * indexes, definitions and connectors. Matching is an exact, case-sensitive contains() on an
     * ArrayList, so a stored attribute name must be spelled exactly like its entry to be hidden.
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
     * Fetched once when the class loads and shared by all calls. writeResourceInternal asks it for
     * the caller's effective privilege bits on each stored resource, and createResource uses it to
     * check the right needed before reassigning an owner.
     */
    private static AuthorizationManager azm = AuthorizationManager.Provider.getInstance();

    static {
        // COMMON is filled first because the lists below copy it with addAll. addAll copies only
        // the contents present at that moment, so a name added to COMMON after this block would
        // not reach any derived list. For the same reason PORT, which copies CONTAINER, must be
        // built after CONTAINER.
        COMMON_ATTRS_TO_HIDE.add("impactLevel");
        COMMON_ATTRS_TO_HIDE.add("impactMessage");
        COMMON_ATTRS_TO_HIDE.add("triggerId");
        COMMON_ATTRS_TO_HIDE.add("explicitly.designed");

        // Columns hide isPrimaryKey because writeTableResource writes it as its own element. The
        // flat-file properties are hidden at column level, just as TABLE hides them at table
        // level.
        COLUMN_ATTRS_TO_HIDE.addAll(COMMON_ATTRS_TO_HIDE);
        COLUMN_ATTRS_TO_HIDE.add("isPrimaryKey");
        COLUMN_ATTRS_TO_HIDE.add("delimiter");
        COLUMN_ATTRS_TO_HIDE.add("hasHeaders");
        COLUMN_ATTRS_TO_HIDE.add("qualifier");
        COLUMN_ATTRS_TO_HIDE.add("charset");

        // Connector fields that writeConnector and writeJmsConnector emit as named elements are
        // hidden here so they do not appear a second time as attributes. jmsPassword and
        // jndiPassword are also listed, and neither writer emits them as elements, so a password
        // stored under exactly these names is written in neither form.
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

        // The data-source list is built without COMMON. driverName is reported through the
        // dataSourceType element of writeDataSourceResource and the enabled state through the
        // enabled element of writeBasicResource, so both stay out of the attributes block; name is
        // hidden as well.
        DATA_SOURCE_ATTRS_TO_HIDE.add("name");
        DATA_SOURCE_ATTRS_TO_HIDE.add("driverName");
        DATA_SOURCE_ATTRS_TO_HIDE.add("isEnabled");

        // The same list filters the attributes of each Definition inside a definition set, not
        // only those of the set itself. schemaLocation appears in the sourceDocument block, and
        // source texts appear in the sourceList block.
        DEFINITION_SET_ATTRS_TO_HIDE.addAll(COMMON_ATTRS_TO_HIDE);
        DEFINITION_SET_ATTRS_TO_HIDE.add("schemaLocation");
        DEFINITION_SET_ATTRS_TO_HIDE.add("sourceText");
        DEFINITION_SET_ATTRS_TO_HIDE.add("sourceURI");

        // Only indexType is added to the common names. writeTableResource reuses this list for
        // foreign keys as well as for indexes.
        INDEX_ATTRS_TO_HIDE.addAll(COMMON_ATTRS_TO_HIDE);
        INDEX_ATTRS_TO_HIDE.add("indexType");

        // writeLinkResource writes targetPath and targetType as the linkTargetPath and targetType
        // elements.
        LINK_ATTRS_TO_HIDE.addAll(COMMON_ATTRS_TO_HIDE);
        LINK_ATTRS_TO_HIDE.add("targetPath");
        LINK_ATTRS_TO_HIDE.add("targetType");

        // Containers hide only the common names. This list must be filled before PORT copies it on
        // the next statement.
        CONTAINER_ATTRS_TO_HIDE.addAll(COMMON_ATTRS_TO_HIDE);

        // Used for type-1 resources with subtype -302, which writeContainerResource treats as
        // web-service ports. The names here cover the authentication, transport-security and
        // message-mapping settings that writeContainerResource writes as port elements.
        PORT_ATTRS_TO_HIDE.addAll(CONTAINER_ATTRS_TO_HIDE);
        PORT_ATTRS_TO_HIDE.add("authMethods");
        PORT_ATTRS_TO_HIDE.add("requireAllAuthMethods");
        PORT_ATTRS_TO_HIDE.add("transportSecurity");
        PORT_ATTRS_TO_HIDE.add("inputMappingType");
        PORT_ATTRS_TO_HIDE.add("inputMappingOptions");
        PORT_ATTRS_TO_HIDE.add("outputMappingType");
        PORT_ATTRS_TO_HIDE.add("outputMappingOptions");
        PORT_ATTRS_TO_HIDE.add("alternateUrl");

        // Procedure source text, models, SOAP settings and cache settings are hidden from the
        // attributes block. writeProcedureResource writes the source and model of each subtype as
        // dedicated elements instead; for example, className becomes javaClassName for subtype
        // -114.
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

        // Tables hide their file properties, SQL text, model, index and foreign-key data and cache
        // settings. For subtype -3903, writeTableResource writes url, path, charset, delimiter,
        // hasHeaders, qualifier and eol as the fileUrl through fileEol elements. For SQL tables
        // the SQL text and model go to sqlText and sqlModel.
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

        // The tree list is built without COMMON. writeTreeResource writes the five names hidden
        // here as xmlFilePath, xmlFileUrl, xmlCharset, xmlSchemaLocation and
        // xmlNoNamespaceSchemaLocation.
        TREE_ATTRS_TO_HIDE.add("charset");
        TREE_ATTRS_TO_HIDE.add("schemaLocation");
        TREE_ATTRS_TO_HIDE.add("url");
        TREE_ATTRS_TO_HIDE.add("path");
        TREE_ATTRS_TO_HIDE.add("noNamespaceSchemaLocation");

        // Each trigger setting hidden here has a dedicated element. enabled is written by
        // writeBasicResource, and the condition, action, schedule and maxEventsQueued values by
        // writeTriggerResource.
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

        // writeRelationshipResource writes fromColumns and toColumns as column sets, so they are
        // kept out of the attributes block.
        RELATIONSHIP_ATTRS_TO_HIDE.addAll(COMMON_ATTRS_TO_HIDE);
        RELATIONSHIP_ATTRS_TO_HIDE.add("fromColumns");
        RELATIONSHIP_ATTRS_TO_HIDE.add("toColumns");
    }

    /**
     * Wraps one resource in a list so single- and multi-resource calls share the sorting and
     * wrapper logic. A null resource still produces an empty resources element rather than
     * nothing. The chain ends in the six-argument writer with the default wrapper name, the
     * resource namespace and the data-source-child flag off.
     */
    public static void writeResources(final XmlWriter writer, final int detailLevel, final Resource resource)
            throws XmlException {
        final List<Resource> resources = new ArrayList<>();
        if (resource != null) resources.add(resource);
        writeResources(writer, detailLevel, resources);
    }

  /**
   * The raw collection may mix Resource objects and bare ResourceRef references. The main writer
   * sorts both kinds together and renders each kind differently.
   */
  public static void writeResources(XmlWriter writer, int detailLevel, Collection resources) throws XmlException {
    writeResources(writer, "resources", "http://www.telrator.com/services/system/admin/resource", detailLevel, false, resources);
  }

  /**
   * Passing true makes every resource in the list report its introspectState instead of its id and
   * changeId.
   */
  public static void writeResources(XmlWriter writer, int detailLevel, boolean isDataSourceChildResources, Collection resources) throws XmlException {
    writeResources(writer, "resources", "http://www.telrator.com/services/system/admin/resource", detailLevel, isDataSourceChildResources, resources);
  }

  /**
   * Same single-resource wrapping as above, but with a caller-chosen wrapper element and
   * namespace. A null resource again yields an empty wrapper.
   */
  public static void writeResources(XmlWriter writer, String element, String elementNamespace, int detailLevel, Resource resource) throws XmlException {
    List<Resource> resources = new ArrayList<Resource>();
    if (resource != null) {
      resources.add(resource);
    }
    writeResources(writer, element, elementNamespace, detailLevel, resources);
  }

  public static void writeResources(XmlWriter writer, String element, String elementNamespace, int detailLevel, Collection resources) throws XmlException {
    writeResources(writer, element, elementNamespace, detailLevel, false, resources);
  }

  /**
   * First pass: every item gets a ResourceRef key, so the output order follows ResourceRef's
   * natural ordering whatever order the caller used. A Resource gets a key built from its type and
   * path, and a ResourceRef is its own key. Items with equal keys collapse, and TreeMap.put keeps
   * the later one. Any element that is not a Resource is cast to ResourceRef, so other types fail
   * with ClassCastException, and a null element becomes a null key, which TreeMap rejects.
   */
  public static void writeResources(XmlWriter writer, String element, String elementNamespace, int detailLevel, boolean isDataSourceChildResources, Collection resources) throws XmlException {
    TreeMap<ResourceRef, Object> sortedResources = new TreeMap<ResourceRef, Object>();

    Iterator iter = resources.iterator();
    while (iter.hasNext()) {
      Object object = iter.next();
      if (object instanceof Resource) {
        Resource resource = (Resource)object;
        sortedResources.put(new ResourceRef(resource.getType(), resource.getPath(), null), resource);
      } else {
        ResourceRef meta = (ResourceRef)object;
        sortedResources.put(meta, meta);
      }
    }

    // The wrapper is opened only after all keys are built, so a failing cast or key comparison
    // leaves nothing from this call in the output.
    writer.writeStartElement(element, elementNamespace);

    Iterator iter1 = sortedResources.keySet().iterator();
    while (iter1.hasNext()) {
      ResourceRef pathAndType = (ResourceRef)iter1.next();

      // Each key maps back to its original object. A Resource gets the full privilege-aware
      // rendering, while a bare reference goes to writeReference. References are written even at
      // detail 0, whereas writeResourceInternal skips a Resource at detail 0.
      Object object = sortedResources.get(pathAndType);
      if (object instanceof Resource) {
        Resource resource = (Resource)object;
        writeResourceInternal(writer, detailLevel, isDataSourceChildResources, resource);
      } else {
        ResourceRef ref = (ResourceRef)object;
        writeReference(writer, detailLevel, ref);
      }

    }

    writer.writeEndElement(element, elementNamespace);
  }

  public static void writeResources(XmlWriter writer, String element, String elementNamespace,
                                    int detailLevel, boolean isDataSourceChildResources,
                                    RepositoryConnection repoConn, Collection<ApiResourceRef> resourceRefs ) throws XmlException
  {
    // The TreeSet sorts by ApiResourceRef's natural order and drops duplicates before anything is
    // written. Each reference is then resolved again through the repository connection by path and
    // type. A reference that no longer resolves is logged and skipped, so the wrapper may hold
    // fewer resource elements than there were references.
    TreeSet<ApiResourceRef> sortedRefs = new TreeSet<ApiResourceRef>(resourceRefs);
    writer.writeStartElement(element, elementNamespace);

    Iterator<ApiResourceRef> iter = sortedRefs.iterator();
    while (iter.hasNext()) {
      ApiResourceRef ref = iter.next();
      com.telrator.server.repository.Resource resource = repoConn.getResource(ref.getPath(), ref.getType());
      if( resource == null ) {
        logger.log("Resource not found when resolving references to write: "+ref.toString());
      } else {
        writeResourceInternal(writer, detailLevel, isDataSourceChildResources, resource);
      }

    }

    writer.writeEndElement(element, elementNamespace);
  }

  public static void writeResourcesById(TransactionContext tcontext, XmlWriter writer,
                                        int detailLevel, Collection<Integer> resourceIds) throws XmlException
  {
    // Delegates with the data-source-child flag off.
    writeResourcesById(tcontext, writer, detailLevel, false, resourceIds);
  }

  /**
   * Works in two passes. The first resolves each id to learn its path and fills a path-sorted map,
   * skipping null ids and ids the repository does not know. The second fetches each resource again
   * by id, in path order, and writes it. Ids that share a path collapse to the last one seen. A
   * resource that disappears between the passes reaches writeResourceInternal as null and is left
   * out.
   */
  public static void writeResourcesById(TransactionContext tcontext, XmlWriter writer,
                                        int detailLevel, boolean isDataSourceChildResources, Collection<Integer> resourceIds) throws XmlException
  {
    RepositoryConnection repoConn = tcontext.getRepositoryConnection();

    TreeMap<Path,Integer> sortedResources = new TreeMap<Path,Integer>();

    Iterator<Integer> it = resourceIds.iterator();
    while (it.hasNext()) {
      Integer id = it.next();
      if( id == null ) continue;
      Resource resource = repoConn.getResource(id);
      if( resource == null ) continue;
      sortedResources.put(resource.getPath(), id);
    }

    // Unlike the collection writers, this one always uses the fixed resources wrapper in the
    // resource namespace.
    writer.writeStartElement("resources", "http://www.telrator.com/services/system/admin/resource");

    Iterator<Path> iter1 = sortedResources.keySet().iterator();
    while (iter1.hasNext()) {
      Path path = iter1.next();
      Integer id = sortedResources.get(path);

      Resource resource = repoConn.getResource(id);
      writeResourceInternal(writer, detailLevel, isDataSourceChildResources, resource);
    }

    writer.writeEndElement("resources", "http://www.telrator.com/services/system/admin/resource");
  }

  /**
   * Writes one resource element, or nothing at all when the resource is null or the detail code is
   * 0. Detail 3 writes only the basic identification elements. Detail 1 and detail 2 also write
   * the enabled flag, the lock state and the type-specific block, and only detail 2 writes the
   * annotation, the attributes and the read-gated parts of that block. Access is reduced to two
   * flags, hasRead and hasNonNone, which every downstream writer consults.
   */
  private static void writeResourceInternal(XmlWriter writer, int detailCode, boolean isDataSourceChildResource, Resource resource) throws XmlException {

    if (resource != null && detailCode != 0) {
      boolean isNew = resource.getCid() == 0; // if it's new then we can't have a privilege on it yet
      int privs = 0;
      if( !isNew ) {
        privs = azm.getEffectiveUserResourcePrivilege(resource.getConnection(), resource.getId());
      }
      // The privilege value is a bit mask whose lowest bit is taken as read access, and any set
      // bit counts as some access. With privs 0 on a stored resource, both flags are false: only
      // names, ids, owner and impact are written. With privs 2, hasRead is false and hasNonNone is
      // true: enabled, lock state and column or parameter lists appear, but no attributes. privs 1
      // or 3 set both flags, and so does a new resource without any lookup.
      boolean hasRead = (privs & 1) != 0 || isNew;
      boolean hasNonNone = privs != 0 || isNew;

      // the 'type' attribute names the concrete resource subtype
      String resourceXsdType = null;
      // Types 1, 2, 3, 4, 8, 9, 10, 12, 18, 19 and 20 map to a schema type name, prefixed by the
      // writer for the resource namespace. Any other type gets no xsi:type attribute and no case
      // in the second switch.
      switch (resource.getType()) {
      case 1:
        resourceXsdType = writer.getPrefixedName("containerResource", "http://www.telrator.com/services/system/admin/resource");
        break;
      case 20:
        resourceXsdType = writer.getPrefixedName("policyResource", "http://www.telrator.com/services/system/admin/resource");
        break;
      case 2:
        resourceXsdType = writer.getPrefixedName("tableResource", "http://www.telrator.com/services/system/admin/resource");
        break;
      case 3:
        resourceXsdType = writer.getPrefixedName("procedureResource", "http://www.telrator.com/services/system/admin/resource");
        break;
      case 12:
        resourceXsdType = writer.getPrefixedName("triggerResource", "http://www.telrator.com/services/system/admin/resource");
        break;
      case 4:
        resourceXsdType = writer.getPrefixedName("treeResource", "http://www.telrator.com/services/system/admin/resource");
        break;
      case 8:
        resourceXsdType = writer.getPrefixedName("dataSourceResource", "http://www.telrator.com/services/system/admin/resource");
        break;
      case 9:
        resourceXsdType = writer.getPrefixedName("linkResource", "http://www.telrator.com/services/system/admin/resource");
        break;
      case 10:
        resourceXsdType = writer.getPrefixedName("definitionSetResource", "http://www.telrator.com/services/system/admin/resource");
        break;
      case 18:
        resourceXsdType = writer.getPrefixedName("relationshipResource", "http://www.telrator.com/services/system/admin/resource");
        break;
      case 19:
        resourceXsdType = writer.getPrefixedName("modelResource", "http://www.telrator.com/services/system/admin/resource");
        break;
      }

      // The xsi:type attribute is issued just before the resource start element it describes, the
      // same order writeReference and writeConnector use. Keep the two calls adjacent.
      if (resourceXsdType != null)
        writer.writeAttribute("type", XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, resourceXsdType);

      writer.writeStartElement("resource", "http://www.telrator.com/services/system/admin/resource");

      writeBasicResource(writer, detailCode, hasRead, hasNonNone, isDataSourceChildResource, resource);

      // Detail 3 stops after the basic elements, so none of the per-type writers run.
      if (detailCode != 3) {

        // The cases mirror the first switch. A type added to one switch needs matching cases in
        // the other switch and in getBlockedAttributes.
        switch (resource.getType()) {
        case 1:
          writeContainerResource(writer, hasRead, resource);
          break;
        case 20:
          writePolicyResource(writer, detailCode, hasRead, hasNonNone, resource);
          break;
        case 2:
          writeTableResource(writer, detailCode, hasRead, hasNonNone, resource);
          break;
        case 3:
          writeProcedureResource(writer, detailCode, hasRead, hasNonNone, resource);
          break;
        case 12:
          writeTriggerResource(writer, detailCode, hasRead, resource);
          break;
        case 4:
          writeTreeResource(writer, detailCode, hasRead, hasNonNone, resource);
          break;
        case 8:
          writeDataSourceResource(writer, hasRead, resource);
          break;
        case 9:
          writeLinkResource(writer, detailCode, hasRead, hasNonNone, resource);
          break;
        case 10:
          writeDefinitionSetResource(writer, detailCode, hasRead, resource);
          break;
        case 18:
          writeRelationshipResource(writer, detailCode, hasRead, hasNonNone, resource);
          break;
        case 19:
          writeModelResource(writer, detailCode, hasRead, hasNonNone, resource);
          break;
        }
      }

      writer.writeEndElement("resource", "http://www.telrator.com/services/system/admin/resource");
    }
  }

  /**
   * Writes the elements every resource shares, in a fixed order: name, path, type, subtype, then
   * id and changeId or introspectState, owner, impact, enabled, lock state, annotation and
   * attributes. The later elements depend on the privilege flags and the detail code passed in
   * from writeResourceInternal.
   */
  private static void writeBasicResource(XmlWriter writer, int detailCode, boolean hasRead, boolean hasNonNone, boolean isDataSourceChildResource, Resource resource) throws XmlException {
    String name = resource.getName();
    // A null name is written as an empty element and a null path as the root "/", so name and path
    // are always present.
    if (name == null) {
      name = "";
    }

    Path path = resource.getPath();
    String pathString = path == null ? "/" : path.toString();

    // basic elements

    writer.writeElement("name", "http://www.telrator.com/services/system/admin/resource", name);
    writer.writeElement("path", "http://www.telrator.com/services/system/admin/resource", pathString);
    writer.writeElement("type", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertMetadataTypeToTypeString(resource.getType()));

    // Without read access the real subtype is hidden: the string for subtype 0 is written instead,
    // so the element stays present but reveals nothing.
    if (hasRead) {
      writer.writeElement("subtype", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertMetadataSubtypeToSubtypeString(resource.getSubType()));
    }
    else {
      writer.writeElement("subtype", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertMetadataSubtypeToSubtypeString((short) 0));
    }

    // At detail 3, neither the identifiers nor introspectState are written. Data-source child
    // listings replace the repository ids with the introspect state string, which
    // convertDataSourceSelectionStateToIntrospectStateString computes from the selectionState
    // attribute.
    if (detailCode != 3) {
      if (isDataSourceChildResource) {
        writer.writeElement("introspectState", "http://www.telrator.com/services/system/admin/resource", convertDataSourceSelectionStateToIntrospectStateString(resource));
      } else {
        writer.writeElement("id", "http://www.telrator.com/services/system/admin/resource", ""+resource.getId());
        writer.writeElement("changeId", "http://www.telrator.com/services/system/admin/resource", ""+resource.getCid());
      }
    }

    // The owner lookup never aborts the write. A missing user and any exception from the
    // connection both yield UNKNOWN for domain and name, with details logged only at debug level.
    try {
      RepositoryConnection repoConn = resource.getConnection();
      // We've got a repo connection, so we should always be able to find the user.
      // If you can't find, log it, but still send the message
      User user = repoConn.getUser(resource.getUserId());
      if(user != null) {
        writer.writeElement("ownerDomain", "http://www.telrator.com/services/system/admin/resource", user.getDomain().getName());
        writer.writeElement("ownerName", "http://www.telrator.com/services/system/admin/resource", user.getName());
      } else {
        if (logger.isDebug()){
          logger.debug("Unabled to get owner for resource: " + resource.getPath());
        }
        writer.writeElement("ownerDomain", "http://www.telrator.com/services/system/admin/resource", "UNKNOWN");
        writer.writeElement("ownerName", "http://www.telrator.com/services/system/admin/resource", "UNKNOWN");
      }
    } catch (Exception e) {
      if (logger.isDebug()){
        logger.debug("Unabled to get owner for resource: " + resource.getPath() + ". Exception :\"" + e.getStackTrace() + "\"");
      }
      writer.writeElement("ownerDomain", "http://www.telrator.com/services/system/admin/resource", "UNKNOWN");
      writer.writeElement("ownerName", "http://www.telrator.com/services/system/admin/resource", "UNKNOWN");
    }
    writer.writeElement("impactLevel", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertImpactLevelToString(resource.getImpactLevel()));

    // impactMessage appears only for a nonzero impact level. It is then always written, as an
    // empty element when the message is null.
    if (resource.getImpactLevel() != 0) {
      String message = resource.getImpactMessage();
      if (message == null) {
        message = "";
      }
      writer.writeElement("impactMessage", "http://www.telrator.com/services/system/admin/resource", message);
    }

    // enabled and the lock state need some access. enabled starts as "true", and only two types
    // can turn it off: data sources (type 8) ask the data source manager, and triggers (type 12)
    // read their enabled attribute, where a missing value counts as disabled. Every other type
    // always reports true.
    if (hasNonNone) {
      //Determine if the resource is enabled or not
      String enabled = "true";
      if (resource.getType() == 8) {
        // check the enabled flag of the data source
        try {

          DataSourceManager dsm = DataSourceManager.Provider.getInstance();
          DataSource ds = dsm.getDataSource(resource.getId(), resource.getConnection());

          if (!ds.isEnabled()) {
            enabled = "false";
          }

        } catch (DataSourceException e) {
          // When the data source cannot be loaded it is reported as disabled instead of failing
          // the whole listing, and the failure is logged with its cause.
          logger.log("Unable to determine whether data source '" + name + "' is enabled. Assuming it's disabled.", e);
          enabled = "false";
        }
      } // triggers use their "enabled" attribute
      else if (resource.getType() == 12) {
        Boolean b = (Boolean) resource.getAttribute("enabled");
        if(b==null || !b) {
          enabled = "false";
        }
      }
      writer.writeElement("enabled", "http://www.telrator.com/services/system/admin/resource", enabled);

      // getLockState may throw IllegalStateException when no lock state can be read. That case is
      // handled like an unlocked resource, and no lockState element is written.
      LockState lockState = null;
      try {
        lockState = resource.getLockState();
      }
      catch (IllegalStateException ise) { /* no lock state available */ }
      if (lockState != null) {
        // Lock details are written only at detail 1 or 2. Detail 3 skips them even when the caller
        // has access.
        if (hasNonNone && (detailCode == 1 || detailCode == 2)) {
          writer.writeStartElement("lockState", "http://www.telrator.com/services/system/admin/resource");

          // We've got a repo connection, so we should always be able to find the user.
          // If you can't find, log it, but still send the message
          User user = null;
          try {
            user = resource.getConnection().getUser(lockState.getOwnerId());
            if (user != null) {
              writer.writeElement("lockOwnerDomain", "http://www.telrator.com/services/system/admin/resource", user.getDomain().getName());
              writer.writeElement("lockOwnerName", "http://www.telrator.com/services/system/admin/resource", user.getName());
            } else {
              if (logger.isDebug()){
                logger.debug("Unabled to get lock owner (id=\""+lockState.getOwnerId()+"\" for resource: " + resource.getPath());
              }
              writer.writeElement("lockOwnerDomain", "http://www.telrator.com/services/system/admin/resource", "UNKNOWN");
              writer.writeElement("lockOwnerName", "http://www.telrator.com/services/system/admin/resource", "UNKNOWN");
            }
          } catch (Exception e) {
            if (logger.isDebug()){
              logger.debug("Unabled to get owner for resource: " + resource.getPath() +
              ". Exception :\"" + e.getStackTrace() + "\"");
            }
            writer.writeElement("lockOwnerDomain", "http://www.telrator.com/services/system/admin/resource", "UNKNOWN");
            writer.writeElement("lockOwnerName", "http://www.telrator.com/services/system/admin/resource", "UNKNOWN");
          }
          // The lock time is a millisecond value, turned into a Date and then into an XML Schema
          // dateTime string.
          writer.writeElement("lockCreateTime", "http://www.telrator.com/services/system/admin/resource", "" + XsdCoder.encodeDateTime(new Date(lockState.getLockTime())));
          // A lock whose resource id differs from this resource's id was placed on an ancestor and
          // is inherited. The path written is that of the immediate parent, which need not be the
          // resource holding the lock.
          if (lockState.getResourceId() != resource.getId()) {
            // lock is inherited
            writer.writeElement("lockParentPath", "http://www.telrator.com/services/system/admin/resource", resource.getParent().getPath().toString());
          }
          writer.writeEndElement("lockState", "http://www.telrator.com/services/system/admin/resource");
        }
      }
    }

    // The annotation needs only some access at detail 2, while the attributes block below needs
    // read access.
    if (hasNonNone && detailCode == 2) {
      writeElementUnlessNull(writer, "annotation", "http://www.telrator.com/services/system/admin/resource", resource.getAnnotation());
    }

    // attributes (only if full)

    if (hasRead && detailCode == 2) {
      // getBlockedAttributes returns null for an unexpected type, and writeAttributes then hides
      // no attribute.
      writeAttributes(writer, resource, getBlockedAttributes(resource));
    }
  }

  /**
   * Each list element is cast to SoaProject, so any other element type fails with
   * ClassCastException. An empty list writes an empty projects element.
   */
  public static void writeProjects(XmlWriter writer, List projects) throws XmlException{
    writer.writeStartElement("projects", "http://www.telrator.com/services/system/admin/resource");
    for(int i = 0; i < projects.size(); i ++) {
      SoaProject project = (SoaProject) projects.get(i);
      writeProject(writer, project);
    }
    writer.writeEndElement("projects", "http://www.telrator.com/services/system/admin/resource");
  }

  /**
   * Writes every field through the inherited writeElement helper rather than
   * XmlWriter.writeElement. A null project type is reported as "project".
   */
  public static void writeProject(XmlWriter writer, SoaProject project) throws XmlException {
    writer.writeStartElement("project", "http://www.telrator.com/services/system/admin/resource");
    writeElement(writer, "projectName", "http://www.telrator.com/services/system/admin/resource", project.getName());
    writeElement(writer, "projectRootPath", "http://www.telrator.com/services/system/admin/resource", project.getPath());
    writeElement(writer, "deploymentID", "http://www.telrator.com/services/system/admin/resource", project.getDeploymentID());
    writeElement(writer, "bundleSymbolicName", "http://www.telrator.com/services/system/admin/resource", project.getBundleSymbolicName());
    writeElement(writer, "owner", "http://www.telrator.com/services/system/admin/resource", project.getOwner());
    writeElement(writer, "ownerId", "http://www.telrator.com/services/system/admin/resource", project.getOwnerID());
    writeElement(writer, "resourceType", "http://www.telrator.com/services/system/admin/resource", project.getType() == null ? "project" : project.getType());
    writeElement(writer, "status", "http://www.telrator.com/services/system/admin/resource", project.getStauts());
    writer.writeEndElement("project", "http://www.telrator.com/services/system/admin/resource");
  }

  /**
   * Maps a resource type, and for containers the subtype -302, to its hide list. Types without a
   * case are logged and get null, meaning no attribute is hidden.
   */
  private static Collection getBlockedAttributes(Resource resource) {
    switch (resource.getType()) {
    case 1:
      if (resource.getSubType() == -302) {
        return PORT_ATTRS_TO_HIDE;
      }
      return CONTAINER_ATTRS_TO_HIDE;
    case 2:
      return TABLE_ATTRS_TO_HIDE;
    case 3:
      return PROCEDURE_ATTRS_TO_HIDE;
    case 4:
      return TREE_ATTRS_TO_HIDE;
    case 8:
      return DATA_SOURCE_ATTRS_TO_HIDE;
    case 9:
      return LINK_ATTRS_TO_HIDE;
    case 10:
      return DEFINITION_SET_ATTRS_TO_HIDE;
    case 12:
      return TRIGGER_ATTRS_TO_HIDE;
    case 20:
      return POLICY_ATTRS_TO_HIDE;
    case 18:
      return RELATIONSHIP_ATTRS_TO_HIDE;
    case 19:
      return MODEL_ATTRS_TO_HIDE;
    default:
      logger.log("Unexpected type when getting blocked attributes: " + resource.getType());
      return null;
    }
  }

  /**
   * Needs read access: without it a container writes nothing beyond the basic elements. childCount
   * is the size of the list returned by getChildren, with a null list counted as 0.
   */
  private static void writeContainerResource(XmlWriter writer, boolean hasRead, Resource resource) throws XmlException {

    if (hasRead) {
      List children = resource.getChildren();
      int childCount = children == null ? 0 : children.size();
      writer.writeElement("childCount", "http://www.telrator.com/services/system/admin/resource", Integer.toString(childCount));

      // Subtype -302 marks a port. The resource is then cast to WsPort, so a resource with this
      // subtype must be a WsPort or the cast fails.
      if (resource.getSubType() == -302) {
        WsPort port = (WsPort)resource;

        writer.writeElement("authMethods", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertAuthMethodsIntToString(port.getAuthMethods()));
        writer.writeElement("requireAllAuthMethods", "http://www.telrator.com/services/system/admin/resource", Boolean.toString(port.getRequireAllAuthMethods()));

        writer.writeElement("transportSecurity", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertTransportSecurityIntToString(port.getTransportSecurity()));

        // isDataServicePort picks the subclass cast. Data source ports report their message
        // mapping types and options as strings. Data service ports report the alternate URL and
        // the implementation, each only when not null.
        if (!port.isDataServicePort()) {
          WsDataSourcePort sourcePort = (WsDataSourcePort)port;

          writer.writeElement("inputMappingType", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertMessageMappingTypeIntToString(sourcePort.getInputMappingType()));
          writer.writeElement("inputMappingOptions", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertMessageMappingOptionsIntToString(sourcePort.getInputMappingOptions()));

          writer.writeElement("outputMappingType", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertMessageMappingTypeIntToString(sourcePort.getOutputMappingType()));
          writer.writeElement("outputMappingOptions", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertMessageMappingOptionsIntToString(sourcePort.getOutputMappingOptions()));
        }
        else {
          WsDataServicePort sourcePort = (WsDataServicePort)port;

          writeElementUnlessNull(writer, "alternateURL", "http://www.telrator.com/services/system/admin/resource", sourcePort.getAlternateURL());
          writeElementUnlessNull(writer, "implementation", "http://www.telrator.com/services/system/admin/resource", sourcePort.getImplementation());
        }
      }
    }
  }

	/**
	 * Writes the container part first, so a data source also gets childCount, then its
	 * dataSourceType, which is written whatever the access flags. The type comes from the
	 * driverName attribute. When that attribute is missing, the type is derived from the path:
	 * under the web services path, subtype -4000 gives COMPOSITE_WEB_SERVICE and any other subtype
	 * COMPOSITE_SERVICE. Under the databases path it is COMPOSITE_DATABASE, and anywhere else the
	 * element is written empty.
	 */
	private static void writeDataSourceResource(final XmlWriter writer,
	                                            final boolean hasRead,
	                                            final Resource resource)
	throws XmlException {
		writeContainerResource(writer, hasRead, resource);
		String dataSourceType = (String) resource.getAttribute("driverName");
		if( null == dataSourceType ) {
			Path p = resource.getPath();
			if( p.startsWith(NamespaceConstants.PATH_WEBSERVICES) ) {
				if( resource.getSubType() == -4000 ) {
					dataSourceType = "COMPOSITE_WEB_SERVICE";
				} else {
					dataSourceType = "COMPOSITE_SERVICE";
				}
			} else if( p.startsWith(NamespaceConstants.PATH_DATABASES) ) {
				dataSourceType = "COMPOSITE_DATABASE"; // default for folders under the databases path
			} else {
				dataSourceType = ""; // empty for any other path
			}
		}
		writer.writeElement("dataSourceType",
							"http://www.telrator.com/services/system/admin/resource",
							dataSourceType);
	}

	/**
	 * Writes nothing unless the caller has read access at detail 2. The order is the source
	 * document, the list of stored sources, then one definition element per definition.
	 */
	private static void writeDefinitionSetResource(final XmlWriter writer,
	                                               final int detailCode,
	                                               final boolean hasRead,
	                                               final Resource resource)
	throws XmlException {
		DefinitionSet defset = (DefinitionSet) resource;
		if( hasRead && detailCode==2 ) {
			writeSourceDocument(writer, defset);
			writeDefinitionSetSources(writer, defset);
			writer.writeStartElement("definitions", "http://www.telrator.com/services/system/admin/resource");
			List defs = defset.getDefinitions();
			// Collections.sort orders the list returned by getDefinitions in place, by
			// Definition's natural ordering, so the output order does not depend on storage order.
			Collections.sort(defs);
			String defsetPath = defset.getPath().toString();
			for( Iterator ii = defs.iterator(); ii.hasNext(); ) {
				Definition def = (Definition) ii.next();
				writer.writeStartElement("definition", "http://www.telrator.com/services/system/admin/resource");
				// Definition names are stored in QName string form. QName.valueOf splits
				// "{urn:x}Order" into local part Order and namespace urn:x. A name without braces
				// becomes the local part with an empty namespace, and the namespace element is
				// then left out.
				QName qname = QName.valueOf(def.getName());
				writer.writeElement("name",
				                    "http://www.telrator.com/services/system/admin/resource",
				                    qname.getLocalPart());
				writer.writeElement("type",
				                    "http://www.telrator.com/services/system/admin/resource",
				                    ConvertApi.convertMetadataSubtypeToSubtypeString(def.getSubType()));
				if( ! "".equals(qname.getNamespaceURI()) ) {
					writer.writeElement("namespace",
					                    "http://www.telrator.com/services/system/admin/resource",
					                    qname.getNamespaceURI());
				}
				DataType dt = def.getDataType();
				if( dt != null ) {
					// don't write reference data if it's the current definition
					boolean writeReferenceInfo = true;
					// Reference details are suppressed only when the data type points back at this
					// very definition: its reference set equals this set's path string and its
					// reference type equals the definition's full name. A type referring to
					// another definition or another set keeps its reference details.
					if( defsetPath.equals(dt.getReferenceDefinitionSet()) &&
						def.getName()!=null && def.getName().equals(dt.getReferenceType()) ) {
						writeReferenceInfo = false;
					}
					CommonCoder.writeDataType(writer,
					                          "dataType",
					                          "http://www.telrator.com/services/system/admin/resource",
					                          dt,
					                          writeReferenceInfo);
				}
				writeElementUnlessNull(writer,
				                       "annotation",
				                       "http://www.telrator.com/services/system/admin/resource",
				                       def.getAnnotation());
				writeAttributes(writer, def, DEFINITION_SET_ATTRS_TO_HIDE);
				// Definitions of subtype -3909 also get a value element, read from the data type's
				// fixed value, the same slot readDefinition fills from a value element. A null
				// fixed value writes nothing.
				if( def.getSubType()==-3909 ) {
					// constants carry their value as the data type's fixed value
					Value value = (Value) def.getDataType().getFixedValue();
					writeElementUnlessNull(writer,
					                       "value",
					                       "http://www.telrator.com/services/system/admin/resource",
					                       value);
				}
				writer.writeEndElement("definition", "http://www.telrator.com/services/system/admin/resource");
			}
			writer.writeEndElement("definitions", "http://www.telrator.com/services/system/admin/resource");
		}
	}

	private static void writeLinkResource(final XmlWriter writer,
	                                      final int detailCode,
	                                      final boolean hasRead,
	                                      final boolean hasNonNone,
	                                      final Resource resource)
	throws XmlException {
		// The target type and signature need only some access; the target path itself needs read
		// access at detail 2. Dependency.create turns the link into the reference that
		// writeSignature reads, so the columns or parameters of the target appear under the link.
		Link link = (Link) resource;
		if( hasNonNone ) {
			writer.writeElement("targetType",
			                    "http://www.telrator.com/services/system/admin/resource",
			                    ConvertApi.convertMetadataTypeToTypeString(link.getTargetType()));
			Dependency targetRef = Dependency.create(link);
			writeSignature(writer, targetRef);
		}
		if( hasRead && detailCode==2 ) {
			writer.writeElement("linkTargetPath",
			                    "http://www.telrator.com/services/system/admin/resource",
			                    ConvertApi.convertPathToString(link.getTargetPath()));
		}
	}

	/**
	 * Does nothing for a null array. Otherwise the bytes are compressed by ApiModel.compressModel,
	 * Base64-encoded and wrapped by writeEncodedModel. An IOException from compression becomes an
	 * XmlException with code 1900015.
	 */
	private static void writeModelUnlessNull(final XmlWriter writer,
	                                         final String name,
	                                         byte[] array)
	throws XmlException {
		if( array == null ) {
			return;
		}
		try {
			array = ApiModel.compressModel(array);
		} catch (IOException e) {
			throw new XmlException(1900015, new Object[] {"zip"}, e);
		}
		String encoded = XsdCoder.encodeBase64(array);
		writeEncodedModel(writer, name, encoded);
	}

	/**
	 * Encodes the model string as UTF-8 bytes and continues through writeModelUnlessNull, so
	 * string models and byte models share one envelope. Every Java platform must support UTF-8, so
	 * the UnsupportedEncodingException branch does not occur in practice.
	 */
	private static void writeModel(final XmlWriter writer,
	                               final String name,
	                               final String modelString)
	throws XmlException {
		if( modelString == null ) {
			return;
		}
		byte[] bytes = null;
		try {
			bytes = modelString.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new XmlException(1900015, new Object[] {"base64"}, e);
		}
		writeModelUnlessNull(writer, name, bytes);
	}

	/**
	 * The envelope holds version 1, type PROPRIETARY_MODEL and the encoded payload, in that order.
	 * readModel accepts these three children in any order but requires all of them.
	 */
	private static void writeEncodedModel(final XmlWriter writer,
	                                      final String name,
	                                      final String encodedModelString)
	throws XmlException {
		writer.writeStartElement(name, "http://www.telrator.com/services/system/admin/resource");
		writeElementUnlessNull(writer,
				"version",
				"http://www.telrator.com/services/system/admin/resource",
				new Integer(1));
		writeElementUnlessNull(writer,
				"type",
				"http://www.telrator.com/services/system/admin/resource",
				"PROPRIETARY_MODEL");
		writeElementUnlessNull(writer,
				"proprietaryModel",
				"http://www.telrator.com/services/system/admin/resource",
				encodedModelString);
		writer.writeEndElement(name, "http://www.telrator.com/services/system/admin/resource");
	}

	/**
	 * The parameter list is written for anyone with some access. Each parameter's own attributes
	 * pass through writeAttributes at every detail code, not only at detail 2. Everything after
	 * the parameter list needs read access at detail 2.
	 */
	private static void writeProcedureResource(final XmlWriter writer,
	                                           final int detailCode,
	                                           final boolean hasRead,
	                                           final boolean hasNonNone,
	                                           final Resource resource)
	throws XmlException {
		Procedure proc = (Procedure) resource;
		if( hasNonNone ) {
			writer.writeStartElement("parameters", "http://www.telrator.com/services/system/admin/resource");
			// Parameters are fetched by index from 0 to getNumParameters() - 1 and cast to
			// Parameter, so the parameter elements follow the procedure's parameter order.
			for( int i=0; i<proc.getNumParameters(); i++ ) {
				Parameter param = (Parameter) proc.getParameter(i);
				writer.writeStartElement("parameter", "http://www.telrator.com/services/system/admin/resource");
				writer.writeElement("name",
				                    "http://www.telrator.com/services/system/admin/resource",
				                    param.getName());
				CommonCoder.writeDataType(writer,
				                          "dataType",
				                          "http://www.telrator.com/services/system/admin/resource",
				                          param.getDataType());
				writer.writeElement("direction",
				                    "http://www.telrator.com/services/system/admin/resource",
				                    ConvertApi.convertParameterDirectionToString(param.getDirection()));
				writer.writeElement("isNullable",
				                    "http://www.telrator.com/services/system/admin/resource",
				                    ConvertApi.convertNullableToString(param.getNullable()));
				writeAttributes(writer, param, PARAMETER_ATTRS_TO_HIDE);
				writeElementUnlessNull(writer,
				                       "annotation",
				                       "http://www.telrator.com/services/system/admin/resource",
				                       param.getAnnotation());
				writer.writeEndElement("parameter", "http://www.telrator.com/services/system/admin/resource");
			}
			writer.writeEndElement("parameters", "http://www.telrator.com/services/system/admin/resource");
		}
		if( hasRead && detailCode==2 ) {

			writeExplicitlyDesigned(writer, resource);

			// isFunction is written only when true, so a missing element means false.
			if (proc.isFunction()) {
				writer.writeElement("isFunction",
									"http://www.telrator.com/services/system/admin/resource",
									Boolean.TRUE.toString());
			}

			// The subtype selects which source and model elements follow and which procedure class
			// the resource is cast to. The cast must match the subtype, or it fails with
			// ClassCastException.
			switch( resource.getSubType() ) {
				case -303:
					{
						// Web-service operations report their SOAP settings and message mapping.
						// Boolean.toString never returns null, so usePortMappings is always
						// written; the mapping values appear whenever their converters return a
						// string.
						WsOperation op = (WsOperation) proc;
						writeElementUnlessNull(writer,
								"operationSoapStyle",
								"http://www.telrator.com/services/system/admin/resource",
								op.getSoapStyle());
						writeElementUnlessNull(writer,
								"operationSoapAction",
								"http://www.telrator.com/services/system/admin/resource",
								op.getSoapAction());
						writeElementUnlessNull(writer,
								"operationSourceName",
								"http://www.telrator.com/services/system/admin/resource",
								op.getSourceName());
						writeElementUnlessNull(writer,
								"usePortMappings",
								"http://www.telrator.com/services/system/admin/resource",
								Boolean.toString(op.getUsePortMappings()));
						writeElementUnlessNull(writer,
								"inputMappingType",
								"http://www.telrator.com/services/system/admin/resource",
								ConvertApi.convertMessageMappingTypeIntToString(op.getInputMappingType()));
						writeElementUnlessNull(writer,
								"inputMappingOptions",
								"http://www.telrator.com/services/system/admin/resource",
								ConvertApi.convertMessageMappingOptionsIntToString(op.getInputMappingOptions()));
						writeElementUnlessNull(writer,
								"outputMappingType",
								"http://www.telrator.com/services/system/admin/resource",
								ConvertApi.convertMessageMappingTypeIntToString(op.getOutputMappingType()));
						writeElementUnlessNull(writer,
								"outputMappingOptions",
								"http://www.telrator.com/services/system/admin/resource",
								ConvertApi.convertMessageMappingOptionsIntToString(op.getOutputMappingOptions()));
					}
					break;

				case -114:
					// The Java class name is read from the className attribute, which
					// PROCEDURE_ATTRS_TO_HIDE keeps out of the attributes block.
					writeElementUnlessNull(writer,
							"javaClassName",
							"http://www.telrator.com/services/system/admin/resource",
							proc.getAttribute("className"));
					break;

				case -132:
					{
						// Subtypes -132 and -131 carry only their script text, as xsltText and
						// xqueryText respectively.
						XSLTScriptProcedure xslt = (XSLTScriptProcedure) proc;
						writeElementUnlessNull(writer,
								"xsltText",
								"http://www.telrator.com/services/system/admin/resource",
								xslt.getSourceCode());
					}
					break;

				case -131:
					{
						XQueryScriptProcedure xquery = (XQueryScriptProcedure) proc;
						writeElementUnlessNull(writer,
								"xqueryText",
								"http://www.telrator.com/services/system/admin/resource",
								xquery.getSourceCode());
					}
					break;

				case -127:
					{
						// Writes the query text and its model. updateResource passes subtype -127
						// to updateXQueryTransform when the same kind of procedure comes back in.
						TransformProcedure xform = (TransformProcedure) proc;
						writeElementUnlessNull(writer,
								"xqueryText",
								"http://www.telrator.com/services/system/admin/resource",
								xform.getSourceCode());
						writeModel(writer, "xqueryModel", xform.getEncodedXQueryModel());
					}
					break;

				case -126:
					{
						TransformProcedure xform = (TransformProcedure) proc;
						// Here the model is written before the text, the reverse of subtypes -127,
						// -118 and -117, so transformModel precedes transformText in the output.
						writeModel(writer, "transformModel", xform.getEncodedTransformModel());
						writeElementUnlessNull(writer,
								"transformText",
								"http://www.telrator.com/services/system/admin/resource",
								xform.getSourceCode());
					}
					break;

				case -118:
					{
						TransformProcedure xform = (TransformProcedure) proc;
						// Writes the source path and type of the transformed resource, then the
						// stream text and its model.
						writeElementUnlessNull(writer,
								"transformSourcePath",
								"http://www.telrator.com/services/system/admin/resource",
								xform.getSourcePath());
						writeElementUnlessNull(writer,
								"transformSourceType",
								"http://www.telrator.com/services/system/admin/resource",
								ConvertApi.convertMetadataTypeToTypeString(xform.getSourceType()));
						writeElementUnlessNull(writer,
								"streamText",
								"http://www.telrator.com/services/system/admin/resource",
								xform.getSourceCode());
						writeModel(writer, "streamModel", xform.getEncodedTransformModel());
					}
					break;

				case -117:
					{
						TransformProcedure xform = (TransformProcedure) proc;
						// Same shape as -118, but with xsltText and xsltModel. updateResource
						// passes subtype -117 to updateXsltTransform.
						writeElementUnlessNull(writer,
								"transformSourcePath",
								"http://www.telrator.com/services/system/admin/resource",
								xform.getSourcePath());
						writeElementUnlessNull(writer,
								"transformSourceType",
								"http://www.telrator.com/services/system/admin/resource",
								ConvertApi.convertMetadataTypeToTypeString(xform.getSourceType()));
						writeElementUnlessNull(writer,
								"xsltText",
								"http://www.telrator.com/services/system/admin/resource",
								xform.getSourceCode());
						writeModel(writer, "xsltModel", xform.getEncodedTransformModel());
					}
					break;

				case -116:
					{
						// Only the source path and type are written for this subtype; no transform
						// body follows.
						TransformProcedure xform = (TransformProcedure) proc;
						writeElementUnlessNull(writer,
								"transformSourcePath",
								"http://www.telrator.com/services/system/admin/resource",
								xform.getSourcePath());
						writeElementUnlessNull(writer,
								"transformSourceType",
								"http://www.telrator.com/services/system/admin/resource",
								ConvertApi.convertMetadataTypeToTypeString(xform.getSourceType()));
					}
					break;

				case -115:
					{
						// The SQL script model is stored as bytes, so it goes straight to
						// writeModelUnlessNull without the string step that transform models take
						// through writeModel.
						SQLScriptProcedure script = (SQLScriptProcedure) proc;
						writeElementUnlessNull(writer,
								"scriptText",
								"http://www.telrator.com/services/system/admin/resource",
								script.getSourceCode());
						writeModelUnlessNull(writer,
								"scriptModel",
								script.getModel());
					}
					break;

				case -111:
					{
						// Writes the pass-through data source path and the SQL text that runs
						// against it.
						SQLProcedure sql = (SQLProcedure) proc;
						writeElementUnlessNull(writer,
								"externalDataSourcePath",
								"http://www.telrator.com/services/system/admin/resource",
								sql.getPassThroughDataSource());
						writeElementUnlessNull(writer,
								"externalSqlText",
								"http://www.telrator.com/services/system/admin/resource",
								sql.getSourceCode());
					}
					break;

				case -110:
					// nothing to output here
					break;

				// Unknown subtypes add nothing. The message is emitted only when debug is on, even
				// though it goes through log().
				default:
					if( logger.isDebug() ) {
						logger.log("Unexpected subtype in writeProcedureResource: " + resource.getSubType() + ". Ignoring");
					}
					break;
			}
		}
	}

	/**
	 * Writes a bare reference for which no Resource was loaded. The name is the last path segment
	 * and the subtype is always NONE, with no ids, owner, privileges or attributes. Unless the
	 * detail code is 0, the signature of the referenced table or procedure follows.
	 */
	private static void writeReference(final XmlWriter writer, final int detailCode, final ResourceRef ref)
	throws XmlException {
		Path    path = ref.getPath();
		String  name = path.getName();
		String  pathString = path == null ? "/" : path.toString();

		// write the ref: resourceRef or dependency
		String resourceXsdType = null;
		switch( ref.getType() ) {
		case 1:
			resourceXsdType = writer.getPrefixedName("containerResource", "http://www.telrator.com/services/system/admin/resource");
			break;
		case 2:
			resourceXsdType = writer.getPrefixedName("tableResource", "http://www.telrator.com/services/system/admin/resource");
			break;
		case 3:
			resourceXsdType = writer.getPrefixedName("procedureResource", "http://www.telrator.com/services/system/admin/resource");
			break;
		case 8:
			resourceXsdType = writer.getPrefixedName("dataSourceResource", "http://www.telrator.com/services/system/admin/resource");
			break;
		case 4:
			resourceXsdType = writer.getPrefixedName("treeResource", "http://www.telrator.com/services/system/admin/resource");
			break;
		case 9:
			resourceXsdType = writer.getPrefixedName("linkResource", "http://www.telrator.com/services/system/admin/resource");
			break;
		case 10:
			resourceXsdType = writer.getPrefixedName("definitionSetResource", "http://www.telrator.com/services/system/admin/resource");
			break;
		case 12:
			resourceXsdType = writer.getPrefixedName("triggerResource", "http://www.telrator.com/services/system/admin/resource");
			break;
		case 18:
			resourceXsdType = writer.getPrefixedName("relationshipResource", "http://www.telrator.com/services/system/admin/resource");
			break;
		case 19:
			resourceXsdType = writer.getPrefixedName("modelResource", "http://www.telrator.com/services/system/admin/resource");
			break;
		case 20:
			resourceXsdType = writer.getPrefixedName("policyResource", "http://www.telrator.com/services/system/admin/resource");
			break;
		}
		if( resourceXsdType != null ) {
			// Same ordering as in writeResourceInternal: the xsi:type attribute first, then the
			// element it belongs to.
			writer.writeAttribute(
					"type",
					"http://www.w3.org/2001/XMLSchema-instance", resourceXsdType);
		}

		writer.writeStartElement("resource", "http://www.telrator.com/services/system/admin/resource");
		writer.writeElement("name", "http://www.telrator.com/services/system/admin/resource", name);
		writer.writeElement("path", "http://www.telrator.com/services/system/admin/resource", pathString);
		writer.writeElement("type",
		                    "http://www.telrator.com/services/system/admin/resource",
		                    ConvertApi.convertMetadataTypeToTypeString(ref.getType()));
		writer.writeElement("subtype",
		                    "http://www.telrator.com/services/system/admin/resource",
		                    "NONE");
		if( detailCode != 0 ) {
			writeSignature(writer, ref);
		}
		writer.writeEndElement("resource", "http://www.telrator.com/services/system/admin/resource");
	}

    /**
     * The columns need some access; the table-level details need read access at detail 2. Each
     * column holds name and dataType, then isPrimaryKey when that attribute exists, the column
     * attributes at detail 2, isNullable unless it equals 1, and the annotation.
     */
    private static void writeTableResource(XmlWriter writer, int detailCode, boolean hasRead, boolean hasNonNone, Resource resource) throws XmlException {
        final Table table = (Table)resource;
        if (hasNonNone) {
            // Columns
            writer.writeStartElement("columns", "http://www.telrator.com/services/system/admin/resource");
            for (int i=0; i<table.getNumColumns(); i++) {
                Column c = table.getColumn(i);
                writer.writeStartElement("column", "http://www.telrator.com/services/system/admin/resource");
                writer.writeElement("name", "http://www.telrator.com/services/system/admin/resource", c.getName());
                CommonCoder.writeDataType(writer, "dataType", "http://www.telrator.com/services/system/admin/resource", c.getDataType());
                writeElementUnlessNull(writer, "isPrimaryKey", "http://www.telrator.com/services/system/admin/resource", c.getAttribute("isPrimaryKey"));

                if (hasRead && detailCode==2) {
                    writeAttributes(writer, c, COLUMN_ATTRS_TO_HIDE);
                }
                // Nullability 1 is left out, and convertCaColumns treats a missing isNullable as
                // 1, so the value survives the round trip. Any other value, for example 0, is
                // written explicitly.
                if (c.getNullable() != 1)
                    writeElement(writer, "isNullable", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertNullableToString(c.getNullable()));
                writeElementUnlessNull(writer, "annotation", "http://www.telrator.com/services/system/admin/resource", c.getAnnotation());
                writer.writeEndElement("column", "http://www.telrator.com/services/system/admin/resource");
            }

            writer.writeEndElement("columns", "http://www.telrator.com/services/system/admin/resource");
        }
        if (hasRead && detailCode==2) {
            // Table
            writer.writeElement("tableType", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertTableTypeToString(table.getTableType()));

            // Explicitly designed table query
            writeExplicitlyDesigned(writer, resource);

            // Decides whether SQL text, indexes and foreign keys follow. Subtype -3903 writes file
            // settings instead. Subtypes -121, -120, 0 and 1011 always take the SQL path, and any
            // other subtype takes it only when ConvertApi.isVistaTable returns true.
            boolean writeIndexes=false;
            switch (resource.getSubType()) {
                // Flat File
                case -3903:
                    writeIndexes=false;
                    // File settings come from attributes; each is written only when set, in this
                    // fixed order.
                    writeElementUnlessNull(writer, "fileUrl", "http://www.telrator.com/services/system/admin/resource", table.getAttribute("url"));
                    writeElementUnlessNull(writer, "filePath", "http://www.telrator.com/services/system/admin/resource", table.getAttribute("path"));
                    writeElementUnlessNull(writer, "fileCharset", "http://www.telrator.com/services/system/admin/resource", table.getAttribute("charset"));
                    writeElementUnlessNull(writer, "fileDelimiter", "http://www.telrator.com/services/system/admin/resource", table.getAttribute("delimiter"));
                    writeElementUnlessNull(writer, "fileHeader", "http://www.telrator.com/services/system/admin/resource", table.getAttribute("hasHeaders"));
                    writeElementUnlessNull(writer, "fileQualifier", "http://www.telrator.com/services/system/admin/resource", table.getAttribute("qualifier"));
                    writeElementUnlessNull(writer, "fileEol", "http://www.telrator.com/services/system/admin/resource", table.getAttribute("eol"));
                    break;

                case -121:
                case -120:
                case 0:
                case 1011:
                    writeIndexes=true;
                    break;

                default:
                    writeIndexes=ConvertApi.isVistaTable(resource.getSubType());
                    break;
            }

            // sqlText and sqlModel need a SQLTable instance. Other tables with writeIndexes true
            // still get their indexes and foreign keys.
            if (writeIndexes) {
                // SQL Table
                if (table instanceof SQLTable) {
                    SQLTable sql = (SQLTable)table;
                    writeElementUnlessNull(writer, "sqlText", "http://www.telrator.com/services/system/admin/resource", sql.getSQL());
                    writeModelUnlessNull(writer, "sqlModel", sql.getModel());
                }

                // SQL Indexes
                if (table.getIndexNames().hasNext()) {
                    // The sqlIndexes wrapper is written only when the table has at least one index
                    // name. getIndexNames is then called again to iterate, so each call must
                    // return a fresh iterator.
                    writer.writeStartElement("sqlIndexes", "http://www.telrator.com/services/system/admin/resource");
                    for (Iterator ii = table.getIndexNames(); ii.hasNext(); ) {
                        Index index = table.getIndex((String)ii.next());
                        writer.writeStartElement("index", "http://www.telrator.com/services/system/admin/resource");
                        writer.writeElement("name", "http://www.telrator.com/services/system/admin/resource", index.getName());
                        writer.writeElement("type", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertIndexTypeToString(index.getIndexType()));
                        writer.writeElement("unique", "http://www.telrator.com/services/system/admin/resource", (new Boolean(index.isUnique())).toString());

                        writer.writeStartElement("columns", "http://www.telrator.com/services/system/admin/resource");
                        // The columns of each index are written by position, from 0 to
                        // getNumColumns() - 1, each with its name and sort order.
                        for (int j=0; j<index.getNumColumns(); j++) {
                            writer.writeStartElement("column");
                            writer.writeElement("name", "http://www.telrator.com/services/system/admin/resource", index.getColumnName(j));
                            writer.writeElement("order", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertSortOrderToString(index.getColumnSortSequence(j)));
                            writer.writeEndElement("column");
                        }
                        writer.writeEndElement("columns", "http://www.telrator.com/services/system/admin/resource");

                        // TODO: Is there anything to hide?
                        writeAttributes(writer, index, INDEX_ATTRS_TO_HIDE);

                        writer.writeEndElement("index", "http://www.telrator.com/services/system/admin/resource");
                    }
                    writer.writeEndElement("sqlIndexes", "http://www.telrator.com/services/system/admin/resource");
                }

                // SQL Foreign Keys
                if (table.getForeignKeyNames().hasNext()) {
                    // Same pattern as for indexes: the wrapper appears only when at least one
                    // foreign key exists, each key lists its column pairs by position, and the
                    // index hide list filters its attributes.
                    writer.writeStartElement("sqlForeignKeys", "http://www.telrator.com/services/system/admin/resource");
                    for (Iterator ii=table.getForeignKeyNames(); ii.hasNext(); ) {
                        ForeignKey foreignKey = table.getForeignKey((String)ii.next());
                        writer.writeStartElement("foreignKey", "http://www.telrator.com/services/system/admin/resource");
                        writer.writeElement("name", "http://www.telrator.com/services/system/admin/resource", foreignKey.getName());
                        writeElementUnlessNull(writer, "primaryKeyName", "http://www.telrator.com/services/system/admin/resource", foreignKey.getPrimaryKeyName());
                        writeElementUnlessNull(writer, "primaryKeyTable", "http://www.telrator.com/services/system/admin/resource", foreignKey.getPrimaryKeyTableName());

                        writer.writeStartElement("columns", "http://www.telrator.com/services/system/admin/resource");
                        for (int j=0; j<foreignKey.getNumColumns(); j++) {
                            writer.writeStartElement("column");
                            writer.writeElement("foreignKeyColumnName", "http://www.telrator.com/services/system/admin/resource", foreignKey.getForeignKeyColumnName(j));
                            writer.writeElement("primaryKeyColumnName", "http://www.telrator.com/services/system/admin/resource", foreignKey.getPrimaryKeyColumnName(j));
                            writer.writeEndElement("column");
                        }
                        writer.writeEndElement("columns", "http://www.telrator.com/services/system/admin/resource");

                        // TODO: Is there anything to hide?
                        writeAttributes(writer, foreignKey, INDEX_ATTRS_TO_HIDE);

                        writer.writeEndElement("foreignKey", "http://www.telrator.com/services/system/admin/resource");
                    }
                    writer.writeEndElement("sqlForeignKeys", "http://www.telrator.com/services/system/admin/resource");
                }
            }

        }
    }

    private static void writeModelResource(XmlWriter writer, int detailCode, boolean hasRead, boolean hasNonNone, Resource resource) throws XmlException {
        final Model model=(Model)resource;
    }

    private static void writePolicyResource(XmlWriter writer, int detailCode, boolean hasRead, boolean hasNonNone, Resource resource) throws XmlException {
        final Policy policy=(com.telrator.server.repository.Policy)resource;
    }

    /**
     * Both column sets are written for anyone with some access, fromColumns before toColumns.
     * Neither the detail code nor read access changes them.
     */
    private static void writeRelationshipResource(XmlWriter writer, int detailCode, boolean hasRead, boolean hasNonNone, Resource resource) throws XmlException {
        final Relationship relationship=(Relationship)resource;
        if (hasNonNone) {
            RecordDataType fromColumns = relationship.getFromColumns();
            writer.writeStartElement("fromColumns", "http://www.telrator.com/services/system/admin/resource");
            writeColumnSet(writer, fromColumns);
            writer.writeEndElement("fromColumns", "http://www.telrator.com/services/system/admin/resource");

            RecordDataType toColumns = relationship.getToColumns();
            writer.writeStartElement("toColumns", "http://www.telrator.com/services/system/admin/resource");
            writeColumnSet(writer, toColumns);
            writer.writeEndElement("toColumns", "http://www.telrator.com/services/system/admin/resource");
        }
    }

    /**
     * Writes the record's id and name as tableId and tableName, then one column per record element
     * with its id and name, in element order and without data types.
     */
    private static void writeColumnSet(XmlWriter writer, RecordDataType columnSet) throws XmlException {
        writer.writeElement("tableId", "http://www.telrator.com/services/system/admin/resource", Integer.toString(columnSet.getId()));
        writer.writeElement("tableName", "http://www.telrator.com/services/system/admin/resource", columnSet.getName());
        for (int i=0; i<columnSet.getNumElements(); i++) {
            writer.writeStartElement("column", "http://www.telrator.com/services/system/admin/resource");
            writer.writeElement("columnId", "http://www.telrator.com/services/system/admin/resource", Integer.toString(columnSet.getElementId(i)));
            writer.writeElement("columnName", "http://www.telrator.com/services/system/admin/resource", columnSet.getElementName(i));
            writer.writeEndElement("column", "http://www.telrator.com/services/system/admin/resource");
        }
    }

    /**
     * The data type needs only some access. The file location and schema settings, taken from
     * attributes, need read access at detail 2.
     */
    private static void writeTreeResource(XmlWriter writer, int detailCode, boolean hasRead, boolean hasNonNone, Resource resource) throws XmlException {
        final Tree tree=(Tree)resource;
        if (hasNonNone) {
            CommonCoder.writeDataType(writer, "dataType", "http://www.telrator.com/services/system/admin/resource", tree.getDataType());
        }
        if (hasRead && detailCode==2) {
            writeElementUnlessNull(writer, "xmlFilePath", "http://www.telrator.com/services/system/admin/resource", tree.getAttribute("path"));
            writeElementUnlessNull(writer, "xmlFileUrl", "http://www.telrator.com/services/system/admin/resource", tree.getAttribute("url"));
            writeElementUnlessNull(writer, "xmlCharset", "http://www.telrator.com/services/system/admin/resource", tree.getAttribute("charset"));
            writeElementUnlessNull(writer, "xmlSchemaLocation", "http://www.telrator.com/services/system/admin/resource", tree.getAttribute("schemaLocation"));
            writeElementUnlessNull(writer, "xmlNoNamespaceSchemaLocation", "http://www.telrator.com/services/system/admin/resource", tree.getAttribute("noNamespaceSchemaLocation"));
        }
    }

    /**
     * Nothing is written without read access at detail 2.
     */
    private static void writeTriggerResource(XmlWriter writer, int detailCode, boolean hasRead, Resource resource) throws XmlException {
        final Trigger trigger=(Trigger)resource;
        if (hasRead && detailCode==2) {
            // Conditions
            String conditionType = trigger.getConditionType();
            writeElementUnlessNull(writer, "conditionType", "http://www.telrator.com/services/system/admin/resource", conditionType);

            // A TIMER condition is described by its schedule. Any other condition type is
            // described by the map from getConditionDefinition, written only when that map has at
            // least one entry.
            if ("TIMER".equals(conditionType)) {
                Schedule schedule = trigger.getConditionSchedule();
                writer.writeStartElement("conditionSchedule", "http://www.telrator.com/services/system/admin/resource");
                writeSchedule(writer, schedule);
                writer.writeEndElement("conditionSchedule", "http://www.telrator.com/services/system/admin/resource");
            } else {
                AttributeList conditions = new AttributeList();
                Map conditionsMap = trigger.getConditionDefinition();
                if (conditionsMap != null) {
                    conditions.addMap(conditionsMap);
                }
                if (conditions.size() > 0) {
                    ApiAttributeCoder.writeAttributeList(writer, "conditionAttributes", "http://www.telrator.com/services/system/admin/resource", conditions);
                }
            }

            // Actions
            String actionType = trigger.getActionType();
            writeElementUnlessNull(writer, "actionType", "http://www.telrator.com/services/system/admin/resource", actionType);

            // Action attributes are written the same way for every action type, again only when
            // the map is non-empty.
            AttributeList actions = new AttributeList();
            Map actionsMap = trigger.getActionDefinition();
            if (actionsMap != null) {
                actions.addMap(actionsMap);
            }
            if (actions.size() > 0) {
                ApiAttributeCoder.writeAttributeList(writer, "actionAttributes", "http://www.telrator.com/services/system/admin/resource", actions);
            }

            // Max events queued
            writeElementUnlessNull(writer, "maxEventsQueued", "http://www.telrator.com/services/system/admin/resource", trigger.getAttribute("maxEventsQueued"));

        }
    }

    /**
     * Builds the attributes block for one Metadata object. The attributes are copied into a
     * TreeMap so they are visited in key order, which requires String keys, and names in
     * blockedAttributes are skipped. Each remaining value is tagged with an attribute type code,
     * and the block is omitted when no attribute remains.
     */
    private static void writeAttributes(XmlWriter writer, Metadata meta, Collection blockedAttributes) throws XmlException {
        boolean isDatasource=meta.getType()==8;
        AttributeList attrList = new AttributeList();
        Map attrs = new TreeMap(meta.getAttributes());
        if (attrs.size() > 0) {
            for (Iterator it = attrs.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry)it.next();
                String name = (String)entry.getKey();
                if (blockedAttributes != null && blockedAttributes.contains(name)) {
                    logger.debug("Skipping resource:"+meta.getName()+" attribute:"+name+" value:"+entry.getValue());
                    continue;
                }
                Object value = entry.getValue();
                // Null values are dropped only for data sources (type 8). For every other kind, a
                // null attribute is still added to the list.
                if (value==null && isDatasource) {
                    // null data source attributes are left out
                } else {
                    int type=-1;
                    // Three names get fixed codes instead of type detection: password and
                    // appPassword get 37 and url gets 9, whatever the Java type of the value.
                    if ("password".equals(name) || "appPassword".equals(name)) {
                        type=37;
                    } else if ("url".equals(name)) {
                        type=9;
                    } else if ("userDeletedSet".equals(name)) {
                        // userDeletedSet holds NameTypePair objects, which are flattened into a
                        // list of "name,typeString" strings tagged 31. convertCaAttributes
                        // reverses this by splitting at the last comma, so a name containing
                        // commas survives: name "a,b" with type string T becomes "a,b,T" and
                        // splits back into "a,b" and T.
                        List list=new ArrayList();
                        Set<NameTypePair> set=(Set<NameTypePair>)value;
                        for(NameTypePair pair : set) {
                            StringBuffer b=new StringBuffer(pair.name);
                            b.append(',').append(ConvertApi.convertMetadataTypeToTypeString(pair.type));
                            list.add(b.toString());
                            value=list;
                        }
                        type=31;
                    } else {
                        // For every other value, ApiAttributeCoder.determineAttributeType chooses
                        // the code from the value itself.
                        type=ApiAttributeCoder.determineAttributeType(value);
                    }
                    attrList.add(name, type, value);
                }
            }
        }
        if (attrList.size() > 0) {
            attrList.sortOnName();
            ApiAttributeCoder.writeAttributeList(writer, "attributes", "http://www.telrator.com/services/system/admin/resource", attrList);
        }
    }

    /**
     * Uses the explicitly.designed attribute when present. Otherwise
     * ResourceApi.isExplicitlyDesignedByDefault decides, so the element is always written as true
     * or false.
     */
    private static void writeExplicitlyDesigned(XmlWriter writer, Resource resource) throws XmlException {
        Boolean explicitAttr=(Boolean)resource.getAttribute("explicitly.designed");
        if (explicitAttr==null) {
            boolean explicitlyDesigned=ResourceApi.isExplicitlyDesignedByDefault(resource);
            explicitAttr=new Boolean(explicitlyDesigned);
        }
        writer.writeElement("explicitlyDesigned", "http://www.telrator.com/services/system/admin/resource", explicitAttr.toString());
    }

	/**
	 * Writes the cache configuration, with configured first; when the configuration is not
	 * configured, the element is closed right after it. Otherwise the order is enabled,
	 * cachePolicy when non-empty, allOrNothing, incremental, storage, refresh, expirationPeriod,
	 * the two callbacks when set, and clearRule.
	 */
	public static void writeResourceCacheConfig(XmlWriter writer,
			ResourceCacheConfigInfo cacheInfo) throws XmlException {
		writer.writeStartElement("cacheConfig", "http://www.telrator.com/services/system/admin/resource");
		writer.writeElement("configured", "http://www.telrator.com/services/system/admin/resource", cacheInfo.isConfigured().toString());

		if (cacheInfo.isConfigured() == Boolean.FALSE) {
			writer.writeEndElement("cacheConfig", "http://www.telrator.com/services/system/admin/resource");
			return;
		}

		writer.writeElement("enabled", "http://www.telrator.com/services/system/admin/resource", cacheInfo.isEnabled().toString());
		if (!StringPrimitives.isNullOrEmpty(cacheInfo.getCachePolicy()))
			writer.writeElement("cachePolicy", "http://www.telrator.com/services/system/admin/resource", cacheInfo.getCachePolicy());
		writer.writeElement("allOrNothing", "http://www.telrator.com/services/system/admin/resource", cacheInfo.isAllOrNothing().toString());
		writer.writeElement("incremental", "http://www.telrator.com/services/system/admin/resource", cacheInfo.isIncremental().toString());

		// storage element
		writer.writeStartElement("storage", "http://www.telrator.com/services/system/admin/resource");
		writer.writeElement("mode", "http://www.telrator.com/services/system/admin/resource", cacheInfo.getStorageMode());
		if (cacheInfo.getStorageSourcePath() != null)
			writer.writeElement("storageDataSourcePath", "http://www.telrator.com/services/system/admin/resource", cacheInfo.getStorageSourcePath());
		// The bucketProperties group appears only in AUTO_GEN bucket mode, with catalog and schema
		// optional. dropCreateIdx is considered only when bucket information exists.
		if (cacheInfo.getBucketInfo() != null) {
			ResourceCacheConfigInfo.BucketInfo bucketInfo = cacheInfo.getBucketInfo();
			writer.writeElement("bucketMode", "http://www.telrator.com/services/system/admin/resource", bucketInfo.bucketMode.toString());
			if (bucketInfo.bucketMode == CacheConstants.BucketMode.AUTO_GEN) {
				writer.writeStartElement("bucketProperties", "http://www.telrator.com/services/system/admin/resource");
				if (bucketInfo.catalog != null)
					writer.writeElement("bucketCatalog", "http://www.telrator.com/services/system/admin/resource", bucketInfo.catalog);
				if (bucketInfo.schema != null)
					writer.writeElement("bucketSchema", "http://www.telrator.com/services/system/admin/resource", bucketInfo.schema);
				writer.writeElement("bucketPrefix", "http://www.telrator.com/services/system/admin/resource", bucketInfo.prefix);
				writer.writeElement("numBuckets", "http://www.telrator.com/services/system/admin/resource", String.valueOf(bucketInfo.numBuckets));
				writer.writeEndElement("bucketProperties", "http://www.telrator.com/services/system/admin/resource");
			}
			if (cacheInfo.getDropCreateIdx() != null)
				writer.writeElement("dropCreateIdx", "http://www.telrator.com/services/system/admin/resource", String.valueOf(cacheInfo.getDropCreateIdx()));
		}

		// storage source list
		if (cacheInfo.getDatabaseStorageMap() != null) {
			writer.writeStartElement("storageTargets", "http://www.telrator.com/services/system/admin/resource");
			// Each storage target maps a target name to a path and is always typed TABLE. The
			// entries follow the iteration order of the returned map.
			Map<String,String> targets = cacheInfo.getDatabaseStorageMap();
			for (Map.Entry<String, String> e : targets.entrySet()) {
				writer.writeStartElement("entry", "http://www.telrator.com/services/system/admin/resource");
				writer.writeElement("targetName", "http://www.telrator.com/services/system/admin/resource", e.getKey());
				writer.writeElement("path", "http://www.telrator.com/services/system/admin/resource", e.getValue());
				writer.writeElement("type", "http://www.telrator.com/services/system/admin/resource", "TABLE");
				writer.writeEndElement("entry", "http://www.telrator.com/services/system/admin/resource");
			}
			writer.writeEndElement("storageTargets", "http://www.telrator.com/services/system/admin/resource");
		}

		// end storage element
		writer.writeEndElement("storage", "http://www.telrator.com/services/system/admin/resource");

		writer.writeStartElement("refresh", "http://www.telrator.com/services/system/admin/resource");
		writer.writeElement("mode", "http://www.telrator.com/services/system/admin/resource", cacheInfo.getRefreshMode());

		// A schedule is written only when the refresh mode equals SCHEDULED, ignoring case. Inside
		// it, CALENDAR adds period and count and INTERVAL adds interval; any other schedule mode
		// writes only mode and startTime.
		if (cacheInfo.getRefreshMode().equalsIgnoreCase("SCHEDULED")) {
			writer.writeStartElement("schedule", "http://www.telrator.com/services/system/admin/resource");

			String mode = cacheInfo.getRefreshScheduleMode();
			writer.writeElement("mode", "http://www.telrator.com/services/system/admin/resource", mode);
			writeElementUnlessNull(writer, "startTime", "http://www.telrator.com/services/system/admin/resource", cacheInfo.getStartTime());

			if (mode != null) {
				if (mode.equals("CALENDAR")) {
					writer.writeElement("period", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertSchedulePeriodToString(cacheInfo.getRefreshSchedulePeriod()));
					writer.writeElement("count", "http://www.telrator.com/services/system/admin/resource", "" + cacheInfo.getRefreshScheduleCount());
				} else if (mode.equals("INTERVAL")) {
					writer.writeElement("interval", "http://www.telrator.com/services/system/admin/resource", "" + cacheInfo.getRefreshScheduleInterval());
				}
			}

			writer.writeEndElement("schedule", "http://www.telrator.com/services/system/admin/resource");
		}
		writer.writeEndElement("refresh", "http://www.telrator.com/services/system/admin/resource");

		writer.writeElement("expirationPeriod", "http://www.telrator.com/services/system/admin/resource", cacheInfo.getExpirationPeriod().toString());

		if (cacheInfo.getFirstRefreshCallback() != null) {
			writer.writeElement("firstRefreshCallback", "http://www.telrator.com/services/system/admin/resource", cacheInfo.getFirstRefreshCallback());
		}
		if (cacheInfo.getSecondRefreshCallback() != null) {
			writer.writeElement("secondRefreshCallback", "http://www.telrator.com/services/system/admin/resource", cacheInfo.getSecondRefreshCallback());
		}

		writer.writeElement("clearRule", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertClearRuleToXsd(cacheInfo.getClearRule()));

		writer.writeEndElement("cacheConfig", "http://www.telrator.com/services/system/admin/resource");
	}

	/**
	 * Writes the sourceDocument element for WSDL sets (-124) and XSD sets (-123); other subtypes
	 * write nothing. The start element is opened before parsing. When parsing succeeds, the parsed
	 * form is written and closed inside its branch. When it fails, the block at the end writes the
	 * raw text, location and schema location and closes the same element, so one end tag is
	 * written either way.
	 */
	private static void writeSourceDocument(XmlWriter writer, DefinitionSet defset)
			throws XmlException {

		boolean parseFailed = false;
		// -124: WSDL definition set
		if (defset.getSubType() == -124) {
			writer.writeStartElement("sourceDocument", "http://www.telrator.com/services/system/admin/resource");

			//first try and parse the source.  If that fails, just write whatever text is there.
			WsdlDefinitions defs = null;
			try {
				WsdlReader reader = WsdlReaderFactory.newInstance();
				// Only an XmlException counts as a parse failure and leads to the raw-text
				// fallback.
				defs = reader.parseDefinitions(defset.getExternalUrl(), defset.getDefinitionSetSources());
			} catch (XmlException ex) {
				parseFailed = true;
			}

			//if parsing is successful ... write out some parsed info about the source file.
			if (!parseFailed) {
				String schemaLocation = defset.getSchemaLocation();
				writeWsdlSourceDocument(writer, defs, schemaLocation);
				writer.writeEndElement("sourceDocument", "http://www.telrator.com/services/system/admin/resource");
			}

		// -123: XSD definition set
		} else if (defset.getSubType() == -123) {
			writer.writeStartElement("sourceDocument", "http://www.telrator.com/services/system/admin/resource");

			//first try and parse the source.  If that fails, just write whatever text is there.
			XsSchema schema = null;
			try {
				XsReader reader = XsReaderFactory.newInstance();
				String text = defset.getText();
				XmlReporter reporter = new XmlReporter();
				// Each call builds a fresh reporter and a resolver over the set's repository
				// connection, schema location and no-namespace schema location, so references
				// inside the schema can be resolved against repository content.
				DefinitionsResolver resolver = new RepositoryDefinitionsResolver(defset.getConnection(), defset.getSchemaLocation(), defset.getNoNamespaceSchemaLocation(), reporter);
				reader.setResolver(resolver);
				
				// The canonical cis:/<path> location is passed along so schemas in the repository can be resolved.
				
				if (text != null && !"".equals(text))
				{
					schema = reader.parseSchema(null, "cis:/" + defset.getPath().toString(), text);				
				}
				else
				{
					// Null or empty text is treated as a parse failure without calling the parser.
					// It goes to the raw-text fallback, which writes an empty contents element.
					parseFailed = true;
				}				
			} catch (XmlException ex) {
				parseFailed = true;
			}

			//if parsing is successful ... write out some parsed info about the source file.
			if (!parseFailed) {
				String schemaLocation = defset.getSchemaLocation();
				writeXsdSourceDocument(writer, schema, schemaLocation);
				writer.writeEndElement("sourceDocument", "http://www.telrator.com/services/system/admin/resource");
			}
		}


		// In the fallback, contents holds the stored text, or an empty string when the text is
		// null, followed by the location URI and the schema location when set.
		if (parseFailed) {
			String text = defset.getText();
			writer.writeElement("contents", "http://www.telrator.com/services/system/admin/resource", (text == null)? "" : text);
			writeElementUnlessNull(writer, "locationURI", "http://www.telrator.com/services/system/admin/resource", defset.getExternalUrl());
			writeElementUnlessNull(writer, "schemaLocation", "http://www.telrator.com/services/system/admin/resource", defset.getSchemaLocation());
			writer.writeEndElement("sourceDocument", "http://www.telrator.com/services/system/admin/resource");
		}
	}

	
	/**
	 * A null source list writes nothing, while an empty one writes an empty sourceList. Each
	 * source writes its location and its text, each only when not null.
	 */
	private static void writeDefinitionSetSources(XmlWriter writer, DefinitionSet defset)
			throws XmlException {
		
		List<DefinitionSetSource> sources = defset.getDefinitionSetSources();
		
		if (sources == null) 
		{
			//not required
			return;
		}

		writer.writeStartElement("sourceList","http://www.telrator.com/services/system/admin/resource");
		
		for (DefinitionSetSource source: sources) 
		{
			writer.writeStartElement("source","http://www.telrator.com/services/system/admin/resource");
			writeElementUnlessNull(writer, "location", "http://www.telrator.com/services/system/admin/resource", source.getLocation());
			writeElementUnlessNull(writer, "sourceText", "http://www.telrator.com/services/system/admin/resource", source.getSourceText());
			writer.writeEndElement("source","http://www.telrator.com/services/system/admin/resource");
		}
		
		writer.writeEndElement("sourceList","http://www.telrator.com/services/system/admin/resource");
	}

	/**
	 * Writes one WSDL document: its text decoded with its own reported charset, that charset, its
	 * location and the schema location supplied by the caller. Each import then follows as a
	 * nested importedDocument holding a full recursive rendering, with the import's location
	 * passed down as the nested schemaLocation.
	 */
	private static void writeWsdlSourceDocument(XmlWriter writer, WsdlDefinitions defs, String schemaLocation)
			throws XmlException {
		try {
			writer.writeElement("contents", "http://www.telrator.com/services/system/admin/resource", new String(defs.getWsdlText(), defs.getWsdlTextCharset()));
		} catch (UnsupportedEncodingException ex) {
			throw new XmlException(ex);
		}
		writeElementUnlessNull(writer, "charset", "http://www.telrator.com/services/system/admin/resource", defs.getWsdlTextCharset());
		writeElementUnlessNull(writer, "locationURI", "http://www.telrator.com/services/system/admin/resource", defs.getLocationURL());
		writeElementUnlessNull(writer, "schemaLocation", "http://www.telrator.com/services/system/admin/resource", schemaLocation);

		List imports = defs.getImports();
		if (imports != null && imports.size() > 0) {
			writer.writeStartElement("importedDocuments", "http://www.telrator.com/services/system/admin/resource");
			Iterator iter = imports.iterator();
			while (iter.hasNext()) {
				WsdlImport wImport = (WsdlImport)iter.next();
				String importedSchemaLocation = wImport.getLocation();
				WsdlDefinitions importedDefs = wImport.getDefinitions();
				writer.writeStartElement("importedDocument", "http://www.telrator.com/services/system/admin/resource");
				writeWsdlSourceDocument(writer, importedDefs, importedSchemaLocation);
				writer.writeEndElement("importedDocument", "http://www.telrator.com/services/system/admin/resource");
			}
			writer.writeEndElement("importedDocuments", "http://www.telrator.com/services/system/admin/resource");
		}
	}

	/**
	 * Same layout for XML Schema: text decoded with the schema's own charset, then charset, target
	 * namespace and locations, then imports, includes and redefines as three separate nested
	 * lists.
	 */
	private static void writeXsdSourceDocument(XmlWriter writer, XsSchema schema, String schemaLocation)
			throws XmlException {
		try {
			writer.writeElement("contents", "http://www.telrator.com/services/system/admin/resource", new String(schema.getXsText(), schema.getXsTextCharset()));
		} catch (UnsupportedEncodingException ex) {
			throw new XmlException(ex);
		}
		writeElementUnlessNull(writer, "charset", "http://www.telrator.com/services/system/admin/resource", schema.getXsTextCharset());
		writeElementUnlessNull(writer, "targetNamespace", "http://www.telrator.com/services/system/admin/resource", schema.getTargetNamespace());
		writeElementUnlessNull(writer, "locationURI", "http://www.telrator.com/services/system/admin/resource", schema.getLocationURL());
		writeElementUnlessNull(writer, "schemaLocation", "http://www.telrator.com/services/system/admin/resource", schemaLocation);

		writeXsdSourceDependencyList(writer, schema, schema.getImports(), "importedDocuments", "importedDocument");
		writeXsdSourceDependencyList(writer, schema, schema.getIncludes(), "includedDocuments", "includedDocument");
		writeXsdSourceDependencyList(writer, schema, schema.getRedefines(), "redefinedDocuments", "redefinedDocument");
	}

	/**
	 * Writes one dependency list. References whose schema did not resolve, or that resolve back to
	 * the host schema itself, are skipped. The container element is opened lazily at the first
	 * kept reference, so a list holding only skipped entries writes nothing.
	 */
	private static void writeXsdSourceDependencyList(XmlWriter writer, XsSchema host, List deps, String containerElementName, String elementName)
	throws XmlException {

		if (deps != null && deps.size() > 0) {
			boolean first = true;
			boolean atLeastOne = false;
			Iterator iter = deps.iterator();
			while (iter.hasNext()) {
				XsReference xsReference = (XsReference)iter.next();
				String importedSchemaLocation = xsReference.getSchemaLocation();
				XsSchema importedSchema = xsReference.getSchema();
				if (importedSchema != null && importedSchema != host) {
					if (first) {
						writer.writeStartElement(containerElementName, "http://www.telrator.com/services/system/admin/resource");
						first = false;
					}
					writer.writeStartElement(elementName, "http://www.telrator.com/services/system/admin/resource");
					writeXsdSourceDocument(writer, importedSchema, importedSchemaLocation);
					writer.writeEndElement(elementName, "http://www.telrator.com/services/system/admin/resource");
					atLeastOne = true;
				}
			}
			if (atLeastOne) writer.writeEndElement(containerElementName, "http://www.telrator.com/services/system/admin/resource");
		}
	}

    /**
     * Reads a model envelope of the kind writeEncodedModel produces. Children are matched by local
     * name within the given namespace; a repeated child overwrites the earlier value, and anything
     * else goes to handleUnexpectedElement. All three values are required, which is checked after
     * the loop, and they are copied unchanged into a new ApiModel.
     */
    public static ApiModel readModel(XmlReader reader, String namespace) throws XmlException {
		String modelString = null;
		String versionString = null;
		String typeString = null;

		for (boolean hasChild = reader.firstChildElement(); hasChild; hasChild = reader.nextSiblingElement()) {

			if (namespace.equals(reader.getNamespaceURI())) {
				if ("proprietaryModel".equals(reader.getName())) {
					modelString = reader.getAllCharacters();
				}
	            else if ("version".equals(reader.getName())) {
					versionString = reader.getAllCharacters();
	            }
	            else if ("type".equals(reader.getName())) {
					typeString = reader.getAllCharacters();
	            }
	            else {
					handleUnexpectedElement(reader);
				}
			} else {
				handleUnexpectedElement(reader);
			}
		}

		testNullObject(modelString, "proprietaryModel", namespace);
		testNullObject(versionString, "version", namespace);
		testNullObject(typeString, "type", namespace);

		ApiModel api = new ApiModel();
		api.setModel(modelString);
		api.setVersion(versionString);
		api.setType(typeString);

		return api;
    }

    /**
     * Reads the definitions of a SQL definition set. Each definition element yields an
     * ApiSqlDefinition, added to the list before its children are read. The order of the children
     * matters: type must come before dataType and value, since both check the type already set.
     * name must precede dataType, and dataType must precede value, because the value is parsed
     * against that type.
     */
    public static List<ApiSqlDefinition> readDefinition(XmlReader reader) throws XmlException{
    	List list = new ArrayList();
    	for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
    		if (!"http://www.telrator.com/services/system/admin/resource".equals(reader.getNamespaceURI())
    				|| !"definition".equals(reader.getName())) {
    			handleUnexpectedElement(reader);
    		}
        	String nameString = null;
        	String valueString = null;
        	String type = null;
        	AttributeList attrList = new AttributeList();

        	ApiSqlDefinition def = new ApiSqlDefinition();
        	list.add(def);

    		for (boolean hasChild = reader.firstChildElement(); hasChild; hasChild = reader.nextSiblingElement()){
	    		if ("http://www.telrator.com/services/system/admin/resource".equals(reader.getNamespaceURI())) {
	    			if ("name".equals(reader.getName())) {
	    				nameString = reader.getAllCharacters();
	    			}
	    			else if ("type".equals(reader.getName())){
	    				type = reader.getAllCharacters();
	    				testNullObject(type, "type", "http://www.telrator.com/services/system/admin/resource");
	    				// The subtype is converted and stored at once, which lets later dataType
	    				// and value children check it; any other subtype string throws a bare
	    				// IllegalArgumentException.
	    				def.setType(ConvertApi.convertSubtypeStringToMetadataSubtype(type));

	    				// only resource references (-3910), simple definitions (-3909) and resource parameters (-3907) are accepted
		    			if (def.getType() == -3910) {
		    			} else if (def.getType() == -3909){
		    			} else if (def.getType() == -3907) {
		    			} else {
		    				throw new IllegalArgumentException();
		    			}
	    			}
	    			else if ("namespace".equals(reader.getName())){
	    				def.setNamespace(reader.getAllCharacters());
	    			}
	    			else if ("dataType".equals(reader.getName())){
	    				// A data type is allowed for -3909 and -3907 definitions and rejected for
	    				// -3910.
	    				if (def.getType() != -3909 && def.getType() != -3907){
	    					throw new IllegalArgumentException();
	    				}
	    				testNullObject(nameString, "name", "http://www.telrator.com/services/system/admin/resource");
	    				DataType datatype = CommonCoder.readDataType(reader);
	    				def.setDatatype(datatype);
	    			}
	    			else if ("value".equals(reader.getName())){
	    				if (def.getType() != -3909){
	    					throw new IllegalArgumentException();
	    				}
	    				testNullObject(def.getDatatype(), "dataType", "http://www.telrator.com/services/system/admin/resource");
	    				// A value element with no characters is read as an empty string. The
	    				// string is converted to a typed Value for the data type and stored as the
	    				// type's fixed value, the slot writeDefinitionSetResource later reads.
	    				valueString = reader.getAllCharacters();
	    				if (valueString == null) valueString = "";
	    				testNullObject(valueString, "value", "http://www.telrator.com/services/system/admin/resource");
	    				/* on top of having a valueString we need the data coded */
	    				DataType datatype = def.getDatatype();
	    				Value v = ValueFactory.createValue(datatype, valueString);
	    				datatype.setFixedValue(v);
	    			}
	    			else if ("annotation".equals(reader.getName())) {
	    				def.setAnnotation(reader.getAllCharacters());
	    			}
	    			else if ("attributes".equals(reader.getName())){
	    				attrList = ApiAttributeCoder.readAttributeList(reader);
	    			} else {
		    			handleUnexpectedElement(reader);
	    			}
	    		} else {
	    			handleUnexpectedElement(reader);
	    		}
	        }

			// After the children are read, type and name are always required. A -3909 definition
			// also needs a value and a -3907 definition a data type, while -3910 needs neither.
			testNullObject(type, "type", "http://www.telrator.com/services/system/admin/resource");
			testNullObject(nameString, "name", "http://www.telrator.com/services/system/admin/resource");

			if (def.getType() == -3909){
				testNullObject(valueString, "value", "http://www.telrator.com/services/system/admin/resource");
			} else if (def.getType() == -3910){
				//nothing to do here
			} else if (def.getType() == -3907){
				testNullObject(def.getDatatype(), "dataType", "http://www.telrator.com/services/system/admin/resource");
			}

			def.setName(nameString);
    	}
    	return list;
    }

	/**
	 * Writes each connector in collection order through writeConnector. A connector of an
	 * unsupported type throws from inside the loop.
	 */
	public static void writeConnectors  (XmlWriter writer, int detailCode, Collection<Connector> connectors) throws XmlException {
		writer.writeStartElement("connectors", "http://www.telrator.com/services/system/admin/resource");
		for (Connector connector : connectors)
		{
			writeConnector(writer, detailCode, connector);
		}
		writer.writeEndElement("connectors", "http://www.telrator.com/services/system/admin/resource");

	}

    //////////////////////////////////////////
    // Writers

    public static void writeJmsConnector(XmlWriter writer, Connector connector) throws XmlException {

        // User names, URLs, factories and pool settings are written, but neither password field
        // is. The pool sizes and the timeout are ints converted with Integer.toString, so those
        // three elements are always present; for example, a pool size of 0 is written as maxPool
        // 0.
        writeElementUnlessNull(writer, "jmsClientID", "http://www.telrator.com/services/system/admin/resource", connector.getJMSClientid());
        writeElementUnlessNull(writer, "jmsConnectionUrl", "http://www.telrator.com/services/system/admin/resource", connector.getJMSConnectionUrl());
        // Properties are copied into an AttributeList and written as a nested attribute list, only
        // when the connector has any.
        if (connector.getJMSProperties() != null)
            ApiAttributeCoder.writeAttributeList(writer, "jmsProperties", "http://www.telrator.com/services/system/admin/resource",
                new AttributeList(connector.getJMSProperties()));  //$NON-NLS-1$
        writeElementUnlessNull(writer, "jmsUser", "http://www.telrator.com/services/system/admin/resource", connector.getJMSUser());
        writeElementUnlessNull(writer, "jndiContextFactory", "http://www.telrator.com/services/system/admin/resource", connector.getJndiContextFactory());
        if (connector.getJndiProperties() != null)
            ApiAttributeCoder.writeAttributeList(writer, "jndiProperties", "http://www.telrator.com/services/system/admin/resource",
                new AttributeList(connector.getJndiProperties()));  //$NON-NLS-1$
        writeElementUnlessNull(writer, "jndiProviderUrl", "http://www.telrator.com/services/system/admin/resource", connector.getJndiProviderUrl());
        writeElementUnlessNull(writer, "jndiUser", "http://www.telrator.com/services/system/admin/resource", connector.getJndiUser());
        writeElementUnlessNull(writer, "maxPool", "http://www.telrator.com/services/system/admin/resource", Integer.toString(connector.getMaxpool()));
        writeElementUnlessNull(writer, "minPool", "http://www.telrator.com/services/system/admin/resource", Integer.toString(connector.getMinpool()));
        writeElementUnlessNull(writer, "poolTimeout", "http://www.telrator.com/services/system/admin/resource", Integer.toString(connector.getPoolTimeout()));
        writeElementUnlessNull(writer, "queueConnectionFactory", "http://www.telrator.com/services/system/admin/resource", connector.getQueueConnectionFactory());
        writeElementUnlessNull(writer, "topicConnectionFactory", "http://www.telrator.com/services/system/admin/resource", connector.getTopicConnectionFactory());
        writeElementUnlessNull(writer, "useJNDI", "http://www.telrator.com/services/system/admin/resource", Boolean.toString(connector.useJNDI()));

    }

    /**
     * Only the JMS connector type is supported. Any other type, including null, throws
     * IllegalArgumentException before anything is written for that connector. The annotation is
     * written only at detail 2, as an empty element when null, while the filtered attributes block
     * is written at every detail code.
     */
    public static void writeConnector(XmlWriter writer, int detailCode, Connector connector) throws XmlException {

        String resourceXsdType = null;
        final String type = connector.getConnectorType();

        if ("JMS".equals(type)) {
            resourceXsdType = writer.getPrefixedName("jmsConnector", "http://www.telrator.com/services/system/admin/resource");
            writer.writeAttribute("type", "http://www.w3.org/2001/XMLSchema-instance", resourceXsdType);
        }
        else {
            throw new IllegalArgumentException("Uknown connector type: " + type); //$NON-NLS-1$
        }

        writer.writeStartElement("connector", "http://www.telrator.com/services/system/admin/resource");
        writer.writeElement("name", "http://www.telrator.com/services/system/admin/resource", connector.getName()); //$NON-NLS-1$
        if (detailCode == 2) {
            writer.writeElement("annotation", "http://www.telrator.com/services/system/admin/resource", (connector.getAnnotation() == null) ? "" : connector.getAnnotation()); //$NON-NLS-1$   //$NON-NLS-2$
        }
        writer.writeElement("connectorType", "http://www.telrator.com/services/system/admin/resource", connector.getConnectorType()); //$NON-NLS-1$
        writeElementUnlessNull(writer, "groupName", "http://www.telrator.com/services/system/admin/resource", connector.getGroupname());

        if ("JMS".equals(connector.getConnectorType())) {
            writeJmsConnector(writer, connector);
        }

        writeAttributes(writer, connector, CONNECTOR_ATTRS_TO_HIDE);
        writer.writeEndElement("connector", "http://www.telrator.com/services/system/admin/resource");
    }

    /**
     * Converts Ca binding properties into the plain map form that the port update APIs take. null
     * yields null. The JMS binding type, recognised by its schema type name, is the only one
     * supported; any other throws IllegalStateException.
     */
    public static Map convertCaBindingProperty(CaPortBindingProperties ca) {
        if (ca == null) {
            return null;
        }
        if (ca.getXsTypeName().equals("jmsPortBindingProperties")) {
            return convertCaJmsBindingProperty((CaJmsPortBindingProperties)ca);
        }
        else {
            throw new IllegalStateException();
        }
    }

    /**
     * Builds the map with the same keys that readJmsBindingProperty uses, so XML input and Ca
     * objects reach the update API in the same shape. Only non-null properties become entries, and
     * operations appears only for a non-empty list, with one map per operation. operationName is
     * always put, even when null, while the other operation fields are put only when present.
     */
    public static Map convertCaJmsBindingProperty(CaJmsPortBindingProperties ca) {
        Map<Object,Object> map = new HashMap<>();

        if (ca.getBindingPropertyDestinationType() != null) {
            map.put("bindingPropertyDestinationType", ca.getBindingPropertyDestinationType()); //$NON-NLS-1$
        }
        if (ca.getBindingPropertyReplyAddress() != null) {
            map.put("bindingPropertyReplyAddress", ca.getBindingPropertyReplyAddress()); //$NON-NLS-1$
        }
        if (ca.getBindingPropertyTargetAddress() != null) {
            map.put("bindingPropertyTargetAddress", ca.getBindingPropertyTargetAddress()); //$NON-NLS-1$
        }
        if (ca.getBindingPropertyFaultAddress() != null) {
            map.put("bindingPropertyFaultAddress", ca.getBindingPropertyFaultAddress()); //$NON-NLS-1$
        }
        if (ca.getBindingPropertyMessageType() != null) {
            map.put("bindingPropertyMessageType", ca.getBindingPropertyMessageType()); //$NON-NLS-1$
        }
        if (ca.getBindingPropertyAckMode() != null) {
            map.put("bindingPropertyAckMode", ca.getBindingPropertyAckMode()); //$NON-NLS-1$
        }
        if (ca.getBindingPropertyPriority() != null) {
            map.put("bindingPropertyPriority", ca.getBindingPropertyPriority()); //$NON-NLS-1$
        }
        if (ca.getBindingPropertyExpiry() != null) {
            map.put("bindingPropertyExpiry", ca.getBindingPropertyExpiry()); //$NON-NLS-1$
        }
        if (ca.getBindingPropertyDelieveryMode() != null) {
            map.put("bindingPropertyDelieveryMode", ca.getBindingPropertyDelieveryMode()); //$NON-NLS-1$
        }

        if (ca.getOperations() != null && !ca.getOperations().isEmpty()) {
            List list = new ArrayList();
            map.put("operations", list); //$NON-NLS-1$

            List<CaPortOperationProperty> portList = ca.getOperations();
            for (CaPortOperationProperty prop : portList) {
                Map mapop = new HashMap();
                list.add(mapop);

                mapop.put("operationName", prop.getOperationName()); //$NON-NLS-1$
                if (prop.getOperationAckMode() != null) {
                    mapop.put("operationAckMode", prop.getOperationAckMode()); //$NON-NLS-1$
                }
                if (prop.getOperationDelieveryMode() != null) {
                    mapop.put("operationDelieveryMode", prop.getOperationDelieveryMode());
                }
                if (prop.getOperationExpiry() != null) {
                    mapop.put("operationExpiry", prop.getOperationExpiry()); //$NON-NLS-1$
                }
                if (prop.getOperationMessageType() != null) {
                    mapop.put("operationMessageType", prop.getOperationMessageType()); //$NON-NLS-1$
                }
                if (prop.getOperationPriority() != null) {
                    mapop.put("operationPriority", prop.getOperationPriority());
                }
                if (prop.getOperationStyle() != null) {
                    mapop.put("operationStyle", prop.getOperationStyle()); //$NON-NLS-1$
                }
                if (prop.getOperationSoapAction() != null) {
                    mapop.put("operationSoapAction", prop.getOperationSoapAction()); //$NON-NLS-1$
                }
                if (prop.getOperationTimeout() != null) {
                    mapop.put("operationTimeout", prop.getOperationTimeout()); //$NON-NLS-1$
                }
            }
        }

        return map;
    }

    //////////////////////////////////////////
    // Readers

    public static Map readBindingProperty(XmlReader reader) throws XmlException {
        // The xsi:type value is matched by the suffix after a colon, so any prefix works, but an
        // unprefixed type name does not match. The JMS binding type is the only one accepted.
        String type = reader.getAttributeValue("type", "http://www.w3.org/2001/XMLSchema-instance");
        if (type.endsWith(":" + CaJmsPortBindingProperties.XS_TYPE.getLocalPart())) {
            return readJmsBindingProperty(reader);
        }
        else {
            handleUnexpectedElement(reader);
            throw new IllegalStateException();
        }
    }

    /**
     * Reads JMS binding properties into a map keyed by element name. String values are stored as
     * read; priority and delivery mode become integers and expiry a long, and each of these three
     * is skipped when getAllCharacters returns null. Each operations element adds one map to a
     * list created on first use, and all portOperationProperty children of that element fill the
     * same map.
     */
    public static Map readJmsBindingProperty(XmlReader reader) throws XmlException {
        String name;

        Map bindingProperty = new HashMap();
        List list = null;

        for (boolean next2 = reader.firstChildElement(); next2; next2 = reader.nextSiblingElement()) {
            if ("http://www.telrator.com/services/system/admin/resource".equals(reader.getNamespaceURI())) {
                name = reader.getName();
                if ("bindingPropertyDestinationType".equals(name)) {
                    bindingProperty.put(name, reader.getAllCharacters());
                }
                else if ("bindingPropertyReplyAddress".equals(name)) {
                    bindingProperty.put(name, reader.getAllCharacters());
                }
                else if ("bindingPropertyTargetAddress".equals(name)) {
                    bindingProperty.put(name, reader.getAllCharacters());
                }
                else if ("bindingPropertyFaultAddress".equals(name)) {
                    bindingProperty.put(name, reader.getAllCharacters());
                }
                else if ("bindingPropertyMessageType".equals(name)) {
                    bindingProperty.put(name, reader.getAllCharacters());
                }
                else if ("bindingPropertyAckMode".equals(name)) {
                    bindingProperty.put(name, reader.getAllCharacters());
                }
                else if ("bindingPropertyPriority".equals(name)) {
                    final String temp = reader.getAllCharacters();
                    if (temp != null) {
                        bindingProperty.put(name, ConvertApi.convertIntegerStringToInteger(temp));
                    }
                }
                else if ("bindingPropertyExpiry".equals(name)) {
                    final String temp = reader.getAllCharacters();
                    if (temp != null) {
                        bindingProperty.put(name, ConvertApi.convertLongStringToLong(temp));
                    }
                }
                else if ("bindingPropertyDelieveryMode".equals(name)) {
                    final String temp = reader.getAllCharacters();
                    if (temp != null) {
                        bindingProperty.put(name, ConvertApi.convertIntegerStringToInteger(temp));
                    }

                }
                else if ("operations".equals(name)) {
                    if (list == null) {
                        list = new ArrayList();
                        bindingProperty.put(name, list);
                    }
                    Map map = new HashMap();
                    list.add(map);

                    for (boolean next3 = reader.firstChildElement(); next3; next3 = reader.nextSiblingElement()) {
                        if ("http://www.telrator.com/services/system/admin/resource".equals(reader.getNamespaceURI())) {
                            name = reader.getName();
                            if ("portOperationProperty".equals(name)) {
                                for (boolean next4 = reader.firstChildElement(); next4; next4 = reader.nextSiblingElement()) {
                                    if ("http://www.telrator.com/services/system/admin/resource".equals(reader.getNamespaceURI())) {
                                        name = reader.getName();
                                        if ("operationName".equals(name)) {
                                            map.put(name, reader.getAllCharacters());
                                        }
                                        else if ("operationAckMode".equals(name)) {
                                            map.put(name, reader.getAllCharacters());
                                        }
                                        else if ("operationDelieveryMode".equals(name)) {
                                            map.put(name, ConvertApi.convertIntegerStringToInteger(reader.getAllCharacters()));
                                        }
                                        else if ("operationExpiry".equals(name)) {
                                            map.put(name, ConvertApi.convertLongStringToLong(reader.getAllCharacters()));
                                        }
                                        else if ("operationMessageType".equals(name)) {
                                            map.put(name, reader.getAllCharacters());
                                        }
                                        else if ("operationPriority".equals(name)) {
                                            map.put(name, ConvertApi.convertIntegerStringToInteger(reader.getAllCharacters()));
                                        }
                                        else if ("operationStyle".equals(name)) {
                                            map.put(name, reader.getAllCharacters());
                                        }
                                        else if ("operationSoapAction".equals(name)) {
                                            map.put(name, reader.getAllCharacters());
                                        }
                                        else if ("operationTimeout".equals(name)) {
                                            map.put(name, ConvertApi.convertLongStringToLong(reader.getAllCharacters()));
                                        }
                                        else {
                                            handleUnexpectedElement(reader);
                                        }
                                    }
                                    else {
                                        handleUnexpectedElement(reader);
                                    }
                                }
                            }
                            else {
                                handleUnexpectedElement(reader);
                            }
                        }
                        else {
                            handleUnexpectedElement(reader);
                        }
                    }
                }
                else {
                    handleUnexpectedElement(reader);
                }
            }
            else {
                handleUnexpectedElement(reader);
            }
        }
        return bindingProperty;
    }

    /**
     * Uses the same suffix match as readBindingProperty; only the JMS connector type can be read.
     */
    public static ApiConnector readConnector(XmlReader reader) throws XmlException {

        String type = reader.getAttributeValue("type", "http://www.w3.org/2001/XMLSchema-instance");
        if (type.endsWith(":" + CaJmsConnector.XS_TYPE.getLocalPart())) {  //$NON-NLS-1$
            return readJmsConnector(reader);
        }
        else {
            handleUnexpectedElement(reader);
            throw new IllegalStateException();
        }
    }

    /**
     * Reads a JMS connector. Each child in the resource namespace is matched by name, a repeated
     * child overwrites the earlier value, and unknown children go to handleUnexpectedElement. name
     * is always required. Absent pool sizes and timeout become 0, so a connector without a maxPool
     * element reads back with maxpool 0.
     */
    public static ApiJmsConnector readJmsConnector(XmlReader reader) throws XmlException {

        String nameString = null;
        String annotationString = null;
        String connectorType = null;
        String groupName = null;
        boolean useJndi = false;
        String jmsConnectionUrl = null;
        String jmsUser = null;
        String jmsPassword = null;
        String jmsClientid = null;
        AttributeList jmsProperties = null;
        String queueConnectionFactory = null;
        String topicConnectionFactory = null;
        String jndiContextFactory = null;
        String jndiProviderUrl = null;
        String jndiUser = null;
        String jndiPassword = null;
        AttributeList jndiProperties = null;
        Integer minpool = null;
        Integer maxpool = null;
        Integer pooltimeout = null;
        AttributeList attrList = null;

        for (boolean next2 = reader.firstChildElement(); next2; next2 = reader.nextSiblingElement()) {
            if ("http://www.telrator.com/services/system/admin/resource".equals(reader.getNamespaceURI())) {
                if ("name".equals(reader.getName())) {  //$NON-NLS-1$
                    nameString = reader.getAllCharacters();
                }
                else if ("annotation".equals(reader.getName())) {  //$NON-NLS-1$
                    annotationString = reader.getAllCharacters();
                }
                else if ("groupName".equals(reader.getName())) {  //$NON-NLS-1$
                    groupName = reader.getAllCharacters();
                }
                else if ("connectorType".equals(reader.getName())) {  //$NON-NLS-1$
                    connectorType = reader.getAllCharacters();
                }
                else if ("jmsClientID".equals(reader.getName())) {  //$NON-NLS-1$
                    jmsClientid = reader.getAllCharacters();
                }
                else if ("jmsConnectionUrl".equals(reader.getName())) {  //$NON-NLS-1$
                    jmsConnectionUrl = reader.getAllCharacters();
                }
                else if ("jmsPassword".equals(reader.getName())) {  //$NON-NLS-1$
                    jmsPassword = reader.getAllCharacters();
                }
                else if ("jmsProperties".equals(reader.getName())) {  //$NON-NLS-1$
                    jmsProperties = ApiAttributeCoder.readAttributeList(reader);
                }
                else if ("jmsUser".equals(reader.getName())) {  //$NON-NLS-1$
                    jmsUser = reader.getAllCharacters();
                }
                else if ("jndiContextFactory".equals(reader.getName())) {  //$NON-NLS-1$
                    jndiContextFactory = reader.getAllCharacters();
                }
                else if ("jndiPassword".equals(reader.getName())) {  //$NON-NLS-1$
                    jndiPassword = reader.getAllCharacters();
                }
                else if ("jndiProperties".equals(reader.getName())) {  //$NON-NLS-1$
                    jndiProperties = ApiAttributeCoder.readAttributeList(reader);
                }
                else if ("jndiProviderUrl".equals(reader.getName())) {  //$NON-NLS-1$
                    jndiProviderUrl = reader.getAllCharacters();
                }
                else if ("jndiUser".equals(reader.getName())) {  //$NON-NLS-1$
                    jndiUser = reader.getAllCharacters();
                }
                else if ("maxPool".equals(reader.getName())) {  //$NON-NLS-1$
                    String s = reader.getAllCharacters();
                    maxpool = ConvertApi.convertIntegerStringToInteger(s);
                }
                else if ("minPool".equals(reader.getName())) {  //$NON-NLS-1$
                    String s = reader.getAllCharacters();
                    minpool = ConvertApi.convertIntegerStringToInteger(s);
                }
                else if ("poolTimeout".equals(reader.getName())) {  //$NON-NLS-1$
                    String s = reader.getAllCharacters();
                    pooltimeout = ConvertApi.convertIntegerStringToInteger(s);
                }
                else if ("queueConnectionFactory".equals(reader.getName())) {  //$NON-NLS-1$
                    queueConnectionFactory = reader.getAllCharacters();
                }
                else if ("topicConnectionFactory".equals(reader.getName())) {  //$NON-NLS-1$
                    topicConnectionFactory = reader.getAllCharacters();
                }
                else if ("useJNDI".equals(reader.getName())) {  //$NON-NLS-1$
                    String s = reader.getAllCharacters();
                    useJndi = ConvertApi.convertBooleanStringToBoolean(s);
                }
                else if ("attributes".equals(reader.getName())) {  //$NON-NLS-1$
                    attrList = ApiAttributeCoder.readAttributeList(reader);
                }
                else {
                    handleUnexpectedElement(reader);
                }
            }
            else {
                handleUnexpectedElement(reader);
            }
        }

        // Validate parameters

        testNullObject(nameString, "name", "http://www.telrator.com/services/system/admin/resource"); //$NON-NLS-1$
        // The JNDI requirements are checked only after the whole element is read, so useJNDI may
        // appear before or after the settings it makes mandatory.
        if (useJndi) {
            testNullObject(queueConnectionFactory, "queueConnectionFactory", "http://www.telrator.com/services/system/admin/resource"); //$NON-NLS-1$
            testNullObject(jndiContextFactory, "jndiContextFactory", "http://www.telrator.com/services/system/admin/resource"); //$NON-NLS-1$
            testNullObject(jndiProviderUrl, "jndiProviderUrl", "http://www.telrator.com/services/system/admin/resource"); //$NON-NLS-1$
        }

        ApiJmsConnector jms = new ApiJmsConnector();

        jms.setName(nameString);
        jms.setAnnotation(annotationString);
        jms.setAttributes(attrList);
        jms.setGroupName(groupName);

        jms.setConnectorType(connectorType);
        jms.setUseJndi(useJndi);
        jms.setJmsConnectionUrl(jmsConnectionUrl);
        jms.setJmsUser(jmsUser);
        jms.setJmsPassword(jmsPassword);
        jms.setJmsClientid(jmsClientid);
        jms.setJmsProperties(jmsProperties);
        jms.setQueueConnectionFactory(queueConnectionFactory);
        jms.setTopicConnectionFactory(topicConnectionFactory);
        jms.setJndiContextFactory(jndiContextFactory);
        jms.setJndiProviderUrl(jndiProviderUrl);
        jms.setJndiUser(jndiUser);
        jms.setJndiPassword(jndiPassword);
        jms.setJndiProperties(jndiProperties);
        jms.setMinpool((minpool == null) ? 0 : minpool);
        jms.setMaxpool((maxpool == null) ? 0 : maxpool);
        jms.setPooltimeout((pooltimeout == null) ? 0 : pooltimeout);
        
        return jms;
    }

    /**
     * Turns a CaDataType into a server DataType. A SQL type wins over an XML type when both are
     * set, and an object with neither throws IllegalArgumentException. In both branches an
     * embedded proprietary model, when present, is decoded directly and the other fields are
     * ignored. Decoding failures are wrapped in ApiException with code 9901211.
     */
    public static DataType convertCaDataType(CaDataType in) {
        if (in.getSqlType() != null) {
            CaDataType.SqlType sql = in.getSqlType();
            if (sql.getProprietaryModel() != null) {
                try {
                    // The SQL model bytes hold XML text decoded as UTF-8. A stream reader over
                    // that text is moved to the first child element before XmlDataTypeCoder.decode
                    // reads it.
                    String modelString = new String(sql.getProprietaryModel(), "UTF-8"); //$NON-NLS-1$
                    XmlReader tempReader = new StreamReader(null, null, new StringReader(modelString));
                    tempReader.firstChildElement();
                    return XmlDataTypeCoder.decode(tempReader);
                }
                catch (Exception e) {
                    throw new ApiException(e, "ServerError", 9901211);
                }
            }
            // Without a model, the type is parsed from its definition text. The native type
            // becomes the extended name. Setting trailing spaces casts to PrimitiveDataType, so
            // the parsed type must be primitive whenever that field is set. The reference set and
            // type are applied only when both are present.
            DataType data = ParserImpl.parseDataType(sql.getDefinition(), null);
            if (sql.getNativeType() != null) {
                data.setExtendedName(sql.getNativeType());
            }
            data.setName(sql.getName());
            if (sql.getTrailingSpaces() != null) {
                ((PrimitiveDataType)data).setTrailingSpaces(sql.getTrailingSpaces());
            }
            if (sql.getReferencePath() != null && sql.getReferenceTypeName() != null) {
                data.setReferenceDefinitionSet(sql.getReferencePath());
                data.setReferenceType(sql.getReferenceTypeName());
            }
            return data;
        }
        else if (in.getXmlType() != null) {
            CaDataType.XmlType xml = in.getXmlType();
            if (xml.getProprietaryModel() != null) {
                try {
                    byte [] array =  xml.getProprietaryModel();
                    return CommonCoder.uncompressDataType(array);
                }
                catch (Exception e) {
                    throw new ApiException(e, "ServerError", 9901211);
                }
            }
            // An XML type needs a non-empty name; otherwise an ApiException with code 9901203
            // names the missing name element. The reference path may be set without a reference
            // type, unlike in the SQL branch.
            if (xml.getName() == null || xml.getName().length() == 0) {
                throw new ApiException("IllegalArgument", 9901203,
                    new Object[] {new QName("http://www.telrator.com/services/system/admin/resource", "name")});  //$NON-NLS-1$
            }
            DataType datatype = DataTypeFactory.createXmlType(xml.getName(), null, xml.getSchema());
            datatype.setNamespace(xml.getNamespace());
            if (xml.getReferencePath() != null) {
                datatype.setReferenceDefinitionSet(xml.getReferencePath());
            }
            return datatype;
        }
        else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Converts Ca attributes into an AttributeList; null yields null. The type string maps to an
     * integer code that decides how the value is decoded. Array codes parse each string of
     * getValueArray: 26 int, 27 long, 29 String, 23 Date, 24 double, 25 float, 21 boolean, 28
     * short. Codes 31, 32 and 33 build a list, a map or a set recursively, and any other code
     * decodes the scalar from getValue.
     */
    @SuppressWarnings("unchecked")
    public static AttributeList convertCaAttributes(List<CaAttribute> ca) {

        if (ca == null)
            return null;

        AttributeList out = new AttributeList();

        for (CaAttribute e : ca) {

            int apiType = ConvertApi.convertAttributeTypeStringToInt( e.getType().getXmlString() );

            Object v = null;

            switch (apiType) {
                case 26: {
                    List<String> valueArray = e.getValueArray();
                    // A missing value array leaves the value null, and the attribute is still
                    // added with its type. A string that does not parse, for example "x" in an int
                    // array, throws NumberFormatException out of this method.
                    if (valueArray == null)
                        break;
                    int ai[] = new int[valueArray.size()];
                    int i = 0;
                    for (String s : valueArray) {
                        // Example: the strings "1" and "20" produce int[]{1, 20}, in list order.
                        ai[i++] = Integer.parseInt(s);
                    }
                    v = ai;
                    break;
                }
                case 27: {
                    List<String> valueArray = e.getValueArray();
                    if (valueArray == null)
                        break;
                    long al[] = new long[valueArray.size()];
                    int i = 0;
                    for (String s : valueArray) {
                        al[i++] = Long.parseLong(s);
                    }
                    v = al;
                    break;
                }
                case 29: {
                    List<String> valueArray = e.getValueArray();
                    if (valueArray == null)
                        break;
                    String as[] = new String[valueArray.size()];
                    valueArray.toArray(as);
                    v = as;
                    break;
                }
                case 23: {
                    List<String> valueArray = e.getValueArray();
                    if (valueArray == null)
                        break;
                    Object ad[] = new Date[valueArray.size()];
                    int i = 0;
                    for (String s : valueArray) {
                        // Date elements are decoded one by one with decodeValueFromString using
                        // code 3. The array is declared as Object[] but created as a Date[].
                        ad[i++] = ApiAttributeCoder.decodeValueFromString("attribute", s, 3);
                    }
                    v = ad;
                    break;
                }
                case 24: {
                    List<String> valueArray = e.getValueArray();
                    if (valueArray == null)
                        break;
                    double ad[] = new double[valueArray.size()];
                    int i = 0;
                    for (String s : valueArray) {
                        ad[i++] = Double.parseDouble(s);
                    }
                    v = ad;
                    break;
                }
                case 25: {
                    List<String> valueArray = e.getValueArray();
                    if (valueArray == null)
                        break;
                    float af[] = new float[valueArray.size()];
                    int i = 0;
                    for (String s : valueArray) {
                        af[i++] = Float.parseFloat(s);
                    }
                    v = af;
                    break;
                }
                case 21: {
                    List<String> valueArray = e.getValueArray();
                    if (valueArray == null)
                        break;
                    boolean ab[] = new boolean[valueArray.size()];
                    int i = 0;
                    for (String s : valueArray) {
                        ab[i++] = ConvertApi.convertBooleanStringToBoolean(s);
                    }
                    v = ab;
                    break;
                }
                case 28: {
                    List<String> valueArray = e.getValueArray();
                    if (valueArray == null)
                        break;
                    short as[] = new short[valueArray.size()];
                    int i = 0;
                    for (String s : valueArray) {
                        as[i++] = Short.parseShort(s);
                    }
                    v = as;
                    break;
                }
                case 31:
                    if(e.getValueList() != null)
                        v = convertCaAttributeTypeValueList(e.getValueList());
                    break;
                case 32:
                	if(e.getValueMap() != null)
                		v = convertCaAttributeTypeValueMap(e.getValueMap());
                	break;
                case 33:
                	if(e.getValueList() != null)
                		v = new HashSet<Object>(convertCaAttributeTypeValueList(e.getValueList()));
                	break;
                default :
                    v = ApiAttributeCoder.decodeValueFromString("attribute", e.getValue(), apiType);
                    break;
            }
            
            // Reverses the flattening done in writeAttributes: each "name,typeString" entry is
            // split at its last comma and rebuilt as a NameTypePair, so a name such as "a,b"
            // survives. The list becomes a set, so duplicate entries collapse.
            if(apiType == 31 
            		&& "userDeletedSet".equals(e.getName())){
            	//Replaces the attribute list with a set NameTypePairs with valid type values.
            	Set<NameTypePair> userDeletedVersions = new HashSet<NameTypePair>();
            	List<String> userDeleted = (List<String>)v;
            	for(String userDel : userDeleted){
            		int index = userDel.lastIndexOf(',');
            		NameTypePair ntp = new NameTypePair(userDel.substring(0, index), ConvertApi.convertTypeStringToMetadataType(userDel.substring(index + 1)));
            		userDeletedVersions.add(ntp);
            	}
            	v = userDeletedVersions;
            }
            
            out.add(e.getName(), apiType, v);
        }

        return out;
    }

    
    /**
     * Converts both the keys and the values of a streaming attribute map through
     * convertCaAttributeTypeValue. The results go into a HashMap, so two keys that convert to
     * equal objects collapse into one entry.
     */
    @SuppressWarnings("unchecked")
	private static Map convertCaAttributeTypeValueMap(CaStreamingAttributeMap valueMap) {
    	Map map = new HashMap();
    	Iterator<Entry<CaAttributeTypeValue, CaAttributeTypeValue>> iterator = valueMap.entrySet().iterator();
    	Entry<CaAttributeTypeValue, CaAttributeTypeValue> entry;
    	while(iterator.hasNext()){
    		entry = iterator.next();
    		map.put(convertCaAttributeTypeValue(entry.getKey()), convertCaAttributeTypeValue(entry.getValue()));
    	}
		return map;
	}

    /**
     * Converts each element in list order, recursing for nested values.
     */
    @SuppressWarnings("unchecked")
    public static List convertCaAttributeTypeValueList(List<CaAttributeTypeValue> ca){
        List out = new ArrayList();

        for (CaAttributeTypeValue e : ca)
            out.add(convertCaAttributeTypeValue(e));
        return out;
    }

    /**
     * Converts one nested attribute value with the same type codes as convertCaAttributes, but
     * returns null directly for a missing value array. Lists, maps and sets recurse through the
     * list and map converters, so nesting can go to any depth. Code 33 yields a HashSet, which
     * drops duplicates.
     */
    public static Object convertCaAttributeTypeValue(CaAttributeTypeValue e) {
    	  int apiType = ConvertApi.convertAttributeTypeStringToInt( e.getType().getXmlString() );

          switch (apiType) {
              case 26: {
                  List<String> valueArray = e.getValueArray();
                  if (valueArray == null)
                      return null;
                  int ai[] = new int[valueArray.size()];
                  int i = 0;
                  for (String s : valueArray) {
                      ai[i++] = Integer.parseInt(s);
                  }
                  return ai;
              }
              case 27: {
                  List<String> valueArray = e.getValueArray();
                  if (valueArray == null)
                      return null;
                  long al[] = new long[valueArray.size()];
                  int i = 0;
                  for (String s : valueArray) {
                      al[i++] = Long.parseLong(s);
                  }
                  return al;
              }
              case 29: {
                  List<String> valueArray = e.getValueArray();
                  if (valueArray == null)
                      return null;
                  String as[] = new String[valueArray.size()];
                  return valueArray.toArray(as);
              }
              case 23: {
                  List<String> valueArray = e.getValueArray();
                  if (valueArray == null)
                      return null;
                  Object ad[] = new Date[valueArray.size()];
                  int i = 0;
                  for (String s : valueArray) {
                      ad[i++] = ApiAttributeCoder.decodeValueFromString("attribute", s, 3);
                  }
                  return ad;
              }
              case 24: {
                  List<String> valueArray = e.getValueArray();
                  if (valueArray == null)
                      return null;
                  double ad[] = new double[valueArray.size()];
                  int i = 0;
                  for (String s : valueArray) {
                      ad[i++] = Double.parseDouble(s);
                  }
                  return ad;
              }
              case 25: {
                  List<String> valueArray = e.getValueArray();
                  if (valueArray == null)
                      return null;
                  float af[] = new float[valueArray.size()];
                  int i = 0;
                  for (String s : valueArray) {
                      af[i++] = Float.parseFloat(s);
                  }
                  return af;
              }
              case 21: {
                  List<String> valueArray = e.getValueArray();
                  if (valueArray == null)
                      return null;
                  boolean ab[] = new boolean[valueArray.size()];
                  int i = 0;
                  for (String s : valueArray) {
                      ab[i++] = ConvertApi.convertBooleanStringToBoolean(s);
                  }
                  return ab;
              }
              case 28: {
                  List<String> valueArray = e.getValueArray();
                  if (valueArray == null)
                      return null;
                  short as[] = new short[valueArray.size()];
                  int i = 0;
                  for (String s : valueArray) {
                      as[i++] = Short.parseShort(s);
                  }
                  return as;
              }
              case 31:
                  return convertCaAttributeTypeValueList(e.getValueList());
              case 32:
              	return convertCaAttributeTypeValueMap(e.getValueMap());
              case 33:
            	return new HashSet(convertCaAttributeTypeValueList(e.getValueList()));
              default:
            	  return  ApiAttributeCoder.decodeValueFromString("attribute", e.getValue(), apiType);
          }
    }

    /**
     * Converts Ca parameters, keeping their order; null yields null. Direction, name, data type
     * and nullability are each required, checked with testNullObject before conversion, and the
     * data type goes through convertCaDataType.
     */
    public static List<ApiParameter> convertCaParameters(List<CaParameter> inputs) {
        if (inputs == null)
            return null;

        List<ApiParameter> outputs = new ArrayList<ApiParameter>(inputs.size());

        for (CaParameter in : inputs) {
            ApiParameter p = new ApiParameter();
            outputs.add(p);

            testNullObject(in.getDirection(), "direction", "http://www.telrator.com/services/system/admin/resource");
            testNullObject(in.getName(), "name", "http://www.telrator.com/services/system/admin/resource");
            testNullObject(in.getDataType(), "dataType", "http://www.telrator.com/services/system/admin/resource");
            testNullObject(in.getIsNullable(), "isNullable", "http://www.telrator.com/services/system/admin/resource");

            p.setDatatype( convertCaDataType(in.getDataType()) );
            p.setName(in.getName());
            p.setNullable( ConvertApi.convertNullableToByte(in.getIsNullable().getXmlString()) );
            p.setDirection( ConvertApi.convertParameterDirectionToInt(in.getDirection().getXmlString()) );
            p.setAttributes(convertCaAttributes(in.getAttributes()));
            p.setAnnotation(in.getAnnotation());
        }

        return outputs;
    }

    /**
     * Reads a list of parameter elements. Inside each one, name must come before dataType, because
     * reading a data type checks that a name has been seen. direction, name, dataType and
     * isNullable are all required once the children are read. attributes defaults to an empty list
     * rather than null.
     */
    public static List<ApiParameter> readParameters(XmlReader r) throws XmlException {
        List<ApiParameter> list = new ArrayList<ApiParameter>();

        for (boolean matched = r.firstChildElement(); matched; matched = r.nextSiblingElement()) {

            if (!"http://www.telrator.com/services/system/admin/resource".equals(r.getNamespaceURI()) || !"parameter".equals(r.getName()))
                handleUnexpectedElement(r);

            String nameString = null, direction = null, isNullable = null;
            DataType datatype = null;
            String annotation = null;
            AttributeList attrList = new AttributeList();

            for (boolean matched2 = r.firstChildElement(); matched2; matched2 = r.nextSiblingElement()) {

                if ("http://www.telrator.com/services/system/admin/resource".equals(r.getNamespaceURI())) {
                    if ("name".equals(r.getName()))
                        nameString = r.getAllCharacters();
                    else if ("isNullable".equals(r.getName()))
                        isNullable = r.getAllCharacters();
                    else if ("dataType".equals(r.getName())){
                        testNullObject(nameString, "name", "http://www.telrator.com/services/system/admin/resource");
                        datatype = CommonCoder.readDataType(r);
                    }
                    else if ("attributes".equals(r.getName()))
                        attrList = ApiAttributeCoder.readAttributeList(r);
                    else if ("direction".equals(r.getName()))
                        direction = r.getAllCharacters();
                    else if ("annotation".equals(r.getName()))
                        annotation = r.getAllCharacters();
                    else
                        handleUnexpectedElement(r);
                }
                else
                    handleUnexpectedElement(r);

            }
            testNullObject(direction, "direction", "http://www.telrator.com/services/system/admin/resource");
            testNullObject(nameString, "name", "http://www.telrator.com/services/system/admin/resource");
            testNullObject(datatype, "dataType", "http://www.telrator.com/services/system/admin/resource");
            testNullObject(isNullable, "isNullable", "http://www.telrator.com/services/system/admin/resource");

            ApiParameter p = new ApiParameter();
            p.setDatatype( datatype );
            p.setName( nameString );
            p.setNullable( ConvertApi.convertNullableToByte(isNullable) );
            p.setDirection( ConvertApi.convertParameterDirectionToInt(direction) );
            p.setAttributes(attrList);
            p.setAnnotation(annotation);
            list.add(p);
        }

        return list;
    }

    /**
     * A null or empty list writes a single empty element. Each parameter writes its name, data
     * type, direction and nullability; attributes and annotation are not written in this form.
     */
    public static void writeParameters(XmlWriter w, String outerTag, String namespace, List<ApiParameter> params) throws XmlException {
        if (params == null  ||  params.size() == 0) {
            w.writeEmptyElement(outerTag, namespace);
            return;
        }

        w.writeStartElement(outerTag, namespace);

        for (ApiParameter param : params) {
            w.writeStartElement("parameter", namespace);

            w.writeElement("name", namespace, param.getName());
            CommonCoder.writeDataType(w, "dataType", namespace, param.getDatatype());
            w.writeElement("direction", namespace, ConvertApi.convertParameterDirectionToString(param.getDirection()));
            w.writeElement("isNullable", namespace, ConvertApi.convertNullableToString(param.getNullable()));
            w.writeEndElement("parameter", namespace);
        }

        w.writeEndElement(outerTag, namespace);
    }

    /**
     * Unlike convertCaParameters, a null input yields an empty list. A missing isPrimaryKey
     * becomes false and a missing isNullable becomes 1, the value that writeTableResource leaves
     * out.
     */
    public static List<ApiColumn> convertCaColumns(List<CaColumn> in) {

        if (in == null)
            return Collections.emptyList();

        List<ApiColumn> out = new ArrayList<ApiColumn>();

        for (CaColumn ca : in) {

            ApiColumn api = new ApiColumn();
            api.name  = ca.getName();
            api.attributes = convertCaAttributes(ca.getAttributes());
            api.isPrimaryKey = (ca.getIsPrimaryKey() == null) ? false : ca.getIsPrimaryKey();
            api.dataType = convertCaDataType(ca.getDataType());
            api.nullable = (ca.getIsNullable() != null) ? ConvertApi.convertNullableToByte(ca.getIsNullable().getXmlString()) : 1;
            api.annotation = ca.getAnnotation();

            out.add(api);
        }

        return out;
    }

    /**
     * Reads column elements in the given namespace. No child is required, so a column element with
     * no children becomes an ApiColumn with its field defaults, and a repeated child overwrites
     * the earlier value.
     */
    public static List<ApiColumn> readColumns(XmlReader r, String ns) throws XmlException {

        List<ApiColumn> list = new ArrayList<ApiColumn>();

        for (boolean matched = r.firstChildElement(); matched; matched = r.nextSiblingElement()) {

            if (!ns.equals(r.getNamespaceURI()) || !"column".equals(r.getName()))
                handleUnexpectedElement(r);

            ApiColumn c = new ApiColumn();
            list.add(c);

            for (boolean matched2 = r.firstChildElement(); matched2; matched2 = r.nextSiblingElement()) {

                if (ns.equals(r.getNamespaceURI())) {
                    if ("name".equals(r.getName()))
                        c.name = r.getAllCharacters();
                    else if ("dataType".equals(r.getName()))
                        c.dataType = CommonCoder.readDataType(r);
                    else if ("isPrimaryKey".equals(r.getName()))
                        c.isPrimaryKey = Boolean.parseBoolean( r.getAllCharacters() );
                    else if ("attributes".equals(r.getName()))
                        c.attributes = ApiAttributeCoder.readAttributeList(r);
                    else if ("isNullable".equals(r.getName()))
                        c.nullable = ConvertApi.convertNullableToByte(r.getAllCharacters());
                    else if ("annotation".equals(r.getName()))
                        c.annotation = r.getAllCharacters();
                    else
                        handleUnexpectedElement(r);
                }
                else
                    handleUnexpectedElement(r);

            }
        }

        return list;
    }

    /**
     * The outer tag uses the given namespace, but the column children are always written in the
     * resource namespace. isPrimaryKey is written only when true and attributes only when not
     * null; nullability and annotation are not written.
     */
    public static void writeColumns(XmlWriter w, String outerTag, String namespace, List<ApiColumn> columns) throws XmlException {
        if (columns == null  ||  columns.size() == 0) {
            w.writeEmptyElement(outerTag, namespace);
            return;
        }

        w.writeStartElement(outerTag, namespace);

        for (ApiColumn column : columns) {

            w.writeStartElement("column", "http://www.telrator.com/services/system/admin/resource");
            w.writeElement("name", "http://www.telrator.com/services/system/admin/resource", column.getName());
            CommonCoder.writeDataType(w, "dataType", "http://www.telrator.com/services/system/admin/resource", column.getDataType());
            if ( column.isPrimaryKey() ) {
                w.writeElement("isPrimaryKey", "http://www.telrator.com/services/system/admin/resource", Boolean.toString(column.isPrimaryKey()));
            }
            if (column.getAttributes() != null)
                ApiAttributeCoder.writeAttributeList(w, "attributes", "http://www.telrator.com/services/system/admin/resource", column.getAttributes());
            w.writeEndElement("column", "http://www.telrator.com/services/system/admin/resource");
        }
        w.writeEndElement(outerTag, namespace);
    }

    /**
     * Converts a CaSchedule. INTERVAL requires an interval, and CALENDAR requires a count and a
     * period. Both read the start time from its Calendar as epoch milliseconds, so they need one,
     * and they copy the remaining fields only when set. NONE has no required field, and any other
     * mode throws IllegalStateException. Absent window fields keep the constructor's defaults
     * rather than the -1 that readSchedule passes.
     */
    public static Schedule convertCaSchedule(CaSchedule ca) {

        if (ca == null)
            return null;

        ScheduleWithRecurrenceRestriction s = null;

        String mode = ca.getMode().getXmlString();

        if ("INTERVAL".equals(mode)) {

            testNullObject(ca.getInterval(), "interval", "http://www.telrator.com/services/system/admin/resource");

            s = new ScheduleWithRecurrenceRestriction(
                    ca.getStartTime().getTime().getTime(), 0L, ca.getInterval().intValue());

            if (ca.getPeriod() != null)
                s.setPeriod(ConvertApi.convertFromSchedulePeriodString(ca.getPeriod().getXmlString()));
            if (ca.getCount() != null)
                s.setCount(ca.getCount());
            if (ca.getFromTimeInADay() != null)
                s.setFromTimeInADay(ca.getFromTimeInADay());
            if (ca.getEndTimeInADay() != null)
                s.setEndTimeInADay(ca.getEndTimeInADay());
            if (ca.getRecurringDay() != null)
                s.setRecurringDay(ca.getRecurringDay());
            if (ca.getIsCluster() != null)
                s.setIsCluster(ca.getIsCluster());

        } else if ("CALENDAR".equals(mode)) {

            testNullObject(ca.getCount(), "count", "http://www.telrator.com/services/system/admin/resource");
            testNullObject(ca.getPeriod(), "period", "http://www.telrator.com/services/system/admin/resource");

            int period = ConvertApi.convertFromSchedulePeriodString(ca.getPeriod().getXmlString());
            s = new ScheduleWithRecurrenceRestriction(
                    ca.getStartTime().getTime().getTime(), 0L, ca.getCount().intValue(), period);

            if (ca.getInterval() != null)
                s.setInterval(ca.getInterval());
            if (ca.getFromTimeInADay() != null)
                s.setFromTimeInADay(ca.getFromTimeInADay());
            if (ca.getEndTimeInADay() != null)
                s.setEndTimeInADay(ca.getEndTimeInADay());
            if (ca.getRecurringDay() != null)
                s.setRecurringDay(ca.getRecurringDay());
            if (ca.getIsCluster() != null)
                s.setIsCluster(ca.getIsCluster());

        } else if ("NONE".equals(mode)) {

            s = new ScheduleWithRecurrenceRestriction();
            s.setMode("NONE");

            if (ca.getInterval() != null)
                s.setInterval(ca.getInterval());
            if (ca.getPeriod() != null)
                s.setPeriod(ConvertApi.convertFromSchedulePeriodString(ca.getPeriod().getXmlString()));
            if (ca.getCount() != null)
                s.setCount(ca.getCount());
            if (ca.getStartTime() != null)
                s.setStartTime(ca.getStartTime().getTimeInMillis());
            if (ca.getFromTimeInADay() != null)
                s.setFromTimeInADay(ca.getFromTimeInADay());
            if (ca.getEndTimeInADay() != null)
                s.setEndTimeInADay(ca.getEndTimeInADay());
            if (ca.getRecurringDay() != null)
                s.setRecurringDay(ca.getRecurringDay());
            if (ca.getIsCluster() != null)
                s.setIsCluster(ca.getIsCluster());

        } else
            throw new IllegalStateException("Unknown mode " + mode);

        return s;
    }

	// ---------- xml reader --------------------------------------------------

	public static Schedule readSchedule(XmlReader reader) throws XmlException {
		// Reads a schedule from XML. mode must be INTERVAL, CALENDAR or NONE. startTime is an XML
		// Schema dateTime turned into epoch milliseconds and defaults to 0. interval and count
		// must be non-negative integers. Values that cannot be parsed or are out of range go to
		// handleUnexpectedElement.
		String modeString = null;
		long startTime = 0;
		Integer interval = null;
		String periodString = null;
		Integer count = null;
		Long fromTimeInADay = null;
		Long endTimeInADay = null;
		Integer recurringDay = null;
		Boolean isCluster = null;

		for(boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
			if("http://www.telrator.com/services/system/admin/resource".equals(reader.getNamespaceURI())) {
				if("mode".equals(reader.getName())) {
					modeString = reader.getAllCharacters();
					if(!("INTERVAL".equals(modeString) ||
							"CALENDAR".equals(modeString) ||
							"NONE".equals(modeString)))
					{
						handleUnexpectedElement(reader);
					}
				} else if("startTime".equals(reader.getName())) {
					try {
						Calendar cal = XsdCoder.decodeDateTime(reader.getAllCharacters());
						Date d = cal.getTime();
						startTime = d.getTime();
					} catch(Exception ex) {
						handleUnexpectedElement(reader);
					}
				} else if("interval".equals(reader.getName())) {
					try {
						interval = new Integer(reader.getAllCharacters());
					} catch(Exception ex) {
						handleUnexpectedElement(reader);
					}
					if(interval < 0) {
						handleUnexpectedElement(reader);
					}
				} else if("count".equals(reader.getName())) {
					try {
						count = new Integer(reader.getAllCharacters());
					} catch(Exception ex) {
						handleUnexpectedElement(reader);
					}
					if(count< 0) {
						handleUnexpectedElement(reader);
					}
				} else if("period".equals(reader.getName())) {
					periodString = reader.getAllCharacters();
				} else if("fromTimeInADay".equals(reader.getName())) {
					try {
						fromTimeInADay = new Long(reader.getAllCharacters());
					} catch(Exception ex) {
						handleUnexpectedElement(reader);
					}
				} else if("endTimeInADay".equals(reader.getName())) {
					try {
						endTimeInADay = new Long(reader.getAllCharacters());
					} catch(Exception ex) {
						handleUnexpectedElement(reader);
					}
				} else if("recurringDay".equals(reader.getName())) {
					try {
						recurringDay = new Integer(reader.getAllCharacters());
					} catch(Exception ex) {
						handleUnexpectedElement(reader);
					}
				} else if("isCluster".equals(reader.getName())) {
					isCluster = ConvertApi.convertBooleanStringToBoolean(reader.getAllCharacters());
				} else {
					handleUnexpectedElement(reader);
				}
			} else {
				handleUnexpectedElement(reader);
			}
		}
		testNullObject(modeString, "mode", "http://www.telrator.com/services/system/admin/resource");

		ScheduleWithRecurrenceRestriction s = null;
		// Missing fromTimeInADay, endTimeInADay and recurringDay become -1. For example, an
		// INTERVAL schedule with interval 60 and no time window is built as (startTime, 0, 60, -1,
		// -1, -1), and writeSchedule later writes those -1 values back out.
		long fromTimeInADayT = -1;
		long endTimeInADayT = -1;
		int recurringDayT = -1;
		if(recurringDay!=null)
			recurringDayT = recurringDay;
		if(fromTimeInADay!=null)
			fromTimeInADayT = fromTimeInADay;
		if(endTimeInADay!=null)
			endTimeInADayT = endTimeInADay;

		// The mode decides what is required: INTERVAL needs interval, CALENDAR needs count and
		// period, and NONE copies whichever fields were present. isCluster is applied only when
		// given.
		if("INTERVAL".equals(modeString)) {
			testNullObject(interval, "interval", "http://www.telrator.com/services/system/admin/resource");
			s = new ScheduleWithRecurrenceRestriction(startTime, 0, interval.intValue(), fromTimeInADayT, endTimeInADayT, recurringDayT);
			if(isCluster!=null)
		    	s.setIsCluster(isCluster);
		} else if("CALENDAR".equals(modeString)) {
			testNullObject(count, "count", "http://www.telrator.com/services/system/admin/resource");
			testNullObject(periodString, "period", "http://www.telrator.com/services/system/admin/resource");
			int period = ConvertApi.convertFromSchedulePeriodString(periodString);
			s = new ScheduleWithRecurrenceRestriction(startTime, 0, count.intValue(), period, fromTimeInADayT, endTimeInADayT, recurringDayT);
			if(isCluster!=null)
				s.setIsCluster(isCluster);
		} else if("NONE".equals(modeString)) {
			s = new ScheduleWithRecurrenceRestriction();
			if(interval!=null)
				s.setInterval(interval);
			if(periodString!=null)
				s.setPeriod(ConvertApi.convertFromSchedulePeriodString(periodString));
			if(count!=null)
				s.setCount(count);
			s.setMode("NONE");
			s.setStartTime(startTime);
			s.setFromTimeInADay(fromTimeInADayT);
			s.setEndTimeInADay(endTimeInADayT);
			s.setRecurringDay(recurringDayT);
			if(isCluster!=null)
		    	s.setIsCluster(isCluster);
	    } else {
	    	throw new IllegalStateException("Unknown mode "+modeString);
	    }
		return s;
	}

	// ---------- xml writer --------------------------------------------------

	/**
	 * Writes the schedule data type
	 * @param writer XML writer
	 * @param schedule the schedule object to write
	 * @throws XmlException if there are problems writing XML.
	 */
    public static void writeSchedule(XmlWriter writer, Schedule schedule) throws XmlException {
	    // mode and startTime are always written, since the Date built from the start time is never
	    // null; a start time of 0 is written as the epoch. With a null mode nothing else follows.
	    // Otherwise CALENDAR adds period and count, and INTERVAL adds interval. Schedules with a
	    // recurrence restriction add the three window fields, -1 values included, and isCluster
	    // comes last.
	    writer.writeElement("mode", "http://www.telrator.com/services/system/admin/resource", schedule.getMode());
	    writeElementUnlessNull(writer, "startTime", "http://www.telrator.com/services/system/admin/resource", new Date(schedule.getStartTime()));
	    if(schedule.getMode()!=null) {
		    if(schedule.getMode().equals("CALENDAR")) {
				writer.writeElement("period", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertSchedulePeriodToString(schedule.getPeriod()));
			    writer.writeElement("count", "http://www.telrator.com/services/system/admin/resource", ""+schedule.getCount());
		    } else if(schedule.getMode().equals("INTERVAL")) {
			    writer.writeElement("interval", "http://www.telrator.com/services/system/admin/resource", ""+schedule.getInterval());
			}
		    if(schedule instanceof ScheduleWithRecurrenceRestriction) {
				writer.writeElement("fromTimeInADay", "http://www.telrator.com/services/system/admin/resource", ""+((ScheduleWithRecurrenceRestriction)schedule).getFromTimeInADay());
				writer.writeElement("endTimeInADay", "http://www.telrator.com/services/system/admin/resource", ""+((ScheduleWithRecurrenceRestriction)schedule).getEndTimeInADay());
				writer.writeElement("recurringDay", "http://www.telrator.com/services/system/admin/resource", ""+((ScheduleWithRecurrenceRestriction)schedule).getRecurringDay());
			}
		    writer.writeElement("isCluster", "http://www.telrator.com/services/system/admin/resource", (schedule.getIsCluster()?"true":"false"));
    	}
    }

	// ---------- xml writer --------------------------------------------------

	/**
	 * Write a re-introspect report
	 * @throws XmlException if there are problems writing XML.
	 */
	public static void writeReintrospectReport(XmlWriter writer, Collection<IntrospectionChangeEntry> changeEntries) throws XmlException {
		// Writes one changeEntry per message of each change entry, so an entry without messages
		// produces nothing, and entries whose action is SKIP are left out entirely. Inside each
		// changeEntry, code and name are always present, as empty elements when null or "", and
		// message, detail and path follow when set. These children are in the common namespace,
		// while changeEntry stays in the resource namespace.
		writer.writeStartElement("reintrospectReport", "http://www.telrator.com/services/system/admin/resource");
		for(IntrospectionChangeEntry changeEntry : changeEntries) {
			if(changeEntry.getAction()==IntrospectionAction.SKIP) {
				continue;
			}

			if(changeEntry.getMessages()!=null) {
				for(MessageEntry messageEntry : changeEntry.getMessages()){
					writer.writeStartElement("changeEntry", "http://www.telrator.com/services/system/admin/resource");
					if(messageEntry.getCode()==null || messageEntry.getCode().equals("")) {
						writer.writeEmptyElement("code", "http://www.telrator.com/services/system/util/common");
					} else {
						writer.writeElement("code", "http://www.telrator.com/services/system/util/common", messageEntry.getCode());
					}
					if(messageEntry.getName()==null || messageEntry.getName().equals("")) {
						writer.writeEmptyElement("name", "http://www.telrator.com/services/system/util/common");
					} else {
						writer.writeElement("name", "http://www.telrator.com/services/system/util/common", messageEntry.getName());
					}				
					writeElementUnlessNull(writer, "message", "http://www.telrator.com/services/system/util/common", messageEntry.getMessage());
					writeElementUnlessNull(writer, "detail", "http://www.telrator.com/services/system/util/common", messageEntry.getDetail());
					writeElementUnlessNull(writer, "path", "http://www.telrator.com/services/system/util/common", changeEntry.getPath());
					writer.writeEndElement("changeEntry", "http://www.telrator.com/services/system/admin/resource");
				}
			}
		}
		writer.writeEndElement("reintrospectReport", "http://www.telrator.com/services/system/admin/resource");
	}

	// ---------- private writer ----------------------------------------------

	private static void writeSignature(XmlWriter writer, ResourceRef ref) throws XmlException {
		// Writes the signature of a referenced table as columns and that of a procedure as
		// parameters, both taken from the reference's RecordDataType signature. The two checks are
		// independent: a reference answering true to both writes both blocks, and one answering
		// false to both writes nothing.
		if(ref.isTable()) {
			writer.writeStartElement("columns", "http://www.telrator.com/services/system/admin/resource");
			RecordDataType rdt = (RecordDataType) ref.getSignature();
			for(int i=0; i<rdt.getNumElements(); ++i) {
				writer.writeStartElement("column", "http://www.telrator.com/services/system/admin/resource");
				writer.writeElement("name", "http://www.telrator.com/services/system/admin/resource", rdt.getElementName(i));
				CommonCoder.writeDataType(writer, "dataType", "http://www.telrator.com/services/system/admin/resource", rdt.getElementType(i));
				writer.writeEndElement("column", "http://www.telrator.com/services/system/admin/resource");
			}
			writer.writeEndElement("columns", "http://www.telrator.com/services/system/admin/resource");
		}
		if(ref.isProcedure()) {
			writer.writeStartElement("parameters", "http://www.telrator.com/services/system/admin/resource");
			RecordDataType rdt = (RecordDataType) ref.getSignature();
			for(int i=0; i<rdt.getNumElements(); ++i) {
				writer.writeStartElement("parameter", "http://www.telrator.com/services/system/admin/resource");
				RecordElement element = rdt.getElement(i);
				writer.writeElement("name", "http://www.telrator.com/services/system/admin/resource", element.getName());
				CommonCoder.writeDataType(writer, "dataType", "http://www.telrator.com/services/system/admin/resource", element.getDataType());
				writer.writeElement("direction", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertParameterDirectionToString(element.getDirection()));
				writer.writeElement("isNullable", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertNullableToString(element.isNullable()));
				writer.writeEndElement("parameter", "http://www.telrator.com/services/system/admin/resource");
			}
			writer.writeEndElement("parameters", "http://www.telrator.com/services/system/admin/resource");
		}
	}

	/**
	 * Merge the given attributes into the metadata object. Does not remove
	 * existing attributes that are not in the list of attributes passed.
	 */
	public static void mergeAttributes(Metadata meta, AttributeList attributes) {
		// Applies a partial update to metadata. An unset attribute removes that name, any other
		// attribute sets its value, and names not in the list keep their values. Attributes are
		// applied in list order, so for a repeated name the last one wins.
		for(@SuppressWarnings("rawtypes")
		Iterator it = attributes.iterator(); it.hasNext(); ) {
			Attribute at = (Attribute) it.next();
			if(at.isUnset()) {
				meta.clearAttribute(at.getName());
			} else {
			    meta.setAttribute(at.getName(), at.getValue());
			}
		}
	}

	/**
	 * Reads a list of data source child info objects.
	 * 
	 * @param reader the XML reader
	 * @return a list of child info objects
	 * @throws XmlException when an error occurs reading the xml
	 */
	public static List<DataSourceChildInfo> readDataSourceChildInfoList(XmlReader reader) throws XmlException {
		// Reads childInfo elements in order; anything else goes to handleUnexpectedElement.
		List<DataSourceChildInfo> childInfoList = new ArrayList<DataSourceChildInfo>();
		for(boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
			if("http://www.telrator.com/services/system/admin/resource".equals(reader.getNamespaceURI())) {
				if("childInfo".equals(reader.getName())) {
					DataSourceChildInfo childInfo = readDataSourceChildInfo(reader);
					childInfoList.add(childInfo);
				} else {
					handleUnexpectedElement(reader);
				}
			} else {
				handleUnexpectedElement(reader);
			}
		}
		return childInfoList;
	}

	/**
	 * Creates a DataSourceChildInfo from xml.
	 * 
	 * @param reader the XML reader
	 * @return the data source child info
	 * @throws XmlException when an error occurs reading the xml
	 */
	public static DataSourceChildInfo readDataSourceChildInfo(XmlReader reader) throws XmlException {
		// Reads one child entry. path, type and introspectState are all required and are converted
		// only after the loop, so their order inside the element does not matter.
		Path path = null;
		String typeString = null;
		short type;
		String introspectStateString = null;
		int introspectState;

		for(boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
			if("http://www.telrator.com/services/system/admin/resource".equals(reader.getNamespaceURI())) {
				if("path".equals(reader.getName())) {
					path = ConvertApi.convertPathString(reader.getAllCharacters());
				} else if("type".equals(reader.getName())) {
					typeString = reader.getAllCharacters();
				} else if("introspectState".equals(reader.getName())) {
					introspectStateString = reader.getAllCharacters();
				} else {
					handleUnexpectedElement(reader);
				}
			} else {
				handleUnexpectedElement(reader);
			}
		}
		testNullObject(path, "path", "http://www.telrator.com/services/system/admin/resource");
		testNullObject(typeString, "type", "http://www.telrator.com/services/system/admin/resource");
		testNullObject(introspectStateString, "introspectState", "http://www.telrator.com/services/system/admin/resource");

		type = ConvertApi.convertTypeStringToMetadataType(typeString);
		introspectState = ConvertApi.convertIntrospectStateStringToInt(introspectStateString);

		return new DataSourceChildInfo(path, type, introspectState);
	}

	/**
	 * Converts the selection state of a given metadata entry into an
	 * introspect state string.
	 * 
	 * <pre>
	 * User      Selection          Introspect      
	 * deleted   state      Cid != 0  state           
	 * ------------------------------------------------
	 * yes       any        any       IGNORED
	 * no        null or 0  any       NEW
	 * no        any        F         NEW
	 * no        2          T         SELF_AND_CHILDREN
	 * no        other      T         SELF
	 * ------------------------------------------------
	 *  where T means True and F means False
	 * </pre>
	 * 
	 * @param metadata the metadata object
	 * @return the introspect state string
	 */
	public static String convertDataSourceSelectionStateToIntrospectStateString(Metadata metadata) {
		// The user-deleted check runs first, so a deleted child reports IGNORED whatever its
		// selection state. Examples: selectionState 2 with change id 5 gives SELF_AND_CHILDREN,
		// selectionState 1 with change id 5 gives SELF, and selectionState 2 with change id 0
		// gives NEW.
		if(AbstractIntrospector.isUserDeleted(metadata.getParent(), metadata.getName(), metadata.getType())) {
			return "IGNORED";
		}
		Integer selectionState = (Integer) metadata.getAttribute("selectionState");
		
		if(selectionState==null || selectionState.intValue()==0 || metadata.getCid() == 0) {
			return "NEW";
		}
		if(selectionState.intValue()==2) {
			return "SELF_AND_CHILDREN";			
		}
		return "SELF";
	}

	
	/**
	 * Writes the dataSourceStatisticsConfig element to a given XmlWriter.
	 * 
	 * @param writer the writer
	 * @param dsConfig the data source statistics config with all the details
	 * 
	 * @throws XmlException if there is an XML error
	 */
	public static void writeDataSourceStatsConfig(XmlWriter writer, DataSourceStatisticsConfig dsConfig) throws XmlException {
		// When statistics are not configured, only the configured element is written. Otherwise
		// the settings follow, and the refresh block closes the element.
		String ns = "http://www.telrator.com/services/system/admin/resource";
		writer.writeStartElement("dataSourceStatisticsConfig", ns);
		writer.writeElement("configured", ns, Boolean.toString(dsConfig.isConfigured()));
		if(!dsConfig.isConfigured()) {
			writer.writeEndElement("dataSourceStatisticsConfig", ns);
			return;
		}
		writer.writeElement("useEnabled", ns, Boolean.toString(dsConfig.isUseEnabled()));
		writer.writeElement("tableGatherDefault", ns, ConvertApi.convertStatsDSDefaultToXsd(dsConfig.getTableDefault()));
		writer.writeElement("numThreads", ns, Integer.toString(dsConfig.getNumThreads()));
		writer.writeElement("maxTime", ns, Integer.toString(dsConfig.getMaxTime()));
		writeStatsSchedule(writer, dsConfig);
		writer.writeEndElement("dataSourceStatisticsConfig", ns);
	}

	/**
	 * Writes the refresh mode and, when one exists, the schedule in writeSchedule's format. Shared
	 * by the data-source and cached-resource statistics writers.
	 */
	private static void writeStatsSchedule(XmlWriter writer, Scheduled config) throws XmlException {
		String ns = "http://www.telrator.com/services/system/admin/resource";

		writer.writeStartElement("refresh", ns);
		writer.writeElement("mode", ns, config.getRefreshMode());
		if(config.getSchedule()!=null) {
			writer.writeStartElement("schedule", ns);
			writeSchedule(writer, config.getSchedule());
			writer.writeEndElement("schedule", ns);
		}
		writer.writeEndElement("refresh", ns);
	}

	/**
	 * Writes the statisticsConfig element to a given XmlWriter.
	 * 
	 * @param writer the writer
	 * @param resConfig the resource statistics config with all the details
	 * 
	 * @throws XmlException if there is an XML error
	 */
	public static void writeResourceStatsConfig(XmlWriter writer, ResourceStatisticsConfig resConfig) throws XmlException {
		// Wraps the shared statistics body in a statisticsConfig element. Unlike the other two
		// statistics writers, it writes no configured flag.
		String ns = "http://www.telrator.com/services/system/admin/resource";

		writer.writeStartElement("statisticsConfig", ns);
		writeResourceStatsConfig2(writer, resConfig);
		writer.writeEndElement("statisticsConfig", ns);
	}

	/**
	 * Body shared by the resource and cached-resource statistics writers. A cardinality that is
	 * null or below 0 counts as unset and is left out: a minimum of -1 is omitted, while 0 is
	 * written. The columns group appears only for a non-empty column list, with minimum, maximum
	 * and distinct values each written only when present.
	 */
	private static void writeResourceStatsConfig2(XmlWriter writer, ResourceStatisticsConfig resConfig) throws XmlException {
		String ns = "http://www.telrator.com/services/system/admin/resource";

		if(resConfig.getCardMin()!=null && resConfig.getCardMin().intValue()>-1)
			writer.writeElement("cardinalityMin", ns, resConfig.getCardMin().toString());
		if(resConfig.getCardMax()!=null && resConfig.getCardMax().intValue()>-1)
			writer.writeElement("cardinalityMax", ns, resConfig.getCardMax().toString());
		if(resConfig.getCardExp()!=null && resConfig.getCardExp().intValue()>-1)
			writer.writeElement("cardinalityExpected", ns, resConfig.getCardExp().toString());
		writer.writeElement("gatherEnabled", ns, ConvertApi.convertStatsGatherToXsd(resConfig.getStatsGatherEnabled()));
		writer.writeElement("maxTime", ns, resConfig.getStatsMaxTime().toString());
		List<ResourceStatisticsConfig.ColumnInfo> cols = resConfig.getColumnInfo();
		if(cols!=null && cols.size()>0) {
			writer.writeStartElement("columns", ns);
			for(ResourceStatisticsConfig.ColumnInfo c : cols) {
				writer.writeStartElement("column", ns);
				writer.writeElement("name", ns, c.getName());
				writer.writeElement("flags", ns, c.getCfg());
				if(c.getMinValue()!=null)
					writer.writeElement("columnMin", ns, c.getMinValue().toString());
				if(c.getMaxValue()!=null)
					writer.writeElement("columnMax", ns, c.getMaxValue().toString());
				if(c.getDistinctValue()!=null)
					writer.writeElement("columnDistinct", ns, c.getDistinctValue().toString());
				writer.writeElement("enableColumnOverride", ns, c.enableColumnOverrides().toString());
				writer.writeEndElement("column", ns);
			}
			writer.writeEndElement("columns", ns);
		}
	}

	/**
	 * Writes the cachedStatisticsConfig element to a given XmlWriter.
	 * 
	 * @param writer the writer
	 * @param resConfig the cached resource statistics config with all the details
	 * 
	 * @throws XmlException if there is an XML error
	 */
	public static void writeCachedResourceStatsConfig(XmlWriter writer, CachedResourceStatisticsConfig resConfig) throws XmlException {
		// Writes configured first and stops there when it is false. Otherwise the shared
		// statistics body follows, then onCacheRefresh. A separate refresh schedule is written
		// only when statistics are not gathered on cache refresh.
		String ns = "http://www.telrator.com/services/system/admin/resource";

		writer.writeStartElement("cachedStatisticsConfig", ns);
		writer.writeElement("configured", ns, Boolean.toString(resConfig.isConfigured()));
		if(!resConfig.isConfigured()) {
			writer.writeEndElement("cachedStatisticsConfig", ns);
			return;
		}
		writer.writeElement("useEnabled", ns, Boolean.toString(resConfig.isUseEnabled()));
		writeResourceStatsConfig2(writer, resConfig);
		writer.writeElement("onCacheRefresh", ns, Boolean.toString(resConfig.onCacheRefresh()));
		if(!resConfig.onCacheRefresh()) {
			writeStatsSchedule(writer, resConfig);
		}
		writer.writeEndElement("cachedStatisticsConfig", ns);
	}

    /**
     * Reads resource children in order; readResource parses each one into its concrete Ca class.
     */
    public static List<CaResource> readResources(XmlReader reader) throws XmlException {
        List<CaResource> list = new ArrayList<CaResource>();
        for(boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
            if("http://www.telrator.com/services/system/admin/resource".equals(reader.getNamespaceURI())) {
                if("resource".equals(reader.getName())) {
                    list.add(readResource(reader));
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }
        return list;
    }

    public static CaResource readResource(XmlReader reader) throws XmlException {
        // CaDerivedTypeFactory creates the object for the current element, and that object then
        // parses the element itself. The double cast through Object returns it as a CaResource.
        CaJavaXmlCoder entry = CaDerivedTypeFactory.newInstance(CaResource.class, reader);
        entry.parseXml(reader);
        return (CaResource) (Object) entry;
    }

 // ---------------------------------------------------------------------------
 // Stand-alone methods
 // ---------------------------------------------------------------------------

    // --- Read an XML stream in as a resource bundle.
    @SuppressWarnings("unchecked")
    public static CaResourceBundle readResourceBundle(XmlReader reader) throws XmlException {
        // The derived type factory creates the bundle instance for the reader
        CaJavaXmlCoder entry = (CaJavaXmlCoder) CaDerivedTypeFactory.newInstance(CaResourceBundle.class, reader);
        // Same create-then-parse step as readResource, producing a resource bundle.
        entry.parseXml(reader);
        return (CaResourceBundle) entry;
    }

 // ---------------------------------------------------------------------------
 // Coder helper methods
 // ---------------------------------------------------------------------------

    // --- Create resource from api objects
    public static Resource createResource(TransactionContext tcontext, CaResource resource, boolean includeOwnership)
                                                                                throws Exception {
        // Verify path
        Path path = ConvertApi.convertPathString(resource.getPath());

        // Verify type
        short type = ConvertApi.convertTypeStringToMetadataType(resource.getType().toString());

        // Depending on resource type differs
        Resource r = null;
        // Data sources (type 8) are created in one call with their type, attributes and
        // annotation. Every other type is first created bare at the path and then completed by
        // updateResource, which works on the same path, so the create call must come first.
        if (type == 8) {
            // Data source
            CaDataSourceResource ca = (CaDataSourceResource) resource;
            r = DataSourceApi.createDataSource(tcontext,
                                               path.getParentPath(),
                                               path.getName(),
                                               ca.getDataSourceType(),
                                               convertCaAttributes(ca.getAttributes()),
                                               ca.getAnnotation());
        } else {
            // Create a fairly bare bones resource
            CreateResourceApi.createResource(tcontext,
                                             path.getParentPath(),
                                             type,
                                             ConvertApi.convertSubtypeStringToMetadataSubtype(resource.getSubtype().toString()),
                                             path.getName(),
                                             resource.getAnnotation(),
                                             false);
            // Call update resource to finish populating the resource
            r = ResourceCoder.updateResource(tcontext, resource);
        }

        // If ownership export option was given then update the owner, i.e. set the real owner instead
        // of the default.
        if (includeOwnership) {
            // Reassigning the owner requires the caller's effective right 8. An unknown domain, or
            // a user missing from a known domain, falls back to the repository user with id -1975.
            azm.verifyEffectiveRight(tcontext.getRepositoryConnection(), 8);

            Domain d = tcontext.getRepositoryConnection().getDomain(resource.getOwnerDomain());
            User   u = null;
            if (d == null) {
                u = tcontext.getRepositoryConnection().getUser(-1975);
            } else {
                u = d.getUser(resource.getOwnerName());
                if (u == null) {
                    u = tcontext.getRepositoryConnection().getUser(-1975);
                }
            }
            r.setUserId(u.getId());

        }

        // Check to see if any dependent resources there
        if (!ImpactApi.IS_DISABLE) {
            // Dependents are checked through ImpactApi unless its IS_DISABLE flag is set. The
            // check runs after creation and after any owner change.
            ImpactApi.checkDependents(tcontext.getRepositoryConnection(), r);
        }

        return r;
    }

    // --- Update resource from api objects
    public static Resource updateResource(TransactionContext tcontext, CaResource resource) throws Exception {
        // Verify path
        Path path = ConvertApi.convertPathString(resource.getPath());
        // A null annotation counts as not supplied: several update calls receive annotationString
        // != null as a flag next to the value. The Ca attributes are converted once and passed to
        // every branch.
        String annotationString =  resource.getAnnotation();
        AttributeList attributeList = ResourceCoder.convertCaAttributes(resource.getAttributes());

        // Dispatches on the subtype of the CaResource. Each case casts the resource to the Ca
        // class of that subtype, so the object must have been read as that class.
        switch ( resource.getSubtype() ) {
        case OPERATIONS_CONTAINER:
        {
            // Operation containers carry only their annotation and pipelines. Each pipeline is
            // passed with a flag telling whether it was supplied.
            CaContainerResource ca = (CaContainerResource) resource;
            return UpdateResourceApi.updateImplementation( tcontext, path,
                                                           annotationString != null,
                                                           annotationString,
                                                           ca.getInputPipeline() != null,
                                                           ca.getInputPipeline(),
                                                           ca.getOutputPipeline() != null,
                                                           ca.getOutputPipeline()
                                                         );

        }
        // Port Container for webservices-service-ds path or for ds path
        case PORT_CONTAINER:
        {
            // Each optional port setting is converted only when present and passed as null
            // otherwise. A path under the web services path updates a data service port with its
            // connector, implementation and alternate URL. Any other path updates a data source
            // port, which adds the timeout, message mappings and pipelines.
            CaContainerResource ca = (CaContainerResource) resource;
            Short bindingType =
                        (ca.getBindingType() != null ? Short.valueOf(ConvertApi.convertFromBindingTypeString(ca.getBindingType().getXmlString())) : null);
            Integer authMethods =
                        (ca.getAuthMethods() != null ? Integer.valueOf(ConvertApi.convertAuthMethodsStringToInt(ca.getAuthMethods())) : null);
            Boolean requireAllAuthMethods = ca.getRequireAllAuthMethods(); //could be null if optional
            Integer transportSecurity =
                        (ca.getTransportSecurity() != null ? Integer.valueOf(ConvertApi.convertTransportSecurityStringToInt(ca.getTransportSecurity().getXmlString())) : null);

            if (path.startsWith(NamespaceConstants.PATH_WEBSERVICES)) {
                return UpdateResourceApi.updateDataServicePort(tcontext, path, attributeList,
                                                               annotationString != null,
                                                               annotationString,
                                                               authMethods,
                                                               requireAllAuthMethods,
                                                               transportSecurity,
                                                               bindingType,
                                                               ca.getBindingProfileType(),
                                                               convertCaBindingProperty(ca.getBindingProperties()),
                                                               ca.getCorrelationType(),
                                                               ca.getIsConnectorGroup(),
                                                               ca.getConnector(),
                                                               ca.getImplementation(),
                                                               ca.getAlternateURL());
            } else {
                Long timeout = (ca.getTimeout() == null ? null : new Long(ca.getTimeout()));
                Integer inputMappingType =
                                (ca.getInputMappingType() != null ? Integer.valueOf(ConvertApi.convertMessageMappingTypeStringToInt(ca.getInputMappingType().getXmlString())) : null);
                Integer inputMappingOptions =
                        (ca.getInputMappingOptions() != null ? Integer.valueOf(ConvertApi.convertMessageMappingOptionsStringToInt(ca.getInputMappingOptions())) : null);

                Integer outputMappingType =
                                (ca.getOutputMappingType() != null ? Integer.valueOf(ConvertApi.convertMessageMappingTypeStringToInt(ca.getOutputMappingType().getXmlString())) : null);
                Integer outputMappingOptions =
                        (ca.getOutputMappingOptions() != null ? Integer.valueOf(ConvertApi.convertMessageMappingOptionsStringToInt(ca.getOutputMappingOptions())) : null);

                return UpdateResourceApi.updateDataSourcePort( tcontext, path, attributeList,
                                                               annotationString != null,
                                                               annotationString,
                                                               authMethods,
                                                               requireAllAuthMethods,
                                                               transportSecurity,
                                                               bindingType,
                                                               ca.getBindingProfileType(),
                                                               convertCaBindingProperty(ca.getBindingProperties()),
                                                               ca.getCorrelationType(),
                                                               ca.getIsConnectorGroup(),
                                                               ca.getConnector(),
                                                               timeout,
                                                               inputMappingType, inputMappingOptions,
                                                               outputMappingType, outputMappingOptions,
                                                               ca.getInputPipeline() != null,
                                                               ca.getInputPipeline(),
                                                               ca.getOutputPipeline() != null,
                                                               ca.getOutputPipeline()
                                                              );
            }
        }

        // Datasources
        case FILE_DATA_SOURCE:
        case RELATIONAL_DATA_SOURCE:
        case WSDL_DATA_SOURCE:
        case COMPOSITE_WEB_SERVICE:
        case XML_FILE_DATA_SOURCE:
        case XML_HTTP_DATA_SOURCE:
        case REST_DATA_SOURCE:
        {
            // All listed data source subtypes share one update that takes only attributes and
            // annotation.
            return DataSourceApi.updateDataSource(tcontext, path, attributeList, annotationString);
        }

        // Definition Sets
        case SQL_DEFINITION_SET: {
            // SQL definition sets convert their Ca definitions with ApiSqlDefinition.convert.
            CaDefinitionSetResource ca = (CaDefinitionSetResource) resource;
            return UpdateResourceApi.updateSqlDefinitionSet(tcontext, path, annotationString,
                                                            ApiSqlDefinition.convert(ca.getDefinitions()),
                                                            attributeList);
        }
        case XML_SCHEMA_DEFINITION_SET:  //xsd definition set
        {
            // XSD definition sets require source contents. The location URI is converted to a
            // string only when present.
            CaDefinitionSetResource ca = (CaDefinitionSetResource) resource;
            testNullObject(ca.getSourceDocument().getContents(), "contents",  //$NON-NLS-1$
                    "http://www.server.example/services/system/admin/resource"); //$NON-NLS-1$
            return UpdateResourceApi.updateXsdDefinitionSet(tcontext, path, annotationString,
                                                         ca.getSourceDocument().getSchemaLocation(),
                                                         ca.getSourceDocument().getLocationURI() == null ? null : ca.getSourceDocument().getLocationURI().toString(),
                                                         ca.getSourceDocument().getContents(),
                                                         ca.getSourceDocument().getXsNamespace(),
                                                         attributeList
                                                         );
        }
        case WSDL_DEFINITION_SET:  //wsdl definition set
        {
            CaDefinitionSetResource ca = (CaDefinitionSetResource) resource;
            // WSDL definition sets pass the raw document contents along with the Ca definitions,
            // and the contents are not checked here.
            CaXmlDocumentSet doc = ca.getSourceDocument();

            return UpdateResourceApi.updateWsdlDefinitionSet(tcontext, path, annotationString, doc.getContents(), attributeList, ca.getDefinitions());
        }

        // Procedures
        case TRANSFORM_PROCEDURE:
        {
            // A proprietary model arrives through getProprietaryModel; ApiModel.getModelBytes
            // returns its bytes, which are decoded as UTF-8, so the transform model reaches the
            // update API as a string.
            CaProcedureResource ca = (CaProcedureResource) resource;
            CaModel caTransformModel = ca.getTransformModel();
            String transformModel = caTransformModel == null ? null :
                        new String(ApiModel.getModelBytes(caTransformModel.getProprietaryModel()),"UTF-8");
            return UpdateResourceApi.updateTransform( tcontext, path,
                                                      transformModel,
                                                      annotationString,
                                                      attributeList
                                                    );
        }

        case BASIC_TRANSFORM_PROCEDURE:
        {
            CaProcedureResource ca = (CaProcedureResource) resource;
            // Basic transforms carry only a source path and a source type, both converted from
            // their string forms.
            return UpdateResourceApi.updateBasicTransform ( tcontext, path,
                                                            ConvertApi.convertPathString(ca.getTransformSourcePath()),
                                                            ConvertApi.convertTypeStringToMetadataType(ca.getTransformSourceType()),
                                                            annotationString,
                                                            attributeList
                                                          );
        }

        case EXTERNAL_SQL_PROCEDURE:
        {
            CaProcedureResource ca = (CaProcedureResource) resource;
            // External SQL procedures need their data source path, SQL text, converted parameters
            // and the function flag.
            return UpdateResourceApi.updateExternalSqlProcedure ( tcontext, path,
                                                                  ConvertApi.convertPathString(ca.getExternalDataSourcePath()),
                                                                  ca.getExternalSqlText(),
                                                                  annotationString,
                                                                  ResourceCoder.convertCaParameters(ca.getParameters()),
                                                                  attributeList,
                                                                  ca.getIsFunction()
                                                                );
        }

        case DATABASE_PROCEDURE:
        {
            CaProcedureResource ca = (CaProcedureResource) resource;
            return UpdateResourceApi.updateDatasourceProcedure ( tcontext, path,
                                                                 ResourceCoder.convertCaParameters(ca.getParameters()),
                                                                 annotationString,
                                                                 attributeList,
                                                                 ca.getIsFunction()
                                                               );
        }

        case SQL_SCRIPT_PROCEDURE:
        {
            // The license check runs before the cast and before any update call. The script model
            // stays in byte form, unlike the transform models, which are turned into strings.
            ServerApi.verifyFullLicense(tcontext);
            CaProcedureResource ca = (CaProcedureResource) resource;
            return UpdateResourceApi.updateSqlScript ( tcontext, path,
                                                       ca.getScriptText(),
                                                       ca.getScriptModel() == null ? null : ApiModel.getModelBytes(ca.getScriptModel().getProprietaryModel()),
                                                       ResourceCoder.convertCaParameters(ca.getParameters()),
                                                       ca.getExplicitlyDesigned(),
                                                       annotationString,
                                                       attributeList,
                                                       ca.getIsFunction()
                                                     );
        }

        case STREAM_TRANSFORM_PROCEDURE:
        {
            CaProcedureResource ca = (CaProcedureResource) resource;
            // Stream transforms combine a source path and type with a model string, decoded like
            // the other transform models.
            return UpdateResourceApi.updateStreamTransform( tcontext, path,
                                                            ConvertApi.convertPathString(ca.getTransformSourcePath()),
                                                            ConvertApi.convertTypeStringToMetadataType(ca.getTransformSourceType()),
                                                            ca.getStreamModel() == null ? null : new String(ApiModel.getModelBytes(ca.getStreamModel().getProprietaryModel()),"UTF-8"),
                                                            ResourceCoder.convertCaParameters(ca.getParameters()),
                                                            ca.getExplicitlyDesigned(),
                                                            annotationString,
                                                            attributeList
                                                          );
        }

        case XQUERY_TRANSFORM_PROCEDURE:
        {
            CaProcedureResource ca = (CaProcedureResource) resource;
            // The subtype -127 passed here matches the -127 case of writeProcedureResource, which
            // writes xqueryText and xqueryModel.
            return UpdateResourceApi.updateXQueryTransform( tcontext, path,
                                                            ca.getXqueryModel() == null ? null : new String(ApiModel.getModelBytes(ca.getXqueryModel().getProprietaryModel()),"UTF-8"),
                                                            ResourceCoder.convertCaParameters(ca.getParameters()),
                                                            new Boolean(ca.getExplicitlyDesigned()),
                                                            annotationString,
                                                            attributeList,
                                                            ca.getXqueryText(),
                                                            (short) -127
                                                          );
        }

        case XSLT_TRANSFORM_PROCEDURE:
        {
            CaProcedureResource ca = (CaProcedureResource) resource;
            // The subtype -117 passed here matches the -117 case of writeProcedureResource, which
            // writes the source path and type, xsltText and xsltModel.
            return UpdateResourceApi.updateXsltTransform( tcontext, path,
                                                          ConvertApi.convertPathString(ca.getTransformSourcePath()),
                                                          ConvertApi.convertTypeStringToMetadataType(ca.getTransformSourceType()),
                                                          ca.getXsltModel() == null ? null : new String(ApiModel.getModelBytes(ca.getXsltModel().getProprietaryModel()),"UTF-8"),
                                                          ResourceCoder.convertCaParameters(ca.getParameters()),
                                                          ca.getExplicitlyDesigned(),
                                                          annotationString,
                                                          attributeList,
                                                          ca.getXsltText(),
                                                          (short) -117
                                                        );
        }

        case OPERATION_PROCEDURE:
        {
            CaProcedureResource ca = (CaProcedureResource) resource;
            // The mapping type objects must be present, since only the strings they return are
            // checked for null. The mapping options are optional, and any missing value is passed
            // as null.
            Integer inputMappingType = null;
            if (ca.getInputMappingType().getXmlString() != null)
                inputMappingType = new Integer(ConvertApi.convertMessageMappingTypeStringToInt(ca.getInputMappingType().getXmlString()));
            Integer inputMappingOptions =  null;
            if (ca.getInputMappingOptions() != null)
                inputMappingOptions = new Integer(ConvertApi.convertMessageMappingOptionsStringToInt(ca.getInputMappingOptions()));
            Integer outputMappingType = null;
            if (ca.getOutputMappingType().getXmlString() != null)
                outputMappingType = new Integer(ConvertApi.convertMessageMappingTypeStringToInt(ca.getOutputMappingType().getXmlString()));
            Integer outputMappingOptions = null;
            if (ca.getOutputMappingOptions() != null)
                outputMappingOptions = new Integer(ConvertApi.convertMessageMappingOptionsStringToInt(ca.getOutputMappingOptions()));

            return UpdateResourceApi.updateOperation( tcontext, path,
                                                      ResourceCoder.convertCaParameters(ca.getParameters()),
                                                      annotationString != null,
                                                      annotationString,
                                                      ca.getUsePortMappings(),
                                                      inputMappingType, inputMappingOptions,
                                                      outputMappingType, outputMappingOptions,
                                                      ca.getUsePortPipelines(),
                                                      ca.getInputPipeline() != null,
                                                      ca.getInputPipeline(),
                                                      ca.getOutputPipeline() != null,
                                                      ca.getOutputPipeline(),
                                                      attributeList,
                                                      ca.getOperationSoapAction(),
                                                      ca.getOperationSoapStyle()
                                                    );
        }

        case JAVA_PROCEDURE:
        {
            // Java procedures also require the full license, and they take their class name from
            // the Ca object.
            ServerApi.verifyFullLicense(tcontext);
            CaProcedureResource ca = (CaProcedureResource) resource;
            return UpdateResourceApi.updateCustomProcedure ( tcontext, path,
                                                             ResourceCoder.convertCaParameters(ca.getParameters()),
                                                             annotationString,
                                                             attributeList,
                                                             ca.getJavaClassName(),
                                                             ca.getIsFunction()
                                                           );
        }

        // Trees
        case XML_FILE_TREE:
        {
            // XML file trees take their data type through convertCaDataType and their file and
            // schema settings as plain strings.
            CaTreeResource ca = (CaTreeResource) resource;
            return UpdateResourceApi.updateXmlFileTree( tcontext, path,
                                                        convertCaDataType(ca.getDataType()),
                                                        ca.getXmlCharset(),
                                                        ca.getXmlFilePath(),
                                                        ca.getXmlFileUrl(),
                                                        ca.getXmlSchemaLocation(),
                                                        ca.getXmlNoNamespaceSchemaLocation(),
                                                        annotationString,
                                                        attributeList
                                                      );
        }

        // Tables
        case SQL_TABLE:
        {
            CaTableResource ca = (CaTableResource) resource;
            // SQL tables keep their model in byte form and take columns, indexes and foreign keys
            // from the Ca object.
            return UpdateResourceApi.updateQuery( tcontext, path,
                                                  ca.getSqlText(),
                                                  ca.getSqlModel() == null ? null : ApiModel.getModelBytes(ca.getSqlModel().getProprietaryModel()),
                                                  ResourceCoder.convertCaColumns(ca.getColumns()),
                                                  ca.getExplicitlyDesigned(),
                                                  annotationString,
                                                  attributeList,
                                                  ca.getSqlIndexes(),
                                                  ca.getSqlForeignKeys()
                                                );
        }

        case DELIMITED_FILE_TABLE:
        {
            CaTableResource ca = (CaTableResource) resource;
            // Delimited file tables pass the file settings from fileDelimiter through filePath one
            // to one.
            return UpdateResourceApi.updateDelimitedFileTable( tcontext, path,
                                                               ResourceCoder.convertCaColumns(ca.getColumns()),
                                                               annotationString,
                                                               attributeList,
                                                               ca.getFileDelimiter(),
                                                               ca.getFileHeader(),
                                                               ca.getFileQualifier(),
                                                               ca.getFileCharset(),
                                                               ca.getFileEol(),
                                                               ca.getFileUrl(),
                                                               ca.getFilePath()
                                                             );
        }

        case DATABASE_TABLE:
        {
            CaTableResource ca = (CaTableResource) resource;
            // Database tables also pass their table type, converted from its string form.
            return UpdateResourceApi.updateDatasourceTable( tcontext, path,
                                                            convertCaColumns(ca.getColumns()),
                                                            annotationString,
                                                            attributeList,
                                                            ca.getSqlIndexes(),
                                                            ca.getSqlForeignKeys(),
                                                            ConvertApi.convertTableTypeToByte(ca.getTableType().getXmlString())
                                                           );
        }

        case SAP_RT_TABLE: // SAP and Siebel table subtypes
        case SAP_RFC_TABLE:
        case SAP_AQ_QUERY_TABLE:
        case SAP_INFOSET_QUERY_TABLE:
        case SIEBEL_BUSCOMP_TABLE:
        {
            // These table subtypes share updateTable and pass their own subtype, converted from
            // its string form.
            CaTableResource ca = (CaTableResource) resource;
            return UpdateResourceApi.updateTable( tcontext, path,
                                                  convertCaColumns(ca.getColumns()),
                                                  annotationString,
                                                  attributeList,
                                                  ca.getSqlIndexes(),
                                                  ca.getSqlForeignKeys(),
                                                  ConvertApi.convertTableTypeToByte(ca.getTableType().getXmlString()),
                                                  ConvertApi.convertSubtypeStringToMetadataSubtype(ca.getSubtype().getXmlString())
                                                );
        }

        case NONE://Neither container, ds, set, procedure, tree, table.  Typically a link or trigger.
        {
            // Subtype NONE is resolved by resource type. Links, triggers and tables each have
            // their own update, and any other type throws IllegalArgumentException.
            switch (resource.getType()) {
            // Link
            case LINK:
            {
                CaLinkResource ca = (CaLinkResource) resource;
                // Links pass their target path and target type, and every link sends the same
                // fixed false and null arguments.
                return UpdateResourceApi.updateLink ( tcontext, path,
                                                      ConvertApi.convertPathString(ca.getLinkTargetPath()),
                                                      ConvertApi.convertTypeStringToMetadataType(ca.getTargetType().toString()),
                                                      annotationString,
                                                      false,
                                                      false,
                                                      null,
                                                      false,
                                                      null,
                                                      attributeList
                                                    );
            }

            // Trigger
            case TRIGGER:
            {
                // Triggers require the full license. Their condition schedule and both attribute
                // lists are converted with this coder's own converters.
                ServerApi.verifyFullLicense(tcontext);
                CaTriggerResource ca = (CaTriggerResource) resource;
                return UpdateResourceApi.updateTrigger ( tcontext, path,
                                                         ca.getEnabled(),
                                                         ca.getConditionType(),
                                                         convertCaSchedule(ca.getConditionSchedule()),
                                                         convertCaAttributes(ca.getConditionAttributes()),
                                                         ca.getActionType(),
                                                         convertCaAttributes(ca.getActionAttributes()),
                                                         ca.getMaxEventsQueued(),
                                                         annotationString,
                                                         attributeList
                                                       );
            }

            // Table
            case TABLE:
            {
                CaTableResource ca = (CaTableResource) resource;
                return UpdateResourceApi.updateTable ( tcontext, path,
                                                       convertCaColumns(ca.getColumns()),
                                                       annotationString,
                                                       attributeList,
                                                       ca.getSqlIndexes(),
                                                       ca.getSqlForeignKeys(),
                                                       ConvertApi.convertTableTypeToByte(ca.getTableType().getXmlString()),
                                                       ConvertApi.convertSubtypeStringToMetadataSubtype(ca.getSubtype().getXmlString())
                                                     );
            }
            default:
                throw new IllegalArgumentException("Can not update resource subtype: " + resource.getSubtype().getXmlString()); //$NON-NLS-1$
            }
        }

        // All the other subtypes: containers, root containers, etc.  Update annotation here.
        default:
        {
                // Every container subtype listed here maps to type 1. Anything else throws
                // IllegalArgumentException, so a new container subtype must be added to this list
                // before it can be updated.
                short type = -1;
                switch (resource.getSubtype()) {
                case CATALOG_CONTAINER:
                case SCHEMA_CONTAINER:
                case DIRECTORY_CONTAINER:
                case FOLDER_CONTAINER:
                case PSOFT_DATASOURCE_CONTAINER:
                case PS_QUERY_CONTAINER:
                case PS_QUERY_NORMAL_CONTAINER:
                case PS_QUERY_ROLE_CONTAINER:
                case PS_QUERY_PROGRESS_CONTAINER:
                case PS_QUERY_ARCHIVE_CONTAINER:
                case PS_QUERY_SEARCH_CONTAINER:
                case PS_QUERY_NORMAL_GROUP_CONTAINER:
                case SIEBEL_BUSOBJ_CONTAINER:
                case SIEBEL_BUSSVC_CONTAINER:
                case SAP_BAPI_CONTAINER:
                case SAP_RFC_CONTAINER:
                case SAP_RT_CONTAINER:
                case SAP_AQ_CONTAINER:
                case SAP_IS_CONTAINER:
                case SAP_RT_0_CONTAINER:
                case SAP_RFC_DEVCLASS_CONTAINER:
                case SAP_BAPI_APP_CONTAINER:
                case SAP_AQ_AREA_CONTAINER:
                    type = 1;
                    break;
                case SERVICE_CONTAINER:
                    type = 1;
                    break;
                default:
                    throw new IllegalArgumentException("Can not update resource subtype: " + resource.getSubtype().getXmlString());
                }

                // With an annotation, updateAnnotation returns the resource and the attributes are
                // merged into it. Without one, the resource is fetched by path and type and only
                // the attributes are merged. An empty attribute list merges nothing in either
                // branch.
                if (annotationString != null) {
                    // Update annotation separately
                    Resource r = CreateResourceApi.updateAnnotation(tcontext, path, type, annotationString);
                    if (attributeList != null && attributeList.size() != 0)
                        mergeAttributes(r, attributeList);
                    return r;
                }

                // Get resource to update user attributes
                Resource r = (Resource) ResourceApi.getResource(tcontext.getRepositoryConnection(), path, type, 0, true);
                if (attributeList != null && attributeList.size() != 0)
                    mergeAttributes(r, attributeList);
                return r;
        }

        }
    }

    /**
     * Reads paging parameters from the common namespace. size is required and start is optional; a
     * negative size raises code 9901551 and a negative start code 9901552. For example, size 50
     * with no start gives Page(50, null), while size 50 with start -1 is rejected.
     */
    public static Page readPage(XmlReader reader) throws XmlException {
        String sizeString = null;
        String startString = null;

        for (boolean more = reader.firstChildElement(); more; more = reader.nextSiblingElement()) {
            if ("http://www.telrator.com/services/system/util/common".equals(reader.getNamespaceURI())) {
                if ("size".equals(reader.getName())) {
                    sizeString = reader.getAllCharacters();
                } else if ("start".equals(reader.getName())) {
                    startString = reader.getAllCharacters();
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }

        testNullObject(sizeString, "size", "http://www.telrator.com/services/system/util/common");

        final int size = ConvertApi.convertIntegerStringToInteger(sizeString);
        Integer start = null;

        if (startString != null) {
            start = ConvertApi.convertIntegerStringToInteger(startString);
        }

        if (size < 0) {
            throw new ApiException("IllegalArgument", 9901551, new Object[]{size});
        }

        if (start != null && start < 0) {
            throw new ApiException("IllegalArgument", 9901552, new Object[]{start});
        }

        return new Page(size, start);
    }

    /**
     * Reads an introspection plan. Each flag defaults to false when its element is absent, and the
     * entry list defaults to empty.
     */
    public static IntrospectionPlan readIntrospectionPlan(XmlReader reader) throws XmlException {
        boolean commitOnFailure = false;
        boolean failFast = false;
        boolean updateIntrospectedResources = false;
        boolean autoRollback = false;
        boolean scanForNewResourcesToAutoAdd = false;
        List<IntrospectionPlanEntry> entries = new ArrayList<>();

        for (boolean more = reader.firstChildElement(); more; more = reader.nextSiblingElement()) {
            if ("http://www.telrator.com/services/system/admin/resource".equals(reader.getNamespaceURI())) {
                if ("commitOnFailure".equals(reader.getName())) {
                    commitOnFailure = ConvertApi.convertBooleanStringToBoolean(reader.getAllCharacters());
                } else if ("failFast".equals(reader.getName())) {
                    failFast = ConvertApi.convertBooleanStringToBoolean(reader.getAllCharacters());
                } else if ("updateAllIntrospectedResources".equals(reader.getName())) {
                    updateIntrospectedResources = ConvertApi.convertBooleanStringToBoolean(reader.getAllCharacters());
                } else if ("autoRollback".equals(reader.getName())) {
                    autoRollback = ConvertApi.convertBooleanStringToBoolean(reader.getAllCharacters());
                } else if ("scanForNewResourcesToAutoAdd".equals(reader.getName())) {
                    scanForNewResourcesToAutoAdd = ConvertApi.convertBooleanStringToBoolean(reader.getAllCharacters());
                } else if ("entries".equals(reader.getName())) {
                    entries = readIntrospectionPlanEntries(reader);
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }

        return new IntrospectionPlan(updateIntrospectedResources, commitOnFailure, failFast, autoRollback, scanForNewResourcesToAutoAdd, entries);
    }

    /**
     * Picks entry children by local name only, whatever their namespace. Other children are not
     * passed to handleUnexpectedElement.
     */
    private static List<IntrospectionPlanEntry> readIntrospectionPlanEntries(XmlReader reader) throws XmlException {
        List<IntrospectionPlanEntry> entries = new ArrayList<>();

        for (boolean more = reader.firstChildElement(); more; more = reader.nextSiblingElement()) {
            if ("entry".equals(reader.getName())) {
                entries.add(readIntrospectionPlanEntry(reader));
            }
        }
        return entries;
    }

    /**
     * resourceId and action are required, while attributes are optional and stay null when absent.
     * The action text must match an IntrospectionPlanAction constant name exactly, or valueOf
     * throws IllegalArgumentException.
     */
    private static IntrospectionPlanEntry readIntrospectionPlanEntry(XmlReader reader) throws XmlException {
        AttributeList attributes = null;
        PathTypeSubtype resourceId = null;
        IntrospectionPlanAction action = null;

        for (boolean more = reader.firstChildElement(); more; more = reader.nextSiblingElement()) {
            if ("http://www.telrator.com/services/system/admin/resource".equals(reader.getNamespaceURI())) {
                if ("resourceId".equals(reader.getName())) {
                    resourceId = readPathTypeSubtype(reader);
                } else if ("action".equals(reader.getName())) {
                    action = IntrospectionPlanAction.valueOf(reader.getAllCharacters());
                } else if ("attributes".equals(reader.getName())) {
                    attributes = ApiAttributeCoder.readAttributeList(reader);
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }

        testNullObject(resourceId, "resourceId", "http://www.telrator.com/services/system/admin/resource");
        testNullObject(action, "action", "http://www.telrator.com/services/system/admin/resource");

        return new IntrospectionPlanEntry(resourceId, action, attributes);
    }

    /**
     * Collects entry children by local name, in order, and ignores the rest.
     */
    private static List<PathTypeSubtype> readPathTypeSubtypeList(XmlReader reader) throws XmlException {
        List<PathTypeSubtype> pathTypeSubtypeList = new ArrayList<>();

        for (boolean more = reader.firstChildElement(); more; more = reader.nextSiblingElement()) {
            if ("entry".equals(reader.getName())) {
                pathTypeSubtypeList.add(readPathTypeSubtype(reader));
            }
        }

        return pathTypeSubtypeList;
    }

    private static List<LinkableResourceId> readLinkableResourceIdList(XmlReader reader) throws XmlException {
        List<LinkableResourceId> linkableResourceIdList = new ArrayList<>();

        for (boolean more = reader.firstChildElement(); more; more = reader.nextSiblingElement()) {
            if ("entry".equals(reader.getName())) {
                linkableResourceIdList.add(readLinkableResourceId(reader));
            }
        }

        return linkableResourceIdList;
    }

    /**
     * Matches children by local name only and requires none of them, so missing values reach
     * LinkableResourceId as null.
     */
    private static LinkableResourceId readLinkableResourceId(XmlReader reader) throws XmlException {
        PathTypeSubtype resource = null;
        Path linkTargetPath = null;
        String displayName = null;

        for (boolean more = reader.firstChildElement(); more; more = reader.nextSiblingElement()) {
            if ("resourceId".equals(reader.getName())) {
                resource = readPathTypeSubtype(reader);
            } else if ("linkTargetPath".equals(reader.getName())) {
                linkTargetPath = ConvertApi.convertPathString(reader.getAllCharacters());
            } else if ("displayName".equals(reader.getName())) {
                displayName = reader.getAllCharacters();
            }
        }

        return new LinkableResourceId(resource, linkTargetPath, displayName);
    }

    /**
     * path, type and subtype are all required. The strings are converted only after the loop, and
     * a type or subtype stays -1 only if its string is null.
     */
    public static PathTypeSubtype readPathTypeSubtype(XmlReader reader) throws XmlException {
        Path path = null;
        String typeString = null;
        String subtypeString = null;

        for (boolean more = reader.firstChildElement(); more; more = reader.nextSiblingElement()) {
            if ("http://www.telrator.com/services/system/admin/resource".equals(reader.getNamespaceURI())) {
                if ("path".equals(reader.getName())) {
                    path = ConvertApi.convertPathString(reader.getAllCharacters());
                } else if ("type".equals(reader.getName())) {
                    typeString = reader.getAllCharacters();
                } else if ("subtype".equals(reader.getName())) {
                    subtypeString = reader.getAllCharacters();
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }

        testNullObject(path, "path", "http://www.telrator.com/services/system/admin/resource");
        testNullObject(typeString, "type", "http://www.telrator.com/services/system/admin/resource");
        testNullObject(subtypeString, "subtype", "http://www.telrator.com/services/system/admin/resource");

        short type = -1;
        if (typeString != null) {
            type = ConvertApi.convertTypeStringToMetadataType(typeString);
        }

        short subtype = -1;
        if (subtypeString != null) {
            subtype = ConvertApi.convertSubtypeStringToMetadataSubtype(subtypeString);
        }

        return new PathTypeSubtype(path, type, subtype);
    }

    /**
     * Same as readPathTypeSubtype, without the subtype.
     */
    private static PathTypePair readPathTypePair(XmlReader reader) throws XmlException {
        Path path = null;
        String typeString = null;

        for (boolean more = reader.firstChildElement(); more; more = reader.nextSiblingElement()) {
            if ("http://www.telrator.com/services/system/admin/resource".equals(reader.getNamespaceURI())) {
                if ("path".equals(reader.getName())) {
                    path = ConvertApi.convertPathString(reader.getAllCharacters());
                } else if ("type".equals(reader.getName())) {
                    typeString = reader.getAllCharacters();
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }

        testNullObject(path, "path", "http://www.telrator.com/services/system/admin/resource");
        testNullObject(typeString, "type", "http://www.telrator.com/services/system/admin/resource");

        short type = -1;
        if (typeString != null) {
            type = ConvertApi.convertTypeStringToMetadataType(typeString);
        }

        return new PathTypePair(path, type);
    }

    /**
     * Writes the task id and, when known, the expected total in the common namespace. No wrapper
     * element is opened here, so the caller supplies it.
     */
    public static void writeServerTaskResponse(XmlWriter writer, long taskId, Integer totalCount) throws XmlException {
        writer.writeElement("taskId", "http://www.telrator.com/services/system/util/common", Long.toString(taskId));
        if (totalCount != null) {
            writer.writeElement("totalResults", "http://www.telrator.com/services/system/util/common", Integer.toString(totalCount));
        }
    }

    /**
     * Same as writeServerTaskResponse, but takes both values from the task result and adds
     * completed.
     */
    public static void writeServerTaskResultResponse(XmlWriter writer, TaskResult taskResult) throws XmlException {
        final Integer totalCount = taskResult.getExpectedTotalResultCount();
        writer.writeElement("taskId", "http://www.telrator.com/services/system/util/common", Long.toString(taskResult.getTaskId()));
        if (totalCount != null) {
            writer.writeElement("totalResults", "http://www.telrator.com/services/system/util/common", Integer.toString(taskResult.getExpectedTotalResultCount()));
        }
        writer.writeElement("completed", "http://www.telrator.com/services/system/util/common", Boolean.toString(taskResult.isCompleted()));
    }

    /**
     * A null or empty list writes an empty element. Otherwise the common namespace is declared
     * before the wrapper start, and each entry holds a path and a type.
     */
    public static void writePathTypeList(XmlWriter writer, List<PathType> resourceIdentifiers) throws XmlException {
        if (resourceIdentifiers == null || resourceIdentifiers.size() == 0) {
            writer.writeEmptyElement("resourceIdentifiers", "http://www.telrator.com/services/system/admin/resource");
        } else {
            writer.writeNamespace("http://www.telrator.com/services/system/util/common");
            writer.writeStartElement("resourceIdentifiers", "http://www.telrator.com/services/system/admin/resource");
            for (PathType pathType: resourceIdentifiers) {
                writer.writeStartElement("entry", "http://www.telrator.com/services/system/admin/resource");
                writer.writeElement("path", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertPathToString(pathType.path));
                writer.writeElement("type", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertMetadataTypeToTypeString(pathType.type));
                writer.writeEndElement("entry", "http://www.telrator.com/services/system/admin/resource");
            }
            writer.writeEndElement("resourceIdentifiers", "http://www.telrator.com/services/system/admin/resource");
        }
    }

    /**
     * Each entry holds a resourceId with path, type and subtype, then linkTargetPath and
     * displayName, each only when set.
     */
    public static void writeIntrospectableResourceList(XmlWriter writer, List<LinkableResourceId> resourceIdentifiers) throws XmlException {
        if (resourceIdentifiers == null || resourceIdentifiers.size() == 0) {
            writer.writeEmptyElement("resourceIdentifiers", "http://www.telrator.com/services/system/admin/resource");
        } else {
            writer.writeNamespace("http://www.telrator.com/services/system/util/common");
            writer.writeStartElement("resourceIdentifiers", "http://www.telrator.com/services/system/admin/resource");
            for (LinkableResourceId introspectableResource: resourceIdentifiers) {
                writer.writeStartElement("entry", "http://www.telrator.com/services/system/admin/resource");
                writer.writeStartElement("resourceId", "http://www.telrator.com/services/system/admin/resource");
                writePathTypeSubtype(writer, introspectableResource.getResourceId());
                writer.writeEndElement("resourceId", "http://www.telrator.com/services/system/admin/resource");
                if (introspectableResource.getLinkTargetPath() != null) {
                    writer.writeElement("linkTargetPath", "http://www.telrator.com/services/system/admin/resource",
                            ConvertApi.convertPathToString(introspectableResource.getLinkTargetPath()));
                }
                if (introspectableResource.getDisplayName() != null) {
                    writer.writeElement("displayName", "http://www.telrator.com/services/system/admin/resource",
                            introspectableResource.getDisplayName());
                }
                writer.writeEndElement("entry", "http://www.telrator.com/services/system/admin/resource");
            }
            writer.writeEndElement("resourceIdentifiers", "http://www.telrator.com/services/system/admin/resource");
        }
    }

    /**
     * Writes path, type and subtype without a wrapper; the caller opens and closes the surrounding
     * element.
     */
    public static void writePathTypeSubtype(XmlWriter writer, PathTypeSubtype pathTypeSubtype) throws XmlException {
        writer.writeElement("path", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertPathToString(pathTypeSubtype.getPath()));
        writer.writeElement("type", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertMetadataTypeToTypeString(pathTypeSubtype.getType()));
        writer.writeElement("subtype", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertMetadataSubtypeToSubtypeString(pathTypeSubtype.getSubtype()));
    }

    /**
     * A null or empty map writes an empty element. Otherwise each entry writes its type, subtype
     * and attribute definitions, in the iteration order of the map's key set.
     */
    public static void writeAttributeDefListMapByTypeSubtypePair(
            XmlWriter writer, Map<TypeSubtypePair, AttributeDefList> attributeDefListMapByTypeSubtypePair)
            throws XmlException {
        if (attributeDefListMapByTypeSubtypePair == null || attributeDefListMapByTypeSubtypePair.size() == 0) {
            writer.writeEmptyElement("subTypeAttributeDefs", "http://www.telrator.com/services/system/admin/resource");
        } else {
            writer.writeStartElement("subTypeAttributeDefs", "http://www.telrator.com/services/system/admin/resource");

            // iterate across list of attribute definitions to write each one to XML
            Set<TypeSubtypePair> subtypePairs = attributeDefListMapByTypeSubtypePair.keySet();
            for (TypeSubtypePair subtypePair: subtypePairs) {
                // Each entry holds the attribute definitions for one type/subtype pair.
                writer.writeStartElement("entry", "http://www.telrator.com/services/system/admin/resource");

                writer.writeElement("type", "http://www.telrator.com/services/system/admin/resource",
                        ConvertApi.convertMetadataTypeToTypeString(subtypePair.type));

                writer.writeElement("subtype", "http://www.telrator.com/services/system/admin/resource",
                        ConvertApi.convertMetadataSubtypeToSubtypeString(subtypePair.subtype));

                AttributeDefList attributeDefList = attributeDefListMapByTypeSubtypePair.get(subtypePair);
                ApiAttributeCoder.writeAttributeDefsList(writer, "attributeDefs", "http://www.telrator.com/services/system/admin/resource", attributeDefList);

                writer.writeEndElement("entry", "http://www.telrator.com/services/system/admin/resource");
            }
            writer.writeEndElement("subTypeAttributeDefs", "http://www.telrator.com/services/system/admin/resource");
        }
    }

    /**
     * Nothing is written for a null status. At detail 0 only the status value appears; any other
     * detail code adds the version, times and counters. Detail 2 also adds change entries: full
     * selects every change entry of the status, otherwise only changeEntryIncrements, and an empty
     * or null collection writes no report.
     */
    public static void writeIntrospectionStatus(XmlWriter writer, IntrospectionStatus status,
                                         List<IntrospectionChangeEntry> changeEntryIncrements,
                                         int detail, boolean full)
            throws XmlException {
        if (status != null) {
            writer.writeStartElement("status", "http://www.telrator.com/services/system/admin/resource");
            writer.writeElement("status", "http://www.telrator.com/services/system/admin/resource", status.getStatus().toString());
            if (detail != 0) {
                writer.writeElement("introspectorVersion", "http://www.telrator.com/services/system/admin/resource", Integer.toString(status.getIntrospectorVersion()));
                writeElementUnlessNull(writer, "startTime", "http://www.telrator.com/services/system/admin/resource", status.getStartTime());
                writeElementUnlessNull(writer, "endTime", "http://www.telrator.com/services/system/admin/resource", status.getEndTime());
                writer.writeElement("addedCount", "http://www.telrator.com/services/system/admin/resource", Integer.toString(status.getAddedCount()));
                writer.writeElement("removedCount", "http://www.telrator.com/services/system/admin/resource", Integer.toString(status.getRemovedCount()));
                writer.writeElement("updatedCount", "http://www.telrator.com/services/system/admin/resource", Integer.toString(status.getUpdatedCount()));
                writer.writeElement("skippedCount", "http://www.telrator.com/services/system/admin/resource", Integer.toString(status.getSkippedCount()));
                writer.writeElement("totalCompletedCount", "http://www.telrator.com/services/system/admin/resource", Integer.toString(status.getTotalCompletedCount()));
                writer.writeElement("toBeAddedCount", "http://www.telrator.com/services/system/admin/resource", Integer.toString(status.getTotalToBeAddedCount()));
                writer.writeElement("toBeRemovedCount", "http://www.telrator.com/services/system/admin/resource", Integer.toString(status.getTotalToBeRemovedCount()));
                writer.writeElement("toBeUpdatedCount", "http://www.telrator.com/services/system/admin/resource", Integer.toString(status.getTotalToBeUpdatedCount()));
                writer.writeElement("totalToBeCompletedCount", "http://www.telrator.com/services/system/admin/resource", Integer.toString(status.getTotalToBeCompletedCount()));
                writer.writeElement("warningCount", "http://www.telrator.com/services/system/admin/resource", Integer.toString(status.getWarningCount()));
                writer.writeElement("errorCount", "http://www.telrator.com/services/system/admin/resource", Integer.toString(status.getErrorCount()));
            }

            if (detail == 2) {
                final Collection<IntrospectionChangeEntry> entries;
                if (full) {
                    entries = status.getChangeEntries();
                } else {
                    // Only the given incremental changes.
                    entries = changeEntryIncrements;
                }

                // The report element is opened only when at least one change entry will be
                // written.
                if (entries != null && !entries.isEmpty()) {
                    writeIntrospectionChangeEntryList(writer, entries);
                }
            }
            writer.writeEndElement("status", "http://www.telrator.com/services/system/admin/resource");
        }
    }

    /**
     * Writes one entry per change with its path, type, subtype, action, duration and status. A
     * messages group follows when the entry has messages, and CommonCoder writes each message in
     * the common namespace.
     */
    private static void writeIntrospectionChangeEntryList(XmlWriter writer, Collection<IntrospectionChangeEntry> changeEntries) throws XmlException {

        writer.writeStartElement("report", "http://www.telrator.com/services/system/admin/resource");
        for (IntrospectionChangeEntry entry: changeEntries) {
            writer.writeStartElement("entry", "http://www.telrator.com/services/system/admin/resource");
            writer.writeElement("path", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertPathToString(entry.getPath()));
            writer.writeElement("type", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertMetadataTypeToTypeString(entry.getType()));
            writer.writeElement("subtype", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertMetadataSubtypeToSubtypeString(entry.getSubtype()));
            writer.writeElement("action", "http://www.telrator.com/services/system/admin/resource", entry.getAction().toString());
            writer.writeElement("durationMs", "http://www.telrator.com/services/system/admin/resource", Long.toString(entry.getDurationMs()));
            writer.writeElement("status", "http://www.telrator.com/services/system/admin/resource", entry.getStatus().toString());

            List<MessageEntry> messages = entry.getMessages();
            if (messages != null && !messages.isEmpty()) {
                writer.writeStartElement("messages", "http://www.telrator.com/services/system/admin/resource");
                for (MessageEntry message: messages) {
                    CommonCoder.writeMessageEntry(writer, "entry", "http://www.telrator.com/services/system/util/common", message);
                }
                writer.writeEndElement("messages", "http://www.telrator.com/services/system/admin/resource");
            }
            writer.writeEndElement("entry", "http://www.telrator.com/services/system/admin/resource");
        }
        writer.writeEndElement("report", "http://www.telrator.com/services/system/admin/resource");
    }
}
