/*
 * Writes repository resources into an XML archiveMetadata document and reads such a document back,
 * creating, updating, renaming, deleting or upgrading repository resources. Export starts in
 * encodeMetadata, which writes deletes, renames and privilege updates first, then fetches
 * resources in batches and passes each one through encodeMetadataFragment, encodeResource and the
 * per-type encoders. Import starts in decodeMetadata, which walks the root's children in document
 * order and sends them to decodeItem, deleteMetadata, renameMetadata or updateMetadataPrivilege.
 * It then removes unvisited resources when overwriting, upgrades older package formats and applies
 * the collected privilege entries last. The static code maps are filled once in the static block
 * and serve both directions.
 */
package com.telrator.server.api.core;
import com.telrator.common.archive.ArchiveMetadataCoderUtil;
import com.telrator.common.logging.Logger;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.ResourceRef;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.util.driver.Adapter;
import com.telrator.cdms.datasource.util.driver.AdapterManager;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.archive.ArchiveConstants;
import com.telrator.data.RecordDataType;
import com.telrator.data.coder.XmlDataTypeCoder;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.ForeignKey;
import com.telrator.server.repository.Index;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.Relationship;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Table;
import com.telrator.server.repository.Trigger;
import com.telrator.server.repository.User;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.stream.StreamWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import com.telrator.cdms.webapi.support.WMessage;
import com.telrator.cdms.webapi.support.WResourceEntry;
import com.telrator.common.api.ApiException;
import com.telrator.common.api.ApiResources;
import com.telrator.common.archive.ArchiveChangeInfo;
import com.telrator.common.archive.UnclosableInputStream;
import com.telrator.common.services.security.IdentityService;
import com.telrator.data.DataType;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.cluster.ChangeToken;
import com.telrator.server.repository.Definition;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.LockState;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Tree;
import com.telrator.server.repository.WsDataServicePort;
import com.telrator.server.security.PrivilegeEntry;
import com.telrator.server.soa.deployment.store.BundleStoreManager;
import com.telrator.xml.SqlXmlUtil;
import com.telrator.xml.XmlReader;
import com.telrator.xml.stream.StreamReader;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import com.telrator.cdms.function.FunctionEngine;
import com.telrator.common.api.ApiConstants;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.PrimitiveDataType;
import com.telrator.server.license.LicenseManager;
import com.telrator.server.model.GridResolverServerImpl;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.RepositoryException;
import com.telrator.server.repository.SQLScriptProcedure;
import com.telrator.server.security.api.SecurityApi;
import java.net.URL;
import java.util.ListIterator;
import com.telrator.common.stats.StatisticsUtil;
import com.telrator.data.internal.RecordDataTypeImpl;
import com.telrator.server.qe.stats.StatisticsManager;
import com.telrator.server.repository.internal.IdPair;
import com.telrator.common.StringUtil;
import com.telrator.server.repository.Domain;
import java.util.StringTokenizer;
import com.telrator.data.RecordElement;
import com.telrator.server.repository.Link;
import com.telrator.server.repository.WsImplementation;
import com.telrator.server.repository.WsPort;
import com.telrator.server.repository.WsService;
import java.io.ByteArrayInputStream;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;
import org.xml.sax.InputSource;
import com.telrator.cdms.webapi.support.WTransformModel;
import com.telrator.common.config.NewConfig;
import com.telrator.common.memory.MemoryManager;
import com.telrator.common.oldtransform.OldTransformModel;
import com.telrator.common.oldtransform.OldTransformModelCoder;
import com.telrator.data.coder.BinaryDataTypeCoder;
import com.telrator.server.repository.WsDataSourcePort;
import com.telrator.server.repository.WsOperation;
import com.telrator.server.request.ServerProfile;
import java.io.IOException;
import java.util.regex.Matcher;

/**
 * Every member is static, so the class is used without instances; helpers called without
 * qualification, such as remapPath, encodeType, decodeType, addUnknownElementMessage,
 * addMalformedMessage and VALUE_HEADER_VERSION, are inherited through ArchiveMetadataCoderUtil.
 */
public class ArchiveMetadataCoder extends ArchiveMetadataCoderUtil {
    static Logger logger = Logger.getLogger(ArchiveMetadataCoder.class.getName());

    /**
     * Twenty million, the same figure hasMemory compares free and remaining heap against;
     * hasMemory writes it as its own literal, so changing this constant does not change that
     * check.
     */
    public static final int MIN_REQUIRED_MEMORY = 20000000;
    /**
     * Matches the chunkSize of 1000 that encodeMetadata uses when it groups resource ids for one
     * getResources call.
     */
    public static final int EXPORT_BATCH_SIZE = 1000;

/**
 * Subtype code to archive name, used by encodeSubtype for the subtype attribute; a code without an
 * entry is written as its decimal text, so -999 is written as "-999".
 */
static Map<Short, String> subtypesMap = new HashMap<Short, String>();
    /**
     * Reverse of subtypesMap, used by decodeSubtype; a name not found here is parsed as a number,
     * and text that is not a number becomes -1, which decodeItem reports as a malformed metadata
     * element.
     */
    static Map<String, Short> subtypesMap2 = new HashMap<String, Short>();

    /**
     * Table type code to name, written as the tableType attribute of type-2 resources by
     * encodeMetadataFragment through encodeTableType.
     */
    static Map<Short, String> tableTypesMap = new HashMap<Short, String>();
    /**
     * Reverse of tableTypesMap for decodeTableType; decodeItem stores the decoded short on the
     * table with a byte cast.
     */
    static Map<String, Short> tableTypesMap2 = new HashMap<String, Short>();

    // Maps port-based WSDL resource references to their implementation-based counterparts.
    static Map<ResourceRef, ResourceRef> upgradeWsdlRebindMap = new HashMap<ResourceRef, ResourceRef>();

    /**
     * Attribute key under which decodeDefinitions stores the namespace of a port-type definition's
     * first element; decodeMetadata reads it back for files older than format 8 to restore a
     * virtual port's namespace.
     */
    private static String OLDNAMESPACE = "oldNameSpace";
    private static boolean wsdlUpgradeMapInitialized = false;

    /**
     * Compiled once in the static block and used only by fixXmlHttpDefinitionPath, which
     * setAttribute applies to non-empty inputDocument and outputDocument values of type-8 items.
     */
    private static Pattern pre3713XmlHttpDefinitionPathPattern;

