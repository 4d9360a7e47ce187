package com.telrator.server.api.core;
import com.telrator.common.archive.ArchiveMetadataCoderUtil;
import com.telrator.common.logging.Logger;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.ResourceRef;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Static lookup tables for coding archive metadata: subtype and table-type codes paired with their
 * names in both directions, a table that rebinds port-based WSDL resource references to
 * implementation-based ones, and one compiled path pattern. All of it is filled once, in the
 * static initializer, when the class is first initialized.
 */
public class ArchiveMetadataCoder extends ArchiveMetadataCoderUtil {
    static Logger logger = Logger.getLogger(ArchiveMetadataCoder.class.getName());

    /**
     * Held as an int, so the threshold can never exceed Integer.MAX_VALUE (2,147,483,647); the
     * current 20,000,000 is far below that.
     */
    public static final int MIN_REQUIRED_MEMORY = 20000000;
    public static final int EXPORT_BATCH_SIZE = 1000;

/**
 * Code-to-name table for subtypes. subtypesMap2 is its exact inverse: every code put here needs
 * the same pair, reversed, put there. Otherwise a name encoded through one map will not decode
 * through the other.
 */
static Map<Short, String> subtypesMap = new HashMap<Short, String>();
    /**
     * Name-to-code inverse of subtypesMap. Both are HashMaps, so a repeated key silently replaces
     * the earlier entry. Codes must therefore stay unique in subtypesMap and names unique here, or
     * one of the two directions loses a pair.
     */
    static Map<String, Short> subtypesMap2 = new HashMap<String, Short>();

    /**
     * Code-to-name table for table types. tableTypesMap2 is its exact inverse, under the same
     * mirroring and uniqueness rules as the subtype pair.
     */
    static Map<Short, String> tableTypesMap = new HashMap<Short, String>();
    static Map<String, Short> tableTypesMap2 = new HashMap<String, Short>();

    // Maps port-based WSDL resource references to their implementation-based counterparts.
    static Map<ResourceRef, ResourceRef> upgradeWsdlRebindMap = new HashMap<ResourceRef, ResourceRef>();

    private static String OLDNAMESPACE = "oldNameSpace";
    private static boolean wsdlUpgradeMapInitialized = false;

    /**
     * Compiled once in the static initializer and then reused. java.util.regex.Pattern instances
     * are immutable and can be shared by concurrent threads; each use needs its own Matcher.
     */
    private static Pattern pre3713XmlHttpDefinitionPathPattern;