    static {
        // Every subtype is registered in both maps so that encodeSubtype and decodeSubtype
        // round-trip by name; a code added to only one map travels as a bare number in the other
        // direction.
        subtypesMap.put((short) -10, "FOLDER");
        subtypesMap.put((short) -101, "CATALOG");
        subtypesMap.put((short) -102, "SCHEMA");
        subtypesMap.put((short) -301, "SERVICE");
        subtypesMap.put((short) -302, "PORT");
        subtypesMap.put((short) -3901, "DIRECTORY");
        subtypesMap.put((short) -305, "CONNECTOR");
        subtypesMap2.put("FOLDER", (short) -10);
        subtypesMap2.put("CATALOG", (short) -101);
        subtypesMap2.put("SCHEMA", (short) -102);
        subtypesMap2.put("SERVICE", (short) -301);
        subtypesMap2.put("PORT", (short) -302);
        subtypesMap2.put("DIRECTORY", (short) -3901);
        subtypesMap2.put("CONNECTOR", (short) -305);

        // Table subtypes; decodeItem gives a -120 table type 2 when the archive has no tableType,
        // and decodeColumns sets subtype 15 on the column data types of -120 tables.
        subtypesMap.put((short) -121, "SQL_TABLE");
        subtypesMap.put((short) -120, "DATABASE_TABLE");
        subtypesMap.put((short) -3903, "DELIMITED_FILE");
        subtypesMap2.put("SQL_TABLE", (short) -121);
        subtypesMap2.put("DATABASE_TABLE", (short) -120);
        subtypesMap2.put("DELIMITED_FILE", (short) -3903);

        // Procedure subtypes; decodeParameters sets subtype 15 on parameter data types of -114 and
        // -110 procedures, and setAttribute compresses long model attributes of -127, -126, -118
        // and -117 procedures.
        subtypesMap.put((short) -110, "DATABASE_PROCEDURE");
        subtypesMap.put((short) -115, "SQL_SCRIPT_PROCEDURE");
        subtypesMap.put((short) -126, "TRANSFORM_PROCEDURE");
        subtypesMap.put((short) -116, "BASIC_TRANSFORM_PROCEDURE");
        subtypesMap.put((short) -127, "XQUERY_TRANSFORM_PROCEDURE");
        subtypesMap.put((short) -117, "XSLT_TRANSFORM_PROCEDURE");
        subtypesMap.put((short) -118, "STREAM_TRANSFORM_PROCEDURE");
        subtypesMap.put((short) -114, "CUSTOM_PROCEDURE");
        subtypesMap.put((short) -119, "BUILT_IN_PROCEDURE");
        subtypesMap.put((short) -111, "EXTERNAL_SQL_PROCEDURE");
        subtypesMap.put((short) -303, "OPERATION");
        subtypesMap2.put("DATABASE_PROCEDURE", (short) -110);
        subtypesMap2.put("SQL_SCRIPT_PROCEDURE", (short) -115);
        subtypesMap2.put("TRANSFORM_PROCEDURE", (short) -126);
        subtypesMap2.put("BASIC_TRANSFORM_PROCEDURE", (short) -116);
        subtypesMap2.put("XQUERY_TRANSFORM_PROCEDURE", (short) -127);
        subtypesMap2.put("XSLT_TRANSFORM_PROCEDURE", (short) -117);
        subtypesMap2.put("STREAM_TRANSFORM_PROCEDURE", (short) -118);
        subtypesMap2.put("CUSTOM_PROCEDURE", (short) -114);
        subtypesMap2.put("BUILT_IN_PROCEDURE", (short) -119);
        subtypesMap2.put("EXTERNAL_SQL_PROCEDURE", (short) -111);
        subtypesMap2.put("OPERATION", (short) -303);


        // XMLFILE is the code decodeItem substitutes when a format 1 or 2 file declares a type-4
        // item as XML_FILE.
        subtypesMap.put((short) -3904, "XMLFILE");
        subtypesMap2.put("XMLFILE", (short) -3904);


        // Data source subtypes checked by decodeItem for virtual items: -100 is accepted only at
        // /services/databases/<name>, -300 and -4000 only below a -10 folder under
        // /services/webservices.
        subtypesMap.put((short) -100, "RELATIONAL");
        subtypesMap.put((short) -300, "WSDL");

        // Accepted like -300 for virtual data sources, and decodeItem also accepts a -4000 data
        // source as parent of a virtual type-9 item.
        subtypesMap.put((short) -4000, "COMPOSITE_WEB_SERVICE");

        subtypesMap.put((short) -3905, "FILE");
        subtypesMap.put((short) -3906, "XML_FILE");

        subtypesMap2.put("RELATIONAL", (short) -100);
        subtypesMap2.put("WSDL", (short) -300);
        subtypesMap2.put("FILE", (short) -3905);
        subtypesMap2.put("XML_FILE", (short) -3906);
        subtypesMap2.put("COMPOSITE_WEB_SERVICE", (short) -4000);

        // Definition set subtypes; encodeDefinitionSet omits data types of ELEMENT and TYPE
        // definitions inside -123 and -124 sets, and decodeItem creates a -124 set named
        // Definitions under new virtual -300 data sources.
        subtypesMap.put((short) -123, "XML_SCHEMA_DEFINITION_SET");
        subtypesMap.put((short) -122, "SQL_DEFINITION_SET");
        subtypesMap.put((short) -124, "WSDL_DEFINITION_SET");
        subtypesMap2.put("XML_SCHEMA_DEFINITION_SET", (short) -123);
        subtypesMap2.put("SQL_DEFINITION_SET", (short) -122);
        subtypesMap2.put("WSDL_DEFINITION_SET", (short) -124);

        // Code 0 is named NONE in both maps, so a resource without a subtype still writes and
        // reads a named value.
        subtypesMap.put((short) 0, "NONE");
        subtypesMap2.put("NONE", (short) 0);

        // Table types in code order 0 to 7; decodeTableType returns -1 for a missing attribute,
        // which decodeItem resolves to 2 for -120 tables and to 0 for all others.
        tableTypesMap.put((short) 0, "NONE");
        tableTypesMap.put((short) 1, "VIEW");
        tableTypesMap.put((short) 2, "TABLE");
        tableTypesMap.put((short) 3, "SYSTEM_TABLE");
        tableTypesMap.put((short) 4, "GLOBAL_TEMPORARY");
        tableTypesMap.put((short) 5, "LOCAL_TEMPORARY");
        tableTypesMap.put((short) 6, "ALIAS");
        tableTypesMap.put((short) 7, "SYNONYM");
        tableTypesMap2.put("NONE", (short) 0);
        tableTypesMap2.put("VIEW", (short) 1);
        tableTypesMap2.put("TABLE", (short) 2);
        tableTypesMap2.put("SYSTEM_TABLE", (short) 3);
        tableTypesMap2.put("GLOBAL_TEMPORARY", (short) 4);
        tableTypesMap2.put("LOCAL_TEMPORARY", (short) 5);
        tableTypesMap2.put("ALIAS", (short) 6);
        tableTypesMap2.put("SYNONYM", (short) 7);

        // Port path to implementation path: the type-1 entry maps the container itself and each
        // type-3 entry maps one operation name appended to it, so <port>/cancelArchive is rebound
        // to <implementation>/cancelArchive; addOldWsdlPortRebinds hands this whole map to the
        // change info after an older-format import.
        upgradeWsdlRebindMap.put(new ResourceRef((short) 1, NamespaceConstants.PATH_PORT_ARCHIVE, null), new ResourceRef((short) 1, NamespaceConstants.PATH_IMPLEMENTATION_ARCHIVE, null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_ARCHIVE).append("cancelArchive"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_ARCHIVE).append("cancelArchive"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_ARCHIVE).append("createExportArchive"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_ARCHIVE).append("createExportArchive"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_ARCHIVE).append("createImportArchive"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_ARCHIVE).append("createImportArchive"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_ARCHIVE).append("getArchiveContents"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_ARCHIVE).append("getArchiveContents"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_ARCHIVE).append("getArchiveExportData"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_ARCHIVE).append("getArchiveExportData"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_ARCHIVE).append("getArchiveExportSettings"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_ARCHIVE).append("getArchiveExportSettings"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_ARCHIVE).append("getArchiveImportReport"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_ARCHIVE).append("getArchiveImportReport"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_ARCHIVE).append("getArchiveImportSettings"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_ARCHIVE).append("getArchiveImportSettings"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_ARCHIVE).append("performArchiveImport"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_ARCHIVE).append("performArchiveImport"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_ARCHIVE).append("updateArchiveExportSettings"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_ARCHIVE).append("updateArchiveExportSettings"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_ARCHIVE).append("updateArchiveImportSettings"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_ARCHIVE).append("updateArchiveImportSettings"), null));
        // Next container pair, laid out the same way: the container entry first, then one
        // procedure entry per operation; an operation missing here keeps references to it on the
        // port path.
        upgradeWsdlRebindMap.put(new ResourceRef((short) 1, NamespaceConstants.PATH_PORT_EXECUTE, null), new ResourceRef((short) 1, NamespaceConstants.PATH_IMPLEMENTATION_EXECUTE, null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_EXECUTE).append("closeResult"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_EXECUTE).append("closeResult"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_EXECUTE).append("executeSql"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_EXECUTE).append("executeSql"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_EXECUTE).append("getTabularResult"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_EXECUTE).append("getTabularResult"), null));
        // Largest group of operations, one pair per operation of this port; the names must match
        // the operation names under the implementation path for the rebind to land on an existing
        // procedure.
        upgradeWsdlRebindMap.put(new ResourceRef((short) 1, NamespaceConstants.PATH_PORT_RESOURCE, null), new ResourceRef((short) 1, NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE, null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("cancelDataSourceReintrospect"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("cancelDataSourceReintrospect"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("cancelResourceStatistics"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("cancelResourceStatistics"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("changeResourceOwner"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("changeResourceOwner"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("clearResourceCache"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("clearResourceCache"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("clearResourceStatistics"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("clearResourceStatistics"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("copyResource"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("copyResource"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("copyResources"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("copyResources"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("createDataSource"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("createDataSource"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("createLink"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("createLink"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("createLinksRecursively"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("createLinksRecursively"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("createResource"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("createResource"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("destroyResource"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("destroyResource"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("destroyResources"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("destroyResources"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("getAllResourcesByPath"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("getAllResourcesByPath"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("getAncestorResources"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("getAncestorResources"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("getCachedResourceStatisticsConfig"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("getCachedResourceStatisticsConfig"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("getChildResources"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("getChildResources"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("getDataSourceAttributeDefs"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("getDataSourceAttributeDefs"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("getDataSourceChildResources"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("getDataSourceChildResources"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("getDataSourceReintrospectResult"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("getDataSourceReintrospectResult"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("getDataSourceStatisticsConfig"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("getDataSourceStatisticsConfig"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("getDataSourceTypeAttributeDefs"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("getDataSourceTypeAttributeDefs"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("getDataSourceTypes"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("getDataSourceTypes"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("getDependentResources"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("getDependentResources"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("getLockedResources"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("getLockedResources"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("getParentResource"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("getParentResource"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("getResource"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("getResource"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("getResourceCacheConfig"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("getResourceCacheConfig"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("getResourcePrivileges"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("getResourcePrivileges"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("getResources"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("getResources"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("getResourceStatisticsConfig"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("getResourceStatisticsConfig"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("getUsedResources"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("getUsedResources"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("lockResource"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("lockResource"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("lockResources"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("lockResources"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("moveResource"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("moveResource"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("moveResources"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("moveResources"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("refreshResourceCache"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("refreshResourceCache"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("refreshResourceStatistics"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("refreshResourceStatistics"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("reintrospectDataSource"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("reintrospectDataSource"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("renameResource"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("renameResource"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("resourceExists"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("resourceExists"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("testDataSourceConnection"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("testDataSourceConnection"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("unlockResource"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("unlockResource"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("unlockResources"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("unlockResources"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("updateBasicTransformProcedure"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("updateBasicTransformProcedure"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("updateCachedResourceStatisticsConfig"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("updateCachedResourceStatisticsConfig"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("updateConnector"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("updateConnector"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("updateDataSource"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("updateDataSource"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("updateDataSourceChildInfos"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("updateDataSourceChildInfos"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("updateDataSourceChildInfosWithFilter"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("updateDataSourceChildInfosWithFilter"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("updateDataSourceStatisticsConfig"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("updateDataSourceStatisticsConfig"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("updateDefinitionSet"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("updateDefinitionSet"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("updateExternalSqlProcedure"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("updateExternalSqlProcedure"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("updateImplementationContainer"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("updateImplementationContainer"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("updateLink"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("updateLink"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("updatePortContainer"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("updatePortContainer"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("updateResourceAnnotation"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("updateResourceAnnotation"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("updateResourceCacheConfig"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("updateResourceCacheConfig"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("updateResourceEnabled"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("updateResourceEnabled"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("updateResourcePrivileges"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("updateResourcePrivileges"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("updateResourceStatisticsConfig"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("updateResourceStatisticsConfig"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("updateSqlScriptProcedure"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("updateSqlScriptProcedure"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("updateSqlTable"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("updateSqlTable"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("updateStreamTransformProcedure"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("updateStreamTransformProcedure"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("updateTrigger"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("updateTrigger"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("updateXQueryTransformProcedure"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("updateXQueryTransformProcedure"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_RESOURCE).append("updateXsltTransformProcedure"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_RESOURCE).append("updateXsltTransformProcedure"), null));
        // The remaining containers follow the identical pattern of a type-1 container entry
        // followed by type-3 operation entries.
        upgradeWsdlRebindMap.put(new ResourceRef((short) 1, NamespaceConstants.PATH_PORT_SERVER, null), new ResourceRef((short) 1, NamespaceConstants.PATH_IMPLEMENTATION_SERVER, null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_SERVER).append("addLicenses"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_SERVER).append("addLicenses"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_SERVER).append("createCluster"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_SERVER).append("createCluster"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_SERVER).append("getClusterConfig"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_SERVER).append("getClusterConfig"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_SERVER).append("getLicenses"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_SERVER).append("getLicenses"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_SERVER).append("getServerActions"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_SERVER).append("getServerActions"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_SERVER).append("getServerAttributeDefChildren"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_SERVER).append("getServerAttributeDefChildren"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_SERVER).append("getServerAttributeDefs"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_SERVER).append("getServerAttributeDefs"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_SERVER).append("getServerAttributes"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_SERVER).append("getServerAttributes"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_SERVER).append("getServerName"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_SERVER).append("getServerName"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_SERVER).append("joinCluster"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_SERVER).append("joinCluster"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_SERVER).append("performServerAction"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_SERVER).append("performServerAction"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_SERVER).append("removeFromCluster"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_SERVER).append("removeFromCluster"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_SERVER).append("removeLicenses"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_SERVER).append("removeLicenses"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_SERVER).append("repairCluster"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_SERVER).append("repairCluster"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_SERVER).append("updateClusterName"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_SERVER).append("updateClusterName"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_SERVER).append("updateServerAttributes"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_SERVER).append("updateServerAttributes"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_SERVER).append("updateServerName"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_SERVER).append("updateServerName"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 1, NamespaceConstants.PATH_PORT_USER, null), new ResourceRef((short) 1, NamespaceConstants.PATH_IMPLEMENTATION_USER, null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_USER).append("addUsersToGroup"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_USER).append("addUsersToGroup"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_USER).append("addUserToGroups"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_USER).append("addUserToGroups"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_USER).append("cancelCreateDomain"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_USER).append("cancelCreateDomain"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_USER).append("createDomain"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_USER).append("createDomain"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_USER).append("createGroup"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_USER).append("createGroup"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_USER).append("createUser"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_USER).append("createUser"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_USER).append("destroyDomain"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_USER).append("destroyDomain"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_USER).append("destroyGroup"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_USER).append("destroyGroup"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_USER).append("destroyUser"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_USER).append("destroyUser"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_USER).append("getDomainGroups"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_USER).append("getDomainGroups"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_USER).append("getDomains"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_USER).append("getDomains"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_USER).append("getDomainTypeAttributeDefs"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_USER).append("getDomainTypeAttributeDefs"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_USER).append("getDomainTypes"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_USER).append("getDomainTypes"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_USER).append("getDomainUsers"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_USER).append("getDomainUsers"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_USER).append("getGroups"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_USER).append("getGroups"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_USER).append("getUsers"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_USER).append("getUsers"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_USER).append("removeUsersFromGroup"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_USER).append("removeUsersFromGroup"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_USER).append("removeUserFromGroups"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_USER).append("removeUserFromGroups"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_USER).append("updateDomain"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_USER).append("updateDomain"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_USER).append("updateGroup"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_USER).append("updateGroup"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_USER).append("updateUser"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_USER).append("updateUser"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 1, NamespaceConstants.PATH_PORT_SESSION, null), new ResourceRef((short) 1, NamespaceConstants.PATH_IMPLEMENTATION_SESSION, null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_SESSION).append("beginSession"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_SESSION).append("beginSession"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_SESSION).append("beginTransaction"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_SESSION).append("beginTransaction"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_SESSION).append("closeSession"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_SESSION).append("closeSession"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_SESSION).append("closeTransaction"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_SESSION).append("closeTransaction"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_SESSION).append("getServerInfo"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_SESSION).append("getServerInfo"), null));

        // Compiled once and shared; a Pattern may be used from several threads, while each
        // fixXmlHttpDefinitionPath call creates its own Matcher.
        pre3713XmlHttpDefinitionPathPattern = Pattern.compile("(.*)\\/([^\\/]*\\.(?:\\\")?(\\{.*?:\\/\\/(?:[-\\w\\.]+)+(?::\\d+)?(?:\\/(?:[\\w/_\\.-]*(?:\\?\\S+)?)?)?\\})?(((?:\\w|_)[\\w\\.-/_]*)?)(?:\\\")?)");
    }

    /**
     * The main encode operation.
     */
    public static void encodeMetadata(RepositoryConnection repoConn, OutputStream os,
                                      Map settings,
                                      Collection metadata,
                                      Collection creates,
                                      Collection deletes,
                                      Collection renames,
                                      Collection jarIds,
                                      Collection offlineIds,
                                      Collection<Adapter> adapters,
                                      Collection<String> adapterRelativeExtensionHomes
                                      ) throws Exception {
        // Delegates with privilegeUpdates set to null, so the written document never contains a
        // metadataPrivilegeUpdates element.
        encodeMetadata(repoConn, os, settings, metadata, creates, deletes, renames, null, jarIds, offlineIds, adapters, adapterRelativeExtensionHomes);
    }

    /**
     * The main encode operation.
     */
    public static void encodeMetadata(RepositoryConnection repoConn, OutputStream os,
                                      Map settings,
                                      Collection metadata,
                                      Collection creates,
                                      Collection deletes,
                                      Collection renames,
                                      Collection privilegeUpdates,
                                      Collection jarIds,
                                      Collection offlineIds,
                                      Collection<Adapter> adapters,
                                      Collection<String> adapterRelativeExtensionHomes
                                      ) throws Exception {
        // parse special handling settings
        boolean includeSecurity = false;
        // Defaults when a setting is missing or of another class: every flag false, license and
        // licenseVersion null.
        boolean includeCaching = false;
        boolean includeSourceInfo = false;
        String license = null;
        String licenseVersion = null;
        // A setting counts only when the map holds a Boolean under the key; includeSecurity
        // decides whether encodeResource writes a security element with owner and privileges for
        // each resource and column.
        Object obj = (Boolean) settings.get("includeSecurity");
        if (obj != null && obj instanceof Boolean)
            includeSecurity = ((Boolean)obj).booleanValue();
		// includeCaching takes its value from the noCaching key, the same key decodeMetadata reads
		// on import; while it is false, encodeResource leaves out the SUPPRESS_CACHE_ATTRS
		// attributes of type-2 and type-3 resources.
		obj = (Boolean) settings.get("noCaching");
		if (obj != null && obj instanceof Boolean)
			includeCaching = ((Boolean)obj).booleanValue();
		// While this is false, encodeResource still writes each SUPPRESS_SOURCE_ATTRS attribute of
		// a type-8 resource, but with "0" in place of an Integer value and "" in place of any
		// other value.
		obj = (Boolean) settings.get("includePhysicalSourceInfo");
		if (obj != null && obj instanceof Boolean)
			includeSourceInfo = ((Boolean)obj).booleanValue();
        // When license is a String, encodeResource appends license and licenseVersion attributes
        // to every type-2 and type-3 resource; licenseVersion can stay null while license is set.
        obj = settings.get("license");
        if (obj != null && obj instanceof String)
            license = (String)obj;
        obj = settings.get("licenseVersion");
        if (obj != null && obj instanceof String)
            licenseVersion = (String)obj;

        // open our xml writing
		OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
 	    XmlWriter xw = new StreamWriter(osw, "UTF-8", true, "1.1");

        // start a new document
	    xw.writeXmlDeclaration();
	    xw.writeNamespace("http://www.w3.org/2001/XMLSchema-instance");
        // decodeMetadata answers with a single error message when the first element of a document
        // has any other name.
        xw.writeStartElement("archiveMetadata", null);

        // add the document header
        xw.writeElement("packageFormatVersion", null, VALUE_HEADER_VERSION);

        // store explicit deletes and renames
        if (deletes!=null && deletes.size()>0) {
            xw.writeStartElement("deletes", null);
            Iterator ii = deletes.iterator();
            while ( ii.hasNext() ) {
                String[] d = (String[])ii.next();
                xw.writeAttribute("path", d[0]);
                xw.writeAttribute("type", d[1]);

                xw.writeEmptyElement("delete", null);
            }
            xw.writeEndElement("deletes", null);
        }

        // Each entry is an Object[] of from Path, type name String and to Path; both from and to
        // carry the type, and renameMetadata takes it from the from element only.
        if (renames!=null && renames.size()>0) {
            xw.writeStartElement("renames", null);
            Iterator ii = renames.iterator();
            while ( ii.hasNext() ) {
                Object[] r = (Object[])ii.next();

                xw.writeStartElement("rename", null);
                xw.writeAttribute("path", ((Path)r[0]).toString());
                xw.writeAttribute("type", (String)r[1]);

                xw.writeEmptyElement("from", null);

                xw.writeAttribute("path", ((Path)r[2]).toString());
                xw.writeAttribute("type", (String)r[1]);

                xw.writeEmptyElement("to", null);

                xw.writeEndElement("rename", null);
            }
            xw.writeEndElement("renames", null);
        }

        // Entries are Integer resource ids; an id that no longer resolves is skipped without a
        // message, and when none resolve the wrapper element is written empty.
        if (privilegeUpdates!=null && privilegeUpdates.size()>0) {
            xw.writeStartElement("metadataPrivilegeUpdates", null);
            Iterator ii = privilegeUpdates.iterator();
            while ( ii.hasNext() ) {
                Integer resid = (Integer)ii.next();
                Resource res = repoConn.getResource(resid.intValue());
                if (res!=null) {
                    encodeMetadataPrivilegeFragment(xw, res);
                }
            }
            xw.writeEndElement("metadataPrivilegeUpdates", null);
        }

        // store each resource
        boolean done = false;
        // Ids are resolved in chunks of 1000 with one getResources call per chunk; 2500 ids give
        // chunks of 1000, 1000 and 500, and a count that is an exact multiple of 1000 ends with
        // one call for an empty chunk.
        Iterator ii = metadata.iterator();
        final int chunkSize=1000;
        // Reused for every chunk and cleared at the start of each one, so the list handed to
        // getResources holds only the current chunk.
        ArrayList pairs = new ArrayList(chunkSize);
        while (!done) {
            pairs.clear();
            while (pairs.size()<chunkSize) {
                if (!ii.hasNext()) {
                    done = true;
                    break;
                }
                pairs.add(ii.next());
            }
            List resources = repoConn.getResources(pairs);
            Iterator rr = resources.iterator();
            while (rr.hasNext()) {
                Resource resource = (Resource)rr.next();
                // Runs before the skip test below, so a resource that fails verification ends the
                // export even when it would not have been written.
                ArchiveSecurity.verifyExportResource(resource);
                // True only for archives of type CHANGES; the value is the same for every resource
                // of one call.
                boolean isCluster = "CHANGES".equals(settings.get("archiveType"));
                // A resource is written unless it carries projectName or externalFile; in a
                // CHANGES archive such a resource is still written when its id is not in creates,
                // or when creates is null. Example: in a CHANGES archive a projectName resource
                // whose id is absent from creates is written, one whose id is in creates is left
                // out.
                if (!isIgnorableDeployable(resource) || (isCluster && !(creates!=null && creates.contains(resource.getId()))))
                {
                    // Writes the resource's attributes and metadata element; the branches after it
                    // only fill the caller's side collections.
                    encodeMetadataFragment(xw, resource, includeSecurity, includeCaching, includeSourceInfo, license, licenseVersion, creates);
                    // if it's a custom procedure data source, keep track of its id
                    if (resource.getType() == 8 && "CustomProc".equals(resource.getAttribute("type")))
                    {
                        jarIds.add(new Integer(resource.getId()));
                    }
                    // if its a data source, track the jar files that it depends on
                    if (resource.getType() == 8) {
                        String adapterName =(String)resource.getAttribute("driverName");
                        try {
                            Adapter adapter;
                            if (adapterName == null) {
                                // if the driverName is not set, then get the adapter BY TYPE instead of by name
                                adapter = AdapterManager.Provider.getInstance().getAdapterByType((String)resource.getAttribute("type"));
                            } else {
                                adapter = AdapterManager.Provider.getInstance().getAdapter(adapterName);
                            }
                            String d = adapter.getRelativeExtensionHome();
                            if (!adapterRelativeExtensionHomes.contains(d)) {
                                adapterRelativeExtensionHomes.add(d);
                                adapters.add(adapter);
                            }

                        } catch (DataSourceException e) {
                            // The two listed error codes are tolerated and the data source is
                            // written without an adapter entry; any other DataSourceException ends
                            // the export.
                            int errorCode = e.getErrorCode();
                            // these error codes are tolerated; any other error is rethrown
                            if (errorCode == 2962080 ||
                                    errorCode == 3954041)
                            {
                                // do nothing
                            } else {
                                throw e;
                            }
                        }
                    }
                    // if its got statistics that havent been gathered.
                    if ( (StatisticsApi.isTable(resource) && StatisticsApi.isDataSource(StatisticsApi.getDataSource(resource))
                         || StatisticsApi.isCachedRes(resource)) && StatisticsApi.resourceNeedsGathering(resource) )
                    {
                        offlineIds.add(resource.getId());
                    }
                }
            }
        }

        // end the document
        xw.writeEndElement("archiveMetadata", null);

        // done
        osw.flush();
    }

    /**
     * True when projectName or externalFile holds any non-null value, even an empty string;
     * encodeMetadata leaves such resources out of exports except in the CHANGES case.
     */
    public static boolean isIgnorableDeployable(Resource resource) {
        String projectName = (String)resource.getAttribute("projectName");
        String externalFile = (String)resource.getAttribute("externalFile");
        return (projectName != null || externalFile != null);
    }

    /**
     * Only type-1 resources can be bundle roots, and only with isProjectRoot equal to
     * Boolean.TRUE; a null resource or missing attribute gives false. decodeItem does not descend
     * into bundle roots, and overwrite removal in decodeMetadata undeploys them instead of
     * deleting them.
     */
    public static boolean isBundleRoot(Metadata resource) {
        if (resource != null && resource.getType() == 1) {
            Boolean isBundleRoot = (Boolean)resource.getAttribute("isProjectRoot");
            return (isBundleRoot != null && isBundleRoot.booleanValue());
        }
        return false;
    }

    /**
     * Encode a fragment for a single metadata object.
     */
    public static void encodeMetadataFragment(XmlWriter xw, Resource resource,
                                              boolean includeSecurity, boolean includeCaching, boolean includePhysicalSourceInfo,
                                              String license, String licenseVersion,
                                              Collection creates) throws Exception {
        // convert type names to what is expected in the fragment format
        String typeString = encodeType(resource.getType());
        // Type and subtype names come from encodeType and subtypesMap; tableType is derived only
        // for type 2, where the resource is cast to Table.
        String subtypeString = encodeSubtype(resource.getSubType());
        String tableTypeString = null;
        if (resource.getType() == 2)
            tableTypeString = encodeTableType((short) ((Table)resource).getTableType());

        // write the base attributes
        if ( resource.getName() == null ) {
            xw.writeAttribute("name", "");
        } else {
            xw.writeAttribute("name", resource.getName());
        }
        if (resource.getPath() != null) {
            xw.writeAttribute("path", resource.getPath().toString());
        } else {
            xw.writeAttribute("path", "");
        }
        xw.writeAttribute("type", typeString);
        xw.writeAttribute("subtype", subtypeString);
        // Written as a decimal long; decodeChangeToken reads a missing or unparsable value back as
        // 0.
        xw.writeAttribute("changeToken", Long.toString(resource.getChangeToken()));
        if (tableTypeString != null)
            xw.writeAttribute("tableType", tableTypeString);
        // create="true" marks resources the caller listed in creates; with generateConflictErrors,
        // decodeItem creates only items carrying it and rejects it on items that already exist.
        if (creates!=null && creates.contains(new Integer(resource.getId())))
            xw.writeAttribute("create", "true");
        // if this is a service/rpc resource, write the virtual="true" attribute
        Path p = resource.getPath();
        if (p != null && p.getNumParts()>2 && p.getPart(0).equals("services")) {
            xw.writeAttribute("virtual", "true");
        }
        // if this is a procedure resource, write hookPosition and isFunction attributes
        if (resource.getType() == 3) {
            Procedure proc = (Procedure)resource;
            if (proc.isFunction()) {
                xw.writeAttribute("isFunction", "true");
            }
            int hookPosition = proc.getHookPosition();
            if (hookPosition != 0) {
                xw.writeAttribute("hookPosition", Integer.toString(hookPosition));
            }
        }

        // start next portion
        xw.writeStartElement("metadata", null);

        // store the resource
        encodeResource(resource.getConnection(), xw, resource, includeSecurity, includeCaching, includePhysicalSourceInfo, license, licenseVersion);

        // end metadata
        xw.writeEndElement("metadata", null);
    }

    /**
     * Writes a light fragment with only path and type plus privileges; updateMetadataPrivilege
     * reads it back by looking the resource up at that exact path and type, without relocations.
     */
    private static void encodeMetadataPrivilegeFragment(XmlWriter xw, Resource resource)
            throws Exception {
        // convert type names to what is expected in the fragment format
        String typeString = encodeType(resource.getType());

        // write the base attributes
        if (resource.getPath() != null) {
            xw.writeAttribute("path", resource.getPath().toString());
        } else {
            xw.writeAttribute("path", "");
        }
        xw.writeAttribute("type", typeString);

        // start next portion
        xw.writeStartElement("metadata", null);

        // store the resource
        if (resource.getType() == 2) {
            encodeTablePrivileges(resource.getConnection(), xw, resource);
        }

        // Resource-level privileges follow the columns element inside the same metadata element;
        // decodePrivileges accepts both children in any order.
        ArchivePrivilegeCoder.encodePrivileges(resource.getConnection(), xw, resource);

        // end metadata
        xw.writeEndElement("metadata", null);
    }

    /**
     * Writes the body of one metadata element in a fixed order: annotation, type-specific content,
     * security, dependencies, attributes, license attributes and trigger. A trigger is written by
     * calling this method again for it, with the same flags.
     */
    private static void encodeResource(RepositoryConnection repoConn, XmlWriter xw, Resource resource,
                                       boolean includeSecurity, boolean includeCaching, boolean includePhysicalSourceInfo,
                                       String license, String licenseVersion) throws Exception {
        // write the annotation, if it is present
        String annot = resource.getAnnotation();
        if (annot != null)
            xw.writeElement("annotation", null, annot);

        // store by type
        switch (resource.getType()) {
            case 2: encodeTable(repoConn, xw, resource, includeSecurity); break;
            case 3: encodeProcedure(xw, resource); break;
            case 4: encodeTree(xw, resource); break;
            case 10: encodeDefinitionSet(xw, resource); break;
            default: break;
        }

        // store security
        if (includeSecurity) {
            // Security follows the type-specific content, so table column security appears inside
            // the columns section and the resource's own security after it.
            encodeSecurity(repoConn, xw, resource);
        }

        // store the dependencies
        List deps = resource.getDependencies();
        Collections.sort(deps);
        for (int i=0; i<deps.size(); ++i) {
            Dependency d = (Dependency)deps.get(i);
            // Each dependency becomes one element with target path and type name, plus an optional
            // data type child that decodeDependency reads back.
            xw.writeAttribute("target", d.getPath().toString());
            xw.writeAttribute("type", encodeType(d.getType()));

            // write its start tag
            xw.writeStartElement("dependency", null);
            // add its data type info
            if ( d.getSignature() != null ) {
                XmlDataTypeCoder.encode(xw, d.getSignature());
            }
            // write its end tag
            xw.writeEndElement("dependency", null);
        }

        // encode the attributes
        Iterator ii = resource.getSortedAttributeNames();
        while (ii.hasNext()) {
            String name = (String)ii.next();
            if (name == null || name.length()==0) continue;
            Object value = resource.getAttribute(name);
            boolean skip = false;
            // Suppressed source attributes of type-8 resources are blanked, not dropped: Integer
            // values become the string "0", others "". An import without source info skips them by
            // name and keeps the target's own values, because skipped names are not cleared.
            if (!includePhysicalSourceInfo && resource.getType() == 8) {
                for (int i=0; i<ArchiveConstants.SUPPRESS_SOURCE_ATTRS.length; i++) {
                    if (ArchiveConstants.SUPPRESS_SOURCE_ATTRS[i].equals(name)) {
                        if (value instanceof Integer)
                            value = "0";
                        else
                            value = "";
                        break;
                    }
                }
            }
            // introspectionReport is never written for type-8 resources, and decodeAttribute skips
            // it on import as well.
            if (resource.getType() == 8 &&
                "introspectionReport".equals(name)) {
                skip = true;
            }
            // Without includeCaching the listed cache attributes of tables and procedures are not
            // written at all.
            if (!includeCaching && (resource.getType() == 2 || resource.getType() == 3)) {
                for (int i=0; i<ArchiveConstants.SUPPRESS_CACHE_ATTRS.length; i++)
                    if (ArchiveConstants.SUPPRESS_CACHE_ATTRS[i].equals(name)) {
                        skip = true;
                        break;
                    }
            }
            // Foreign keys are written as a separate foreignKeys section by encodeTable, so the
            // foreignKeyData attribute of tables is not repeated.
            if ("foreignKeyData".equals(name) && resource.getType() == 2) {
                skip = true;
            }
            if (!skip) {
                // A failing attribute is logged with its name and resource path and the exception
                // rethrown, which ends the whole export.
                try {
                    ArchiveAttributeCoder.encodeAttribute(xw, "attribute", null, name, value);
                } catch (Exception ex) {
                    logger.log("Error encoding attribute '" + name + "' on resource '" + resource.getPath() + "'", ex);
                    throw ex;
                }
            }
        }

        // only on tables and procedures, if the license is set, then write the license attributes
        if (license != null && (resource.getType() == 2 || resource.getType() == 3)) {
            ArchiveAttributeCoder.encodeAttribute(xw, "attribute", null, "license", license);
            ArchiveAttributeCoder.encodeAttribute(xw, "attribute", null, "licenseVersion", licenseVersion);
        }

        // add its trigger, if present
        Trigger trigger = resource.getTrigger(false);
        if (trigger != null) {
            xw.writeStartElement("trigger", null);
            encodeResource(repoConn, xw, trigger, includeSecurity, includeCaching, includePhysicalSourceInfo, license, licenseVersion);
            xw.writeEndElement("trigger", null);
        }
    }

    /**
     * The owner element is written only when the owner id resolves to a user; privileges are
     * written by ArchivePrivilegeCoder either way.
     */
    private static void encodeSecurity(RepositoryConnection repoConn, XmlWriter xw, Metadata meta)
            throws Exception {
        xw.writeStartElement("security", null);

        // write the "owner" information
        int uid = meta.getUserId();
        User u = repoConn.getUser(uid);
        if (u != null) {
            xw.writeAttribute("user", u.getName());
            xw.writeAttribute("domain", u.getDomain().getName());
            xw.writeEmptyElement("owner", null);
        }

        // write the privileges
        ArchivePrivilegeCoder.encodePrivileges(repoConn, xw, meta);

        xw.writeEndElement("security", null);
    }

    /**
     * Writes only columns that carry explicit column privileges, one column element each; null and
     * unnamed columns are logged and skipped, and the columns element is written even when no
     * column qualifies.
     */
    private static void encodeTablePrivileges(RepositoryConnection repoConn, XmlWriter xw, Resource resource)
            throws Exception {
        // write the columns
        Table t = (Table)resource;
        xw.writeStartElement("columns", null);
        for (int i=0; i < t.getNumColumns(); i++) {
            Column c = t.getColumn(i);
            if (c==null) {
                logger.log("Ignoring null-valued Column on table " + resource.getPath() + ".  Metadata repository or cache may be corrupt.");
                continue;
            }
            if (c.getName()==null) {
                logger.log("Ignoring null-named Column on table " + resource.getPath() + ".  Metadata repository or cache may be corrupt.");
                continue;
            }
            // Explicit privileges are looked up by the id of the column's parent table and the
            // column id; a null or empty list skips the column.
            List privs = AuthorizationManager.Provider.getInstance().getExplicitColumnPrivileges(repoConn, c.getParent().getId(), c.getId());
            if (privs==null || privs.size()==0) {
                continue;
            }
            xw.writeAttribute("name", c.getName());
            xw.writeStartElement("column", null);

            ArchivePrivilegeCoder.encodePrivileges(repoConn, xw, c);

            xw.writeEndElement("column", null);
        }
        xw.writeEndElement("columns", null);
    }

    /**
     * Writes the columns, indexes and foreignKeys sections of a table; each section element is
     * always written, even when empty.
     */
    private static void encodeTable(RepositoryConnection repoConn, XmlWriter xw, Resource resource,
                                    boolean includeSecurity) throws Exception {
        // write the columns
        Table t = (Table)resource;
        xw.writeStartElement("columns", null);
        for (int i=0; i < t.getNumColumns(); i++) {
            Column c = t.getColumn(i);
            if (c==null) {
                logger.log("Ignoring null-valued Column on table " + resource.getPath() + ".  Metadata repository or cache may be corrupt.");
                continue;
            }
            if (c.getName()==null) {
                logger.log("Ignoring null-named Column on table " + resource.getPath() + ".  Metadata repository or cache may be corrupt.");
                continue;
            }
            // Nullable codes 1 and 2 become "true" and "false" and any other code "unknown";
            // decodeColumns maps true to 1, false to 2 and everything else to 0, so a code of 3
            // comes back as 0.
            xw.writeAttribute("name", c.getName());
            switch (c.getNullable()) {
                case 1: xw.writeAttribute("nullable", "true"); break;
                case 2: xw.writeAttribute("nullable", "false"); break;
                default: xw.writeAttribute("nullable", "unknown"); break;
            }
            xw.writeStartElement("column", null);

            // The data type is the first child of the column element; decodeColumns accepts it as
            // a datatype or dataTypeBase64 child.
            XmlDataTypeCoder.encode(xw, c.getDataType());

            // encode the attributes
            Iterator jj = c.getSortedAttributeNames();
            // Column attributes are written in sorted order; decodeColumns clears any existing
            // column attribute not among them.
            while (jj.hasNext()) {
                String name = (String)jj.next();
                Object value = c.getAttribute(name);
                ArchiveAttributeCoder.encodeAttribute(xw, "attribute", null, name, value);
            }

            // Column security is nested in the column element, and decodeColumns passes it to
            // decodeSecurity with the column as the item.
            if (includeSecurity) {
                encodeSecurity(repoConn, xw, c);
            }

            // write the column annotation
            if (c.getAnnotation() != null) {
                // The column annotation is the last child; decodeColumns sets it to null when the
                // element is absent.
                xw.writeElement("annotation", c.getAnnotation());
            }

            xw.writeEndElement("column", null);
        }
        xw.writeEndElement("columns", null);

        // write the indexes
        Iterator ii = t.getIndexNames();
        xw.writeStartElement("indexes", null);
        while (ii.hasNext()) {
            Index ndx = t.getIndex( (String)ii.next() );
            if (ndx==null) {
                logger.log("Ignoring null-valued Index on table " + resource.getPath() + ".  Metadata repository or cache may be corrupt.");
                continue;
            }
            xw.writeAttribute("name", ndx.getName());
            xw.writeAttribute("type", ConvertApi.convertIndexTypeToString(ndx.getIndexType()));
            xw.writeAttribute("unique", Boolean.toString(ndx.isUnique()));
            xw.writeStartElement("index", null);

            for (int k=0; k < ndx.getNumColumns(); k++) {
                // missing column names are skipped
                if (ndx.getColumnName(k)==null) {
                    logger.log("Ignoring null-valued column on Index " + ndx.getName() + " on table " + resource.getPath() + ".  Metadata repository or cache may be corrupt.");
                    continue;
                }
                xw.writeAttribute("name", ndx.getColumnName(k));
                // Sort codes 1 and 2 become ASCENDING and DESCENDING and anything else NONE, which
                // decodeIndexes reads back as 0.
                switch ( ndx.getColumnSortSequence(k) ) {
                    case 1: xw.writeAttribute("sortOrder", "ASCENDING"); break;
                    case 2: xw.writeAttribute("sortOrder", "DESCENDING"); break;
                    default: xw.writeAttribute("sortOrder", "NONE"); break;
                }
                // write the indexColumn tag to mark the column
                xw.writeEmptyElement("indexColumn", null);
            }

            // encode the attributes
            Iterator jj = ndx.getSortedAttributeNames();
            while (jj.hasNext()) {
                String name = (String)jj.next();
                Object value = ndx.getAttribute(name);
                ArchiveAttributeCoder.encodeAttribute(xw, "attribute", null, name, value);
            }

            xw.writeEndElement("index", null);
        }
        xw.writeEndElement("indexes", null);

        // write the foreign keys
        ii  = t.getForeignKeyNames();
        xw.writeStartElement("foreignKeys", null);
        while (ii.hasNext()) {
            ForeignKey fk = t.getForeignKey((String)ii.next());
            if (fk==null) {
                logger.log("Ignoring null-valued ForeignKey on table " + resource.getPath() + ".  Metadata repository or cache may be corrupt.");
                continue;
            }
            xw.writeAttribute("name", fk.getName());
            if (fk.getPrimaryKeyName() != null)
                xw.writeAttribute("primaryKeyName", fk.getPrimaryKeyName());
            if (fk.getPrimaryKeyTableName() != null)
                xw.writeAttribute("primaryKeyTableName", fk.getPrimaryKeyTableName());
            xw.writeStartElement("foreignKey", null);

            // Each column writes whichever names exist; decodeForeignKeys reports a column missing
            // either name as malformed but still counts its position.
            for (int k=0; k < fk.getNumColumns(); k++) {
                if (fk.getPrimaryKeyColumnName(k) != null)
                    xw.writeAttribute("primaryColumnName", fk.getPrimaryKeyColumnName(k));
                if (fk.getForeignKeyColumnName(k) != null)
                    xw.writeAttribute("foreignColumnName", fk.getForeignKeyColumnName(k));
                // write the foreignKeyColumn tag to mark the column

                xw.writeEmptyElement("foreignKeyColumn", null);
            }

            // encode the attributes
            Iterator jj = fk.getSortedAttributeNames();
            while (jj.hasNext()) {
                String name = (String)jj.next();
                Object value = fk.getAttribute(name);
                ArchiveAttributeCoder.encodeAttribute(xw, "attribute", null, name, value);
            }

            xw.writeEndElement("foreignKey", null);
        }
        xw.writeEndElement("foreignKeys", null);
    }

    /**
     * Writes the from and to column lists of a relationship, each with its table path and, per
     * column, name, 1-based ordinalPosition and data type.
     */
    private static void encodeRelationship(RepositoryConnection repoConn, XmlWriter xw, Resource resource,
                                           boolean includeSecurity) throws Exception {
        Relationship relationship = (Relationship)resource;

        // write the fromColumns..
        RecordDataType rdt = relationship.getFromColumns();
        // The record's namespace carries the table path; decodeRelationship remaps that same
        // namespace through the relocations to find the table on import.
        String fromTablePath = rdt.getNamespace();
        xw.writeStartElement("fromColumns", null);
        ArchiveAttributeCoder.encodeAttribute(xw, "attribute", null, "fromTableName", fromTablePath);
        for (int i=0; i<rdt.getNumElements(); i++) {
            xw.writeStartElement("fromColumn", null);

            ArchiveAttributeCoder.encodeAttribute(xw, "attribute", null, "fromColumnName", rdt.getElementName(i));
            // ordinalPosition counts from 1, so the first element of the record is written as
            // position 1.
            ArchiveAttributeCoder.encodeAttribute(xw, "attribute", null, "ordinalPosition", Integer.toString(i+1));

            XmlDataTypeCoder.encode(xw, rdt.getElementType(i));

            xw.writeEndElement("fromColumn", null);
        }
        xw.writeEndElement("fromColumns", null);

        // write the toColumns
        rdt = relationship.getToColumns();
        String toTablePath = rdt.getNamespace();
        xw.writeStartElement("toColumns", null);
        ArchiveAttributeCoder.encodeAttribute(xw, "attribute", null, "toTableName", toTablePath);
        for (int i=0; i<rdt.getNumElements(); i++) {
            xw.writeStartElement("toColumn", null);

            ArchiveAttributeCoder.encodeAttribute(xw, "attribute", null, "toColumnName", rdt.getElementName(i));
            ArchiveAttributeCoder.encodeAttribute(xw, "attribute", null, "ordinalPosition", Integer.toString(i+1));

            XmlDataTypeCoder.encode(xw, rdt.getElementType(i));

            xw.writeEndElement("toColumn", null);
        }
        xw.writeEndElement("toColumns", null);
    }

    /**
     * Writes one parameter element per parameter with name, direction and nullable attributes, its
     * data type and its sorted attributes.
     */
    private static void encodeProcedure(XmlWriter xw, Resource resource)
    	throws Exception
    {
        Procedure proc = (Procedure)resource;
        xw.writeStartElement("parameters", null);
		for (int i=0; i<proc.getNumParameters(); i++) {
			Parameter param = proc.getParameter(i);
			xw.writeAttribute("name", param.getName());

			// Direction codes 1, 2, 4 and 8 become IN, INOUT, OUT and RETURN and anything else
			// NONE; decodeParameters maps the names back to the same codes and NONE to 0.
			switch (param.getDirection()) {
			case 1:
				xw.writeAttribute("direction", "IN");
				break;
			case 2:
				xw.writeAttribute("direction", "INOUT");
				break;
			case 4:
				xw.writeAttribute("direction", "OUT");
				break;
			case 8:
				xw.writeAttribute("direction", "RETURN");
				break;
			default:
				xw.writeAttribute("direction", "NONE");
				break;
			}

			// Same nullable mapping as for columns: 1 true, 2 false, anything else unknown.
			switch (param.getNullable()) {
			case 1:
				xw.writeAttribute("nullable", "true");
				break;
			case 2:
				xw.writeAttribute("nullable", "false");
				break;
			default:
				xw.writeAttribute("nullable", "unknown");
				break;
			}

			xw.writeStartElement("parameter", null);
			XmlDataTypeCoder.encode(xw, param.getDataType());
			Iterator attrNames = param.getSortedAttributeNames();
			while (attrNames.hasNext()) {
				String name = (String)attrNames.next();
				Object value = param.getAttribute(name);
				ArchiveAttributeCoder.encodeAttribute(xw, "attribute", null, name, value);
			}
			xw.writeEndElement("parameter", null);
		}
        xw.writeEndElement("parameters", null);
    }

    
    /**
     * The tree's data type is wrapped in a dataType element; decodeItem accepts that element only
     * on type-4 items and keeps the last datatype child inside it.
     */
    private static void encodeTree(XmlWriter xw, Resource resource)
    	throws Exception
    {
        Tree tree = (Tree)resource;
        xw.writeStartElement("dataType", null);
        XmlDataTypeCoder.encode(xw, tree.getDataType());
        xw.writeEndElement("dataType", null);    	
    }

    /**
     * Writes each child definition with name, type name, data type when required, and sorted
     * attributes except namespace; decodeDefinitions creates, updates or deletes definitions to
     * match.
     */
    private static void encodeDefinitionSet(XmlWriter xw, Resource resource)
    	throws Exception
    {
    	DefinitionSet definitionSet = (DefinitionSet) resource;
        xw.writeStartElement("definitions", null);
        List defs = definitionSet.getChildren();
        if (defs != null) {
            for (int i=0; i < defs.size(); i++) {
                Definition def = (Definition)defs.get(i);
                xw.writeAttribute("name", def.getName());
                // The eight subtype codes map to the eight names decodeDefinitions accepts; any
                // other subtype falls back to the definition's numeric type.
                switch (def.getSubType()) {
                case -3912:
                    xw.writeAttribute("type", "BINDING");
                    break;
                case -3908:
                    xw.writeAttribute("type", "ELEMENT");
                    break;
                case -3910:
                    xw.writeAttribute("type", "EXCEPTION");
                    break;
                case -3913:
                    xw.writeAttribute("type", "MESSAGE");
                    break;
                case -3911:
                    xw.writeAttribute("type", "PORT_TYPE");
                    break;
                case -3907:
                    xw.writeAttribute("type", "TYPE");
                    break;
                case -3914:
                    xw.writeAttribute("type", "SERVICE");
                    break;
                case -3909:
                    xw.writeAttribute("type", "CONSTANT");
                    break;
                    
                default:
                    xw.writeAttribute("type", "" + def.getType());
                    break;
                }

                xw.writeStartElement("definition", null);
                // schema element and type definitions carry no data type
                if ((definitionSet.getSubType() != -123 &&
                		definitionSet.getSubType() != -124) ||
                    (def.getSubType() != -3908 &&
                            def.getSubType() != -3907))
                {
                    DataType dt = def.getDataType();
                    // A null data type is written as JdbcDataTypes.NULL, so every definition that
                    // needs a data type element gets one.
                    if (dt == null) dt = JdbcDataTypes.NULL;
                    XmlDataTypeCoder.encode(xw, dt);
                }
                Iterator attrNames = def.getSortedAttributeNames();
                while (attrNames.hasNext()) {
                    String name = (String)attrNames.next();
                    // The namespace attribute of definitions is never written; every other
                    // attribute goes through ArchiveAttributeCoder.
                    if (!"namespace".equals(name)) {
	                    Object value = def.getAttribute(name);
	                    ArchiveAttributeCoder.encodeAttribute(xw, "attribute", null, name, value);
                    }
                }
                xw.writeEndElement("definition", null);
            }
        }
        xw.writeEndElement("definitions", null);
    }

    /**
     * Delegates with relationships allowed, testImpact on and no cachedResourceIds list.
     */
    public static List decodeMetadata(RepositoryConnection        repoConn,
									  InputStream                 is, 
                                      Map                         settings, 
									  Map                         header, 
									  ArchiveChangeInfo           changeInfo,
                                      List                        importIdList,  // holds list of resources to import
                                      Map                         destToSqlHookMap,
									  Set                         dsReintrospectSet,
                                      int                         approxNumResouces,
                                      Long                        changeToken,
                                      Long                        startChangeToken,
                                      boolean                     allowDeletes,
                                      boolean                     generateConflictErrors,
                                      List<Integer>               offlineFixIds,
                                      Set                         upgradedCacheResources)
        throws Exception
    {
       return decodeMetadata(repoConn, is, settings, header, changeInfo, importIdList, destToSqlHookMap, dsReintrospectSet, approxNumResouces, changeToken, startChangeToken, allowDeletes, generateConflictErrors, offlineFixIds, upgradedCacheResources, true, true, null);
    }

    
       /**
        * Main import: the settings decide the include and overwrite flags, the children of
        * archiveMetadata are applied in document order, and fix-ups follow for relocated
        * WSDL-to-SOAP sources, old port namespaces, overwrite removal, format upgrades and
        * privileges. Problems come back as WMessage entries, while ApiExceptions from the memory,
        * lock or cache-policy checks end the import.
        */
       public static List decodeMetadata(RepositoryConnection        repoConn,
                                     InputStream                 is, 
                                     Map                         settings, 
                                     Map                         header, 
                                     ArchiveChangeInfo           changeInfo,
                                     List                        importIdList,  // holds list of resources to import
                                     Map                         destToSqlHookMap,
                                     Set                         dsReintrospectSet,
                                     int                         approxNumResouces,
                                     Long                        changeToken,
                                     Long                        startChangeToken,
                                     boolean                     allowDeletes,
                                     boolean                     generateConflictErrors,
                                     List<Integer>               offlineFixIds,
                                     Set                         upgradedCacheResources,
                                     boolean                     allowRelationships,
                                     boolean                     testImpact,
                                     List<Integer>               cachedResourceIds)
           throws Exception
       {
           // Text version, "1" until a packageFormatVersion element is read; metadata elements
           // that come before that element are decoded as format 1.
           String fileVersion = "1";
           
         // keeps at most 1000 messages
         List messages = new ArrayList() {
             // Message list capped at 1000 entries: once 1000 are held, add returns false and
             // discards the message, so later messages are lost while the import goes on.
             @Override
             public boolean add(Object o) {
                 int size = this.size();
                 
                 if ( size < 1000 ) {
                     return super.add(o);
                 }
                 
                 if ( size == 1000 ) {
                     return false;
                 }
                 
                 return false;
             }
         };
         // Sized from the caller's estimate at ten privilege entries per resource; a negative
         // estimate makes the ArrayList constructor throw IllegalArgumentException.
         List privs = new ArrayList(approxNumResouces * 10); // initialize not to have to reallocate
         boolean includeSecurity = false;

         Object setting = settings.get("includeSecurity");
         if (setting != null && (setting instanceof Boolean)) {
             includeSecurity = (Boolean)setting;
         }
         // Without security an informational message is queued first, and decodeItem then ignores
         // every security element in the file.
         if (!includeSecurity) {
             messages.add(new WMessage(4, 402,
                     -1,
                     ApiResources.getBundleMessage(9902000)));
         }

         boolean includeSourceInfo = false;
         setting = settings.get("includePhysicalSourceInfo");
         if (setting != null && (setting instanceof Boolean)) {
             includeSourceInfo = (Boolean)setting;
         }

         // The same noCaching key as on export; while false, decodeAttribute skips the cache
         // attributes of tables and procedures.
         boolean includeCaching = false;
         setting = settings.get("noCaching");
         if (setting != null && (setting instanceof Boolean)) {
             includeCaching = (Boolean)setting;
         }

         // noCachePolicy governs cache policy resources of type 20 and cachePolicy attributes;
         // while false, decodeItem skips type-20 elements and decodeAttribute skips cachePolicy.
         boolean includeCachePolicy = false;
         setting = settings.get("noCachePolicy");
         if (setting != null && (setting instanceof Boolean)) {
             includeCachePolicy = (Boolean)setting;
         }

         // reintrospectAll queues every imported data source outside the services tree in
         // dsReintrospectSet.
         boolean reintrospectAllDatasources = false;
         setting = settings.get("reintrospectAll");
         if (setting != null && (setting instanceof Boolean)) {
             reintrospectAllDatasources = (Boolean)setting;
         }

         // Overwrite deletes unvisited resources under containers imported again;
         // securityOverwrite queues zero-privilege entries for existing explicit privileges before
         // the archive's own entries.
         boolean resourceOverwrite = Archive.resourceOverwrite(settings);
         boolean securityOverwrite = Archive.securityOverwrite(settings);
         boolean overrideLocks = false;

         // overrideResourceLocks lets performLockCheck unlock a resource locked by another user
         // when the current user holds the needed right.
         setting = settings.get("overrideResourceLocks");
         if (setting != null && (setting instanceof Boolean)) {
        	 overrideLocks = (Boolean)setting;
         }

         boolean ignoreLocks = false;

         // ignoreResourceLocks skips the lock check only for existing items in decodeItem;
         // deletes, renames and overwrite removals still check locks.
         setting = settings.get("ignoreResourceLocks");
         if (setting != null && (setting instanceof Boolean)) {
        	 ignoreLocks = (Boolean)setting;
         }

         XmlReader reader = new StreamReader(null, null, new UnclosableInputStream(is));

         // The first element must be archiveMetadata; otherwise one error message is returned and
         // nothing is applied.
         if (reader.firstChildElement()) {
             if (!"archiveMetadata".equals(reader.getName())) {
                 messages.add(new WMessage(1, 102,
                         -1,
                         ApiResources.getBundleMessage(9902061, new Object[]{ "metadata" })));
                 return messages;
             }
         } else {
             messages.add(new WMessage(1, 102,
                     -1,
                     ApiResources.getBundleMessage(9902061, new Object[]{ "metadata" })));
             return messages;
         }

         // The change id of the start token is looked up once and passed to every decodeItem call;
         // -1 stands for no start token.
         int startCid = -1;
         if ( startChangeToken != Archive.IGNORE_CHANGE_TOKEN ) {
             // performance improvement, lookup the change Id for the start token
             // so that we do not continually look it up repeatedly for every resource and its children
             startCid = RepositoryManager.Provider.getInstance().getRepository()
                     .getChangeTokenCid( new ChangeToken(startChangeToken.longValue()) );
         }

         int numResources = 0;


         String name;
         /*
          * cache existing resource ids for later use
          */
         
         Set<Integer> existingResources= new HashSet<Integer>();
         // Port-type definitions and virtual port containers gathered during decoding, used after
         // the loop to restore namespaces for files older than format 8.
         List<Definition> portDefs=new ArrayList<Definition>();
         List<Resource> portItems= new ArrayList<Resource>();

         // Children are handled in document order, so the deletes and renames that encodeMetadata
         // writes before the metadata elements take effect first.
         for (boolean next = reader.firstChildElement(); next ; next = reader.nextSiblingElement()) {
        	 
        	 // The check runs whenever the count of decoded metadata elements is a multiple of 10,
        	 // including 0, so every element before the first metadata element triggers one. On
        	 // shortage the rest is only counted: with 30 decoded and 12 metadata elements ahead,
        	 // the exception carries 30 and 42.
        	 if (numResources % 10 == 0) {
        		 // every 10 resources, check the available memory
        		 if ( !ArchiveMetadataCoder.hasMemory()) {
            		 int maxResource = numResources;
            		 while (next) {
            			 name = reader.getName();
            			 if (name.equals("metadata")) {
            				 maxResource++;
            			 }
            			 next = reader.nextSiblingElement();
            		 }
            		 
            		 throw new ApiException("NotAllowed", 9902072, new Object[] { numResources, maxResource});
        		 }
        	 }

			 
        	 name = reader.getName();

        	 if (name.equals("metadata")) {
                 
                 decodeItem(repoConn, reader, null, changeInfo, importIdList, destToSqlHookMap, 
                		 	messages, header, privs, includeSecurity, includeSourceInfo, includeCaching, 
                		 	includeCachePolicy, fileVersion, reintrospectAllDatasources, dsReintrospectSet, 
                		 	resourceOverwrite, securityOverwrite, existingResources, changeToken, startChangeToken, startCid, allowDeletes, generateConflictErrors, offlineFixIds,overrideLocks, ignoreLocks, upgradedCacheResources,portDefs,portItems, allowRelationships, testImpact, cachedResourceIds);
                 
                 // Counts every metadata element, including those decodeItem skipped or rejected
                 // with a message.
                 numResources++;
             }
             
             else if (name.equals("deletes")) {
            	 // Requires allowDeletes; otherwise deleteMetadata adds one warning and leaves the
            	 // whole element unapplied.
            	 deleteMetadata(repoConn, reader, messages, startChangeToken, allowDeletes, generateConflictErrors, overrideLocks);
             }
             
             else if (name.equals("renames")) {
                 // Renamed resources are added to importIdList, so overwrite removal does not
                 // treat them as unvisited.
                 renameMetadata(repoConn, reader, importIdList, messages, allowDeletes, generateConflictErrors, overrideLocks);
             }
             
             else if (name.equals("packageFormatVersion")) {
                 // Every element decoded after this one uses this version text, including the
                 // upgrade decision after the loop.
                 fileVersion = reader.getAllCharacters();
             }
             
             else if (name.equals("metadataPrivilegeUpdates")) {
                 // Privilege-only fragments add entries to privs, which are applied together with
                 // all others at the end.
                 updateMetadataPrivilege(repoConn, reader, messages, privs);
             }
             
             else {
            	 // Unknown top-level elements produce a message and are otherwise skipped.
            	 addUnknownElementMessage(messages, name);
             }
         }
         
         // check if there were relocated resources containing wsdl 2 soap definitions whose first definitions (datatypes) still need to be deployed
         if (changeInfo != null && changeInfo.getRelocates() != null) {
        	 List relocates = changeInfo.getRelocates();
             for (int i=0; i < relocates.size(); i++) {
            	 Path[] paths = (Path[])(Path[])relocates.get(i);
            	 
            	 Resource srcResource = repoConn.getResource(paths[0], (short) 8);
            	 Resource tgtResource = repoConn.getResource(paths[1], (short) 8);
            	 
            	 if (srcResource != null) {
            		 String type = (String)srcResource.getAttribute("type");
                	 Boolean isWSDL2Soap = (Boolean)srcResource.getAttribute("isWSDL2Soap");
                	 if ("Soap".equals(type) && Boolean.TRUE.equals(isWSDL2Soap)) {
                		 List srcDefsets = srcResource.getChildren((short) 10);
                		 List tgtDefSets = tgtResource.getChildren((short) 10);
                		 if (srcDefsets != null && srcDefsets.size() > 0 && (tgtDefSets == null || tgtDefSets.size() ==0)) {
                			 WResourceEntry[] entries = new WResourceEntry[1];
                			 Resource defSet = (Resource)srcDefsets.get(0);
                			 // The definition set is the single entry of the nested export,
                			 // addressed by id and path.
                			 entries[0] = new WResourceEntry(defSet.getId(), defSet.getPath().toString(), false);
                			 // feed the defset's resource path as the first and only resource to include when creating the archive
                			 Map options = new HashMap();
                			 byte[] archive = Archive.buildMetadataArchive(repoConn, options, entries);
                			 ArchiveChangeInfo defChangeDsInfo = new ArchiveChangeInfo();
                			 // The set keeps its own name below the target: /a/ws/Definitions with
                			 // target /b/ws2 goes to /b/ws2/Definitions.
                			 defChangeDsInfo.addRelocate(defSet.getPath(), new Path(paths[1].toString()).append(defSet.getPath().getName()));

                			 // now re-enter Archive.applyMetadataFile with the defin set package and relocated new location of it
                			 List files = new ArrayList(1);
                			 files.add("metadata.xml");
                			 messages.addAll(Archive.applyMetadataFile( repoConn, options, header, 
                                                   						defChangeDsInfo, files, archive, 
                                                   						dsReintrospectSet, 
                                                   						Archive.IGNORE_CHANGE_TOKEN, 
                                                   						Archive.IGNORE_CHANGE_TOKEN,
                                                   						false,
                                                   						false,
                                                   						null, true, testImpact, cachedResourceIds));
                		 }
                	 }
                 }
             }
         }
         
         // write to log file
         Logger	importLog = Logger.getLogger("metadata.import");

         StringBuffer importMessage = new StringBuffer("");
         SimpleDateFormat form=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
         importMessage.append(form.format(new Date(System.currentTimeMillis()))).append(" IMPORTING");
         importMessage.append("\n Version=").append(fileVersion);
         importMessage.append("\n user=").append(header.get("userDomain")).append("\\").append(header.get("userName"));
         importMessage.append("\n sourceServer=").append(header.get("sourceServer"));
         importMessage.append("\n setting: ").append(settings.toString().replace("{", "").replace("}", ""));
         importLog.info(importMessage);
         
         /*
          * add message for WsDataServicePort definitions. 
          *    
          * We need to modify namespace for WsDataServicePort definitions.
          */
         if (Integer.parseInt(fileVersion) < 8)
         {
        	 messages.add(new WMessage(3, 304, -1, "Car file version=" + fileVersion));
        	 
        	 StringBuffer portname=new StringBuffer();
        	 
        	 for (Resource itm:portItems)
        	 {
        		 String itemname=itm.getName();
        	
				 for (Definition d:portDefs)
				 {
					 if (d.isDeleted()) continue;
					 
					 String defName=d.getName();
					 // Every non-deleted definition examined is appended whether it matches or
					 // not, so the notice below appears whenever any port item met any definition.
					 portname.append(defName);
					  
				     // we need adopt old rules when generate wsdl for specific resource.
					 if ((itm instanceof WsDataServicePort) && 
						 null != d.getAttribute(OLDNAMESPACE) && 
						 defName.endsWith ("}" + SqlXmlUtil.sqlNameToXmlName(itemname, new char[0]) + "Type") && 
			         	 d.getParent().getParent()!=null && itm.getParent().getParent()!=null && 
			             d.getParent().getParent().getId() == itm.getParent().getParent().getId()) 
				     {
			         	((WsDataServicePort) itm).setNamespace((String)d.getAttribute(OLDNAMESPACE));
			         	// The first matching definition wins for each port.
			         	break;
			     	 }
				 }
             }
        	 if (portname.length()>0)
        	 {
        		 String message="For supporting downward compatibility, adopt the old rules when generate wsdl for specific resource.";
        		 messages.add(new WMessage(3, 304, -1, message));
        		 importLog.info(message);
        		 importLog.info("Ports includes:"+portname.toString());
        	 }
         }
         

         // Overwrite removal after all elements are read: each remembered id missing from
         // importIdList is deleted, except resources under the system web service, system data
         // service, system and lib paths. Items are deleted at once; containers and data sources
         // are collected and handled after all items.
         if ( resourceOverwrite ) {
             //
             // Nuking step: existing resources that were not part of the import are removed;
             // items right away, containers collected and removed at the end
             //
             Set<Integer> containers = new HashSet<Integer>();
             Iterator<Integer> existingIter = existingResources.iterator();
             while (existingIter.hasNext() ) {
            	Integer integer= existingIter.next();
            	
             	// for each resource that has not been visited, let's nuke it!
             	
             	if (!importIdList.contains(integer)){
             		
             		// this resource was not included in the import set of resource, let's remove it
             		Resource r = repoConn.getResource(integer);
             		if ( r == null ) {
             		    continue;
             		}

             		Path itemPath = r.getPath();
             		if ( itemPath.startsWith(NamespaceConstants.PATH_WEBSERVICES_SYSTEM)  ||
             		     itemPath.startsWith(NamespaceConstants.PATH_SYSTEM_DATASERVICE)  ||
             		     itemPath.startsWith(NamespaceConstants.PATH_SYSTEM)              ||
             		    itemPath.startsWith(NamespaceConstants.PATH_LIB) )
             		{
             		    continue;
             		}

                	// Root, services and users are never queued; every other container or data
                	// source is queued whatever its depth.
                	if ( r.getType() == 1 ||  r.getType() == 8) {
                		// don't delete certain folders
                		if ( !itemPath.equals(Path.ROOT)               &&
                		     !itemPath.equals(NamespaceConstants.PATH_SERVICES)   &&
                		     !itemPath.equals(NamespaceConstants.PATH_USERS)         &&
                		    (!itemPath.equals(NamespaceConstants.PATH_USERS) || itemPath.getNumParts() > 2) )
                		{
                		    containers.add(integer);
                		}
                		continue;
                	}

                	// must be an item; we will make sure that the container is nuked later
                	try {
                	    // A failing permission fetch skips the item with a line on standard output
                	    // rather than a message.
                	    repoConn.getResource(integer, 2);
                	} catch (Exception e) {
                	    System.out.println("not enough priv to nuke " + r.getPath());
                		continue;
                	}

                	// Throws when another user holds the lock and it cannot be overridden, which
                	// ends the whole import with earlier deletions already done.
                	performLockCheck(repoConn, r, messages, overrideLocks);

                	r.delete();
             	}
             }            	
             
             // cleanup remaining folders; bundle roots are undeployed, others deleted; do it at the end
             Iterator<Integer> containerIter = containers.iterator();
             while ( containerIter.hasNext() ) {
            	 Integer integer = containerIter.next();

            	 Resource r = repoConn.getResource(integer);
            	 if ( r == null ) {
            	     continue;
            	 }

            	 try {
                	// need write access to the resource to do overwrites
                	repoConn.getResource(integer, 2);
                	
            	 } catch (Exception e) {
                    String message = ApiResources.getBundleMessage(9904003, new Object[]{ r.getPath() });
                    messages.add(new WMessage(2, 213, -1, message));
                    continue;
            	 }

            	 if ( isBundleRoot(r) ) {
                     BundleStoreManager bundleMgr = BundleStoreManager.getInstance();
                     bundleMgr.undeployProject(repoConn, r.getPath().toString());
            	 } else {
                	 //
                	 // we want to "nuke" the container; it has been previously processed, so it should be empty
            	     //
                     performLockCheck(repoConn, r, messages, overrideLocks);
                     	 r.delete();
            	 }
             }
         }
         
         // ======================================================================
         //  check if need to do any upgrade work - if you were already in newest format, then your work is done
         // ======================================================================
         if ( !VALUE_HEADER_VERSION.equals(fileVersion) ) {
             // you did in fact load older format resources; need to do upgrade work if possible on what was loaded
             List  deleteIds = new ArrayList(); // deleted after all items are upgraded
             Integer id        = null;
             Iterator importIter = importIdList.iterator();
             while (importIter.hasNext()) {
                 id = (Integer)importIter.next();
                 upgradeItem(repoConn, id.intValue(), deleteIds, messages, fileVersion, privs, includeSecurity, changeInfo, importIdList, settings);
             }
             // Queued ids are deleted only after every item was upgraded, then removed from
             // importIdList and from privs so no privilege is applied to a deleted resource.
             if (deleteIds != null) {
                 for (int i=0; i < deleteIds.size(); i++) {
                     id = (Integer)deleteIds.get(i);
                     Resource resource = repoConn.getResource(id.intValue());
                     if (resource != null) {
                        resource.delete();
                     }
                     importIdList.remove(id);
                     removeAuthEntriesById(privs, id.intValue());
                 }
             }
             
             // special case of old WSDL needing name fix 
             addOldWsdlPortRebinds(changeInfo);
         }
         
         // Privileges are applied last, after every resource exists and the upgrades re-targeted
         // entries. Entries for member ids -1973 and 1 are not applied; colId -1 sets a resource
         // privilege, -2 clears all column privileges of the resource, any other value sets that
         // column's privilege.
         if (includeSecurity) {
             if (logger.isDebug()) logger.debug("Applying " + privs.size() + " privilege settings");
                 
             AuthorizationManager azm = AuthorizationManager.Provider.getInstance();
             Iterator privIter = privs.iterator();
             PrivilegeEntry pe = null;
             while (privIter.hasNext()) {
                 pe = (PrivilegeEntry)privIter.next();                 
                 if (pe.memberId != -1973 && pe.memberId != 1) {
                     if (pe.colId == -1) {
                         azm.setExplicitPrivilege(repoConn, pe.resId, pe.memberId, pe.priv);
                     }
                     else if (pe.colId == -2) {
                         azm.clearExplicitColumnPrivileges(repoConn, pe.resId);
                     }
                     else {
                         azm.setExplicitColumnPrivilege(repoConn, pe.resId, pe.colId, pe.memberId, pe.priv);
                     }
                 }
             }
         }

         if (logger.isDebug()) {
             logger.debug("==== DECODED: " + numResources + " metadata items");
         }

         // Everything that went wrong without an exception is reported only through this list.
         return messages;
    }

    /**
     * Nothing happens for items whose cid is 0, items without a lock state, or locks held by the
     * current user. Otherwise, with overrideLocks and right 1024, the item is unlocked with a
     * comment that also becomes a message; every other case adds an error message and throws
     * ApiException.
     */
    private static void performLockCheck(RepositoryConnection repoConn, Resource item, List messages, boolean overrideLocks) {
    	if (item.getCid() == 0)
    		return;
    	
        LockState lockState = item.getLockState();

        if (lockState != null) {
            if (lockState != null) {
                IdentityService idSvc = IdentityService.Provider.getInstance();                    
                if (idSvc.getUserIdInContext() != lockState.getOwnerId()) {                	
                    if ( overrideLocks ) {
                        // check if we have the right to override locks
                        AuthorizationManager azm = AuthorizationManager.Provider.getInstance();
                        if ( azm.hasEffectiveRight(repoConn, 1024) ) {
                            String comment = ApiResources.getBundleMessage(9302100, new Object[]{ item.getPath() });
                            item.unlock(comment);
                            messages.add(new WMessage( 3, 454, -1, comment));
                            return;
                        }
                        
                        // we lack the right, so we cannot automatically overcome locks
                        messages.add(new WMessage(1, 100,
                                -1,
                                ApiResources.getBundleMessage(9902102, new Object[]{ item.getPath() })));
                    } else {
                        messages.add(new WMessage(1, 100,
                                -1,
                                ApiResources.getBundleMessage(9902101, new Object[]{ item.getPath() })));
                    }
                    
                    throw new ApiException("NotAllowed", 9902101, new Object[] { item.getPath() } );
                }
            }
        }
    } 

  /**
   * Applies one metadata element to the repository. With item null, the target is resolved from
   * the element's attributes through relocations, exclusions and placement rules and then found or
   * created; with a trigger passed in, the element is decoded straight into it. Children then
   * replace annotation, security, dependencies, attributes and type content, anything absent is
   * cleared, and type- and version-specific fix-ups follow.
   */
  private static void decodeItem(RepositoryConnection repoConn, XmlReader reader,
    Resource item, ArchiveChangeInfo changeInfo, List importIdList, Map hookMap,
    List messages, Map header, List privs, boolean includeSecurity, boolean includeSourceInfo,
    boolean includeCaching, boolean includeCachePolicy, String fileVersion,
    boolean reintrospectAllDatasources, Set dsReintrospectSet, boolean resourceOverwrite,
    boolean securityOverwrite, Set existingResources, Long changeToken, Long startChangeToken,
    int startCid, boolean allowDeletes, boolean generateConflictErrors, List<Integer> offlineFixIds,
    boolean overrideLocks, boolean ignoreLocks, Set upgradedCacheResources, List<Definition> portDefs,
    List<Resource> portItems, boolean allowRelationships,  boolean testImpact, List<Integer> cachedResourceIds)
  throws Exception
  {
    // Falls back to 1 when the version text is not a number, so version-gated fix-ups behave as
    // for the oldest format.
    int fileVersionInt = 1;

    try
    {
      fileVersionInt = Integer.parseInt( fileVersion );
    }
    catch (NumberFormatException e)
    {
      logger.log( "Unexpected file version: " + fileVersion );
    }
    // Stays true for a passed-in trigger and becomes true again for existing resources;
    // decodeSecurity then compares owners instead of assigning them.
    boolean found = true;
    String createString = null;
    String name = null;
    String path = null;
    short tableType = 0;
    long token = 0;
    boolean isVirtual = false;
    // Only the exact text "true" marks the item as virtual.
    String virtualValue = reader.getAttributeValue( "virtual" );

    if (virtualValue != null && virtualValue.equals( "true" ))
      isVirtual = true;

    // Cleared only for relocated cache policy resources, which then keep their existing
    // dependencies.
    boolean doSetResourceDependencies = true;

    if (item == null)
    {
      path = reader.getAttributeValue( "path" );
      short type = decodeType( reader.getAttributeValue( "type" ));
      short subtype = decodeSubtype( reader.getAttributeValue( "subtype" ));
      token = decodeChangeToken( reader.getAttributeValue( "changeToken" ));
      createString = reader.getAttributeValue( "create" );

      // Format 1 and 2 files declared XML file trees as XML_FILE; they are read as XMLFILE
      // instead.
      if (("1".equals( fileVersion ) || "2".equals( fileVersion )) && type == 4 &&
          subtype == -3906 )
        subtype = -3904;

      // -1 when the archive has no tableType; resolved to 2 or 0 further down.
      tableType = decodeTableType( reader.getAttributeValue( "tableType" ));

      // A missing path or an undecodable type or subtype makes the element malformed; it is
      // reported and skipped.
      if (path == null ||
          type == -1 ||
          subtype == -1)
      {
        Object[] args =
          { "<metadata>", "path", reader.getAttributeValue( "path" ),
          "type", reader.getAttributeValue( "type" ),
          "subtype", reader.getAttributeValue( "subtype" ) };
        messages.add( new WMessage( 1, 102,
          -1, ApiResources.getBundleMessage( 9902001, args )));
        return;
      }
      else if (type == 20)
      {
        // Cache policy resources are imported only when noCachePolicy is true. If relocations
        // exist, one that moves this path outside the cache policy folder ends the import, and the
        // item keeps its existing dependencies.
        if (! includeCachePolicy)
          return;

        List relocates = changeInfo.getRelocates();

        if (relocates != null)
        {
          for (int i = 0; i < relocates.size(); i++)
          {
            Path relocate[] = (Path[]) changeInfo.getRelocates().get( i );
            Path oldPath = relocate[0];
            Path newPath = relocate[1];

            if (path.equals( oldPath.toString() ) &&
              ! newPath.startsWith( NamespaceConstants.PATH_POLICY_CACHE ))
            {
              // A resource set may not be relocated outside the cache policy folder.
              throw new ApiException( "NotAllowed", 9901707 );
            }
          }

          doSetResourceDependencies = false;
        }
      }

      short unsuportedType = 0;

      // Types or subtypes excluded by the change info are relocated to noimport with priority and
      // reported with the path and type name.
      if (changeInfo.noImportType( type ))
      {
        unsuportedType = type;
      }
      else if (changeInfo.noImportSubtype( subtype ))
      {
        unsuportedType = subtype;
      }

      if (unsuportedType != 0)
      {
        // To exclude, relocate to the special 'noimport' path
        changeInfo.addPriorityRelocate( new Path( path ), new Path( "noimport" ));

        messages.add( new WMessage( 2, 101,
            -1, ApiResources.getBundleMessage( 4602109,
               new Object[] { path, encodeType( unsuportedType ) } )));

        return;
      }

      // An exclude is a String[] of path and type name; only the path is compared, as an exact
      // string.
      List excludes = changeInfo.getExcludes();

      if (excludes != null)
      {
        for (int i = 0; i < excludes.size(); i++)
        {
          String[] ex = (String[]) excludes.get( i );
          ConvertApi.convertTypeStringToMetadataType( ex[1] );

          if (path.equals( ex[0] ))
            return;
        }
      }

      // remapPath applies the relocations; a null result drops the element without a message. The
      // item name is the last path part, or "" for the root.
      Path itemPath = remapPath( new Path( path ), changeInfo.getRelocates(), type, changeInfo.getRelocateMap() );

      if (itemPath == null)
      {
        return;
      }

      if (itemPath.getNumParts() == 0)
        name = "";
      else
        name = itemPath.getPart( itemPath.getNumParts() - 1 );

      found = false;

      // Relationships are handled entirely by decodeRelationship, which always creates a new
      // relationship.
      if (type == 18)
      {
        decodeRelationship( repoConn, reader, null, changeInfo, importIdList, hookMap,
          messages, header, privs, includeSecurity, includeSourceInfo,
          includeCaching, includeCachePolicy, fileVersion, reintrospectAllDatasources, dsReintrospectSet,
          resourceOverwrite, securityOverwrite, existingResources, changeToken, startChangeToken,
          startCid, allowDeletes, generateConflictErrors, offlineFixIds, overrideLocks, ignoreLocks,
          upgradedCacheResources, portDefs, portItems, allowRelationships);

        return;
      }
      else
      {
        // Don't allow creating direct cache policy resources except by special cache policy subtree processing
        if (type != 20 && itemPath.startsWith( NamespaceConstants.PATH_POLICY_CACHE ))
        {
          messages.add( new WMessage( 3, 101,
            -1, ApiResources.getBundleMessage( 9901708,
               new Object[] { itemPath.toString() } )));

          return;
        }

        try
        {
          // An existing resource is fetched again with level 2; any Throwable in this block
          // becomes an error message, except for the root, /users, /services, /lib and
          // /users/<domain>, which are skipped silently.
          item = repoConn.getResource( itemPath, type );

          if (item != null)
          {
            repoConn.getResource( itemPath, type, 2 );

            if (! ignoreLocks)
              performLockCheck( repoConn, item, messages, overrideLocks );

            // Children are loaded before the WSDL check; an existing WSDL data source is refused
            // while the WSDL-as-SOAP option is on.
            if (item.getType() == 8)
            {
              item.getChildren();

              // An existing WSDL data source is not imported over when WSDL to SOAP conversion is on.
              String dsType = (String) item.getAttribute("type");
              if ((dsType != null) && (dsType.equalsIgnoreCase("Wsdl"))) {
                boolean isWSDL2Soap = ArchiveMetadataCoder.isWSDL2Soap();
                if (isWSDL2Soap) {
                   String dsName = item.getName();
                   String dsPath = item.getPath().toString();
                   messages.add( new WMessage( 1, 122, -1,
                         ApiResources.getBundleMessage( 9901055, 
                               new Object[] {dsName, dsPath})));
                    return;
                }
              }
            }
            else if (item.getType() == 1)
            {
              // Under overwrite every descendant id is recorded: each container's children are
              // inserted right after it and the iterator steps back so they are visited next. For
              // folder A with subfolder B holding C, the walk records B, then C; bundle roots are
              // recorded but not descended into.
              List<Metadata> list = item.getChildren();

              if (resourceOverwrite)
              {
                // Collect all existing descendants; the ones that are imported again are removed from the set.
                list = new ArrayList<>( list );
                ListIterator<Metadata> listIter = list.listIterator();

                while (listIter.hasNext())
                {
                  Metadata child = listIter.next();

                  existingResources.add( child.getId());

                  if (! isBundleRoot( child ))
                  {
                    if (child.getType() == 1 || child.getType() == 8)
                    {
                      List<Metadata> children = child.getChildren();

                      for (Metadata grandChild : children)
                      {
                        listIter.add( grandChild );
                        listIter.previous();
                      }
                    }
                  }
                }
              }
            }
            else if (item.getSubType() != subtype)
            {
              // The subtype changed: delete the resource and its trigger so that it is created anew.

              Trigger t = item.getTrigger( false );

              if (t != null)
                t.delete();

              item.delete();
              item = null;
            }
          }
        }
        catch (Throwable t)
        {
          // Failures on the root and the fixed user and top-level folders are expected and skipped
          // quietly; any other path gets an error message.
          if (itemPath.getNumParts() == 0 ||
            (itemPath.getNumParts() == 1 && (itemPath.getPart( 0 ).equals( "users" ) ||
              itemPath.getPart( 0 ).equals( "services" ) || itemPath.getPart( 0 ).equals( "lib" ))) ||
            (itemPath.getNumParts() == 2 && itemPath.getPart( 0 ).equals( "users" )))
          {
            return;
          }

          messages.add( new WMessage( 1, 100, -1,
            ApiResources.getBundleMessage( 9902002, new Object[] { path } )));

          return;
        }

        // Virtual items must sit at least three parts deep under services, and non-virtual items
        // may not; both mismatches are rejected.
        if (isVirtual && (itemPath.getNumParts() < 3 || !itemPath.getPart( 0 ).equals( "services" )))
        {
          messages.add( new WMessage( 1, 112, -1,
            ApiResources.getBundleMessage( 9902003, new Object[] { itemPath.toString() } )));

          return;
        }

        if (! isVirtual && (itemPath.getNumParts() > 2 && itemPath.getPart( 0 ).equals( "services" )))
        {
          messages.add( new WMessage( 1, 113, -1,
            ApiResources.getBundleMessage( 9902004, new Object[] { itemPath.toString() } )));

          return;
        }

        if (item == null)
        {
          // With a start token, a path deleted since that change id is reported as a conflict
          // instead of being recreated.
          if (startChangeToken != Archive.IGNORE_CHANGE_TOKEN && repoConn.isResourceDeleted( itemPath, type, startCid ))
          {
            messages.add( new WMessage( 1, 120, -1, ApiResources.getBundleMessage
              ( 9901454, new Object[] { itemPath.toString() } )) );

            return;
          }

          // Don't import user home folders
          if (itemPath.getNumParts() == 2 && itemPath.getPart( 0 ).equals( "users" ) )
          {
            messages.add( new WMessage( 1, 110,
              -1, ApiResources.getBundleMessage( 9902005,
                new Object[] { itemPath.getPart( 1 ) } )));
            return;
          }
          else if (itemPath.getNumParts() == 3 && itemPath.getPart( 0 ).equals( "users" ))
          {
            // Relocate to the special 'noimport' path to mark the resource as not imported
            messages.add( new WMessage( 1, 111,
              -1, ApiResources.getBundleMessage( 9902006,
                new Object[] { itemPath.getPart( 2 ), itemPath.getPart( 1 ) } )));

            changeInfo.addPriorityRelocate( new Path( path ), new Path( "noimport" ));

            return;
          }

          Container container = null;

          try
          {
            // When importing a service or port into an existing WSDL to SOAP interface, copy the whole
            // interface to a new name so new services/ports don't get added to the existing one
            Container dsContainer = null;
            Container svcContainer = null;
            Boolean isWSDL2SOAP = false;
            int serviceNum = 0;
            int portNum = 0;
            // Adding a service or port to a WSDL-to-SOAP data source that already has services or
            // ports first copies the whole data source to a new sibling name and imports the item
            // there. Names are tried from _0 upward: for ws with ws_0 taken, the copy becomes
            // ws_1.
            if (type == 1) {
              if (subtype == -301) {
                dsContainer = getParentContainer( repoConn, itemPath, messages, !isVirtual );
                List services = dsContainer.getChildren((short) 1, (short) -301);
                if (services != null)
                  serviceNum = services.size();
                isWSDL2SOAP = (Boolean) dsContainer.getAttribute( "isWSDL2Soap" );
              }
              if (subtype == -302) {
                svcContainer = getParentContainer( repoConn, itemPath,       messages, !isVirtual );
                dsContainer =  getParentContainer( repoConn, itemPath.getParentPath(), messages, !isVirtual );
                List ports = svcContainer.getChildren((short) 1, (short) -302);
                if (ports != null)
                  portNum = ports.size();
                isWSDL2SOAP = (Boolean) dsContainer.getAttribute( "isWSDL2Soap" );
              }
              if (isWSDL2SOAP != null && isWSDL2SOAP) {
                 String newDsPath = null;
                 String newDsPathName = null;
                 // With no existing services or ports nothing is copied and the item goes into the
                 // data source directly.
                 if (serviceNum > 0 || portNum > 0) {
                   // if there are no services or ports, no need to move the interface
                   WResourceEntry[] entries = new WResourceEntry[1];
                   Path dsPath = dsContainer.getPath();
                   // Get SOAP Web Service as archive file.
                   entries[0] = new WResourceEntry( dsContainer.getId(), dsPath.toString(), false);
                   Map options = new HashMap();
                   options.put("includeSecurity", Boolean.TRUE );
                   options.put("includePhysicalSourceInfo", Boolean.TRUE );
                   // The copy is exported with security and physical source info, so owners,
                   // privileges and connection attributes carry over.
                   byte[] archive = Archive.buildMetadataArchive( repoConn, options, entries);
                   ArchiveChangeInfo changeDSInfo = new ArchiveChangeInfo();
                   // Create new path using name like _0 or _1 etc.
                   newDsPathName = dsPath.getName() + "_" + "0";
                   newDsPath = dsPath.getParentPath().append(newDsPathName).toString();
                   Resource parentResource = dsContainer.getParent();
                   int i = 1;
                   // Keep adding 1,2,3 at the end to the new wsdl name, if needed.
                   while ( parentResource != null && (parentResource.getChildren(newDsPathName) != null) && (parentResource.getChildren(newDsPathName).size() > 0 )) {
                     newDsPathName = dsPath.getName() + "_" + i;
                     newDsPath = dsPath.getParentPath().append(newDsPathName).toString();
                     i++;
                   }
                   ArchiveChangeInfo dsChangeDsInfo = new ArchiveChangeInfo();
                   // Add relocation of the original Path to the new DS name
                   dsChangeDsInfo.addRelocate( dsPath, new Path(newDsPath) );
                   
                   List files = new ArrayList( 1 );
                   files.add( "metadata.xml" );
                   messages.addAll( Archive.applyMetadataFile( repoConn, options, header, dsChangeDsInfo, files,
                      archive, dsReintrospectSet, Archive.IGNORE_CHANGE_TOKEN,
                      Archive.IGNORE_CHANGE_TOKEN, false, false, null, true, testImpact, cachedResourceIds ) );

                   // A service goes straight below the copy, and the relocation is registered so
                   // later elements under the old service path follow it.
                   if (serviceNum > 0) {                     
                     // create new path of the same service under modified interface along with modified service path                   
                     Path newItemPath = new Path(newDsPath).append(itemPath.getName());
                     changeInfo.addRelocate( new Path (itemPath.toString()), newItemPath );
                     itemPath = newItemPath;
                   }
                 }
                 // A port needs both the copied data source and its service: both are exported and
                 // imported again under the new name, and the port path moves below the copied
                 // service.
                 if (portNum > 0) {
                   // if we have port number > 0 import service as well as interface.                    
                   WResourceEntry[] entries = new WResourceEntry[2];
                   Path dsPath = dsContainer.getPath();
                   Path svcPath = svcContainer.getPath();                 
                   entries[0] = new WResourceEntry( dsContainer.getId(), dsPath.toString(), false);
                   entries[1] = new WResourceEntry( svcContainer.getId(), svcPath.toString(), false);
                   
                    
                   Map optionsSvc = new HashMap();
                   byte[] archive = Archive.buildMetadataArchive( repoConn, optionsSvc, entries);                       
                   ArchiveChangeInfo svcChangeDsInfo = new ArchiveChangeInfo();
                   // change new interface path
                   svcChangeDsInfo.addRelocate( dsPath,  new Path(newDsPath) );
                   // change new service path
                   svcChangeDsInfo.addRelocate( svcPath, new Path(newDsPath).append(svcPath.getName()) );
                   List files = new ArrayList( 1 );
                   files.add( "metadata.xml" );                     

                   messages.addAll( Archive.applyMetadataFile( repoConn, optionsSvc, header, svcChangeDsInfo, files,
                      archive, dsReintrospectSet, Archive.IGNORE_CHANGE_TOKEN,
                      Archive.IGNORE_CHANGE_TOKEN, false, false, null, true, testImpact, cachedResourceIds ) );
                   
                   // create new path of the same port under modified service and interface along with modified port path                  
                   Path newItemPath = new Path(newDsPath).append(svcPath.getName()).append(itemPath.getName());
                   changeInfo.addRelocate( new Path (itemPath.toString()), newItemPath );
                   itemPath = newItemPath;
                 }
              }
            }
            // Parents are created on demand only for non-virtual items; virtual items need an
            // existing parent.
            container = getParentContainer( repoConn, itemPath, messages, !isVirtual);
          }
          catch (Throwable t)
          {
            if (logger.isDebug())
              logger.debug( "Error getting parent container.", t );

            messages.add( new WMessage( 1, 101, -1,
              ApiResources.getBundleMessage( 9902007, new Object[] { path } )));
            return;
          }

          if (container == null)
          {
            messages.add( new WMessage( 1, 103, -1,
              ApiResources.getBundleMessage( 9902008, new Object[] { itemPath.toString() } )));
            return;
          }
          else if (isVirtual)
          {
            if (type == 8)
            {
              if (subtype == -100)
              {
                if (itemPath.getNumParts() != 3 || !itemPath.getPart( 0 ).equals( "services" ) ||
                    !itemPath.getPart( 1 ).equals( "databases" ))
                {
                  messages.add( new WMessage( 1, 101, -1,
                    ApiResources.getBundleMessage( 9902009, new Object[] { itemPath.toString() } )));
                  return;
                }
              }
              else if (subtype == -300 || subtype == -4000)
              {
                if ((itemPath.getNumParts() < 3 || !itemPath.getPart( 0 ).equals( "services" ) ||
                    !itemPath.getPart( 1 ).equals( "webservices" )) || container.getType() != 1
                    || container.getSubType() != -10)
                {
                  messages.add( new WMessage( 1, 101, -1,
                    ApiResources.getBundleMessage( 9902010, new Object[] { itemPath.toString() } )));
                  return;
                }
              }
              else
              {
                messages.add( new WMessage( 1, 101, -1,
                  "Unknown virtual object " + itemPath + " cannot be created." ));
                return;
              }
            }
            else if (type == 1)
            {
              if (subtype == -101)
              {
                if (container.getType() != 8 || container.getSubType() != -100)
                {
                  messages.add( new WMessage( 1, 101, -1,
                    ApiResources.getBundleMessage( 9902012, new Object[] { itemPath.toString() } )));
                  return;
                }
              }
              else if (subtype == -102)
              {
                if ((container.getType() != 8 || container.getSubType() != -100) &&
                    (container.getType() != 1 || container.getSubType() != -101))
                {
                  messages.add( new WMessage( 1, 101, -1,
                    ApiResources.getBundleMessage( 9902013, new Object[] { itemPath.toString() } )));
                  return;
                }
              }
              else if (subtype == -301)
              {
                if (container.getType() != 8 || container.getSubType() != -300)
                {
                  messages.add( new WMessage( 1, 101, -1,
                    ApiResources.getBundleMessage( 9902049, new Object[] { itemPath.toString() } )));
                  return;
                }
              }
              else if (subtype == -302 || subtype == -304)
              {
                if (container.getType() != 1 || container.getSubType() != -301)
                {
                  messages.add( new WMessage( 1, 101, -1,
                    ApiResources.getBundleMessage( 9902050, new Object[] { itemPath.toString() } )));
                  return;
                }
              }
              else if (subtype == -10)
              {
                if ((container.getType() != 8 || container.getSubType() != -300) &&
                    (container.getType() != 1 || container.getSubType() != -10) &&
                    (container.getType() != 1 || !"1".equals( fileVersion )))
                {
                  messages.add( new WMessage( 1, 101, -1,
                    ApiResources.getBundleMessage( 9902014, new Object[] { itemPath.toString() } )));
                  return;
                }
              }
              else
              {
                messages.add( new WMessage( 1, 101, -1,
                  ApiResources.getBundleMessage( 9902011, new Object[] { itemPath.toString() } )));
                return;
              }
            }
            else if (type == 9)
            {
              // Virtual type-9 items are accepted under a -100 data source, -102, -302 or -304
              // containers, a -4000 data source, or any type-1 container in format 1 files.
              if ((container.getType() != 8 || container.getSubType() != -100) &&
                  (container.getType() != 1 || container.getSubType() != -102) &&
                  (container.getType() != 1 || container.getSubType() != -302) &&
                  (container.getType() != 1 || container.getSubType() != -304) &&
                  (container.getType() != 8 || container.getSubType() != -4000) &&
                  (container.getType() != 1 || !"1".equals( fileVersion )))
              {
                messages.add( new WMessage( 1, 101, -1,
                  ApiResources.getBundleMessage( 9902015, new Object[] { itemPath.toString() } )));
                return;
              }
            }
            else if (type == 10)
            {
              if (container.getType() != 8 || container.getSubType() != -300)
              {
                messages.add( new WMessage( 1, 101, -1,
                  ApiResources.getBundleMessage( 9902051, new Object[] { itemPath.toString() } )));
                return;
              }
            }
            else
            {
              messages.add( new WMessage( 1, 101, -1,
                ApiResources.getBundleMessage( 9902011, new Object[] { itemPath.toString() } )));
              return;
            }
          }

          // Containers and data sources share one namespace: when the path exists as the other of
          // the two types, the element is relocated to noimport instead of creating a clashing
          // resource.
          if (type == 8 || type == 1)
          {
            // Containers and datasources share one namespace, ensure that we don't overwrite
            short otherType;
            if (type == 8)
              otherType = 1;
            else
              otherType = 8;

            try
            {
              // Do a get to see if we find a resource with same name and different type
              item = repoConn.getResource( itemPath, otherType );
              if (item != null)
              {
                // Resource exists: relocate to 'noimport'
                messages.add( new WMessage( 1, 100, -1,
                      ApiResources.getBundleMessage( 9902069, new Object[] { itemPath } )));
                changeInfo.addPriorityRelocate( new Path( path ), new Path( "noimport" ));
                return;
              }
            }
            catch (Throwable t)
            {
              messages.add( new WMessage( 1, 100, -1,
                    ApiResources.getBundleMessage( 9902002, new Object[] { itemPath } )));
              changeInfo.addPriorityRelocate( new Path( path ), new Path( "noimport" ));
              return;
            }
          }

          // With generateConflictErrors only items marked create="true" may be created.
          if (generateConflictErrors && createString == null)
          {
            messages.add( new WMessage( 1, 123, -1,
              ApiResources.getBundleMessage( 9901432, new Object[] { itemPath } )));

            return;
          }

          try
          {
            // Creation is expected to succeed after the lookups above; a RepositoryException is
            // logged and reported, and the element skipped.
            item = (Resource) container.createMetadata( name, type, subtype );
          }
          catch (RepositoryException e)
          {
            // this should never occur since we did a getResource call above to ensure the resource
            // doesn't exist.
            logger.log( "Unexpected failure to create a resource that should not exist", e );
            
            messages.add( new WMessage( 1, 101, -1,
              ApiResources.getBundleMessage( 9902052, new Object[] { itemPath.toString(), e.toString() } )));

            return;
          }

          // Virtual web service data sources get a 'Definitions' container
          if (isVirtual && type == 8 && subtype == -300)
          {
            Container c = (Container) item;
            Metadata defs = c.createMetadata( "Definitions", (short) 10, (short) -124 );
            defs.setUserId( item.getUserId() );
            importIdList.add( new Integer( defs.getId() ));
          }
        }
        else
        {
          // An existing item marked create conflicts, except items with cid 0 and user paths of
          // two or three parts.
          if (generateConflictErrors && createString != null &&
            item.getCid() != 0 &&
            ! ((itemPath.getNumParts() == 2 ||
            itemPath.getNumParts() == 3) && itemPath.startsWith( new Path( "users" ) )))
          {
            // We found something with the same path, error
            messages.add( new WMessage( 1, 122, -1,
              ApiResources.getBundleMessage( 9901431, new Object[] { itemPath } )));

            return;
          }

          found = true;

          // Removing the id keeps this resource out of overwrite removal.
          if (resourceOverwrite)
            existingResources.remove( item.getId() );
        }
      }
    }

    // Special case hook position of functions
    if (item.getType() == 3)
    {
      String isFunction = reader.getAttributeValue( "isFunction" );

      if ("true".equals( isFunction ))
        FunctionEngine.getInstance().addCustomFunctionsPostProcess( repoConn, (Procedure) item );

      int hookPosition = 0;

      try
      {
        // A missing or non-numeric hookPosition leaves 0 through the caught NumberFormatException;
        // positive values map to the item's path, and a later procedure with the same position
        // replaces the earlier one.
        hookPosition = Integer.parseInt( reader.getAttributeValue( "hookPosition" ));
      }
      catch (NumberFormatException e)
      {
      }

      if (hookPosition > 0)
        hookMap.put( new Integer( hookPosition ), item.getPath().toString() );
    }

    // Snapshot of the existing attribute names; every decoded attribute removes its name, and
    // whatever remains is cleared after the children, so the import replaces the whole attribute
    // set.
    List attrNames = new ArrayList();
    Iterator attrNameIter = item.getAttributeNames();

    while (attrNameIter.hasNext())
    {
      String attrName = (String) attrNameIter.next();
      attrNames.add( attrName );
    }

    List importDeps = new ArrayList();
    List existingDeps = item instanceof Resource ? ((Resource) item).getDependencies() : Collections.EMPTY_LIST;

    if (logger.isDebug())
    {
      System.out.print( "." );
    }

    // The id is recorded before the children, so a resource's id precedes its trigger's in
    // importIdList.
    importIdList.add( new Integer( item.getId() ));

    // Without a start token the archive token is kept when changeToken is USE_CHANGE_TOKEN and
    // replaced by changeToken otherwise; with a start token the token is set after the conflict
    // check below.
    if (changeToken != Archive.IGNORE_CHANGE_TOKEN &&
      startChangeToken == Archive.IGNORE_CHANGE_TOKEN)
    {
      if (changeToken != Archive.USE_CHANGE_TOKEN)
        token = changeToken;

      item.setChangeToken( token );
    }

    boolean foundColumns = false;
    boolean foundIndexes = false;
    boolean foundForeignKeys = false;
    boolean foundParameters = false;
    boolean foundDefinitions = false;

    List<PrivilegeEntry> colPrivs = null;
    List<PrivilegeEntry> tablePrivs = null;
    List<PrivilegeEntry> colPrivs2 = null;
    List<PrivilegeEntry> tablePrivs2 = null;
    Trigger trigger = null;

    // Both flags drive clean-up after the loop: a missing annotation is cleared and a missing
    // trigger deleted.
    boolean annotationFound = false;
    boolean childTriggerFound = false;

    for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement())
    {
      String elemName = reader.getName();

      if (elemName.equals( "annotation" ))
      {
        String st = reader.getAllCharacters();

        if (st == null)
          st = "";

        item.setAnnotation( st );
        annotationFound = true;
      }
      else if (elemName.equals( "security" ))
      {
        // Security elements are ignored without includeSecurity. With securityOverwrite,
        // zero-privilege entries are queued for all existing explicit privileges and table column
        // privileges are cleared at once, before the archive's entries are decoded.
        if (includeSecurity)
        {
          if (securityOverwrite)
          {
            AuthorizationManager authManager = AuthorizationManager.Provider.getInstance();

            Iterator<PrivilegeEntry> i = authManager.getExplicitResourcePrivileges( repoConn, item.getId() ).iterator();

            while (i.hasNext())
            {
              PrivilegeEntry e = (PrivilegeEntry) i.next();
              privs.add( new PrivilegeEntry( e.resId, e.resCid, e.colId, e.memberId, 0 ));
            }

            if (item.getType() == 2)
              authManager.clearExplicitColumnPrivileges( repoConn, item.getId() );
          }

          // For tables from formats 1 to 3 the table entries are kept apart as well, so the column
          // reconciliation below can compare column privileges against them.
          if (item.getType() == 2 && (fileVersion.equals( "1" ) || fileVersion.equals( "2" )  || fileVersion.equals( "3" )))
          {
            tablePrivs = new ArrayList<PrivilegeEntry>();
            decodeSecurity( repoConn, reader, item, changeInfo, tablePrivs, messages, found, securityOverwrite );
            privs.addAll( tablePrivs );
          }
          else
          {
            tablePrivs2 = new ArrayList<PrivilegeEntry>();
            decodeSecurity( repoConn, reader, item, changeInfo, tablePrivs2, messages, found, securityOverwrite );
            privs.addAll(tablePrivs2);
          }
        }
      }
      else if (elemName.equals( "dependency" ))
      {
        decodeDependency( reader, item, importDeps, changeInfo, messages );
      }
      else if (elemName.equals( "attribute" ))
      {
        // A returned name is removed from the clear list; a null return means the attribute was
        // malformed and the existing value is cleared.
        String attrName = decodeAttribute( reader, item, messages, includeSourceInfo, includeCaching,
          includeCachePolicy, fileVersionInt, header );

        if (attrName != null)
          attrNames.remove( attrName );
      }
      else if (elemName.equals( "columns" ))
      {
        if (includeSecurity && (fileVersion.equals( "1" ) || fileVersion.equals( "2" ) || fileVersion.equals( "3" ) ))
        {
          colPrivs = new ArrayList<PrivilegeEntry>();
          decodeColumns( repoConn, reader, item, changeInfo, messages, found, colPrivs, includeSecurity, fileVersion, resourceOverwrite, securityOverwrite, header );
        }
        else
        {
          colPrivs2 =  new ArrayList<PrivilegeEntry>();
          decodeColumns( repoConn, reader, item, changeInfo, messages, found, colPrivs2, includeSecurity, fileVersion, resourceOverwrite, securityOverwrite, header );
          privs.addAll( colPrivs2 );
        }
        foundColumns = true;
      }
      else if (elemName.equals( "indexes" ))
      {
        // The found flags record which sections were present; a missing section clears the
        // existing indexes, foreign keys, columns or parameters further down.
        decodeIndexes( reader, item, messages, header );
        foundIndexes = true;
      }
      else if (elemName.equals( "foreignKeys" ))
      {
        decodeForeignKeys( reader, item, messages, header );
        foundForeignKeys = true;
      }
      else if (elemName.equals( "parameters" ))
      {
        decodeParameters( reader, item, messages, fileVersion, header );
        foundParameters = true;
      }
      else if (elemName.equals( "definitions" ))
      {
        decodeDefinitions( reader, item, messages, portDefs, header );
        foundDefinitions = true;
      }
      else if (elemName.equals( "dataType" ))
      {
        // A dataType element on anything but a tree is reported and ends the decoding of this
        // item, skipping the clean-up and fix-ups below.
        if (item.getType() != 4)
        {
          addUnknownElementMessage( messages, item.getPath(), "dataType" );
          return;
        }

        Tree t = (Tree) item;
        DataType dt = DataTypeFactory.DATA_TYPE_NULL;

        // The last datatype child wins; without one the tree gets DataTypeFactory.DATA_TYPE_NULL.
        for (boolean next2 = reader.firstChildElement(); next2; next2 = reader.nextSiblingElement())
        {
          if (reader.getName().equals( "datatype" ))
            dt = internDataType( XmlDataTypeCoder.decode( reader ));
        }
        // Version 1 archives: recreate XML types through the data type factory.
        if ( ("1".equals( fileVersion )) && (dt.getBaseType() == 4) )
        {
          PrimitiveDataType pdt = DataTypeFactory.createXmlType( dt.getName(), dt );          
          pdt.setNamespace(dt.getNamespace());
          dt = pdt;
        }

        t.setDataType( dt );
      }
      else if (elemName.equals( "trigger" ))
      {
        // Triggers are skipped when their type is excluded or the license reports the lite
        // edition; continue leaves childTriggerFound false, so an existing trigger is deleted
        // below.
        if (changeInfo.noImportType( (short) 12 ) ||
          ((LicenseManager) LicenseManager.Provider.getInstance()).isCisLite())
        {
          messages.add( new WMessage( 2, 101, -1,
            ApiResources.getBundleMessage( 4602109,
              new Object[] { path, encodeType( (short) 12 ) } )));
          continue;
        }

        // getTrigger(true) returns the existing trigger or a new one, which the recursive call
        // fills from the trigger element.
        trigger = item.getTrigger( true );

        decodeItem( repoConn, reader, trigger, changeInfo, importIdList, hookMap, messages, header,
          privs, includeSecurity, includeSourceInfo, includeCaching, includeCachePolicy, fileVersion,
          reintrospectAllDatasources, dsReintrospectSet, resourceOverwrite, securityOverwrite, existingResources,
          changeToken, startChangeToken, startCid, allowDeletes, generateConflictErrors, offlineFixIds,
          overrideLocks, ignoreLocks, upgradedCacheResources, portDefs, portItems, allowRelationships, testImpact, cachedResourceIds );

        // The trigger is kept only on cache-configured resources, and not when it is a TIMER
        // trigger whose schedule mode is NONE; the triggerId attribute is cleared with it.
        if (! CacheApi.isCacheConfigured( item ) || ("TIMER".equals( trigger.getConditionType() ) && trigger.getConditionSchedule().getMode().equals( "NONE" )))
        {
          // Keep the trigger only for cached resources with an active schedule.
          trigger.delete();
          trigger = null;
          item.clearAttribute( "triggerId" );
        }
        else if (upgradedCacheResources != null && ! upgradedCacheResources.contains( item.getPath() ))
        {
          // Drop the trigger of a cached resource that is not among the upgraded cache resources.
          trigger.delete();
          trigger = null;
          item.clearAttribute( "triggerId" );
        }

        childTriggerFound = true;
      }
      else
      {
        addUnknownElementMessage( messages, item.getPath(), elemName );
      }
    }

    // Without a trigger element the existing trigger is deleted and triggerId cleared, so the
    // imported state has no trigger.
    if (! childTriggerFound)
    {
      // Remove a trigger that is not part of the import.
      trigger = item.getTrigger( false );

      if (trigger != null)
      {
        trigger.delete();
        trigger = null;
        item.clearAttribute( "triggerId" );
      }
    }

    // isChildTrigger is never cleared by the attribute clean-up, even when the file lacks it.
    attrNames.remove( "isChildTrigger" );

    // Remove any attributes that where not part of the import
    for (int i = 0; i < attrNames.size(); i++)
      item.clearAttribute( (String) attrNames.get( i ));

    // An item whose element had no annotation loses any existing annotation.
    if (!annotationFound)
      item.setAnnotation( null );
    
    // The trigger takes the owner of the item it belongs to, after security was decoded.
    if (trigger != null)
      trigger.setUserId( item.getUserId() );

    // Imported dependencies replace the existing list, except for relocated cache policy
    // resources.
    if (doSetResourceDependencies)
      item.setDependencies( importDeps );

    // With a start token, an item that is dirty and changed after that token is reported as a
    // conflict and processing stops; otherwise it receives changeToken.
    if (startChangeToken != Archive.IGNORE_CHANGE_TOKEN)
    {
      if (item.isDirty() && item.isChangeTokenNewer( startChangeToken ))
      {
        messages.add( new WMessage( 1, 123, -1,
          ApiResources.getBundleMessage( 9901456, new Object[] { item.getPath().toString() } )));

        return;
      }

      item.setChangeToken( changeToken );
    }

    // One legacy driver name and driver type pair is rewritten to a different driver name with
    // driverType removed; with the WSDL-as-SOAP option on, driver name WSDL becomes SOAP.
    if (item.getType() == 8)
    {
      String driverName = (String) item.getAttribute( "driverName" );
      Object driverType = item.getAttribute( "driverType" );

      if ("DB2 v7 (Type 4)".equals(driverName) && "Type II".equals(driverType))
      {
        item.setAttribute("driverName", "DB2 v7 (Type 2)");
        item.clearAttribute( "driverType" );
      }

      if ("WSDL".equals( driverName ) && ArchiveMetadataCoder.isWSDL2Soap())
      {
        item.setAttribute("driverName", "SOAP");
      }

      // Data source types excluded by the change info are deleted again after creation and
      // relocated to noimport so their children are kept out as well.
      if (changeInfo.noImportDatasourceType( (String) item.getAttribute( "type" )))
      {
         // Relocate to the special 'noimport' path to mark the resource as not imported
         changeInfo.addPriorityRelocate( new Path( path ), new Path( "noimport" ));
         item.delete();

         messages.add( new WMessage( 2, 101,
             -1, ApiResources.getBundleMessage( 4602108 , new Object[] { path } )));
        return;
      }
    }

    // Tables of subtype -120 without a table type get table type 2.
    if (tableType == -1 &&
      item.getType() == 2 && item.getSubType() == -120)
    {
      tableType = 2;
    }

    // A table with generateModel and no model gets a model generated from its SQL attribute, and
    // generateModel is cleared; failure becomes a warning and ends this item's processing.
    if (item.getType() == 2)
    {
      Object model = item.getAttribute( "model" );
      Object generateModel = item.getAttribute( "generateModel" );

      if (model == null && Boolean.TRUE.equals( generateModel ))
      {
        item.clearAttribute( "generateModel" );
        Object sqlText = item.getAttribute( "SQL" );

        try
        {
          item.setAttribute( "model", ResourceApi.generateSqlModel( repoConn, (String) sqlText ));
        }
        catch (Exception ex)
        {
          if (logger.isDebug())
          {
            logger.debug( "Failed to create model for " + item.getPath().toString() );
            ex.printStackTrace();
          }

          String msg = ex.getMessage();

          // A null exception message is replaced by a fixed text so the message arguments never
          // hold null.
          if (msg == null)
            msg = "java.lang.NullPointerException"; // avoid a null message text

          messages.add( new WMessage( 2, 209, -1,
            ApiResources.getBundleMessage( 9902060, new Object[] { item.getPath().toString(), msg } )));

          return;
        }
      }
    }

    // Access and Excel data sources default to the Cp1252 charset
    if (item.getType() == 8)
    {
      Object driverType = item.getAttribute( "type" );

      if ( ("MsAccess".equals( driverType ) || "MsExcel".equals( driverType )) &&
          item.getAttribute("charset") == null)
        item.setAttribute("charset", "Cp1252");
    }

    // Format 1 and 2 tables with hasHeaders get an empty qualifier when none was set.
    if ( ("1".equals( fileVersion ) || "2".equals( fileVersion ) ) && item.getType() == 2)
    {
      Object hasHeaders = item.getAttribute( "hasHeaders" );
      if (hasHeaders != null)
      {
        // With hasHeaders set, default the qualifier to an empty string
        Object qualifier = item.getAttribute( "qualifier" );
        if (qualifier == null)
          item.setAttribute("qualifier", "");
      }
    }

    // Data sources outside services, apart from four listed types, default isPassThrough to
    // Disabled and persistPassword to true; the listed types and services data sources lose both
    // attributes.
    if (item.getType() == 8)
    {
      if (! item.getPath().getPart( 0 ).equals( "services" ) &&
          ! "File".equals( item.getAttribute( "type" ) ) &&
          ! "XmlFile".equals( item.getAttribute( "type" ) ) &&
          ! "MsExcel".equals( item.getAttribute( "type" ) ) &&
          ! "CustomProc".equals( item.getAttribute( "type" ) ))
      {
        if (item.getAttribute("isPassThrough") == null)
          item.setAttribute("isPassThrough", "Disabled");

        if (item.getAttribute("persistPassword") == null)
          item.setAttribute("persistPassword", Boolean.TRUE);
      }
      else
      {
        item.clearAttribute( "persistPassword" );
        item.clearAttribute( "isPassThrough" );
      }
    }

    // Formats 1 to 3 column privileges are kept only where they differ from the table's. Example:
    // table entries {m1:5, m2:3}; a column with {m1:5, m2:3} adds nothing, a column with {m1:5}
    // differs in count and adds its entry, a column with {m1:5, m2:4} adds both.
    if (colPrivs != null && tablePrivs != null)
    {
      Column[] cols = ((Table) item).getColumns();

      for (int i = 0; i < cols.length; i++)
      {
        List<PrivilegeEntry> colEntries = findAuthEntriesByColId( colPrivs, cols[i].getId() );

        if (colEntries.size() != tablePrivs.size())
        {
          privs.addAll( colEntries );
          continue;
        }

        // A column matches when every entry has a table entry for the same member with the same
        // privilege; the first missing member or different privilege ends the comparison.
        boolean match = true;

        for (int j = 0; j < colEntries.size(); j++)
        {
          PrivilegeEntry colAuth = colEntries.get( j );
          boolean foundPriv = false;
          int k = 0;

          while (k < tablePrivs.size())
          {
            PrivilegeEntry tableAuth = (PrivilegeEntry) tablePrivs.get( k );

            if (colAuth.memberId != tableAuth.memberId)
            {
              k++;
              continue;
            }

            foundPriv = true;

            if (colAuth.priv != tableAuth.priv)
              match = false;

            break;
          }

          if (! foundPriv || ! match)
          {
            match = false;
            break;
          }
        }

        if (! match)
          privs.addAll( colEntries );
      }
    }
    else if (colPrivs2 != null && ! colPrivs2.isEmpty())
    {
      Column[] cols = ((Table) item).getColumns();

      for (int i = 0; i < cols.length; i++) // check each column
      {
        List<PrivilegeEntry> colEntries = findAuthEntriesByColId( colPrivs2, cols[i].getId() );

        if (colEntries.size() != 0 && colEntries.size() != tablePrivs2.size())
        {
          for (int k = 0; k < tablePrivs2.size(); k++)
          {
            PrivilegeEntry tablePriv = (PrivilegeEntry) tablePrivs2.get( k );

            boolean memberFound = false;

            for (int j = 0; j < colEntries.size(); j++)
            {
              PrivilegeEntry colMember = colEntries.get( j );

              if (colMember.memberId == tablePriv.memberId)
              {
                memberFound = true;
                break;
              }
            }

            if (! memberFound) // if the column is missing a privilege that the table has
            {
              // for any tablePriv that doesn't exist in colPrivs, add as memberId but privilege NONE for that column
              PrivilegeEntry copy = new PrivilegeEntry( tablePriv );
              copy.colId = cols[i].getId();
              copy.priv = 0;
              privs.add( copy );
            }
          }
        }
      }
    }

    // Type-specific defaults for attributes older archives may lack.
    if (item.getType() == 8)
    {
      String dsType = (String) item.getAttribute( "type" );

      // XmlFile sources with a url but no local attribute get local false, and missing filters
      // become "".
      if ("XmlFile".equals( dsType ))
      {
        Object local = item.getAttribute( "local" );
        if (local == null)
        {
          // A set URL means the file is not local
          Object url = item.getAttribute( "url" );
          if (url != null)
          {
            item.setAttribute( "local", Boolean.FALSE );
          }
        }

        Object filters = item.getAttribute( "filters" );
        if (filters == null)
        {
          item.setAttribute( "filters", "" );
        }
      }
      else if ("File".equals( dsType ))
      {
        // Ensure the filters attribute on directory resource exists
        Object filters = item.getAttribute( "filters" );
        if (filters == null)
        {
          item.setAttribute( "filters", "" );
        }
        Object qualifier = item.getAttribute( "qualifier" );
        if (qualifier == null)
        {
          item.setAttribute( "qualifier", "" );
        }
        // Turn the ignoreTrailingDelimiter datasource attribute on
        Object ignoreTrailingDelimiter = item.getAttribute( "ignoreTrailingDelimiter" );
        if (ignoreTrailingDelimiter == null)
        {
          item.setAttribute( "ignoreTrailingDelimiter", Boolean.TRUE );
        }
      }
      else if ("MySql".equals( dsType ))
      {
        if (item.getAttribute("execTimeout") == null)
        {
          item.setAttribute( "execTimeout", 0 );
        }
        if (item.getAttribute("streamingResults") == null)
        {
          item.setAttribute( "streamingResults", Boolean.TRUE );
        }
      }
      else if ("Jdbc".equals( dsType ))
      {
        // If we have driverName = 'Teradata', set type=Teradata, driverClass, and update urlPatternStr
        Object driverName = item.getAttribute( "driverName" );
        if ("Teradata".equals( driverName ))
        {
          item.setAttribute( "type", "Teradata" );
          item.setAttribute( "driverClass", "com.teradata.jdbc.TeraDriver" );
          item.setAttribute( "urlPatternStr", "jdbc:teradata://<HOST>/DBS_PORT=<PORT>,DATABASE=<DATABASE_NAME>,CHARSET=UTF8" );
        }
        else if ("Microsoft SQL Server 2005".equals( driverName ))
        {

          item.setAttribute( "type", "SqlServer" );
        }
      }
      else if ("Netezza".equals( dsType ))
      {
        // Rename the Netezza data ship attributes
        Object attrValue = item.getAttribute( "upperBound" );
        if (attrValue != null)
        {
          item.setAttribute( "UpperBoundForDataShip", attrValue );
          item.clearAttribute( "upperBound" );
        }
        attrValue = item.getAttribute( "lowerBound" );
        if (attrValue != null)
        {
          item.setAttribute( "LowerBoundForDataShip", attrValue );
          item.clearAttribute( "lowerBound" );
        }
        attrValue = item.getAttribute( "tempTablePrefix" );
        if (attrValue != null)
        {
          item.setAttribute( "dataShipTempTablePrefix", attrValue );
          item.clearAttribute( "tempTablePrefix" );
        }
        attrValue = item.getAttribute( "supportsDataship" );
        if (attrValue != null)
        {
          item.setAttribute( "supportsDatashipAsTarget", attrValue );
          item.clearAttribute( "supportsDataship" );
        }
      }else if ("Wsdl".equals( dsType ) && ArchiveMetadataCoder.isWSDL2Soap())
      {
        item.setAttribute( "type", "Soap");
        item.setAttribute( "isWSDL2Soap",true);
        item.setAttribute( "SoapURL", item.getAttribute("url") );
      }
    }

    if (item.getType() == 2)
    {
      Table t = (Table) item;

      // The table type decoded or defaulted above is stored; -1 at this point becomes 0.
      if (tableType != -1)
      {
        t.setTableType( (byte) tableType );
      }
      else
      {
        // No table type in the archive; use the default.
        t.setTableType( (byte) 0 );
      }

      // A missing columns section empties the table, and missing indexes or foreign keys sections
      // delete every existing one.
      if (! foundColumns)
      {
        t.setNumColumns( 0 );
      }

      if (! foundIndexes)
      {
        Iterator indexIter = t.getIndexNames();

        while (indexIter.hasNext())
        {
          t.getIndex( (String) indexIter.next() ).delete();
        }
      }

      if (! foundForeignKeys)
      {
        Iterator fkIter = t.getForeignKeyNames();

        while (fkIter.hasNext())
        {
          t.getForeignKey( (String) fkIter.next() ).delete();
        }
      }
    }
    else if (item.getType() == 3)
    {
      Procedure procedure = (Procedure) item;

      // A missing parameters section removes all parameters.
      if (! foundParameters)
      {
        procedure.setNumParameters( 0 );
      }

      // An SQL script procedure whose name differs from the archive path's last part, after
      // relocation, gets its script renamed, and a stored model is rewritten to match. Example:
      // /a/p relocated to /b/q gives the name q while the archive path ends in p.
      if (item.getSubType() == -115 &&
          ! name.equals( new Path( path ).getName() ))
      {
        // Script name was different than item name so rename the script.
        SQLScriptProcedure sqlProc = (SQLScriptProcedure) procedure;
        String script = sqlProc.getScript();
        String newScript = RebindApi.renameScript( script, name );

        if (! newScript.equals( script ))
        {
          sqlProc.setScript( newScript );
          byte[] model = (byte[]) sqlProc.getAttribute( "model" );

          if (model != null)
          {
            // Update the model to match the new script.
            GridResolverServerImpl resolver = new GridResolverServerImpl( repoConn );
            byte[] newModel = RebindApi.renameScriptModel( model, name, resolver );
            sqlProc.setAttribute( "model", newModel );
          }
        }
      }
    }

    // Cache-configured valid sources with AUTOMATIC storage get their automatic storage targets
    // reset.
    if (CacheApi.isValidSource( item ) && CacheApi.isCacheConfigured( item ) &&
      CacheApi.getStorageType( item ).equals( "AUTOMATIC" ))
    {
      // Regenerate the automatic cache storage targets.
      CacheApi.resetCacheAutoStorageTargets( item );
    }

    // Collect the ids of imported resources that own a cache table.
    if (cachedResourceIds != null && CacheApi.MetaData.ownsCacheTable( item ))
      cachedResourceIds.add( item.getId() );

    // When deletes are not allowed and a child of an existing data source outside services
    // changes, reintrospection_recommended is set on the data source, only when not already
    // present.
    if (item.getDatasourceId() != 0 && item.isDirty() && ! allowDeletes)
    {
      Resource dsResource = repoConn.getResource( item.getDatasourceId() );

      if (dsResource.getCid() != 0 && ! dsResource.getPath().startsWith( ApiConstants.PATH_SERVICES ))
      {
        // An existing datasource is not being overwritten and its child objects are - maybe it should be re-introspected
        Object attrValue = dsResource.getAttribute( "reintrospection_recommended" );

        if (attrValue == null) // only add the attribute if it doesn't already exist
        {
          dsResource.setAttribute( "reintrospection_recommended", Boolean.TRUE );
        }
      }
    }

    // Web service ports from format 5 and older get authMethods 1.
    if (fileVersionInt < 6 && item.getType() == 1 &&
        item.getSubType() == -302 &&
        item.getPath().startsWith( NamespaceConstants.PATH_WEBSERVICES ))
    {
      // Web service ports from archives before file version 6 get auth method 1
      item.setAttribute( "authMethods", 1 );
    }

    // RebindApi.setDatasourceName runs for every data source; then either all non-services sources
    // are queued with reintrospectAll, or only converted Soap sources and WSDL sources whose host
    // is localhost or matches the source server.
    if (item.getType() == 8)
    {
      RebindApi.setDatasourceName( item );

      if (reintrospectAllDatasources && ! item.getPath().startsWith( ApiConstants.PATH_SERVICES ))
      {
        dsReintrospectSet.add( new Integer( item.getId() ));
      }
      else
      {
        // Add converted WSDL to SOAP data sources, and WSDL data sources served from localhost or the
        // archive's source server, to the set for re-introspection.
        Object dsType = item.getAttribute( "type" );          
        if (("Soap").equals( dsType )) 
        {
           Boolean isWSDL2SOAP = (Boolean) item.getAttribute( "isWSDL2Soap" );
           if (isWSDL2SOAP != null && isWSDL2SOAP) {
              dsReintrospectSet.add( new Integer( item.getId() ));
           }
        }    
        
        if (("Wsdl").equals( dsType )) 
        {
          URL dsUrl = null;

          // Attempt to parse the DS URL
          try
          {
            dsUrl = new URL( (String) item.getAttribute( "url" ));

            String dsHost = dsUrl.getHost();

            if (dsHost != null)
            {
              // If the WSDL source is localhost, add it to the list.
              if ("localhost".equalsIgnoreCase( dsHost ))
              {
                dsReintrospectSet.add( new Integer( item.getId() ));
              }
              else
              {
                // Host and port form the key compared with the header: host h with port 9400 gives
                // h:9400, and a url without a port gives h:-1, since URL.getPort returns -1.
                String dsSourceServer = dsHost + ":" + dsUrl.getPort();

                if (dsSourceServer.equals( header.get( "sourceServer" ) ))
                {
                  dsReintrospectSet.add( new Integer( item.getId() ));
                }
              }
            }
          }
          catch (Exception ignore)
          {
            // Failed to parse dsUrl = nothing useful to do.
          }
        }
      }

    }

    // Formats below 7 carry old statistics attributes, handled by the first statistics pass.
    if (fileVersionInt < 7)
      upgradeStatisticsPhaseI( item, messages, offlineFixIds );

    // Collect virtual web service ports
    if (isVirtual && item.getType() == 1 && item.getSubType() == -302)
        portItems.add( item );

    // Importing the system security home reloads the security settings immediately.
    if (item.getPath().equals( NamespaceConstants.PATH_SYSTEM_SECURITY_HOME ))
      SecurityApi.reload( repoConn );
  }

    /**
     * Applies a metadataPrivilegeUpdates section: each metadata child is looked up by its exact
     * path and type, without relocations; a missing resource is logged and reported, otherwise its
     * privileges are added to privs.
     */
    private static void updateMetadataPrivilege(RepositoryConnection repoConn, XmlReader reader, List messages, List privs) throws Exception {
        boolean next;
        next = reader.firstChildElement();
        while (next) {
            String elemName = reader.getName();
            if(elemName.equals("metadata")) {
                String path = reader.getAttributeValue("path");
                String sType = reader.getAttributeValue("type");

                short type = decodeType(sType);

                Resource item = repoConn.getResource(new Path(path), type);
                if ( item == null )
                {
                    // Unknown metadata item, ignore it.
                    logger.warn("Metadata (path:" + path + ", type:" + sType + ") is not existed! ");
                    addUnknownElementMessage( messages, new Path(path), elemName);
                }
                else {
                    decodePrivileges(repoConn, reader, item, privs, messages);
                }
            }
            else {
                // Unknown element, ignore it.
                addUnknownElementMessage(messages, elemName);
            }

            next = reader.nextSiblingElement(); // next <metadata>
        }
    }

    /**
     * Reads privilege and columns children of one item, in any order; privilege entries go to
     * privs through ArchivePrivilegeCoder.
     */
    private static void decodePrivileges(RepositoryConnection repoConn, XmlReader reader, Metadata item, List privs, List messages) throws Exception {
        boolean next = reader.firstChildElement();

        while (next) {
            String elemName = reader.getName();
            if (elemName.equals("privilege")) {
                ArchivePrivilegeCoder.decodePrivilege(repoConn, reader, elemName, item, privs, messages);
            }
            else if (elemName.equals("columns")) {
                decodeColumnPrivileges(repoConn, reader, item, privs, messages);
            }
            else {
                // Unknown element, ignore it.
                addUnknownElementMessage(messages, item.getPath(), elemName);
            }
            next = reader.nextSiblingElement(); // Next <privilege> or <columns>
        }
    }

    /**
     * Column privileges apply only to tables; a column is looked up by name, a missing name is
     * reported and looked up as UNKNOWN, and an unknown column is logged and reported.
     */
    private static void decodeColumnPrivileges(RepositoryConnection repoConn, XmlReader reader, Metadata item, List privs, List messages) throws Exception {
        boolean next;
        // column privileges only apply to tables
        if ( item.getType() != 2 )
        {
            addUnknownElementMessage(messages, item.getPath(), "columns");
            return;
        }
        Table t = (Table)item;
        next = reader.firstChildElement();
        while (next) {
            String elemName = reader.getName();
            if (elemName.equals("column")) {
                String colName = reader.getAttributeValue("name");
                if ( colName == null )
                {
                    colName = "UNKNOWN";
                    addMalformedMessage(messages, item.getPath(), elemName);
                }
                Column c = t.getColumn(colName);
                if ( c == null )
                {
                    // Unknown column, ignore it.
                    logger.warn("Column (table:" + t.getPath().toString() + ", colunm:" + colName + ") is not existed! ");
                    addUnknownElementMessage( messages, t.getPath().append(colName), elemName);
                }
                else {
                    decodePrivileges(repoConn, reader, c, privs, messages);
                }
            }
            else {
                // Unknown element, ignore it.
                addUnknownElementMessage(messages, item.getPath(), elemName);
            }

            next = reader.nextSiblingElement(); // next <column>
        }
    }

    /**
     * Always creates a new relationship from the name attribute, reads its security, dependencies
     * and attributes, then rebuilds the from and to column lists against the relocated tables.
     * When relationships are allowed, older relationships between the same tables are deleted;
     * when not, the new one is deleted at the end.
     */
    private static void decodeRelationship(RepositoryConnection repoConn, XmlReader reader, Resource item, ArchiveChangeInfo changeInfo, List importIdList, Map hookMap, List messages, Map header, List privs, boolean includeSecurity, boolean includeSourceInfo, boolean includeCaching, boolean includeCachePolicy, String fileVersion, boolean reintrospectAllDatasources, Set dsReintrospectSet, boolean resourceOverwrite, boolean securityOverwrite, Set existingResources, Long changeToken, Long startChangeToken, int startCid, boolean allowDeletes, boolean generateConflictErrors, List<Integer> offlineFixIds, boolean overrideLocks, boolean ignoreLocks, Set upgradedCacheResources, List<Definition> portDefs, List<Resource> portItems, boolean allowRelationships) throws Exception
    {
        // tag is relationship
        String createString = null;
        String path = null;

        String elemName = null;
        boolean next;

        long token = 0L;
        // Same fallback as decodeItem: a non-numeric version counts as 1.
        int fileVersionInt = 1;
        try
        {
            fileVersionInt = Integer.parseInt(fileVersion);
        }
        catch (NumberFormatException e)
        {
            logger.log( "Unexpected file version: " + fileVersion );
        }

        path = reader.getAttributeValue( "path" );
        short type = decodeType( reader.getAttributeValue( "type" ) );
        short subtype = decodeSubtype( reader.getAttributeValue( "subtype" ) );
        token = decodeChangeToken( reader.getAttributeValue( "changeToken" ) );
        createString = reader.getAttributeValue( "create" );

        // A missing path or undecodable type or subtype is reported and no relationship is
        // created.
        if ( (path == null ) || (type == -1 )||(subtype == -1)) // Failed to declare a resource.
        {
            Object[] args = {
                    "<metadata>", "path", reader.getAttributeValue( "path" ), "type", reader.getAttributeValue( "type" ),
                    "subtype", reader.getAttributeValue( "subtype" )                                        };
            messages.add( new WMessage( 1, 102, -1, ApiResources.getBundleMessage( 9902001, args ) ) );
            return;
        }

        // a new relationship is created every time
        item = repoConn.createRelationship(reader.getAttributeValue("name"));

        List importDeps = new ArrayList();

        // Same token rule as decodeItem: without a start token the archive token is kept or
        // replaced by changeToken.
        if ( changeToken != Archive.IGNORE_CHANGE_TOKEN && startChangeToken == Archive.IGNORE_CHANGE_TOKEN )
        {
          if ( changeToken != Archive.USE_CHANGE_TOKEN )
            token = changeToken;
          item.setChangeToken(token);
        }
        List tablePrivs2 = null;

        // Process sub-elements
        next = reader.firstChildElement();
        while (next) {
            elemName = reader.getName();

            if ( elemName.equals( "security" ) )
            {
                if ( includeSecurity )
                {
                    if ( securityOverwrite )
                    {
                      // queue removal of the existing explicit privileges before importing the new ones.
                      AuthorizationManager azm = (AuthorizationManager)
                                AuthorizationManager.Provider.getInstance(new Object [0]);
                      Iterator i = azm.getExplicitResourcePrivileges(repoConn, item.getId()).iterator();
                      while(i.hasNext()) {
                          PrivilegeEntry e = (PrivilegeEntry)i.next();
                          privs.add(new PrivilegeEntry(e.resId, e.resCid, e.colId, e.memberId, 0));
                      }
                    }

                    // Always false here, so decodeSecurity treats the owner of the new
                    // relationship as one to assign, not to compare.
                    boolean found = false;

                    tablePrivs2 = new ArrayList();

                    decodeSecurity( repoConn, reader, item, changeInfo, tablePrivs2, messages, found, securityOverwrite );

                    privs.addAll( tablePrivs2 );
                }
            }
            else if ( elemName.equals( "dependency" ) )
            {
                decodeDependency( reader, item, importDeps, changeInfo, messages );
            }
            else if ( elemName.equals( "attribute" ) )
            {
                // The returned name is ignored, since a relationship is always new and has no old
                // attributes to clear.
                decodeAttribute( reader, item, messages, includeSourceInfo, includeCaching, includeCachePolicy, fileVersionInt, header );
            }
            else
            {
                addUnknownElementMessage( messages, item.getPath(), elemName );
            }

            next = reader.nextSiblingElement();
        }

        // now resolve the namespaces for the from and to columns
        RecordDataType fromColumns = ((Relationship)item).getFromColumns();
        RecordDataType toColumns = ((Relationship)item).getToColumns();
        String fromTablePath = fromColumns.getNamespace();
        String toTablePath = toColumns.getNamespace();

        // do the remap namespace things
        Path fromPath = remapPath(new Path(fromTablePath), changeInfo.getRelocates(), (short) 2,
            changeInfo.getRelocateMap());
        Path toPath = remapPath(new Path(toTablePath), changeInfo.getRelocates(), (short) 2,
            changeInfo.getRelocateMap());
        Table fromTable = (fromPath != null) ? (Table)repoConn.getResource(fromPath, (short) 2) : null;
        Table toTable = (toPath != null) ? (Table)repoConn.getResource(toPath, (short) 2) : null;

        if ( null == fromTable || null == toTable )
        {
            // do not import the relationship if one the tables does not exist.
            item.delete();
            return;
        }

        // New records carry the target table's name, id and path; each column keeps its archived
        // name, gets the string data type and the id of the same-named column in the target table,
        // or -1 when there is none.
        RecordDataType fromColumnsNew = new RecordDataTypeImpl(fromTable.getName(), 4097, fromTable.getId());
        fromColumnsNew.setNamespace(fromTable.getPath().toString());
        fromColumnsNew.setSubType(fromTable.getId());
        for ( int i = 0; i < fromColumns.getNumElements(); i++ )
        {
            String fromColumnName = fromColumns.getElementName(i);
            Column fromColumnNew = fromTable.getColumn(fromColumnName);
            int fromColumnIdNew = (null != fromColumnNew) ? fromColumnNew.getId() : -1;
            fromColumnsNew.addElement(fromColumnName, DataTypeFactory.DATA_TYPE_STRING, fromColumnIdNew);
        }
        ((Relationship)item).setFromColumns( fromColumnsNew );

        RecordDataType toColumnsNew = new RecordDataTypeImpl(toTable.getName(), 4097, toTable.getId());
        toColumnsNew.setNamespace(toTable.getPath().toString());
        toColumnsNew.setSubType(toTable.getId());
        for ( int i = 0; i < toColumns.getNumElements(); i++ )
        {
            String toColumnName = toColumns.getElementName( i );
            Column toColumnNew = toTable.getColumn( toColumnName );
            int toColumnIdNew = (null != toColumnNew) ? toColumnNew.getId() : -1;
            toColumnsNew.addElement(toColumnName, DataTypeFactory.DATA_TYPE_STRING, toColumnIdNew);
        }
        ((Relationship)item).setToColumns(toColumnsNew);

        item.setDependencies( importDeps );

        // Only one relationship per table pair survives: every other one between the same from and
        // to tables is deleted.
        if (allowRelationships)
        {
            //Get rid of any pre-existing relationships between the same two tables.

            Collection<IdPair> tableIds = new ArrayList<IdPair>();
            tableIds.add(new IdPair(fromTable.getId(), toTable.getId()));
            List<Relationship> rels = repoConn.getRelationshipsBetweenTables(tableIds, null);
            if (rels != null)
            {
                for ( Relationship rel : rels )
                {
                    if (rel != null && rel.getId() != item.getId())
                        rel.delete();
                }
            }
        }

        if ( logger.isDebug() )
          System.out.print(".");

        importIdList.add(new Integer(item.getId()));

        // With a start token, a relationship that is dirty and changed after that token is
        // reported as a conflict; otherwise it receives changeToken.
        if ( startChangeToken != Archive.IGNORE_CHANGE_TOKEN )
        {
          // do not replace an item that was changed after the import started
          if ( item.isDirty() && item.isChangeTokenNewer(startChangeToken) )
          {
            messages.add( new WMessage(1, 123, -1,
               ApiResources.getBundleMessage( 9901456, new Object[] {item.getPath().toString()}) ) );
            return;
          }
        }

        if ( startChangeToken != Archive.IGNORE_CHANGE_TOKEN )
        {
            // restore the change token
            item.setChangeToken(changeToken);
        }

        if (!allowRelationships)
            item.delete();
    }

    /**
     * First statistics pass for formats below 7: old offline attributes are removed from tables
     * and columns, while data sources with old statistics enabled and STATISTICS triggers are
     * queued in offlineFixIds for the second pass.
     */
    private static void upgradeStatisticsPhaseI(Resource item, List messages, List<Integer> offlineFixIds) throws Exception
    {
        switch( item.getType() )
        {
            case 2:
            {
                if ( item.getAttribute( "offline_attribute_filename" ) == null )
                {
                    // if this table has no old statistics attribute, ignore it
                    return;
                }

                // Besides the table's own attribute, attribute names ending in
                // :offline_attribute_filename are cleared as well.
                item.clearAttribute( "offline_attribute_filename" );

                // remove the attribute from the nested resources too
                Iterator iter = item.getAttributeNames();
                while (iter != null && iter.hasNext())
                {
                    String attrName = (String) iter.next();
                    if ( attrName != null && attrName.endsWith(":offline_attribute_filename") )
                        item.clearAttribute(attrName);
                }
            }
            break;

            case 5:
            {
                // statistics
                if ( item.getAttribute( "offline_attribute_filename" ) != null )
                {
                    item.clearAttribute( "offline_attribute_filename" );
                }
            }
            break;

            case 8:
            {
                // Data sources with old statistics enabled are upgraded in a second pass,
                // the others just lose the old attributes.
                Boolean b = (Boolean) item.getAttribute( "offlineEnabled" );
                // An enabled data source keeps its old attributes, since
                // upgradeStatisticsDataSource reads them in the second pass and clears them there.
                if ( b != null && b )
                {
                    offlineFixIds.add(item.getId());
                    break;
                }
                item.clearAttribute( "offlineEnabled" );
                item.clearAttribute( "offlineDuration" );
                item.clearAttribute( "offlineResources" );
            }
            break;

            case 12:
            {
                if ("STATISTICS".equals(((Trigger)item).getActionType()))
                {
                    offlineFixIds.add(item.getId());
                }
                else
                {
                    // Only for statistics triggers, skip to next resource.
                    return;
                }
            }
            break;

            default:
            {
                return;
            }
        }
    }

    /**
     * Second pass over the queued ids, resolved again by id; ids whose resource no longer exists
     * are logged and skipped.
     */
    static void upgradeStatisticsPhaseII(RepositoryConnection repoConn, List<Integer> offlineFixIds, List messages, ArchiveChangeInfo changeInfo) throws Exception
    {
        // The second pass
        for( int id : offlineFixIds )
        {
            Resource r = repoConn.getResource( id );
            if ( r == null )
            {
                logger.log( "Could not find resource (metaId=" + id + ").  Skipping statistics config upgrade" );
                continue;
            }
            upgradeStatistics( r, messages, changeInfo );
        }
    }

    /**
     * Only data sources and triggers are queued by the first pass; any other type is logged with a
     * stack trace.
     */
    private static void upgradeStatistics(Resource item, List messages, ArchiveChangeInfo changeInfo) throws Exception
    {
        switch( item.getType() )
        {
            case 8:
            {
                upgradeStatisticsDataSource( item, messages, changeInfo );
            }
            break;

            case 12:
            {
                upgrageStatisticsTrigger( (Trigger) item, messages, changeInfo );
            }
            break;

            default:
            {
                // We shoudn't get here.
                logger.log("Unexpected resource type in upgradeStatistics(): " + item.getPath(), new Exception());
            }
            break;
        }
    }

    /**
     * A STATISTICS trigger needs a PATH in its action definition naming a data source that exists
     * after relocation and has statistics enabled; otherwise a message is added and the trigger
     * deleted. On success the action definition is replaced by a map with only the remapped PATH.
     */
    private static void upgrageStatisticsTrigger(Trigger item, List messages, ArchiveChangeInfo changeInfo) throws Exception
    {
        if (!"STATISTICS".equals(item.getActionType()))
        {
            // statistics only, otherwise we skip
            return;
        }

        Map actionMap = item.getActionDefinition();

        String datasourcePath = null;

        if (actionMap != null)
        {
            datasourcePath = (String) actionMap.get("PATH");
        }

        if (datasourcePath == null || actionMap == null)
        {
            Object[] args = {
                    item.getPath()
            };
            messages.add(
                    new WMessage(3, 452, -1,
                    ApiResources.getBundleMessage(4302091, args)));

            item.delete();
            return;
        }

        // Relocations are applied without a relocate map, with type 8.
        Path dsPath = ArchiveMetadataCoderUtil.remapPath(new Path(datasourcePath), changeInfo.getRelocates(),
                (short) 8, null);

        // the target data source has to exist and be enabled for statistics
        Metadata targetDatasource = item.getConnection().getResource(dsPath, (short) 8);

        if ( null == targetDatasource )
        {
            Object[] args = {
                    item.getPath(), dsPath
            };
            messages.add(
                new WMessage( 3, 452, -1,
                    ApiResources.getBundleMessage(4302092, args)));

            item.delete();
            return;
        }

        if (!isDataSourceStatsEnabled(targetDatasource))
        {
            Object[] args = {
                    item.getPath(), dsPath
            };
            messages.add(
                new WMessage( 3, 452, -1,
                    ApiResources.getBundleMessage(4302093, args)));

            item.delete();
            return;
        }

        // point the trigger at the remapped data source path
        Map<String, String> newActionMap = new HashMap<String, String>();
        newActionMap.put("PATH", dsPath.toString());

        item.setActionDefinition(newActionMap);
    }

    /**
     * Maps old statistics settings onto the current configuration: enabled sources get statistics
     * configured and in use, offlineDuration above 0 becomes the maximum time, and a non-empty
     * offlineResources list turns the table default off and configures each listed resource. The
     * old attributes are cleared in every case.
     */
    private static void upgradeStatisticsDataSource(Resource item, List messages, ArchiveChangeInfo changeInfo) throws Exception
    {
        // Map the old statistics settings of the data source onto the current statistics configuration.
        Boolean b = (Boolean) item.getAttribute( "offlineEnabled" );
        if ( b != null && b )
        {
            // if old statistics is enabled for this datasource, the current
            // statistics must be enabled, too.
            StatisticsApi.setDataSourceStatsConfigured(item, true);
            StatisticsApi.setDataSourceStatsUseEnabled(item, true);

            // A null or non-positive duration leaves the maximum time unchanged.
            Integer timeoutMin = (Integer) item.getAttribute( "offlineDuration" );
            if ( timeoutMin != null && timeoutMin > 0)
            {
                StatisticsApi.setDataSourceStatsMaxTime(item, timeoutMin);
            }

            // Traverse the resource list
            Set<String> resourceTable = new HashSet<String>();
            List offlineResourcs =
                    (List) item.getAttribute( "offlineResources" );
            if (offlineResourcs != null && offlineResourcs.size() > 0) {
                // If resource is specified, then the new default is No
                StatisticsApi.setDataSourceStatsTableDefault(item,
                        0);
                for( Object path : offlineResourcs ) {
                    configResourceStats((String)path, item.getConnection(), resourceTable,
                            messages, changeInfo);
                }
            }
            else {
                // New default is Yes
                StatisticsApi.setDataSourceStatsTableDefault(item,
                        1);
            }
        }

        // Remove old toggle attributes
        item.clearAttribute( "offlineEnabled" );
        item.clearAttribute( "offlineDuration" );
        item.clearAttribute( "offlineResources" );
    }

    /**
     * Configures one listed resource; a path repeated within the same data source's list, or one
     * that does not resolve, gets a warning instead.
     */
    private static void configResourceStats(
            final String path, RepositoryConnection repoConn, Set<String> resourceTable,
            List messages, ArchiveChangeInfo changeInfo) throws Exception
    {
        // Don't configure a resource twice.
        if (resourceTable.contains(path)) {
            messages.add(new WMessage(2,
                    453,
                    -1,
                    ApiResources.getBundleMessage(4602094,
                            new Object[]{path})
            ));
            return;
        }

        Metadata r = getMetadataFromPath(repoConn, path, messages, changeInfo);

        if (r == null) {
            messages.add(new WMessage(2,
                    453,
                    -1,
                    ApiResources.getBundleMessage(
                            4602095,
                            new Object[]{path})
            ));
            return;
        }

        // Mark this resource so that we don't configure it twice.
        resourceTable.add(path);
        // Containers configure every table in them, tables configure themselves and their columns,
        // columns also enable their parent table, and data sources switch their table default on.
        switch(r.getType()) {
            case 1:
                // configure every table within the container
                for (Table t : StatisticsApi.getTablesInContainer(r)) {
                    configTable(t, messages);
                }
                break;

            case 2:
                // Table are always configured and always enabled
                configTable(r, messages);
                break;

            case 5:
                // Column configuration only matters if parent
                // table is enabled for statistics
                StatisticsApi.setTableStatsGatherEnabled(r.getParent(),
                        1);
                configColumn((Column)r, messages);
                break;

            case 8:
                // the tables of the datasource default to being configured
                StatisticsApi.setDataSourceStatsTableDefault(r,
                        1);
                break;

            default:
                // We shoudn't get here
                logger.log("Unexpected resource type + " + path, new Exception());
        }
    }

    /**
     * True when the old offlineEnabled flag is set or the current statistics configuration is on,
     * so a trigger upgraded after its data source still qualifies, since the data source was
     * configured before its old flag was cleared.
     */
    private static boolean isDataSourceStatsEnabled(Metadata ds)
    {
        // enabled by the old statistics attribute or by the current statistics configuration
        Boolean b = (Boolean) ds.getAttribute("offlineEnabled");
        if ( b != null && b )
        {
            return true;
        }
        return StatisticsApi.isDataSource(ds)
           && StatisticsApi.isDataSourceStatsConfigured(ds);
    }

    /**
     * Enables gathering with value 1 and configures every column of the table.
     */
    private static void configTable(Metadata r, List messages)
    {
        StatisticsApi.setTableStatsGatherEnabled(r, 1);
        for(Column c : StatisticsManager.getColumnsInTable(r))
            configColumn(c, messages);
    }

    /**
     * Uses the first flag StatisticsUtil lists as supported for the column's data type.
     */
    private static void configColumn(Column c, List messages)
    {
        StatisticsApi.setColumnConfig(c,
                StatisticsUtil.getSupportedStatsColumnFlags(c.getDataType())[0]);
    }

    /**
     * Get the Metadata object at a path, after remapping the path with the relocations in changeInfo.
     * The path is looked up as a table, a data source, a container and finally as a column
     * of a table.
     *
     * @param repoConn Repository connection
     * @param pathString The path of the resource
     * @param messages List of response messages
     * @param changeInfo The archive change info holding the relocations
     * @return the metadata object at given path, or null if anything wrong.
     * @throws Exception
     */
    private static Metadata getMetadataFromPath(RepositoryConnection repoConn, String pathString,
                                                List messages, ArchiveChangeInfo changeInfo) throws Exception
    {
        // The relocations apply without a relocate map and with type 0; a dropped path gives null.
        Path path = new Path(pathString);
        Path newPath = ArchiveMetadataCoderUtil.remapPath(path, changeInfo.getRelocates(), (short) 0, null);

        if (newPath == null)
        {
            return null;
        }
        path = newPath;

        Resource resource = null;

        // The lookup order is table, data source, container, and last a column of the parent
        // table, matched by name without regard to case.
        resource = repoConn.getResource(path, (short) 2, false);
        if(resource != null)
            return resource;

        resource = repoConn.getResource(path, (short) 8, false);
        if(resource != null)
            return resource;

        resource = repoConn.getResource(path, (short) 1, false);
        if(resource != null)
            return resource;

        String tableString = path.getParent();
        if(tableString != null)
        {
            resource = repoConn.getResource(new Path(tableString), (short) 2, false);
            if(resource == null)
            {
                return null;
            }

            Table table = (Table) resource;
            List columns = table.getChildren((short) 5);
            if ( columns != null )
                for(int i=0; i< columns.size(); i++)
                {
                    Column column = (Column) columns.get(i);
                    if(column.getName().equalsIgnoreCase(path.getName()))
                    {
                        return column;
                    }
                }
        }
        if(logger.isDebug())
        {
            logger.debug("The resource " + pathString + " is not a valid resource type for statistics gathering");
        }
        return null;
    }

    /**
     * Get the parent container for the given path.
     *
     *
     * @param repoConn Repository connection
     * @param p Path for the resource
     * @param messages List of response messages
     * @param createParents If true parent containers will be created if they do not exist.
     * @return parent container
     * @throws Exception
     */
    public static Container getParentContainer(RepositoryConnection repoConn, Path p,
                List messages, boolean createParents) throws Exception
    {
        Container container = null;
        Path parentPath = p.getParentPath();

        container = (Container)repoConn.getResource(parentPath, (short) 1);

        if ( container == null )
        {
            container = (Container)repoConn.getResource(parentPath, (short) 8);
        }

        if ( container == null )
        {
            if ( (parentPath.getNumParts() == 2) && parentPath.getPart(0).equals("users") )
            {
                // the parent is a missing user space /users/<domain>, report it as such
                messages.add(new WMessage(1, 110,
                    -1, ApiResources.getBundleMessage(9902005,
                    new Object[]{parentPath.getPart(1)})));
                return null;
            }
            else if ( (parentPath.getNumParts() == 3) && parentPath.getPart(0).equals("users") )
            {
                // the parent is a missing user folder /users/<domain>/<user>, report it as such
                messages.add(new WMessage(1, 111,
                    -1, ApiResources.getBundleMessage(9902006,
                    new Object[]{parentPath.getPart(2), parentPath.getPart(1)})));
                return null;
            }
            else if (createParents)
            {
                Container parentContainer = getParentContainer(repoConn, parentPath, messages, createParents);
                if ( parentContainer != null )
                {
                    container = (Container)parentContainer.createMetadata(parentPath.getPart(parentPath.getNumParts()-1),
                        (short) 1, (short) -10);
                }
            }
        }

        // An existing parent with nonzero cid is fetched again with type 32001 and level 2, and
        // any exception from that call reaches the caller.
        if ( container != null )
        {
            if ( container.getCid() != 0 )
            {
                repoConn.getResource(p.getParentPath(), (short) 32001, 2);
            }
        }

        return container;
    }

    /**
     * Reads owner and privilege children of one item's security element; privilege entries go to
     * privs, while owner handling depends on whether the item existed and on securityOverwrite.
     */
    public static void decodeSecurity(
            RepositoryConnection repoConn,
            XmlReader reader,
            Metadata item,
            ArchiveChangeInfo changeInfo,
            List privs,
            List messages,
            boolean found,
            boolean securityOverwrite)
                                        throws Exception
    {
        for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
            String elemName = reader.getName();
            if (elemName.equals("owner")) {
                String userName = reader.getAttributeValue("user");
                String domainName = reader.getAttributeValue("domain");
                // Owner remapping uses String[] entries of old domain, old user, new domain and
                // new user; entries are applied in order, so a later entry can remap the result of
                // an earlier one.
                if (changeInfo != null && changeInfo.getReusers() != null) {
                  for (int j = 0; j < changeInfo.getReusers().size(); ++j) {
                    String[] r = (String[]) changeInfo.getReusers().get(j);
                    if (r[0].equals(domainName) && r[1].equals(userName)) {
                      userName = r[3];
                      domainName = r[2];
                    }
                  }
                }
                if (userName != null && domainName != null) {
                    if (found) {
                        // If existing object, verify that user matches.
                        if (domainName.equals("composite")) {
                            userName = userName.toLowerCase();
                        }
                        // Definition sets under the services web services path take their parent's
                        // owner instead of the archived one.
                        if (item.getType() == 10 && item.getPath().startsWith(ApiConstants.PATH_SERVICES_WEBSERVICES)) {
                            item.setUserId(item.getParent().getUserId());
                        }
                        else if (securityOverwrite) {
                            // Under securityOverwrite only immutable items are re-owned: the
                            // archived user is looked up, and when it is missing the user with id
                            // -1975 is used; a message is added only when the domain itself is
                            // missing.
                            if (ResourceApi.isImmutable(item)) {
                                Domain d = repoConn.getDomain(domainName);
                                User u = null;
                                if (d != null) {
                                    u = d.getUser(userName);
                                    if (u == null) {
                                        u = repoConn.getUser(-1975);
                                    }
                                }
                                if (u == null) {
                                    u = repoConn.getUser(-1975);
                                    if (item instanceof Column) {
                                        messages.add(new WMessage(2, 204,
                                                -1,
                                                ApiResources.getBundleMessage(9902017,
                                                new Object[] {item.getParent().getPath().toString() +
                                                        "." + item.getName()})));
                                    }
                                    else {
                                        messages.add(new WMessage(2, 204,
                                                -1,
                                                ApiResources.getBundleMessage(9902017,
                                                new Object[] {item.getPath().toString()})));
                                    }
                                }
                                item.setUserId(u.getId());
                            }
                        }
                        else {
                            // Verify that passed-in user matches the meta.xml user.
                            // It is possible the owner is missing now.
                            User u = repoConn.getUser(item.getUserId());
                            if (u == null) {
                                if (item instanceof Column) {
                                    messages.add(new WMessage(2, 204,
                                            -1,
                                            ApiResources.getBundleMessage(9902017,
                                            new Object[] {item.getParent().getPath().toString() +
                                                    "." + item.getName()})));
                                }
                                else {
                                    messages.add(new WMessage(2, 204,
                                                    -1,
                                                    ApiResources.getBundleMessage(9902017,
                                                    new Object[] {item.getPath().toString()})));
                                }
                                u = repoConn.getUser(-1975);
                            }
                            if ((!u.getName().equals(userName) || !u.getDomain().getName().equals(domainName))
                                && (item.getSubType() != -124)) {
                                if (item instanceof Column) {
                                    messages.add(new WMessage(2, 203,
                                                    -1,
                                                    ApiResources.getBundleMessage(9902016,
                                                        new Object[] {item.getParent().getPath().toString() +
                                                        "." + item.getName()})));
                                }
                                else {
                                    if (!ResourceApi.isImmutable(item)) {
                                        messages.add(new WMessage(2, 203,
                                                                    -1,
                                                                    ApiResources.getBundleMessage(9902016,
                                                                    new Object[] {item.getPath().toString()})));
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // New items get the archived owner; domains of category 1 lower-case the
                        // user name. A missing user is reported, apart from relationships, and
                        // replaced by user -1975; user -1974 is replaced by the user of the
                        // current thread.
                        User u = null;
                        Domain d = repoConn.getDomain(domainName);
                        if (d != null) {
                            if (d.getDomainTypeCategory() == 1) {
                                userName = userName.toLowerCase();
                            }
                            u = d.getUser(userName);
                        }
                        if (u == null) {
                            if (item instanceof Column) {
                                messages.add(new WMessage(2, 204,
                                        -1,
                                        ApiResources.getBundleMessage(9902017,
                                        new Object[] {item.getParent().getPath().toString() +
                                                "." + item.getName()})));
                            }
                            else if (!(item instanceof Relationship)) {
                                    messages.add(new WMessage(2, 204,
                                                    -1,
                                                    ApiResources.getBundleMessage(9902017,
                                                        new Object[] {item.getPath().toString()})));
                            }
                            u = repoConn.getUser(-1975);
                        }
                        if (u.getId() == -1974) {
                          u = Archive.getUserInThread(repoConn);
                        }
                        item.setUserId(u.getId());
                    }
                }
                else {
                    if (item instanceof Column) {
                        addMalformedMessage(messages, item.getParent().getPath(), elemName);
                    }
                    else {
                        addMalformedMessage(messages, item.getPath(), elemName);
                    }
                }
            }
            else if (elemName.equals("privilege")) {
                ArchivePrivilegeCoder.decodePrivilege(repoConn, reader, elemName, item, privs, messages);
            }
        }
    }

    /**
     * Reads one dependency: target path, type and an optional data type child. A target that
     * cannot be parsed stays null, and the dependency is then reported as malformed instead of
     * added.
     */
    public static void decodeDependency(
            XmlReader reader,
            Metadata item,
            List dependencyList,    // List of Dependency objects.
            ArchiveChangeInfo changeInfo,
            List messages) throws Exception
    {
        Path target = null;
        try {
            target = new Path(reader.getAttributeValue("target"));
        }
        catch (Throwable t) {
            ;
        }
        short depType = decodeType(reader.getAttributeValue("type"));
        DataType dt = null;
        for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
            String elemName = reader.getName();
            // dataTypeBase64 and datatype children are both accepted; the last one read wins.
            if (elemName.equals("dataTypeBase64")) {
                dt = internDataType(XmlDataTypeCoder.decodeDataTypeBase64(reader.getAllCharacters()));
            }
            else if (elemName.equals("datatype")) {
                dt = internDataType(XmlDataTypeCoder.decode(reader));
            }
            else {
                addUnknownElementMessage(messages, item.getPath(), elemName);
            }
        }

        if (target != null && depType != -1) {
            remapPath(new Path(target), changeInfo.getRebinds(), depType, changeInfo.getRebindMap());
            dependencyList.add(new Dependency(depType, target, dt));
        }
        else {
            addMalformedMessage(messages, item.getPath(), "dependency");
        }
    }

    /**
     * Public entry with file version -1, which counts as older than every version threshold in
     * setAttribute.
     */
    public static String decodeAttribute(
            XmlReader reader,
            Metadata item,
            List messages,
            boolean includeSourceInfo,
            boolean includeCaching,  // Include caching attributes?
            boolean includeCachePolicy, // Include cache policy attributes?
            Map header) throws Exception {
        return decodeAttribute(reader, item, messages, includeSourceInfo, includeCaching,
                includeCachePolicy, -1, header);
    }

    /**
     * Returns the attribute name when the attribute was applied or deliberately skipped, so the
     * caller does not clear it, and null when it was malformed, so the caller clears the existing
     * value.
     */
    private static String decodeAttribute
    (
        XmlReader reader,
        Metadata item,
        List messages,
        boolean includeSourceInfo,
        boolean includeCaching,  //Include caching attributes?
        boolean includeCachePolicy,
        int fileVersionInt,
        Map header
    ) throws Exception {
        String attrName = reader.getAttributeValue("name");
        Object value;
        try {
            // Type-19 items from format 9 and older, and any type-19 item through the public
            // overload, decode with ignoreDecodeErrors set.
            boolean ignoreDecodeErrors = false;
            if (fileVersionInt <= 9 && item.getType() == 19){
                ignoreDecodeErrors = true;
            }
            value = ArchiveAttributeCoder.decodeAttribute(reader,attrName, header, ignoreDecodeErrors);
        }
        catch (Throwable t) {
            if (item instanceof Column) {
                addMalformedMessage(messages, item.getParent().getPath(), "attribute");
            }
            else {
                addMalformedMessage(messages, item.getPath(), "attribute");
            }
            return null;
        }

        if (attrName == null || attrName.length() == 0) {
            if (item instanceof Column) {
                addMalformedMessage(messages, item.getParent().getPath(), "attribute");
            }
            else {
                addMalformedMessage(messages, item.getPath(), "attribute");
            }
            return null;
        }

        // Skipped attributes keep their existing repository values, because their name is still
        // returned: source attributes of data sources without source info, introspectionReport,
        // and cachePolicy or cache attributes of tables and procedures when those flags are off.
        boolean skip = false;
        if (!includeSourceInfo && item.getType() == 8) {
            for (int i = 0; i < ArchiveConstants.SUPPRESS_SOURCE_ATTRS.length; ++i) {
                if (ArchiveConstants.SUPPRESS_SOURCE_ATTRS[i].equals(attrName)) {
                    skip = true;
                    break;
                }
            }
        }

        if (item.getType() == 8 && ("introspectionReport").equals(attrName)) {
            skip = true;
        }

        if (!includeCachePolicy &&
                ((item.getType() == 2 ||
                item.getType() == 3) && 
                ("cachePolicy").equals(attrName))){

            logger.debug("Skipping resource:" + item.getName() + " attribute:"
                    + attrName + " value:" + value + ", since includeCachePolicy is not set.");
            skip = true;
        }

        if (!includeCaching && (item.getType() == 2 || item.getType() == 3)) {
            for (int i = 0; i < ArchiveConstants.SUPPRESS_CACHE_ATTRS.length; ++i) {
                if (ArchiveConstants.SUPPRESS_CACHE_ATTRS[i].equals(attrName)) {
                   logger.debug("Skipping resource:" + item.getName() + " attribute:"
                            + attrName + " value:" + value);
                    skip = true;
                    break;
                }
            }
        }
        if (!skip) {
            // COLUMN_DEF on a column becomes the column's default value rather than an attribute.
            if ((item instanceof Column) && ("COLUMN_DEF").equals(attrName)) {
                ((Column)item).setDefaultValue((value != null ? value.toString() : null));
            }
            else {
                // A failure while setting the value is reported as malformed and returns null, so
                // the caller clears the attribute.
                try {
                    setAttribute(item, attrName, value, messages, fileVersionInt);
                }
                catch (Throwable t) {
                   if (item instanceof Column) {
                        addMalformedMessage(messages, item.getParent().getPath(), "attribute");
                    }
                    else {
                        addMalformedMessage(messages, item.getPath(), "attribute");
                    }
                   return null;
                }
            }
        }
        return attrName;  //Return the name so the caller does not clear this attribute.
    }

    /**
     * Public entry with file version -1, so the format-gated conversions below always apply.
     */
    public static void setAttribute( Metadata item, String attrName, Object value, List messages )
    {
      setAttribute(item, attrName, value, messages, -1);
    }

    /**
     * Converts and stores one attribute. Some names are consumed without storing: COLUMN_DEF on
     * type 5, pipelines under the lite license, DIRECTION_RETURN on OUT parameters, selectionState
     * on types 5, 7, 6 and 17, and id or driverClass on data sources. Others get value conversions
     * before setAttribute.
     */
    private static void setAttribute( Metadata item, String attrName, Object value, List messages, int fileVersionInt )
    {
        //Set the COLUMN_DEF equal to the defaultValue instead of in the
        //attributes.

        if ((item.getType() == 5) && ("COLUMN_DEF").equals(attrName) ) {
            if (value != null) {
                ((Column)item).setDefaultValue(value.toString());
            }
            return;
        }

        // If this instance of CIS is a stand-alone (lite) install, then block any custom translator steps
        // and report a message.
        if ( "inputPipeline".equals( attrName ) || "outputPipeline".equals( attrName ) ) {
            final LicenseManager licenseManager = (LicenseManager) LicenseManager.Provider.getInstance();
            if ( licenseManager.isCisLite() ) {
                messages.add( new WMessage( 3, 211, -1,
                        ApiResources.getBundleMessage( 4602107,
                                new Object[] {item.getPath()} ) ) );
                return;
            }
        }

        // Convert values given as strings to their typed form.
        if ("autoAddChildren".equals(attrName)) {
	      if (value instanceof String) {
                value = new Boolean((String)value);
	      }
        }
        else if ("selectionState".equals(attrName)) {
	      if (value instanceof String) {
	        value = new Integer((String)value);
	      }
        }
        else if ("local".equals(attrName) &&
                (item.getSubType() == -3905 || item.getSubType() == -3906)){
            if (value instanceof String) {
                value = new Boolean((String)value);
            }
        }
        else if ("hasHeaders".equals(attrName) &&
                (item.getSubType() == -3905 || item.getSubType() == -3906 || 
                 item.getSubType() == -3903)) {
            if (value instanceof String) {
                value = new Boolean((String) value);
            }
        }
        else if ("urlPort".equals(attrName) &&
                item.getType() == 8 &&
                item.getSubType() == -100){
            if (value instanceof String) {
                value = new Integer((String) value);
            }
        }
        else if ("persistPassword".equals(attrName)) {
            if (value instanceof String) {
                value = new Boolean((String) value);
            }
        }
        else if ("connPoolTimeout".equals(attrName)) {
            if (value instanceof String) {
                value = new Integer((String) value);
            }
        }
        else if ("connPoolMaxSize".equals(attrName)) {
            if (value instanceof String) {
                value = new Integer((String) value);
            }
        }
        else if ("connPoolMinSize".equals(attrName)) {
            if (value instanceof String) {
                value = new Integer((String) value);
            }
        }
        else if ("allDatabases".equals(attrName) ) {
            if (value instanceof String) {
                value = new Boolean((String) value);
            }
        }
        else if ("inputNone".equals(attrName) ) {
            if (value instanceof String) {
                value = new Boolean((String) value);
            }
        }
        else if ("inputQueryString".equals(attrName) ) {
            if (value instanceof String) {
                value = new Boolean((String) value);
            }
        }
        else if ("commitOnFetchDone".equals(attrName) ) {
            if (value instanceof String){
                value = new Boolean((String) value);
            }
        }


        // DIRECTION_RETURN turns an OUT parameter, direction 4, into RETURN, direction 8, without
        // storing the attribute; on any other direction it is stored as usual.
        if (("DIRECTION_RETURN".equals(attrName)) && (item.getType() == 7)){
            if (((Parameter)item).getDirection() == 4){
                ((Parameter) item).setDirection((byte) 8);
                return;
            }
        }

        // selectionState is never stored on items of types 5, 7, 6 and 17.
        if (item.getType() == 5 ||
            item.getType() == 7 ||
            item.getType() == 6 ||
            item.getType() == 17) {
	       if ("selectionState".equals(attrName)) {
               return;
	        }
        }
        if (item.getType() == 8) {
            // Legacy driver names are replaced by their current forms before storing, for example
            // a bare product-and-release name gains its driver variant suffix.
            if (attrName.equals("driverName")) {
                if ("DB2 v8".equals(value)) {
                    value = "DB2 v8 (Type 4)";
                }
                else if ("DB2 v7".equals(value)) {
                    value = "DB2 v7 (Type 4)";
                }
                else if ("MS Excel".equals(value)) {
                    value = "Microsoft Excel";
                }
                else if ("MS SQL Server".equals(value)) {
                    value = "Microsoft SQL Server 2000";
                }
                else if ("MS Access".equals(value)) {
                    value = "Microsoft Access";
                }
                else if ("MySQL 4.x".equals(value)) {
                    value = "MySQL 4.0";
                }
                else if ("Microsoft SQL Server".equals(value)) {
                    value = "Microsoft SQL Server 2000";
                }
                else if ("Oracle 8i".equals(value)) {
                    value = "Oracle 8i (Thin Driver)";
                }
                else if ("Oracle 9i".equals(value)) {
                    value = "Oracle 9i (Thin Driver)";
                }
                else if ("Oracle 10g".equals(value)) {
                    value = "Oracle 10g (Thin Driver)";
                }
                else if ("Composite 2.5".equals(value)) {
                    value = "Composite";
                }
            }
            else if (attrName.equals("txnIsolationLevel")) {
                if ("READ_COMMITTED".equals(value)) {
                    value = "Read Committed";
                }
                else if ("READ_UNCOMMITTED".equals(value)) {
                    value = "Read Uncommitted";
                }
                else if ("REPEATABLE_READ".equals(value)) {
                    value = "Repeatable Read";
                }
                else if ("SERIALIZABLE".equals(value)) {
                    value = "Serializable";
                }
                else if ("NONE".equals(value)) {
                    value = "None";
                }
            }
            else if ("isPassThrough".equals(attrName)) {
                if ("Introspect and runtime.".equals(value)) {
                    value = "Disabled";
                }
            }
            else if ("id".equals(attrName)) {
                // The id is not imported.
                return;

            }
        }

        // Older file versions give the timeout in milliseconds; convert it to seconds.
        if (item.getType() == 8 && attrName.equals("connPoolTimeout")) {
            if (value instanceof Integer) {
               Integer intValue = (Integer) value;
               if (intValue != null && intValue.intValue() > 1000 && fileVersionInt < 7) {
                   value = new Integer(intValue.intValue() / 1000);
               }
            }
        }

        if (item.getType() == 10 &&
            item.getSubType() == -123 &&
            attrName.equals("sourceURI") && value instanceof String) {
            String strValue = (String) value;
            String serverBaseURI = (String) item.getAttribute("serverBaseURI");
            if (serverBaseURI != null && "".equals(serverBaseURI)) {
            }
        }

        // driverClass is never imported for data sources, so the target keeps its own.
        if (item.getType() == 8 && "driverClass".equals(attrName)) {
            return;
        }

        // Two legacy URL property names are rewritten, but only when the url contains
        // forwardReadOnlyMethod.
        if (attrName.equals("url")) {
            String urlStr = (String) value;
            if (urlStr != null && urlStr.indexOf("forwardReadOnlyMethod") >= 0) {
                urlStr = urlStr.replace("forwardReadOnlyMethod", "selectMethod");
                urlStr = urlStr.replace("serverCursor", "cursor");
                value = urlStr;
            }
        }

        // A bracketed list string is split into a trimmed list: "[a, b]" becomes ["a", "b"].
        if (item.getType() == 8 && "offlineResources".equals(attrName) &&
            value instanceof String) {
            List list = new ArrayList();
            StringTokenizer tokenizer = new StringTokenizer((String) value, "[],");
            while (tokenizer.hasMoreTokens()) {
                list.add(tokenizer.nextToken().trim());
            }
            value = list;
        }

        // Non-empty inputDocument and outputDocument values of data sources are rewritten by
        // fixXmlHttpDefinitionPath.
        if (item.getType() == 8 && ("inputDocument".equals(attrName) ||
                                                  "outputDocument".equals(attrName)) &&
                                                  (value instanceof String) &&
                                       ((String)value).length() > 0) {
            value = fixXmlHttpDefinitionPath((String) value);
          }
          // For subtypes -127, -126, -118 and -117, xqueryModel and transformModel strings longer
          // than 20000 characters are compressed through StringUtil.compressString.
          switch (item.getSubType()) {
            case -127:
            case -126:
            case -118:
            case -117: {
                if ("xqueryModel".equals(attrName) || "transformModel".equals(attrName)) {
                    if (value != null && value instanceof String && value.toString().length() > 20000) {
                      value = StringUtil.compressString(value.toString());
                    }
                }
            }
          }
          // Convert stored TransformModel from internal representation to editable representation.
          if ( item.getSubType() == -117 &&
              "model".equals( attrName ) &&
              value != null ) {
              item.setAttribute( "transformModel", convertTransformModel( (byte[]) value ) );

              item.setAttribute("model", null);
            }
            else {
                item.setAttribute(attrName, value);
            }
    }

    /**
     * Columns are reused by position: the i-th column element overwrites the table's i-th column,
     * the count grows as needed and shrinks at the end. A table with five columns imported with
     * three keeps columns 0 to 2, overwritten, and ends with three.
     */
    public static void decodeColumns(
            RepositoryConnection repoConn,
            XmlReader reader,
            Metadata item,
            ArchiveChangeInfo changeInfo,
            List messages,
            boolean found,
            List privs,
            boolean includeSecurity,
            String fileVersion,
            boolean resourceOverwrite,
            boolean securityOverwrite,
            Map header) throws Exception
    {
        if (item.getType() != 2) {
            addUnknownElementMessage(messages, item.getPath(), "columns");
            return;
        }
        Table t = (Table) item;
        int columnCount = 0;

        for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
            String elemName = reader.getName();

            if (elemName.equals("column")) {

            if (columnCount >= t.getNumColumns()) {
            t.setNumColumns(columnCount + 1);
            }

            Column c = t.getColumn(columnCount);
            ++columnCount;

            // A missing name is reported and the column is named UNKNOWN so the position still
            // exists.
            String colName = reader.getAttributeValue("name");
            if (colName == null) {
            colName = "UNKNOWN";
                addMalformedMessage(messages, item.getPath(), elemName);
            }
            c.setName(colName);

            // Nullable true and false become 1 and 2, anything else 0.
            String nullable = (String) reader.getAttributeValue("nullable");
            byte colNullable = 0;
            if (nullable.equals("true")) {
            colNullable = 1;
            }
            else if (nullable.equals("false")) {
            colNullable = 2;
            }
            c.setNullable(colNullable);

            // Existing column attributes not set by the archive are cleared after the column's
            // children are read.
            List attrNames = new ArrayList();
            //Remove attributes that are not reset so they will be cleared.
            Iterator ii = c.getAttributeNames();
            while (ii.hasNext()) {
                attrNames.add(ii.next());
            }
            boolean annotationFound = false;
            for (boolean next2 = reader.firstChildElement(); next2; next2 = reader.nextSiblingElement()) {
                String elemName2 = reader.getName();

                if (elemName2.equals("dataTypeBase64")) {
                    c.setDataType(internDataType(XmlDataTypeCoder.decodeDataTypeBase64(reader.getAllCharacters())));
                }
                else if (elemName2.equals("datatype")) {
                    DataType d = XmlDataTypeCoder.decode(reader);
                    // Data types of -120 tables and of tables ConvertApi.isVistaTable accepts get
                    // subtype 15 before being stored.
                    if ((t.getSubType() == -120) || ConvertApi.isVistaTable(t.getSubType())){
                      d.setSubType(15);
                    }
                    d = internDataType(d);
                    c.setDataType(d);
                }
                else if (elemName2.equals("attribute")) {
                    // Column attributes are decoded with source info, caching and cache policy all
                    // included, so none of them is skipped.
                    String attrName = decodeAttribute(reader, c, messages, true, true, true, header);
                    if (attrName != null) {
                        attrNames.remove(attrName);
                    }
                } // attribute
                else if (elemName2.equals("security")) {
                    if (includeSecurity) {
                      decodeSecurity(repoConn,reader, c, changeInfo, privs, messages,
                              found, securityOverwrite);
                    }
                } // security
                else if (elemName2.equals("annotation")) {
                    String st = reader.getAllCharacters();
                    if (st == null) {
                      st = "";
                    }
                    c.setAnnotation(st);
                    annotationFound = true;
                }
                else {
                    // Unknown column children produce a message naming the table and column
                    // instead of the usual unknown-element message.
                    messages.add(new WMessage(4, 400,
                                                    -1,
                                                    ApiResources.getBundleMessage(9902046,
                                                    new Object[] {elemName2, t.getPath().toString() + "." + c.getName()}
                                                    )));
                }
            } // for reader

            Iterator ii2 = attrNames.iterator();
            while (ii2.hasNext()) {
                c.clearAttribute((String)ii2.next());
            }
            if (!annotationFound) {
                c.setAnnotation(null);
            }
            // Format 1 and 3 files also get subtype 15 on -120 table column data types after all
            // children are read.
            if (("1".equals(fileVersion) || "3".equals(fileVersion)) && item.getSubType() == -120) {
              c.getDataType().setSubType(15);
            }
            } // column
            else {
            addUnknownElementMessage(messages, item.getPath(), elemName);
            }
        }  // for columns

        // Update number of columns in case there are fewer columns than previously existed.
        if (columnCount < t.getNumColumns()) {
            t.setNumColumns(columnCount);
        }
    }

   /**
    * Matches indexes by name: known ones are updated, new ones created, and those not in the
    * archive deleted at the end. A missing index name is reported and the index skipped.
    */
   static private void decodeIndexes(XmlReader reader,
                                     Metadata item,
                                     List messages,
                                     Map header) throws Exception {
      if (item.getType() != 2) {
         addUnknownElementMessage(messages, item.getPath(), "indexes");
         return;   // ignore since type is incorrect
      }
      Table table = (Table) item;
      Iterator nameIter = table.getIndexNames();
      List indexNames = new ArrayList();
      while (nameIter.hasNext()) {
         indexNames.add(nameIter.next());
      }

      for (boolean hasChild = reader.firstChildElement(); hasChild; hasChild = reader.nextSiblingElement()) {
         String elemName = reader.getName();
         if (elemName.equals("index")) {
            String ndxName = reader.getAttributeValue("name");
            if (ndxName == null) {
               // malformed
               addMalformedMessage(messages, item.getPath(), elemName);
               continue;
            }
            Index ndx = table.getIndex(ndxName);
            if (ndx == null) {
               // doesn't exist yet
               ndx = table.createIndex(ndxName);
            }
            else {
               // Maintain the old index to the extent possible.
               indexNames.remove(ndxName);   // keep it, even though may not be same type
            }
            // The type defaults to 4; an unrecognised type string is reported and keeps the
            // default, and primaryKey="true" overrides the type with 5.
            byte ndxType = 4; // default
            String ndxTypeString = reader.getAttributeValue("type");
            if (ndxTypeString != null) {
               try {
                  ndxType = ConvertApi.convertIndexTypeStringToByte(ndxTypeString);
               }
               catch (Exception e) {
                  logger.debug(e);
                  // malformed
                  addMalformedMessage(messages, item.getPath(), elemName);
               }
            }
            try {
               boolean isPrimaryKey = java.lang.Boolean.valueOf(reader.getAttributeValue("primaryKey")).booleanValue();
               if (isPrimaryKey) {
                  ndxType = 5;
               }
            }
            catch (Throwable ex) {
               // malformed
               addMalformedMessage(messages, item.getPath(), elemName);
            }
            ndx.setIndexType(ndxType);
            try {
               ndx.setUnique(java.lang.Boolean.valueOf(reader.getAttributeValue("unique")).booleanValue());
            }
            catch (Throwable ex) {
               // malformed
               addMalformedMessage(messages, item.getPath(), elemName);
               ndx.setUnique(false); // default to false
            }

            List attrNames = new ArrayList();
            Iterator attrIter = ndx.getAttributeNames();
            while (attrIter.hasNext()) {
               attrNames.add(attrIter.next());
            }
            int columnCount = 0;
            // Each indexColumn takes the next position; a column missing name or sortOrder is
            // reported but still uses its position, which then keeps whatever it held. Sort
            // ASCENDING and DESCENDING become 1 and 2, other text 0.
            for (boolean hasColumn = reader.firstChildElement(); hasColumn; hasColumn = reader.nextSiblingElement()) {
               String elemName2 = reader.getName();
               if (elemName2.equals("indexColumn")) {
                  ndx.ensureNumColumns(columnCount + 1);
                  String colName = reader.getAttributeValue("name");
                  String colSort = reader.getAttributeValue("sortOrder");
                  if ((colName == null) || (colSort == null)) {
                     // malformed
                     addMalformedMessage(messages, item.getPath(), elemName);
                  }
                  else {
                     byte sortSeq = 0;
                     if (colSort.equals("ASCENDING")) {
                        sortSeq = 1;
                     }
                     else if (colSort.equals("DESCENDING")) {
                        sortSeq = 2;
                     }
                     ndx.setColumnName(columnCount, colName);
                     ndx.setColumnSortSequence(columnCount, sortSeq);
                  }
                  columnCount++;
               }
               else if (elemName2.equals("attribute")) {
                  String attrName = decodeAttribute(reader, ndx, messages, true, true, true, header);
                  if (attrName != null) {
                     attrNames.remove(attrName);
                  }
               }
               else {
                  addUnknownElementMessage(messages, item.getPath(), elemName2);
               }
            }
            // Index attributes not in the archive are cleared.
            for (Iterator iter = attrNames.iterator(); iter.hasNext();) {
               String an = (String) iter.next();
               ndx.clearAttribute(an);
            }
         }
         else {
            addUnknownElementMessage(messages, item.getPath(), elemName);
         }
      }
      // remove old indexes that weren't updated
      for (int i=0; i<indexNames.size(); i++) {
         Index ndx = table.getIndex((String)indexNames.get(i));
         ndx.delete();
      }
   }

   /**
    * Same name-based matching for foreign keys: updated or created per name, primary key names
    * stored as given, null when absent, and keys not in the archive deleted at the end.
    */
   static public void decodeForeignKeys(XmlReader reader,
                                        Metadata item,
                                        List messages,
                                        Map header) throws Exception {
      if (item.getType() != 2) {
         addUnknownElementMessage(messages, item.getPath(), "foreignKeys");
         return;   // ignore since type is incorrect
      }
      Table table = (Table) item;
      Iterator nameIter = table.getForeignKeyNames();
      List foreignKeyNames = new ArrayList();
      while (nameIter.hasNext()) {
         foreignKeyNames.add(nameIter.next());
      }

      for (boolean hasChild = reader.firstChildElement(); hasChild; hasChild = reader.nextSiblingElement()) {
         String elemName = reader.getName();
         if (elemName.equals("foreignKey")) {
            String fkName = reader.getAttributeValue("name");
            if (fkName == null) {
               // malformed
               addMalformedMessage(messages, item.getPath(), elemName);
               continue;
            }
            ForeignKey fk = table.getForeignKey(fkName);
            if (fk == null) {
               // doesn't exist yet
               fk = table.createForeignKey(fkName);
            }
            else {
               // Maintain the old foreign keys to the extent possible.
               foreignKeyNames.remove(fkName);
            }
            String primaryKey = reader.getAttributeValue("primaryKeyName");
            fk.setPrimaryKeyName(primaryKey);
            String primaryTable = reader.getAttributeValue("primaryKeyTableName");
            fk.setPrimaryKeyTableName(primaryTable);

            List attrNames = new ArrayList();
            Iterator attrIter = fk.getAttributeNames();
            while (attrIter.hasNext()) {
               attrNames.add(attrIter.next());
            }
            int columnCount = 0;
            // Each foreignKeyColumn takes the next position; one missing either column name is
            // reported but still uses its position.
            for (boolean hasColumn = reader.firstChildElement(); hasColumn; hasColumn = reader.nextSiblingElement()) {
               String elemName2 = reader.getName();
               if (elemName2.equals("foreignKeyColumn")) {
                  fk.ensureNumColumns(columnCount + 1);
                  String pColName = reader.getAttributeValue("primaryColumnName");
                  String fColName = reader.getAttributeValue("foreignColumnName");
                  if ((pColName == null) || (fColName == null)) {
                     // malformed
                     addMalformedMessage(messages, item.getPath(), elemName);
                  }
                  else {
                     fk.setPrimaryKeyColumnName(columnCount, pColName);
                     fk.setForeignKeyColumnName(columnCount, fColName);
                  }
                  columnCount++;
               }
               else if (elemName2.equals("attribute")) {
                  String attrName = decodeAttribute(reader, fk, messages, true, true, true, header);
                  if (attrName != null) {
                     attrNames.remove(attrName);
                  }
               }
               else {
                  addUnknownElementMessage(messages, item.getPath(), elemName2);
               }
            }
            for (Iterator iter = attrNames.iterator(); iter.hasNext();) {
               String an = (String) iter.next();
               fk.clearAttribute(an);
            }
         }
         else {
            addUnknownElementMessage(messages, item.getPath(), elemName);
         }
      }
      // remove old foreign keys that weren't updated
      for (int i=0; i<foreignKeyNames.size(); i++) {
         ForeignKey fk = table.getForeignKey((String)foreignKeyNames.get(i));
         fk.delete();
      }
   }

   /**
    * Parameters are reused by position like columns: the i-th element overwrites the i-th
    * parameter and trailing ones are removed. A missing name is reported and becomes UNKNOWN.
    */
   static public void decodeParameters(XmlReader reader,
                                       Metadata item,
                                       List messages,
                                       String fileVersion,
                                       Map header) throws Exception {
      if (item.getType() != 3) {
         addUnknownElementMessage(messages, item.getPath(), "parameters");
         return; // ignore since type is wrong
      }
      Procedure proc = (Procedure) item;
      int paramCount = 0;
      for (boolean hasChild = reader.firstChildElement(); hasChild; hasChild = reader.nextSiblingElement()) {
         String elemName = reader.getName();
         if (elemName.equals("parameter")) {
            proc.ensureNumParameters(paramCount+1);
            Parameter param = proc.getParameter(paramCount);
            paramCount++;
            String paramName = reader.getAttributeValue("name");
            if (paramName == null) {
               paramName = "UNKNOWN";
               // malformed
               addMalformedMessage(messages, item.getPath(), elemName);
            }
            param.setName(paramName);
            String nullable = reader.getAttributeValue("nullable");
            // Nullable true and false become 1 and 2; a missing or other value gives 0.
            byte paramNullable = 0;
            if (nullable != null) {
               if (nullable.equals("true")) {
                  paramNullable = 1;
               }
               else if (nullable.equals("false")) {
                  paramNullable = 2;
               }
            }
            param.setNullable(paramNullable);
            // IN, OUT, INOUT and RETURN map to 1, 4, 2 and 8, and any other text to 0.
            String dir = reader.getAttributeValue("direction");
            byte direction;
            if (dir.equals("IN")) {
               direction = 1;
            }
            else if (dir.equals("OUT")) {
               direction = 4;
            }
            else if (dir.equals("INOUT")) {
               direction = 2;
            }
            else if (dir.equals("RETURN")) {
               direction = 8;
            }
            else {
               direction = 0;
            }
            param.setDirection(direction);

            List attrNames = new ArrayList();
            Iterator attrIter = param.getAttributeNames();
            while (attrIter.hasNext()) {
               attrNames.add(attrIter.next());
            }
            for (boolean hasAttr = reader.firstChildElement(); hasAttr; hasAttr = reader.nextSiblingElement()) {
               String elemName2 = reader.getName();
               if (elemName2.equals("dataTypeBase64")) {
                  param.setDataType(internDataType(XmlDataTypeCoder.decodeDataTypeBase64(reader.getAllCharacters())));
               }
               else if (elemName2.equals("datatype")) {
                  DataType dataType = XmlDataTypeCoder.decode(reader);
                  // Data types of -114 and -110 procedures get subtype 15 before being stored.
                  if ((proc.getSubType() == -114)
                           || (-110 == proc.getSubType())) {
                     dataType.setSubType(15);
                  }
                  dataType = internDataType(dataType);
                  param.setDataType(dataType);
               }
               else if (elemName2.equals("attribute")) {
                  String attrName = decodeAttribute(reader, param, messages, true, true, true, header);
                  if (attrName != null) {
                     attrNames.remove(attrName);
                  }
               }
               else {
                  addUnknownElementMessage(messages, item.getPath(), elemName2);
               }
            }
            for (Iterator iter = attrNames.iterator(); iter.hasNext();) {
               String an = (String) iter.next();
               param.clearAttribute(an);
            }

            // Format 1 files also set subtype 15 on -110 parameter data types after the children
            // are read.
            if ("1".equals(fileVersion) && (item.getSubType() == -110)) {
               param.getDataType().setSubType(15);
            }
         }
         else {
            addUnknownElementMessage(messages, item.getPath(), elemName);
         }
      }
      if (paramCount < proc.getNumParameters()) {
         // some removed
         proc.setNumParameters(paramCount);
      }
   }

   /**
    * Matches definitions by name and type name: found ones are updated, missing ones created, ones
    * with a different subtype deleted and recreated, and definitions not in the archive deleted.
    * Port types are collected into portDefs with their OLDNAMESPACE.
    */
   static public void decodeDefinitions(XmlReader reader,
                                        Metadata item,
                                        List messages,
                                        List<Definition> portDefs,
                                        Map header) throws Exception {
      if (item.getType() != 10) {
         addUnknownElementMessage(messages, item.getPath(), "definitions");
         return;
      }
      DefinitionSet defSet = (DefinitionSet) item;
      Set defsAccessed = new HashSet(101);

      for (boolean hasChild = reader.firstChildElement(); hasChild; hasChild = reader.nextSiblingElement()) {
         String elemName = reader.getName();
         if (elemName.equals("definition")) {
            // A missing name or type is reported and replaced by UNKNOWN; an unknown type name is
            // then reported again and the definition skipped.
            String defName = reader.getAttributeValue("name");
            if (defName == null) {
               defName = "UNKNOWN";
               // malformed
               addMalformedMessage(messages, item.getPath(), elemName);
            }
            String defTypeName = reader.getAttributeValue("type");
            if (defTypeName == null) {
               defTypeName = "UNKNOWN";
               addMalformedMessage(messages, item.getPath(), elemName);
            }

            // get the definition type.
            short defType;
            if (defTypeName.equals("TYPE")) {
               defType = -3907;
            }
            else if (defTypeName.equals("CONSTANT")) {
               defType = -3909;
            }
            else if (defTypeName.equals("ELEMENT")) {
               defType = -3908;
            }
            else if (defTypeName.equals("EXCEPTION")) {
               defType = -3910;
            }
            else if (defTypeName.equals("MESSAGE")) {
               defType = -3913;
            }
            else if (defTypeName.equals("PORT_TYPE")) {
               defType = -3911;
            }
            else if (defTypeName.equals("BINDING")) {
               defType = -3912;
            }
            else if (defTypeName.equals("SERVICE")) {
               defType = -3914;
            }
            else {
               // malformed
               addMalformedMessage(messages, item.getPath(), elemName);
               continue;
            }

            Definition def = defSet.getDefinition(defName, defType);
            if (def == null) {
               // doesn't exist yet
               def = defSet.createDefinition(defName, defType);
            }
            else if (def.getSubType() != defType) {
               // exists with another type.  Delete and recreate.
               def.delete();
               def = defSet.createDefinition(defName, defType);
            }
            // Ids of every definition touched are kept, so the clean-up at the end can delete the
            // others.
            defsAccessed.add(new Integer(def.getId()));
            List attrNames = new ArrayList();
            Iterator attrIter = def.getAttributeNames();
            while (attrIter.hasNext()) {
               attrNames.add(attrIter.next());
            }
            for (boolean hasAttr = reader.firstChildElement(); hasAttr; hasAttr = reader.nextSiblingElement()) {
               String elemName2 = reader.getName();
               if (elemName2.equals("dataTypeBase64")) {
                  def.setDataType(internDataType(XmlDataTypeCoder.decodeDataTypeBase64(reader.getAllCharacters())));
               }
               else if (elemName2.equals("datatype")) {
                  def.setDataType(internDataType(XmlDataTypeCoder.decode(reader)));
               }
               else if (elemName2.equals("attribute")) {
                  String attrName = decodeAttribute(reader, def, messages, true, true, true, header);
                  if (attrName != null) {
                     attrNames.remove(attrName);
                  }
               }
               else {
                  addUnknownElementMessage(messages, item.getPath(), elemName2);
               }
            }
            for (Iterator iter = attrNames.iterator(); iter.hasNext();) {
               String an = (String) iter.next();
               def.clearAttribute(an);
            }
         }
         else {
            addUnknownElementMessage(messages, item.getPath(), elemName);
         }
      }

      // collect the port type definitions and record the namespace of their first element

      portDefs.addAll(defSet.getDefinitions((short) -3911));

      for (Definition portDef : portDefs) {
         if (portDef.getDataType() instanceof RecordDataTypeImpl) {
            RecordDataTypeImpl datatype = (RecordDataTypeImpl) portDef.getDataType();
            RecordElement[] res = datatype.getElements();
            //Set the OLDNAMESPACE
            String nameSpace = null;
            if (res != null && res.length > 0) {
               nameSpace = res[0].getDataType().getNamespace();
               portDef.setAttribute(OLDNAMESPACE, nameSpace);
            }
         }
      }

      // remove definitions that weren't in the archive
      List children = defSet.getChildren();
      for (Iterator it = children.iterator(); it.hasNext();) {
         Definition def = (Definition) it.next();
         if (!defsAccessed.contains(new Integer(def.getId()))) {
            portDefs.remove(def);
            def.delete();
         }
      }
   }

   /**
    * Applies a deletes section. User space and user folders are never deleted; relationships are
    * deleted by name, and other paths expand through determineEffectivelyDeletedResources. A
    * failure on one entry becomes a message and the next entry continues.
    */
   static private void deleteMetadata(RepositoryConnection repoConn,
                                      XmlReader reader,
                                      List messages,
                                      java.lang.Long startChangeToken,
                                      boolean allowDeletes,
                                      boolean generateConflictErrors,
                                      boolean overrideLocks) throws Exception {
      if (!allowDeletes) {
         messages.add(new WMessage(2, 214, -1,
                        ApiResources.getBundleMessage(9901424)));
         return;
      }
      for (boolean hasChild = reader.firstChildElement(); hasChild; hasChild = reader.nextSiblingElement()) {
         String name = reader.getName();
         if (name.equals("delete")) {
            String pathString = reader.getAttributeValue("path");
            short type = decodeType(reader.getAttributeValue("type"));
            try
            {
               Path parsedPath = new Path(pathString);
               if ((parsedPath.getNumParts() == 2 || parsedPath.getNumParts() == 3)
                  && parsedPath.getPart(0).equals("users"))
               {
                  //ignore "/users/xxx" path or "/users/xxx/Shared
               }
               else
               {
                  if (type == 18) {
                     Metadata relationship = repoConn.getRelationship(parsedPath.getName());
                     if (null != relationship)
                        relationship.delete();
                  }
                  else {
                     // Get the full resource
                     Resource meta = repoConn.getResource(parsedPath, type, 1);
                     if (meta == null) {
                        if (generateConflictErrors) {
                           messages.add(new WMessage(1, 120, -1,
                                          ApiResources.getBundleMessage(9901429,
                                             new Object[] {pathString})));
                        }
                     }
                     else {
                        Resource[] resources = determineEffectivelyDeletedResources(meta);
                        for (Resource deletedResource : resources) {
                           Path deletedPath = deletedResource.getPath();
                           deletedResource = repoConn.getResource(deletedPath, deletedResource.getType(),
                              2);
                           if (deletedResource == null) {
                              if (generateConflictErrors) {
                                 messages.add(new WMessage(1, 120, -1,
                                                ApiResources.getBundleMessage(9901429,
                                                   new Object[] {deletedPath.toString()})));
                              }
                           }
                           else if ((startChangeToken != Archive.IGNORE_CHANGE_TOKEN)
                                    && deletedResource.isChangeTokenNewer(startChangeToken))
                           {
                              messages.add(new WMessage(1, 120, -1,
                                 ApiResources.getBundleMessage(9901455,
                                  new Object[]{ pathString })));
                           }
                           else {
                              // A lock held by another user throws ApiException, which the catch
                              // below turns into a message for this entry.
                              performLockCheck(repoConn, deletedResource, messages, overrideLocks);

                              deletedResource.delete();
                              if (logger.isDebug()) {
                                 logger.debug("Deleted resource: " + (deletedResource == null ? "null" : deletedPath));
                              }
                           }
                        }
                     }
                  }
               }
            }
            catch (Exception ex)
            {
               if (logger.isDebug())
               {
                  logger.debug("Failure on delete of " + pathString, ex);
               }
               messages.add(new WMessage(1, 118, -1,
                     ApiResources
                        .getBundleMessage(9901419,
                              new Object[] { pathString, ex.getMessage() })));
            }
         }
         else {
            addUnknownElementMessage(messages, name);
         }
      }
   }

   /**
    * Determines which resources are effectively deleted by the
    * deletion of the argument resource. Resources that cannot be
    * deleted are left out of the result.
    *
    * @param resource
    *           The resource to determine the effectively deleted resources for.
    * @return The effectively deleted resources.
    */
   private static Resource[] determineEffectivelyDeletedResources(Resource resource)
   {
      // Decides what deleting a path really removes. /services loses its children and
      // grandchildren except the system data and web services; /services/databases and
      // /services/webservices lose their children except those; lib and most of system are kept.
      // Security home and shared lose their children, and under users only content three levels
      // down is removed.
      List<Resource> result = new ArrayList<Resource>();
      Path resourcePath = resource.getPath();
      if (NamespaceConstants.PATH_SERVICES.equals(resourcePath))
      {
         Set<Path> filter = new HashSet<Path>();
         filter.add(NamespaceConstants.PATH_SYSTEM_DATASERVICE);
         filter.add(NamespaceConstants.PATH_WEBSERVICES_SYSTEM);

         result = filter(explode(resource, 2), filter);
      }
      else if (NamespaceConstants.PATH_SERVICES.isAncestorOf(resourcePath))
      {
         if (resourcePath.getNumParts() == 2)
         {
            if (NamespaceConstants.PATH_DATABASES.equals(resourcePath))
            {
               Set<Path> filter = new HashSet<Path>();
               filter.add(NamespaceConstants.PATH_SYSTEM_DATASERVICE);

               result = filter(explode(resource, 1), filter);
            }
            else if (NamespaceConstants.PATH_WEBSERVICES.equals(resourcePath))
            {
               Set<Path> filter = new HashSet<Path>();
               filter.add(NamespaceConstants.PATH_WEBSERVICES_SYSTEM);

               result = filter(explode(resource, 1), filter);
            }
            else
            {
               result.add(resource);
            }
         }
         else
         {
            if (NamespaceConstants.PATH_SYSTEM_DATASERVICE.equals(resourcePath)
                     || NamespaceConstants.PATH_SYSTEM_DATASERVICE.isAncestorOf(resourcePath)
                     || NamespaceConstants.PATH_WEBSERVICES_SYSTEM.equals(resourcePath)
                     || NamespaceConstants.PATH_WEBSERVICES_SYSTEM.isAncestorOf(resourcePath))
            {
               // == SKIP or not deletable
            }
            else
            {
               result.add(resource);
            }
         }
      }
      else
      {
         if (NamespaceConstants.PATH_LIB.equals(resourcePath) || NamespaceConstants.PATH_LIB.isAncestorOf(resourcePath))
         {
            // == SKIP or not deletable
         }
         else
         {
            if (NamespaceConstants.PATH_SYSTEM.equals(resourcePath) || NamespaceConstants.PATH_SYSTEM.isAncestorOf(resourcePath))
            {
               if (NamespaceConstants.PATH_SYSTEM_CONNECTOR.equals(resourcePath)
                        || NamespaceConstants.PATH_SYSTEM_CONNECTOR.isAncestorOf(resourcePath))
               {
                  result.add(resource);
               }
               else
               {
                  // == SKIP or not deletable
               }
            }
            else
            {
               if (NamespaceConstants.PATH_SECURITY_HOME.equals(resourcePath))
               {
                  result = explode(resource, 1);
               }
               else if (NamespaceConstants.PATH_SHARED.equals(resourcePath))
               {
                  result = explode(resource, 1);
               }
               else if (NamespaceConstants.PATH_USERS.equals(resourcePath)
                        || NamespaceConstants.PATH_USERS.isAncestorOf(resourcePath))
               {
                  // /users explodes three levels, /users/<domain> two and /users/<domain>/<user>
                  // one, so only content inside a user folder is ever deleted; paths deeper than
                  // three parts are deleted as they are.
                  int depth = resourcePath.getNumParts();

                  if (depth > 3)
                  {
                     result.add(resource);
                  }
                  else
                  {
                     result = explode(resource, 4 - depth);
                  }
               }
               else
               {
                  result.add(resource);
               }
            }
         }
      }
      return result.toArray(new Resource[0]);
   }

   /**
    * Explodes the argument resource to the desired level of explosion.
    * Data sources and containers are replaced by their children, down to the
    * given level; other resources are included as they are.
    *
    * @param resource
    *           The argument resource to explode.
    * @param level
    *           The explosion level.
    * @return The results of the explosion.
    */
   private static List<Resource> explode(Resource resource, int level)
   {
      // Starts from a single-element list and lets the recursive overload fill result.
      List<Resource> result = new ArrayList<Resource>();
      List<Resource> todo = new ArrayList<Resource>();

      todo.add(resource);

      explode(todo, result, level);

      return result;
   }

   /**
    * Containers and data sources are replaced by their children down to level; each one without
    * children is dropped. Resources are inserted at the front, so result runs in reverse visiting
    * order: exploding A with children B and C at level 1 gives C, B.
    */
   private static void explode(List<Resource> resources, List<Resource> result, int level)
   {
      for (Resource resource : resources)
      {
         if (isDataSourceOrContainer(resource))
         {
            List<Resource> children = resource.getChildren();

            if (children == null || children.isEmpty())
            {
               continue; // Unable to delete this resource.
            }
            else if (level > 1)
            {
               explode(children, result, level - 1);
            }
            else
            {
               for (Iterator it = children.iterator(); it.hasNext();)
               {
                  Resource child = (Resource) it.next();

                  result.add(0, child);
               }
            }
         }
         else
         {
            result.add(0, resource);
         }
      }
   }

   /**
    * Types 1 and 8 count as containers for explosion.
    */
   private static boolean isDataSourceOrContainer(Resource resource)
   {
      short type = resource.getType();

      return type == 1 || type == 8;
   }

   /**
    * Filter out unwanted items from the argument collection.
    *
    * @param resources
    *           The resources to filter; matching entries are removed from it.
    * @param filter
    *           The paths of the resources to remove.
    * @return The filtered resources.
    */
   private static List<Resource> filter(List<Resource> resources, Set<Path> filter)
   {
      // Removes, in place, every resource whose path is in filter and returns the same list.
      Iterator<Resource> it = resources.iterator();

      while (it.hasNext())
      {
         if (filter.contains(it.next().getPath()))
         {
            it.remove();
         }
      }
      return resources;
   }

    
    /**
     * This method processes any rename elements in a MXL file being imported. The purpose of these elements is to allow
     * a resource to be moved before an import is actually done. This allows subsequent resource references within the
     * import to reference the new name or location.
     *
     * @param repoConn      an open repository connection.
     * @param xmlr          the XmlReader containing the MXL file being imported.
     * @param importedIds   a list of metadata resource IDs successfully imported (IDs of any renamed resources are stored
     *                      here.
     * @param messages      any messages related to the import of this file.
     * @param allowDeletes  a flag indicating if resource renaming is allowed. If false, then an error is generated.
     * @param generateWarnOnNotFound        a flag indicating if a message should be generated if a resource is not found.
     *                      If false, the resource is ignored.
     * @param overrideLocks a flag indicating if resource locks should be ignored and overridden.
     * @throws Exception    if renaming causes a problem.
     */
    public static void renameMetadata(RepositoryConnection repoConn, XmlReader xmlr,
            List importedIds, List messages, boolean allowDeletes, boolean generateWarnOnNotFound, boolean overrideLocks)
            throws Exception {

        // Renames count as deletes, so without allowDeletes the whole section is refused with a
        // warning.
        if (!allowDeletes) {
            // If deletes are not allowed, then rename is not allowed.
            messages.add(new WMessage(2, 215, -1,
                    ApiResources.getBundleMessage(9901425)));
            return;
        }

        //
        // Loop thru all rename elements
        //
        for (boolean mOk = xmlr.firstChildElement(); mOk; mOk = xmlr.nextSiblingElement()) {

            String xname = xmlr.getName();

            if (xname.equals("rename")) {

                String fromPathString = null, toPathString = null;
                short type = -1;

                // for for from and to nodes
                for (boolean fromToOk = xmlr.firstChildElement(); fromToOk; fromToOk = xmlr.nextSiblingElement()) {

                    xname = xmlr.getName();

                    if (xname.equals("from")) {
                        fromPathString = xmlr.getAttributeValue("path");
                        type = decodeType(xmlr.getAttributeValue("type"));

                    } else if (xname.equals("to")) {
                        toPathString = xmlr.getAttributeValue("path");

                    } else {
                        addUnknownElementMessage(messages, xname);
                    }
                }

                // Rename the from resource to the to path and name. The move resource method also requires the
                // parent path.
                try {
                    // The from resource is fetched with level 2; a missing one is reported only
                    // with generateWarnOnNotFound. The to path supplies both the new parent and
                    // the new name.
                    Path fromPath = new Path(fromPathString);
                    Path toPath = new Path(toPathString);
                    Resource meta = repoConn.getResource(new Path(fromPathString), type, 2);
                    // If the resource is not found, then that's okay. This is what we want -- just move resources if
                    // they exist.
                    if (meta != null) {
                        // Check the locks on the existing resource before moving it.
                        performLockCheck(repoConn, meta, messages, overrideLocks);

                        // Move the resource to the new name.
                        ResourceApi.moveResourceInternal(repoConn, fromPath, type, toPath.getParentPath(), toPath.getName(), false);
                        // The moved resource's id joins the imported ids, so overwrite removal
                        // keeps it.
                        importedIds.add(new Integer(meta.getId()));
                    }
                    else {
                        if (generateWarnOnNotFound) {
                            messages.add(new WMessage(1, 121, -1,
                                    ApiResources.getBundleMessage(9901430,
                                            new Object[]{fromPathString, toPathString})));
                        }
                    }
                }
                catch (Exception e) {
                    if (logger.isDebug())
                        logger.debug("Failure on rename from " + fromPathString + " to " + toPathString, e);

                    messages.add(new WMessage(1, 119, -1,
                            ApiResources.getBundleMessage(9901420,
                                new Object[]{fromPathString, toPathString, e.getMessage()})));
                }
            }
            else {
                addUnknownElementMessage(messages, xname);
            }
        }
    }

    /**
     * Unknown codes are written as decimal text, which decodeSubtype parses back.
     */
    public static String encodeSubtype(short subtype) {
        String st = subtypesMap.get(new Short(subtype));
        if (st == null)
            return Short.toString(subtype);

        return st;
    }

    /**
     * A mapped name gives its code, other text is parsed as a short, and anything unparsable, null
     * included, gives -1; an archived subtype of -1 therefore reads the same as a failure.
     */
    private static short decodeSubtype(String st) {
        Short s = subtypesMap2.get(st);
        if (s == null) {
            try {
                return Short.parseShort(st);
            } catch (Throwable t) {
                // Do nothing here. Be tolerant of errors.
            }
            return -1;
        }
        return s;
    }

    /**
     * Unknown table types are written as decimal text, which decodeTableType parses back.
     */
    public static String encodeTableType(short tableType) {
        String st = tableTypesMap.get(new Short(tableType));
        if (st == null)
            return Short.toString(tableType);

        return st;
    }

    /**
     * null gives -1; a mapped name gives its code, other text is parsed as a short, and unparsable
     * text gives -1.
     */
    private static short decodeTableType(String st) {
        if (st == null)
            return -1;

        Short s = tableTypesMap2.get(st);
        if (s == null) {
            try {
                return Short.parseShort(st);
            } catch (Throwable t) {
                // Do nothing here. Be tolerant of errors.
            }
            return -1;
        }
        return s;
    }

    /**
     * null or unparsable text gives 0.
     */
    private static long decodeChangeToken(String st) {
        if (st == null)
            return 0;

        try {
            return Long.parseLong(st);
        } catch (Throwable t) {
            // Do nothing here. Be tolerant of errors.
        }
        return 0;
    }

    /**
     * Per-resource upgrade after an older-format import: format 1 virtual WSDL data sources are
     * restructured, format 7 and older virtual WSDL sources, services, ports and operations move
     * to the implementation layout, and XML schema definition sets older than format 10 are
     * upgraded.
     */
    @SuppressWarnings("unchecked")
    private static void upgradeItem(RepositoryConnection repoConn, int itemId,
            List deleteIds, List messages, String fileVersion, List privs, boolean includeSecurity,
            ArchiveChangeInfo changeInfo, List importIdList, Map settings)
            throws Exception {

        Resource resource = repoConn.getResource(itemId);
        if (resource == null) {
            return;
        }

        // Throws NumberFormatException for a non-numeric version.
        int fileVersionInt = Integer.parseInt(fileVersion);
        if (fileVersionInt == 1 && resource.getSubType() == -300 &&
                "VirtualWsdl".equals(resource.getAttribute("type")))
            upgradeVirtualWsdlDataSource((Container)resource, deleteIds, messages, privs);

        if (fileVersionInt < 8) {
            if (resource.getType() == 8 && resource.getSubType() == -300 &&
                "VirtualWsdl".equals(resource.getAttribute("type"))) {
                upgradeVirtualWsdlDataSource2((Container)resource, deleteIds, messages, privs, changeInfo, importIdList, settings);
            }
            else if (resource.getType() == 9 && resource.getPath().startsWith(NamespaceConstants.PATH_WEBSERVICES) &&
                    resource.getParent().getCid() > 0)
                upgradeVirtualWsdlOperation((Link)resource, privs, settings);

            else if (resource.getSubType() == -302 &&
                    resource.getPath().startsWith(NamespaceConstants.PATH_WEBSERVICES) &&
                    resource.getParent().getCid() > 0)
                upgradeVirtualWsdlDataSource2((Container)resource.getParent().getParent(), deleteIds, messages, privs, changeInfo, importIdList, settings);
            else if (resource.getSubType() == -301 &&
                    resource.getPath().startsWith(NamespaceConstants.PATH_WEBSERVICES) &&
                    resource.getParent().getCid() > 0)
                upgradeVirtualWsdlDataSource2((Container)resource.getParent(), deleteIds, messages, privs, changeInfo, importIdList, settings);
        }

        if (fileVersionInt < 10 &&
                resource.getType() == 10 && resource.getSubType() == -123)
            UpgradeXmlSchemaDefinitionSet.upgrade((DefinitionSet) resource, messages);
    }

    /**
     * Moves one operation link from its port into the service's implementation. An entry named
     * after the operation is found or added in the port's operationProperties binding list, and a
     * dependency on the link target is added when none exists. An implementation link of the same
     * name receives the operation's attributes and privileges without overwrite, and is deleted
     * with overwrite.
     */
    private static void upgradeVirtualWsdlOperation(Link operation, List privs, Map settings) {
        if (operation.getParent() instanceof WsImplementation) {
            return; // Nothing to be done
        }
        WsDataServicePort port = (WsDataServicePort)operation.getParent();
        WsImplementation implementation = ((WsService)port.getParent()).getImplementation();

        List<Map> operationList = null;
        if (port.getBindingProperty() != null)
            operationList = (List)port.getBindingProperty().get("operationProperties");
        else {
            operationList = new ArrayList<Map>();
            Map map = new HashMap();
            map.put("operationProperties", operationList);
            port.setBindingProperty(map);
        }

        Map map = null;
        // A port with cid at or below 0 reuses an existing entry with the same operationName;
        // otherwise a new entry is always appended.
        if (port.getCid() <= 0) {
            boolean found = false;
            for (Iterator i=operationList.iterator(); i.hasNext();) {
                Map temp = (Map)i.next();
                if (operation.getName().equals((String)temp.get("operationName"))) {
                    found = true;
                    map = temp;
                    break;
                }
            }
            if (!found) {
                map = new HashMap();
                operationList.add(map);
            }
        } else {
            map = new HashMap();
            operationList.add(map);
        }
        map.put("operationName", operation.getName());

        if ((operation.getDependencies() == null || operation.getDependencies().isEmpty()) &&
            operation.getTargetPath() != null)
            operation.addDependency(new Dependency(operation.getTargetType(), operation.getTargetPath()));
        Link old = (Link)implementation.getChild(operation.getName(), operation.getType());
        if (old != null) {
            if (!Archive.resourceOverwrite(settings)) {
                Map<String,Object> attributes = operation.getAttributes();
                for (Iterator<Map.Entry<String,Object>> j=attributes.entrySet().iterator(); j.hasNext();) {
                    Map.Entry<String,Object> entry = j.next();
                    old.setAttribute(entry.getKey(), entry.getValue());
                }

                old.removeDependencies();
                old.addDependency(new Dependency(operation.getTargetType(), operation.getTargetPath()));
                List<PrivilegeEntry> authEntries = findAuthEntriesById(privs, operation.getId());
                for (PrivilegeEntry e : authEntries) {
                    PrivilegeEntry entry = new PrivilegeEntry(e);
                    entry.resId = old.getId();
                    privs.add(entry);
                }
                operation.delete();
                return;
            }
            old.delete();
        }
        implementation.acceptMetadata(operation, null);
    }

    /**
     * Moves one virtual port to the implementation layout: a -304 container named operations is
     * found or created, taking the first free name such as operations1 when the name is used by
     * something else. The port's privileges are copied to it, the port points at it, six pipeline
     * and mapping attributes move over, and each operation is handled like
     * upgradeVirtualWsdlOperation.
     */
    private static void upgradeVirtualWsdlPort(WsDataServicePort port, List deleteIds, List messages, List privs,
            ArchiveChangeInfo changeInfo, List importIdList, Map settings) {
        port.setBindingProfileType("http://schemas.xmlsoap.org/soap/http");
        WsService service = (WsService)port.getParent();
        WsImplementation implementation = null;
        Metadata m = service.getChild("operations", (short)1);
        if (m != null && m.getSubType() == -304)
            implementation = (WsImplementation)m;
        else {
            String name = "operations";
            if (m != null) {
                // Example: with operations and operations1 both taken, the loop tries operations1,
                // then operations2, and creates operations2.
                int i = 1;
                do {
                    name = "operations" + i++;
                } while (service.getChild(name, (short)1) != null);
            }
            implementation = (WsImplementation)service.createMetadata(name, (short)1, (short)-304);
        }

        List<PrivilegeEntry> authEntries = findAuthEntriesById(privs, port.getId());
        for (PrivilegeEntry e : authEntries) {
            PrivilegeEntry entry = new PrivilegeEntry(e);
            entry.resId = implementation.getId();
            privs.add(entry);
        }

        port.setImplementation(implementation.getPath().toString());

        if (port.getAttribute("inputPipeline") != null) {
            implementation.setInputPipelineXml((String)port.getAttribute("inputPipeline"));
            port.clearAttribute("inputPipeline");
        }
        if (port.getAttribute("outputPipeline") != null) {
            implementation.setOutputPipelineXml((String)port.getAttribute("outputPipeline"));
            port.clearAttribute("outputPipeline");
        }
        if (port.getAttribute("inputMappingOptions") != null) {
            implementation.setInputMappingOptions((Integer)port.getAttribute("inputMappingOptions"));
            port.clearAttribute("inputMappingOptions");
        }
        if (port.getAttribute("outputMappingOptions") != null) {
            implementation.setOutputMappingOptions((Integer)port.getAttribute("outputMappingOptions"));
            port.clearAttribute("outputMappingOptions");
        }
        if (port.getAttribute("inputMappingType") != null) {
            implementation.setInputMappingType((Integer)port.getAttribute("inputMappingType"));
            port.clearAttribute("inputMappingType");
        }
        if (port.getAttribute("outputMappingType") != null) {
            implementation.setOutputMappingType((Integer)port.getAttribute("outputMappingType"));
            port.clearAttribute("outputMappingType");
        }

        Map bindingProperties = null;
        List<Map> operationList = null;
        // Ports with cid above 0 start a fresh binding map and list; others work on a copy of
        // their existing binding properties and its operationProperties list.
        if (port.getCid() > 0) {
            bindingProperties = new HashMap();
            operationList = new ArrayList<Map>();
        }
        else {
            bindingProperties = port.getBindingProperty();
            if (bindingProperties == null) {
                bindingProperties = new HashMap();
                operationList = new ArrayList<Map>();
            }
            bindingProperties = new HashMap(bindingProperties);
            operationList = (List)bindingProperties.get("operationProperties");
            if (operationList == null)
                operationList = new ArrayList<Map>();
        }

        List<Link> list = port.getChildren();
        for (Link operation:list) {
            Map map = null;
            if (port.getCid() <= 0) {
                boolean found = false;
                for (Iterator i=operationList.iterator(); i.hasNext();) {
                    Map temp = (Map)i.next();
                    if (operation.getName().equals((String)temp.get("operationName"))) {
                        found = true;
                        map = temp;
                        break;
                    }
                }
                if (!found) {
                    map = new HashMap();
                    operationList.add(map);
                }
            } else {
                map = new HashMap();
                operationList.add(map);
            }
            map.put("operationName", operation.getName());
            if ((operation.getDependencies() == null || operation.getDependencies().isEmpty()) &&
                operation.getTargetPath() != null)
                operation.addDependency(new Dependency(operation.getTargetType(), operation.getTargetPath()));
            Link old = (Link)implementation.getChild(operation.getName(),  operation.getType());
            if (old != null) {
                if (!Archive.resourceOverwrite(settings)) {
                    Map<String,Object> attributes = operation.getAttributes();
                    for (Iterator<Map.Entry<String,Object>> j=attributes.entrySet().iterator(); j.hasNext();) {
                        Map.Entry<String,Object> entry = j.next();
                        old.setAttribute(entry.getKey(), entry.getValue());
                    }

                    old.removeDependencies();
                    old.addDependency(new Dependency(operation.getTargetType(), operation.getTargetPath()));
                    authEntries = findAuthEntriesById(privs, operation.getId());
                    for (PrivilegeEntry e : authEntries) {
                        PrivilegeEntry entry = new PrivilegeEntry(e);
                        entry.resId = old.getId();
                        privs.add(entry);
                    }
                    operation.delete();
                    continue;
                }
                old.delete();
            }
            implementation.acceptMetadata(operation, null);
        }
        // operationProperties is stored only when the list is non-empty, and the binding map is
        // set on the port either way.
        if (!operationList.isEmpty())
            bindingProperties.put("operationProperties", operationList);
        port.setBindingProperty(bindingProperties);
    }

    /**
     * Moves a group of equivalent ports into a new service named after the first port, with 1, 2
     * and so on appended while the name is taken: port p with p taken gives p1. The service takes
     * the old service's privileges; each port gets its namespace from the WSDL text, its old path
     * as alternate URL and an endpoint with the service segment replaced.
     */
    private static void moveVirtualWsdlPorts(List<WsDataServicePort> ports, List deleteIds, List messages, List privs,
            ArchiveChangeInfo changeInfo, List importIdList, Map settings, String wsdlText) {
        WsDataServicePort port = ports.get(0);
        String oldServiceName = port.getParent().getName();
        Container dataSource = (Container)port.getParent().getParent();
        String s = port.getName();
        for (int i=1; dataSource.getChild(s, (short)1) != null; s=port.getName()+(i++)) {
        }
        WsService service = (WsService)dataSource.createMetadata(s, (short)1, (short)-301);
        service.setOldNamespace(port.getNamespace());
        List<PrivilegeEntry> authEntries = findAuthEntriesById(privs, port.getParent().getId());
        for (PrivilegeEntry e : authEntries) {
            PrivilegeEntry entry = new PrivilegeEntry(e);
            entry.resId = service.getId();
            privs.add(entry);
        }

        int i=0;
        while (true) {
            try {
                if (wsdlText != null)
                    port.setNamespace(getSchemaNamespace(new ByteArrayInputStream(wsdlText.getBytes("UTF-8")), oldServiceName, port.getName()));
            } catch (Exception e1) {
                logger.log(e1);
            }

            port.setAlternateURL(port.getPath().toString());
            String url = port.getEndpointURL();
            // The last /<old service>/ segment of the endpoint is replaced by the new service
            // name: /svc/port becomes /p1/port.
            int index = url.lastIndexOf('/'+oldServiceName+'/');
            String newURL = url.substring(0, index+1)+s+url.substring(index+1+oldServiceName.length());
            port.setEndpointURL(newURL);
            service.acceptMetadata(port, null);
            upgradeVirtualWsdlPort(port, deleteIds, messages, privs, changeInfo, importIdList, settings);
            i++;
            if (i >= ports.size())
                return;
            port = ports.get(i);
        }
    }

    /**
     * Parses the WSDL and returns the element namespace of the first message part found, going
     * through the port type's operations in order and using the output message when an input
     * message has no parts; null when none has parts.
     */
    public static String getSchemaNamespace(InputStream wsdlStream, String serviceName, String portName) throws WSDLException {
        WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
        reader.setFeature("javax.wsdl.verbose", Logger.getLogger(WSDLReader.class).isDebug());
        javax.wsdl.Definition wsdl = reader.readWSDL(null, new InputSource(wsdlStream));
        Service service = wsdl.getService(new QName(wsdl.getTargetNamespace(), serviceName));
        Port port = service.getPort(portName);
        PortType portType = port.getBinding().getPortType();
        for (Iterator i=portType.getOperations().iterator(); i.hasNext();) {
            Operation operation= (Operation)i.next();
            Message message = operation.getInput().getMessage();
            if (message.getParts().size() == 0)
                message = operation.getOutput().getMessage();
            for (Iterator j=message.getParts().entrySet().iterator(); j.hasNext();) {
                Map.Entry<String, Part> partInfo = (Map.Entry<String, Part>)j.next();
                return partInfo.getValue().getElementName().getNamespaceURI();
            }
        }
        return null;
    }

    /**
     * Registers rebinds from the old port path to its implementation path, which is the port path
     * itself when getChildren for that name on the new service is non-null, and otherwise
     * <service>/operations; every link of the port gets a rebind with its target type.
     */
    private static void addVirtualWsdlPortRebinds(ArchiveChangeInfo changeInfo, Container newService, Container oldPort) {
        List<Link> children = oldPort.getChildren((short)9);
        Path sourcePortPath = oldPort.getPath();
        Path targetImplementationPath = null;
        if (newService.getChildren(sourcePortPath.getName()) != null)
            targetImplementationPath = sourcePortPath;
        else
            targetImplementationPath = newService.getPath().append("operations");
        changeInfo.mapRebind(new ResourceRef((short)1, sourcePortPath, null),
                new ResourceRef((short)1, targetImplementationPath, null));

        for (Link link : children) {
            String linkName = link.getName();
            short type = link.getTargetType();
            Path source = new Path(sourcePortPath).append(linkName);
            Path target = new Path(targetImplementationPath).append(linkName);
            changeInfo.mapRebind(new ResourceRef(type, source, null),
                    new ResourceRef(type, target, null));
        }
    }

    /**
     * Adds the static rebind map built in the static block.
     */
    private static void addOldWsdlPortRebinds(ArchiveChangeInfo changeInfo) {
        changeInfo.addRebind(upgradeWsdlRebindMap);
    }

    /**
     * Per service of a virtual WSDL data source, ports are grouped by isPortsSame against the
     * first port of each group. The first group stays in place, with rebinds added and each port
     * upgraded; every further group moves into a new service. Ports A, B, C with A equal to C give
     * groups [A, C] and [B], and B moves.
     */
    private static void upgradeVirtualWsdlDataSource2(Container dataSource, List deleteIds, List messages, List privs,
            ArchiveChangeInfo changeInfo, List importIdList, Map settings)
            throws Exception {
        DefinitionSet def = (DefinitionSet)dataSource.getChild("Definitions", (short)10);
        String wsdlText = def.getText();

        List children = dataSource.getChildren();
        for (Iterator<Metadata> i=children.iterator(); i.hasNext();) {
            Metadata m = i.next();
            if (m.getType() != 1)
                continue;
            Container service = (Container)m;
            Set<String> servicesSet = new HashSet<String>();
            List<Metadata> portChildren = service.getChildren((short)1);
            // Group the ports of this service into lists of equivalent ports
            List<List> list = new ArrayList<List>();
            for (Iterator<Metadata> j=portChildren.iterator(); j.hasNext();) {
                WsPort port1, port2;
                Metadata meta = j.next();
                if (meta.getSubType() != -302)
                    continue;
                else if (list.isEmpty()) {
                    List o = new ArrayList<Object>();
                    o.add(meta);
                    list.add(o);
                    continue;
                }
                else
                    port1 = (WsPort)meta;
                boolean found = false;
                for (Iterator k=list.iterator(); k.hasNext();) {
                    List<WsPort> sublist = (List)k.next();
                    port2 = sublist.get(0);
                    if (isPortsSame(port1, port2)) {
                        sublist.add(port1);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    List o = new ArrayList<Object>();
                    o.add(meta);
                    list.add(o);
                    continue;
                }
            }

            if (list.isEmpty()) {
                continue;
            }
            if (list.size() > 1) {
                for (ListIterator<List> k = list.listIterator(1); k.hasNext();) {
                    List<WsDataServicePort> ports = k.next();
                    moveVirtualWsdlPorts(ports, deleteIds, messages, privs, changeInfo, importIdList, settings, wsdlText);
                }
            }
            ((WsService)service).setOldNamespace(((WsDataServicePort)list.get(0).get(0)).getNamespace());
            List<WsDataServicePort> ports = list.get(0);
            for (WsDataServicePort port : ports) {
                addVirtualWsdlPortRebinds(changeInfo, (Container)port.getParent(), port);
                upgradeVirtualWsdlPort(port, deleteIds, messages, privs, changeInfo, importIdList, settings);
            }
        }
    }

  /**
   * Two ports count as equal when pipelines, mapping options and mapping types match and every
   * operation of port1 has a same-named operation in port2 with the same target, pipelines, SOAP
   * action, mapping types and number of input message elements.
   */
  public static boolean isPortsSame(WsPort port1, WsPort port2)
  throws Exception
  {
    WsDataSourcePort dsport1 = new WsDataSourcePort(port1);
    WsDataSourcePort dsport2 = new WsDataSourcePort(port2);
    if( dsport1.getInputPipelineXml() != null ?
        !dsport1.getInputPipelineXml().equals(dsport2.getInputPipelineXml()) :
        dsport2.getInputPipelineXml() != null )
      return false;
    if( dsport1.getOutputPipelineXml() != null ?
        !dsport1.getOutputPipelineXml().equals(dsport2.getOutputPipelineXml()) :
        dsport2.getOutputPipelineXml() != null )
      return false;
    if( dsport1.getInputMappingOptions() != dsport2.getInputMappingOptions() )   return false;
    if( dsport1.getInputMappingType() != dsport2.getInputMappingType() )         return false;
    if( dsport1.getOutputMappingOptions() != dsport2.getOutputMappingOptions() ) return false;
    if( dsport1.getOutputMappingType() != dsport2.getOutputMappingType() )       return false;

    if( port1.getChildren().size() != port2.getChildren().size() )
      return false;

    List<Link> list = port1.getChildren();
    for( Link ms1:list ) {
      Link ms2 = (Link)port2.getChild(ms1.getName(), ms1.getType());
      if( ms2 == null )
        return false;
      if( ms1.getTargetType() != ms2.getTargetType() )
        return false;
      if( !ms1.getTargetPath().equals(ms2.getTargetPath()) )
        return false;

      WsOperation op1 = new WsOperation(ms1);
      WsOperation op2 = new WsOperation(ms2);
      if( op1.getInputPipelineXml() != null ?
          !op1.getInputPipelineXml().equals(op2.getInputPipelineXml()) :
          op2.getInputPipelineXml() != null )
        return false;
      if( op1.getOutputPipelineXml() != null ?
          !op1.getOutputPipelineXml().equals(op2.getOutputPipelineXml()) :
          op2.getOutputPipelineXml() != null )
        return false;
      if( op1.getSoapAction() != null ?
          !op1.getSoapAction().equals(op2.getSoapAction()) :
          op2.getSoapAction() != null )
        return false;
      if( op1.getInputMappingType() != op2.getInputMappingType() )    return false;
      if( op1.getOutputMappingType() != op2.getOutputMappingType() )  return false;

      byte[] mt1 = (byte[])op1.getAttribute("inputMessageType");
      byte[] mt2 = (byte[])op2.getAttribute("inputMessageType");
      // Input message types are compared only by their number of record elements, after binary
      // decoding.
      if( mt1 != null ) {
        if( mt2 == null ) return false;
        RecordDataType rdt1 = (RecordDataType)BinaryDataTypeCoder.decode(mt1);
        RecordDataType rdt2 = (RecordDataType)BinaryDataTypeCoder.decode(mt2);
        if( rdt1.getNumElements() != rdt2.getNumElements() )
          return false;
      }
      else {
        if( mt2 != null ) return false;
      }
    }

    return true;
  }

  /**
   * Reads the /sources/soap/importLegacyWSDLAsSoap configuration flag on every call.
   */
  public static boolean isWSDL2Soap()
  {
    boolean isWSDL2Soap = false;
    isWSDL2Soap = NewConfig.getBoolean("/sources/soap/importLegacyWSDLAsSoap");
    return isWSDL2Soap;
  }

  /**
   * Format 1 upgrade: each port found below the data source becomes -302 inside a -301 service. A
   * port directly below the data source gets a service of its own name, a port two levels down
   * makes its parent the service, and deeper ports go into a service named from the intermediate
   * folders.
   */
  private static void upgradeVirtualWsdlDataSource(Container ds,
      List deleteIds,
      List messages,
      List privs)
  {
    Path dsPath = ds.getPath();
    Map ports = new HashMap();
    findPorts(ds, ports);
    Iterator itor = ports.values().iterator();
    while( itor.hasNext() ) {
      Container port = (Container)itor.next();
      if( port.isDeleted() )
        continue;
      Path portPath = port.getPath();
      if( portPath == null )
        continue;
      if( portPath.getNumParts() <= dsPath.getNumParts() )
        continue;

      // A port directly below the data source is taken out and put into a new service of the same
      // name, with the port's privileges copied and any same-named port in it queued for deletion.
      if( portPath.getNumParts() - dsPath.getNumParts() == 1 ) {
        port.setSubType((short)-302);
        ds.removeMetadata(port);
        Container serv = (Container)ds.getChild(port.getName(), (short)1);
        if( serv == null ) {
          serv = (Container)ds.createMetadata(port.getName(), (short)1, (short)-301);
          List authEntries = findAuthEntriesById(privs, port.getId());
          for( Iterator it=authEntries.iterator(); it.hasNext(); ) {
            PrivilegeEntry authEntry = new PrivilegeEntry((PrivilegeEntry)it.next());
            authEntry.resId = serv.getId();
            privs.add(authEntry);
          }
          Metadata conflictingPort = serv.getChild(port.getName(), port.getType());
          if( conflictingPort != null ) {
            serv.removeMetadata(conflictingPort);
            deleteIds.add(new Integer(conflictingPort.getId()));
          }
          serv.acceptMetadata(port, null);
          messages.add(new WMessage(3,
              301,
              -1,
              ApiResources.getBundleMessage(9902054,
                  new Object[]{portPath, port.getPath()})));
        }
      }
      else
        if( portPath.getNumParts() - dsPath.getNumParts() == 2 ) {
          port.setSubType((short)-302);
          port.getParent().setSubType((short)-301);
        }
        else {
          // The service name joins the folders between data source and port with underscores:
          // <ds>/a/b/c/port gives a_b_c.
          String servName = portPath.getPart(dsPath.getNumParts());
          for( int i=dsPath.getNumParts() + 1; i < portPath.getNumParts() - 1; i++ )
            servName += "_" + portPath.getPart(i);
          port.setSubType((short)-302);
          Container serv = (Container)ds.getChild(servName, (short)1);
          if( serv == null ) {
            serv = (Container)ds.createMetadata(servName, (short)1, (short)-301);
            List authEntries = findAuthEntriesById(privs, port.getId());
            for( Iterator it=authEntries.iterator(); it.hasNext(); ) {
              PrivilegeEntry authEntry = new PrivilegeEntry((PrivilegeEntry)it.next());
              authEntry.resId = serv.getId();
              privs.add(authEntry);
            }
          }
          Metadata conflictingPort = serv.getChild(port.getName(), port.getType());
          if( conflictingPort != null ) {
            serv.removeMetadata(conflictingPort);
            deleteIds.add(new Integer(conflictingPort.getId()));
          }
          serv.acceptMetadata(port, null);

          // schedule the now empty folders between the data source and the port for deletion
          RepositoryConnection conn = serv.getConnection();
          // Folders on the old port path are checked from deepest to shallowest, and those that
          // are empty at that moment are queued for deletion.
          for( int i = portPath.getNumParts(); i > dsPath.getNumParts(); i-- ) {
            Path path = portPath.subpath(0, i);
            Metadata parent = conn.getResource(path, (short)1);
            if( parent == null ) continue;
            if( parent.getChildren().size() != 0 ) continue;
            deleteIds.add(new Integer(parent.getId()));
          }

          messages.add(new WMessage(3,
              301,
              -1,
              ApiResources.getBundleMessage(9902054,
                  new Object[]{portPath, port.getPath()})));
        }
    }
  }

  /**
   * Records, under its id, each container that has a child of type 9, and recurses into children
   * of other types.
   */
  private static void findPorts(Metadata ds, Map ports)
  {
    List children = ds.getChildren();
    Iterator itor = children.iterator();
    while( itor.hasNext() ) {
      Metadata child = (Metadata)itor.next();
      if( child.getType() == 9 )
        ports.put(new Integer(ds.getId()), ds);
      else
        findPorts(child, ports);
    }
  }

  /**
   * Returns the entries whose resId equals itemId, in list order.
   */
  protected static List findAuthEntriesById(List authEntries, int itemId)
  {
    List result = new ArrayList();
    for( Iterator it=authEntries.iterator(); it.hasNext(); ) {
      PrivilegeEntry authEntry = (PrivilegeEntry)it.next();
      if( authEntry.resId == itemId )
        result.add(authEntry);
    }
    return result;
  }

  /**
   * Returns the entries whose colId equals colId, in list order.
   */
  protected static List findAuthEntriesByColId(List authEntries, int colId)
  {
    List result = new ArrayList();
      for( Iterator it=authEntries.iterator(); it.hasNext(); ) {
        PrivilegeEntry authEntry = (PrivilegeEntry)it.next();
        if( authEntry.colId == colId )
          result.add(authEntry);
      }
    return result;
  }

  /**
   * Removes in place every entry whose resId equals itemId.
   */
  protected static void removeAuthEntriesById(List authEntries, int itemId)
  {
    for( Iterator it=authEntries.iterator(); it.hasNext(); ) {
      PrivilegeEntry authEntry = (PrivilegeEntry)it.next();
      if( authEntry.resId == itemId )
        it.remove();
    }
  }

  /**
   * Turns a serialized transform model into the encoded old model form: customized models keep
   * their XSLT, others their source-to-target links. Null input, a failed deserialization or an
   * encoding error gives null.
   */
  public static String convertTransformModel(byte[] ttm)
  {
    if( ttm == null)
      return null;
    WTransformModel twtm = WTransformModel.deserialize(ttm);
    if( twtm == null )
      return null;
    OldTransformModel oldTm = new OldTransformModel();
    oldTm.setSignature(twtm.getSignature());
    if( twtm.isCustomized() )
      oldTm.setXslt(twtm.getXslt());
    else
      for( Iterator it=twtm.getLinkIterator(); it.hasNext(); ) {
        WTransformModel.Link link = (WTransformModel.Link)it.next();
        oldTm.addLink(link.getSourcePath(), link.getTargetPath());
      }
    try {
      return OldTransformModelCoder.encode(oldTm);
    } catch( Exception ex ) {
      logger.log(ex);
    }
    return null;
  }

  /**
   * Low memory is declared only when free heap and the ungrown heap headroom are both below
   * 20,000,000 bytes and the maximum minus used memory is too. Example: max 512 MB, total 500 MB,
   * free 10 MB and 495 MB used leaves 17 MB and gives false.
   */
  public static boolean hasMemory()
  {
    // check that 'enough' memory available
    long start = System.currentTimeMillis();
    boolean hasMemory = true;
    if( Runtime.getRuntime().freeMemory() < 20000000L &&
        Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() < 20000000L ) {
      long start2 = System.currentTimeMillis();
      if( Runtime.getRuntime().maxMemory() - MemoryManager.getJavaUsedMemory() < 20000000L )
        hasMemory = false;
      // Timings are recorded only while detailed profiling is on.
      if( ServerProfile.isDetailedProfilingOn() )
        ServerProfile.setTime("components.archive.import.memoryCheck.gc",
            System.currentTimeMillis() - start2);
    }
    if( ServerProfile.isDetailedProfilingOn() )
      ServerProfile.setTime("components.archive.import.memoryCheck",
          System.currentTimeMillis() - start);
    return hasMemory;
  }

  /**
   * Values the pattern does not match, or with fewer than four groups, are returned unchanged;
   * matches build a Path from group 1 and append groups 2 and 3.
   */
  protected static String fixXmlHttpDefinitionPath(String path)
  {
    if( path == null )
      return null;
    Matcher m = pre3713XmlHttpDefinitionPathPattern.matcher(path);
    if( !m.matches() || m.groupCount() < 4 )
      return path;

    String containerPath = m.group(1);
    String defsetName    = m.group(2);
    String defName       = m.group(3);

    Path p = new Path(containerPath);
    p.append(defsetName);
    p.append(defName);
    return p.toString();
  }

  /**
   * Encodes the data type to bytes and decodes it again, so the stored value is the object
   * BinaryDataTypeCoder.decode produces; an IOException is rethrown unchecked.
   */
  private static DataType internDataType(DataType dt)
  {
    try {
      byte[] array = BinaryDataTypeCoder.encode(dt);
      return BinaryDataTypeCoder.decode(array);
    } catch( IOException ex ) {
      throw new RuntimeException(ex);
    }
  }
}