    static {
        // Entries go in blocks: a run of code-to-name puts, then the same pairs reversed into
        // subtypesMap2. Every subtype code is negative except NONE at 0, and no code appears
        // twice. Puts into a HashMap have no order, so only the final set of pairs on each side
        // matters.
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

        // Table-like subtypes, mirrored directly below with the same codes.
        subtypesMap.put((short) -121, "SQL_TABLE");
        subtypesMap.put((short) -120, "DATABASE_TABLE");
        subtypesMap.put((short) -3903, "DELIMITED_FILE");
        subtypesMap2.put("SQL_TABLE", (short) -121);
        subtypesMap2.put("DATABASE_TABLE", (short) -120);
        subtypesMap2.put("DELIMITED_FILE", (short) -3903);

        // Procedure-like subtypes, OPERATION included. Eleven codes here, and the mirror block
        // below must carry the same eleven names.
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


        // XMLFILE (-3904) is a different name with a different code from XML_FILE (-3906). A
        // lookup by one never returns the other, so the two must not be merged.
        subtypesMap.put((short) -3904, "XMLFILE");
        subtypesMap2.put("XMLFILE", (short) -3904);


        // These five forward entries are not mirrored next to each other; their reverse puts come
        // a few lines further down, in a different order. Adding one of these without the other
        // leaves the pair half-registered.
        subtypesMap.put((short) -100, "RELATIONAL");
        subtypesMap.put((short) -300, "WSDL");

        subtypesMap.put((short) -4000, "COMPOSITE_WEB_SERVICE");

        subtypesMap.put((short) -3905, "FILE");
        subtypesMap.put((short) -3906, "XML_FILE");

        subtypesMap2.put("RELATIONAL", (short) -100);
        subtypesMap2.put("WSDL", (short) -300);
        subtypesMap2.put("FILE", (short) -3905);
        subtypesMap2.put("XML_FILE", (short) -3906);
        subtypesMap2.put("COMPOSITE_WEB_SERVICE", (short) -4000);

        // Definition-set subtypes; the three codes sit among the other negative codes and must not
        // clash with any of them.
        subtypesMap.put((short) -123, "XML_SCHEMA_DEFINITION_SET");
        subtypesMap.put((short) -122, "SQL_DEFINITION_SET");
        subtypesMap.put((short) -124, "WSDL_DEFINITION_SET");
        subtypesMap2.put("XML_SCHEMA_DEFINITION_SET", (short) -123);
        subtypesMap2.put("SQL_DEFINITION_SET", (short) -122);
        subtypesMap2.put("WSDL_DEFINITION_SET", (short) -124);

        // NONE uses code 0 here and also in the table-type maps. They are separate maps, so the
        // shared code does not collide.
        subtypesMap.put((short) 0, "NONE");
        subtypesMap2.put("NONE", (short) 0);

        // Table types use the consecutive codes 0 through 7 instead of negative ones.
        // tableTypesMap2 must hold exactly the same eight pairs reversed.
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

        // Every rebind pair keeps the same short first argument and a null third argument on both
        // sides. Only the base path changes, from a PATH_PORT_* constant to its
        // PATH_IMPLEMENTATION_* counterpart. Entries with 1 use the bare base path. Entries with 3
        // append one operation name, which must be spelled identically on both sides, or the
        // reference is rebound to a different operation. Keys are freshly built ResourceRef
        // objects, so a lookup with a separately built ResourceRef finds its entry only through
        // ResourceRef's equals and hashCode; identity comparison would never match. A ref with no
        // entry gets null from get.
        upgradeWsdlRebindMap.put(new ResourceRef((short) 1, NamespaceConstants.PATH_PORT_ARCHIVE, null), new ResourceRef((short) 1, NamespaceConstants.PATH_IMPLEMENTATION_ARCHIVE, null));
        // Archive operations under the archive base path, one pair per operation name.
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
        // Execute group: the bare base-path pair first, then one pair for each operation under it.
        upgradeWsdlRebindMap.put(new ResourceRef((short) 1, NamespaceConstants.PATH_PORT_EXECUTE, null), new ResourceRef((short) 1, NamespaceConstants.PATH_IMPLEMENTATION_EXECUTE, null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_EXECUTE).append("closeResult"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_EXECUTE).append("closeResult"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_EXECUTE).append("executeSql"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_EXECUTE).append("executeSql"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_EXECUTE).append("getTabularResult"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_EXECUTE).append("getTabularResult"), null));
        // Resource group, the largest block. Singular and plural names such as copyResource and
        // copyResources, or lockResource and lockResources, are separate operations, each needing
        // its own pair.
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
        // Server group, following the same bare-path-then-operations layout.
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
        // User group. addUsersToGroup and addUserToGroups, and likewise the two remove variants,
        // differ only in plural form and are distinct keys.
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
        // Session group, the last block; it ends the rebind table.
        upgradeWsdlRebindMap.put(new ResourceRef((short) 1, NamespaceConstants.PATH_PORT_SESSION, null), new ResourceRef((short) 1, NamespaceConstants.PATH_IMPLEMENTATION_SESSION, null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_SESSION).append("beginSession"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_SESSION).append("beginSession"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_SESSION).append("beginTransaction"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_SESSION).append("beginTransaction"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_SESSION).append("closeSession"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_SESSION).append("closeSession"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_SESSION).append("closeTransaction"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_SESSION).append("closeTransaction"), null));
        upgradeWsdlRebindMap.put(new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_PORT_SESSION).append("getServerInfo"), null), new ResourceRef((short) 3, new Path(NamespaceConstants.PATH_IMPLEMENTATION_SESSION).append("getServerInfo"), null));

        pre3713XmlHttpDefinitionPathPattern = Pattern.compile("(.*)\\/([^\\/]*\\.(?:\\\")?(\\{.*?:\\/\\/(?:[-\\w\\.]+)+(?::\\d+)?(?:\\/(?:[\\w/_\\.-]*(?:\\?\\S+)?)?)?\\})?(((?:\\w|_)[\\w\\.-/_]*)?)(?:\\\")?)");
    }
}
