/*
 * Registers a fixed set of system tables in a repository container. Each table is defined by a SQL
 * query over repository tables and gets index definitions copied from a named base table.
 * loadSystemTables calls createTable once per table. createTable stores the SQL, derives columns
 * by parsing the expanded SQL in createTableColumns, copies base-table indexes in
 * createTableIndexes, and attaches an annotation looked up by table name. Most SQL constants
 * concatenate getTablePath() in their static initializers, so the catalog and schema properties
 * are read when the class initializes and must be available then. createColumnLineageLinks
 * separately builds a lineage container with two links and grants explicit privileges on them.
 */
package com.telrator.server.namespace;

import com.telrator.cdms.datasource.DataSourceConstants;
import com.telrator.cdms.services.parser.Command;
import com.telrator.cdms.services.parser.ParserImpl;
import com.telrator.cdms.services.parser.QueryExpression;
import com.telrator.cdms.services.parser.TableInfo;
import com.telrator.common.logging.Logger;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.Path;
import com.telrator.server.api.AnnotationUtility;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.Index;
import com.telrator.server.repository.Link;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.SystemTable;
import com.telrator.server.repository.Table;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.AuthorizationManager;

import java.util.Iterator;

/**
 * Creates the "virtual tables" for the "system" data source.
 */
public class SystemTablesLoader
implements DataSourceConstants {

    /**
     * Shared by createTableColumns to report a table whose columns could not be derived. It is
     * initialized first among the static fields, before the SQL constants run getTablePath.
     */
    private static final Logger logger = Logger.getLogger( SystemTablesLoader.class );

    /**
     * Main method to load the tables.
     */
    public static void loadSystemTables(final Container container) {
        // Tables are created one after another in the order written. The third argument names a
        // repository table under getTablePath whose indexes are copied, and it is independent of
        // the query text. A failure to derive one table's columns is logged inside
        // createTableColumns, and that table's setup continues with its indexes.
        createTable(container, ALL_CATALOGS, ALL_CATALOGS_SQL, "system_catalogs");
        createTable(container, ALL_COLUMNS, ALL_COLUMNS_SQL, "system_columns");
        createTable(container, ALL_DATASOURCES, ALL_DATASOURCES_SQL, "system_datasources");
        createTable(container, ALL_DOMAINS, ALL_DOMAINS_SQL, "system_domains");
        createTable(container, ALL_GROUPS, ALL_GROUPS_SQL, "system_groups");
        createTable(container, ALL_INDEXES, ALL_INDEXES_SQL, "system_indexes");
        createTable(container, ALL_FOREIGN_KEYS, ALL_FOREIGN_KEYS_SQL, "system_foreign_keys");
        createTable(container, ALL_PARAMETERS, ALL_PARAMETERS_SQL, "system_parameters");
        createTable(container, ALL_PROCEDURES, ALL_PROCEDURES_SQL, "system_procedures");
        createTable(container, ALL_RELATIONSHIPS, ALL_RELATIONSHIPS_SQL, "system_relationships");
        createTable(container, ALL_RELATIONSHIP_COLUMNS, ALL_RELATIONSHIP_COLUMNS_SQL, "system_relationship_columns");

        // The index source need not be the table the SQL reads: ALL_RESOURCES_SQL reads
        // ALL_RESOURCES under PATH_SYSTEM_DATASOURCE, yet indexes are copied from system_resources
        // under getTablePath.
        createTable(container, ALL_RESOURCES, ALL_RESOURCES_SQL, "system_resources");

        createTable(container, ALL_SCHEMAS, ALL_SCHEMAS_SQL, "system_schemas");
        createTable(container, ALL_TABLES, ALL_TABLES_SQL, "system_tables");
        createTable(container, ALL_USERS, ALL_USERS_SQL, "system_users");
        createTable(container, ALL_WSDL_OPERATIONS, ALL_WSDL_OPERATIONS_SQL, "system_wsdl_operations");

        // "virtual" is resolved like any other base name, as getTablePath plus "/virtual". If no
        // table of type 2 exists there, createTableIndexes returns and DUAL gets no indexes.
        createTable(container, DUAL, DUAL_SQL, "virtual");

        // LOG_DISK, LOG_IO and LOG_MEMORY all name probe_samples as their base, so each receives
        // the same index copies. Their SQL separates the sample rows with id=2, id=3 and id=1
        // respectively.
        createTable(container, LOG_DISK, LOG_DISK_SQL, "probe_samples");
        createTable(container, LOG_EVENTS, LOG_EVENTS_SQL, "event_log");
        createTable(container, LOG_IO, LOG_IO_SQL, "probe_samples");
        createTable(container, LOG_MEMORY, LOG_MEMORY_SQL, "probe_samples");

        // SYS_DATA_OBJECTS copies indexes from system_data_objects, the same table its query
        // reads.
        createTable(container, SYS_DATA_OBJECTS, SYS_DATA_OBJECTS_SQL, "system_data_objects");

        // These SYS_* tables, like DUAL, read a same-named table under PATH_SYSTEM_DATASOURCE and
        // take their indexes from "virtual".
        createTable(container, SYS_CACHES, SYS_CACHES_SQL, "virtual");
        createTable(container, SYS_CLUSTER, SYS_CLUSTER_SQL, "virtual");
        createTable(container, SYS_DATASOURCES, SYS_DATASOURCES_SQL, "virtual");
        createTable(container, SYS_REQUESTS, SYS_REQUESTS_SQL, "virtual");
        createTable(container, SYS_SESSIONS, SYS_SESSIONS_SQL, "virtual");
        createTable(container, SYS_STATISTICS, SYS_STATISTICS_SQL, "virtual");
        createTable(container, SYS_TRANSACTIONS, SYS_TRANSACTIONS_SQL, "virtual");
        createTable(container, SYS_TRIGGERS, SYS_TRIGGERS_SQL, "virtual");
        createTable(container, SYS_TASKS, SYS_TASKS_SQL, "virtual");

        // A null base name makes createTableIndexes return at once, so TRANSACTION_LOG gets no
        // copied indexes even though its SQL reads transaction_log.
        createTable(container, TRANSACTION_LOG, TRANSACTION_LOG_SQL, null);
    }

    /**
     * Builds one system table in the container. The steps run in a fixed order: create the
     * resource, store the SQL, derive its columns, copy indexes, attach the annotation. The result
     * stays in the container and nothing is returned. The cast to SystemTable assumes that
     * createMetadata with these codes yields that type.
     */
    private static void createTable(final Container container, final String name, final String SQL, final String baseTableName) {
        // resource type 2 (table), system resource attribute -125
        final SystemTable tableResource = (SystemTable) container.createMetadata(name, (short) 2, (short) -125);
        // Must run before createTableColumns, which reads the text back through getExpandedSQL to
        // learn the column list.
        tableResource.setSQL(SQL);
        tableResource.setTableType((byte) 3);
        // Columns are derived from the query itself rather than declared, so editing a SQL
        // constant's select list changes the table's columns.
        createTableColumns(tableResource);
        // Called after the columns exist, although the copied indexes refer to columns only by
        // name.
        createTableIndexes(tableResource, baseTableName);
        // The annotation is keyed by the table name, so ALL_USERS looks up "ALL_USERS" in the
        // "table.annotations" source held by ANNOTATION_UTIL.
        tableResource.setAnnotation(ANNOTATION_UTIL.getAnnotation(name));
    }

    /**
     * Fills the table's column list by parsing its expanded SQL and asking TableInfo for the names
     * and types of the result columns. The table's own connection is used for that lookup. Any
     * exception is caught and logged, so a bad query leaves the table with no columns or with
     * those set before the failure, and createTable still goes on.
     */
    private static void createTableColumns(final SystemTable systable) {
        try {
            // The parser gets getExpandedSQL rather than the raw text from createTable, which
            // still contains %...% tokens that are not SQL as written.
            final Command command = ParserImpl.parseSql(systable.getExpandedSQL());
            // Any other kind of command returns quietly without logging, and the column count is
            // left as it was.
            if( ! (command instanceof QueryExpression) ) return;
            final TableInfo tableinfo = TableInfo.getTableInfo(systable.getConnection(), command);
            // The count is set before the loop so that getColumn(i) has a slot for every position
            // from 0 to length-1. colNames and colTypes are read as parallel arrays, entry i of
            // each describing column i.
            systable.setNumColumns(tableinfo.colNames.length);
            for (int i = 0; i < tableinfo.colNames.length; i++) {
                final Column column = systable.getColumn(i);
                column.setName(tableinfo.colNames[i]);
                column.setDataType(tableinfo.colTypes[i]);
            }
        } catch (final Exception e) {
            // The message carries the table name and the expanded SQL, which is the text the
            // parser actually saw, so the failing query can be matched to its constant.
            logger.log("Could not create system data service table \"" + systable.getName() + "\".\nSQL:" + systable.getExpandedSQL() + "\n", e);
        }
    }

    /**
     * Copies every index of the named base table onto the system table: the index type, the unique
     * flag, and each column name with its sort sequence in position order. A null base name, or a
     * base table that cannot be found, means no indexes. The base table is located under
     * getTablePath, which reads the catalog and schema properties again on each call.
     */
    private static void createTableIndexes( final SystemTable systable, final String baseTableName) {
        if (baseTableName == null) return;

        // With catalog "c", schema "s" and base "probe_samples", this is
        // PATH_REPOSITORY_DATASOURCE/c/s/probe_samples.
        final Path baseTablePath = new Path( getTablePath(), baseTableName );
        // Type code 2 is the same code createTable passes when creating tables, so the lookup asks
        // for a resource of that kind.
        final Table baseTable = (Table) systable.getConnection().getResource(baseTablePath, (short) 2);
        // A missing base table is not an error; the system table is simply left without indexes.
        if( baseTable == null ) return;

        // Indexes are copied in the order the base table's iterator yields their names.
        final Iterator names = baseTable.getIndexNames();
        while (names.hasNext()) {
            final String baseIndexName = (String) names.next();
            final Index baseIndex = baseTable.getIndex(baseIndexName);

            // Names are upper-cased, so "idx_samples" becomes "IDX_SAMPLES". A null name stays
            // null and is handed to createIndex unchanged.
            String indexName = baseIndexName;
            if( indexName!=null ) indexName = indexName.toUpperCase();

            // Each copy gets the base index's type and unique flag. Nothing beyond these and the
            // per-column data below is transferred.
            final Index index = systable.createIndex( indexName );
            index.setIndexType( baseIndex.getIndexType() );
            index.setUnique( baseIndex.isUnique() );

            // The column count is set first so that positions 0 to numCols-1 exist for
            // setColumnName. The sort sequence is copied per position, which keeps a two-column
            // index's ordering of both columns.
            final int numCols = baseIndex.getNumColumns();
            index.setNumColumns( numCols );
            for( int i=0; i<numCols; i++ ) {
                index.setColumnName(i, baseIndex.getColumnName(i));
                index.setColumnSortSequence(i, baseIndex.getColumnSortSequence(i));
            }
        }
    }

    /**
     * Builds the repository path that most SQL constants and createTableIndexes prefix to table
     * names. It starts from PATH_REPOSITORY_DATASOURCE and appends the catalog and then the
     * schema, each only when its repository property is non-null. A new Path is created on every
     * call, so callers never share one instance.
     */
    private static Path getTablePath() {
        // get the catalog and schema from repository properties
        Path path = new Path(NamespaceConstants.PATH_REPOSITORY_DATASOURCE);
        final String catalog = (String) RepositoryManager.Provider.getInstance()
                .getProperty(RepositoryManager.PROP_DATABASE_CATALOG_NAME);
        // A null catalog is skipped. With schema "s" and no catalog the result is
        // PATH_REPOSITORY_DATASOURCE/s.
        if (catalog != null) {
            path.append(catalog);
        }
        // The schema is appended after the catalog, giving PATH_REPOSITORY_DATASOURCE/c/s when
        // both are set.
        final String schema = (String) RepositoryManager.Provider.getInstance()
                .getProperty(RepositoryManager.PROP_DATABASE_SCHEMA_NAME);
        if (schema != null) {
            path.append(schema);
        }
        // With neither property set this is PATH_REPOSITORY_DATASOURCE itself, and the queries
        // read tables directly beneath it.
        return path;
    }

    /** Name for the system table of the same name. */
    public static final String ALL_CATALOGS = "ALL_CATALOGS";
    /**
     * Lists catalogs with their owner's name from a LEFT JOIN, so a catalog whose owner has no
     * user row still appears, with OWNER null. A row is kept if %HAS_READ_OR_MOD_ALL_RESOURCES%
     * holds, or if a security_privileges row for the catalog exists whose cid equals the highest
     * cid among rows with the same resource_id and resource_cid, whose member is in %MEMBER_IDS%,
     * and whose privilege is above 0. Example: rows with cid 5 and 7 for catalog 42 mean only cid
     * 7 counts. PARENT_PATH for datasource "ds1" is '/services/databases/ds1'.
     */
    public static final String ALL_CATALOGS_SQL = "SELECT\n" +
         "       cast(catalogs.catalog_id as INTEGER) AS CATALOG_ID,\n" +
         "       catalogs.catalog_name AS CATALOG_NAME,\n" +
         "       cast(catalogs.datasource_id as INTEGER) AS DATASOURCE_ID,\n" +
         "       catalogs.datasource_name AS DATASOURCE_NAME,\n" +
         "       catalogs.annotation AS ANNOTATION,\n" +
         "       cast(catalogs.owner_id as INTEGER) AS OWNER_ID,\n" +
         "       users.user_name AS OWNER,\n" +
         "       '/services/databases/' || catalogs.datasource_name AS PARENT_PATH\n" +
         "FROM   " + getTablePath() + "/system_catalogs catalogs\n" +
         "       LEFT JOIN " + getTablePath() + "/system_users users ON catalogs.owner_id=users.user_id\n" +
         "       WHERE %HAS_READ_OR_MOD_ALL_RESOURCES% OR EXISTS (\n" +
         "            SELECT 1 FROM " + getTablePath() + "/security_privileges privs\n" +
         "            WHERE privs.resource_id =catalogs.catalog_id\n" +
         "              AND privs.cid = (\n" +
         "                   SELECT MAX(innerPrivs.cid) FROM " + getTablePath() + "/security_privileges innerPrivs\n" +
         "                       WHERE innerPrivs.resource_id = catalogs.catalog_id \n" +
         "                           AND innerPrivs.resource_cid = catalogs.cid)\n" +
         "              AND privs.member_id IN (%MEMBER_IDS%)\n" +
         "              AND privs.privilege > 0)\n" +
         "ORDER BY catalogs.datasource_name,catalogs.catalog_name";

    /** Name for the system table of the same name. */
    public static final String ALL_COLUMNS = "ALL_COLUMNS";
    /**
     * Two SELECTs over system_columns joined by UNION ALL and split on has_col_priv. Rows with 0
     * are checked against privileges on their table_id, using the latest-cid rule that
     * ALL_CATALOGS_SQL uses. Rows with 1 are checked against privileges recorded on the column_id
     * itself. The outer parentheses make the ORDER BY apply to the combined result through the
     * output aliases. PARENT_PATH ends at the table: catalog null and schema "s" in "ds1" gives
     * '/services/databases/ds1/s/t' for table "t". Under standard SQL a NULL operand of || yields
     * NULL, which is why the CASE leaves null parts out.
     */
    public static final String ALL_COLUMNS_SQL = "(\n" +
         "SELECT \n" +
         "    cast(cols.column_id as INTEGER) AS COLUMN_ID,\n" +
         "    cols.column_name AS COLUMN_NAME,\n" +
         "    cols.data_type AS DATA_TYPE,\n" +
         "    cols.ordinal_position AS ORDINAL_POSITION,\n" +
         "    cols.jdbc_data_type AS JDBC_DATA_TYPE,\n" +
         "    cols.column_length AS COLUMN_LENGTH,\n" +
         "    cols.column_precision AS COLUMN_PRECISION,\n" +
         "    cols.column_scale AS COLUMN_SCALE,\n" +
         "    cols.column_radix AS COLUMN_RADIX,\n" +
         "    cols.nullable AS NULLABLE,\n" +
         "    cols.is_nullable AS IS_NULLABLE,\n" +
         "    cast(cols.table_id as INTEGER) AS TABLE_ID,\n" +
         "    cols.table_name AS TABLE_NAME,\n" +
         "    cast(cols.schema_id as INTEGER) AS SCHEMA_ID,\n" +
         "    cols.schema_name AS SCHEMA_NAME,\n" +
         "    cast(cols.catalog_id as INTEGER) AS CATALOG_ID,\n" +
         "    cols.catalog_name AS CATALOG_NAME,\n" +
         "    cast(cols.datasource_id as INTEGER) AS DATASOURCE_ID,\n" +
         "    cols.datasource_name AS DATASOURCE_NAME,\n" +
         "    cols.annotation AS ANNOTATION,\n" +
         "    cast(cols.owner_id as INTEGER) AS OWNER_ID,\n" +
         "    users.user_name AS OWNER,\n" +
         "    ( '/services/databases/' || cols.datasource_name || '/' ||\n" +
         "      CASE WHEN (cols.catalog_name IS NULL) AND (cols.schema_name IS NULL) THEN (cols.table_name)\n" +
         "        WHEN (cols.catalog_name IS NULL) THEN (cols.schema_name || '/' || cols.table_name)\n" +
         "        ELSE (cols.catalog_name || '/' || cols.schema_name || '/' || cols.table_name) END\n" +
         "     ) AS PARENT_PATH\n" +
         "FROM (" + getTablePath() + "/system_columns cols " +
         "    LEFT JOIN " + getTablePath() + "/system_users users\n" +
         "        ON cols.owner_id = users.user_id)\n" +
         "WHERE cols.has_col_priv = 0\n" +
         "    AND (%HAS_READ_OR_MOD_ALL_RESOURCES% OR EXISTS (\n" +
         "    SELECT 1 FROM " + getTablePath() + "/security_privileges privs\n" +
         "    WHERE privs.resource_id =cols.table_id\n" +
         "        AND privs.cid = (\n" +
         "                   SELECT MAX(innerPrivs.cid) FROM " + getTablePath() + "/security_privileges innerPrivs\n" +
         "                       WHERE innerPrivs.resource_id = cols.table_id \n" +
         "                           AND innerPrivs.resource_cid = cols.cid)\n" +
         "        AND privs.member_id IN (%MEMBER_IDS%)\n" +
         "        AND privs.privilege > 0))\n" +
         "\nUNION ALL\n\n" +
         "SELECT \n" +
         "    cast(cols.column_id as INTEGER) AS COLUMN_ID,\n" +
         "    cols.column_name AS COLUMN_NAME,\n" +
         "    cols.data_type AS DATA_TYPE,\n" +
         "    cols.ordinal_position AS ORDINAL_POSITION,\n" +
         "    cols.jdbc_data_type AS JDBC_DATA_TYPE,\n" +
         "    cols.column_length AS COLUMN_LENGTH,\n" +
         "    cols.column_precision AS COLUMN_PRECISION,\n" +
         "    cols.column_scale AS COLUMN_SCALE,\n" +
         "    cols.column_radix AS COLUMN_RADIX,\n" +
         "    cols.nullable AS NULLABLE,\n" +
         "    cols.is_nullable AS IS_NULLABLE,\n" +
         "    cast(cols.table_id as INTEGER) AS TABLE_ID,\n" +
         "    cols.table_name AS TABLE_NAME,\n" +
         "    cast(cols.schema_id as INTEGER) AS SCHEMA_ID,\n" +
         "    cols.schema_name AS SCHEMA_NAME,\n" +
         "    cast(cols.catalog_id as INTEGER) AS CATALOG_ID,\n" +
         "    cols.catalog_name AS CATALOG_NAME,\n" +
         "    cast(cols.datasource_id as INTEGER) AS DATASOURCE_ID,\n" +
         "    cols.datasource_name AS DATASOURCE_NAME,\n" +
         "    cols.annotation AS ANNOTATION,\n" +
         "    cast(cols.owner_id as INTEGER) AS OWNER_ID,\n" +
         "    users.user_name AS OWNER,\n" +
         "    ( '/services/databases/' || cols.datasource_name || '/' ||\n" +
         "      CASE WHEN (cols.catalog_name IS NULL) AND (cols.schema_name IS NULL) THEN (cols.table_name)\n" +
         "        WHEN (cols.catalog_name IS NULL) THEN (cols.schema_name || '/' || cols.table_name)\n" +
         "        ELSE (cols.catalog_name || '/' || cols.schema_name || '/' || cols.table_name) END\n " +
         "    ) AS PARENT_PATH\n" +
         "FROM (" + getTablePath() + "/system_columns cols " +
         "    LEFT JOIN " + getTablePath() + "/system_users users\n" +
         "        ON cols.owner_id = users.user_id)\n" +
         "WHERE cols.has_col_priv = 1\n" +
         "    AND (%HAS_READ_OR_MOD_ALL_RESOURCES% OR EXISTS (\n" +
         "    SELECT 1 FROM " + getTablePath() + "/security_privileges privs\n" +
         "    WHERE privs.column_id =cols.column_id\n" +
         "        AND privs.cid = (\n" +
         "                   SELECT MAX(innerPrivs.cid) FROM " + getTablePath() + "/security_privileges innerPrivs\n" +
         "                       WHERE innerPrivs.column_id = cols.column_id \n" +
         "                           )\n" +
         "        AND privs.member_id IN (%MEMBER_IDS%)\n" +
         "        AND privs.privilege > 0))\n" +
         ")\n" +
         "ORDER BY DATASOURCE_NAME,CATALOG_NAME,SCHEMA_NAME,TABLE_NAME,ORDINAL_POSITION";

    /** Name for the system table of the same name. */
    public static final String ALL_DATASOURCES = "ALL_DATASOURCES";
    /**
     * Lists datasources with the same owner join and latest-cid privilege filter as
     * ALL_CATALOGS_SQL, matched on datasource_id. PARENT_PATH is taken directly from the stored
     * parent_path rather than built, and no ORDER BY is given, so row order is left to the
     * executor.
     */
    public static final String ALL_DATASOURCES_SQL = "SELECT\n" +
         "       cast(datasources.datasource_id as INTEGER) AS DATASOURCE_ID,\n" +
         "       datasources.datasource_name AS DATASOURCE_NAME,\n" +
         "       datasources.datasource_type AS DATASOURCE_TYPE,\n" +
         "       datasources.annotation AS ANNOTATION,\n" +
         "       cast(datasources.owner_id as INTEGER) AS OWNER_ID,\n" +
         "       users.user_name AS OWNER,\n" +
         "       datasources.parent_path AS PARENT_PATH\n" +
         "FROM   " + getTablePath() + "/system_datasources datasources\n" +
         "       LEFT JOIN " + getTablePath() + "/system_users users ON datasources.owner_id=users.user_id\n" +
         "       WHERE %HAS_READ_OR_MOD_ALL_RESOURCES% OR EXISTS (\n" +
         "            SELECT 1 FROM " + getTablePath() + "/security_privileges privs\n" +
         "            WHERE privs.resource_id =datasources.datasource_id\n" +
         "              AND privs.cid = (\n" +
         "                   SELECT MAX(innerPrivs.cid) FROM " + getTablePath() + "/security_privileges innerPrivs\n" +
         "                       WHERE innerPrivs.resource_id = datasources.datasource_id \n" +
         "                           AND innerPrivs.resource_cid = datasources.cid)\n" +
         "              AND privs.member_id IN (%MEMBER_IDS%)\n" +
         "              AND privs.privilege > 0)";

    /** Name for the system table of the same name. */
    public static final String ALL_DOMAINS = "ALL_DOMAINS";
    /**
     * A domain is listed when %HAS_READ_ALL_USERS% holds or when some user whose id is in
     * %USER_IDS% belongs to it. This filter works on user ids and domains, not on the resource
     * privileges the catalog queries use.
     */
    public static final String ALL_DOMAINS_SQL = "SELECT cast(domains.domain_id as INTEGER) AS DOMAIN_ID,\n" +
         "       domains.domain_type AS DOMAIN_TYPE,\n" +
         "       domains.domain_name AS DOMAIN_NAME,\n" +
         "       domains.annotation AS ANNOTATION\n" +
         "FROM " + getTablePath() + "/system_domains domains\n" +
         "WHERE %HAS_READ_ALL_USERS% OR\n" +
         "      domain_id IN (SELECT domain_id FROM " + getTablePath() + "/system_users users WHERE users.user_id IN (%USER_IDS%))";

    /** Name for the system table of the same name. */
    public static final String ALL_GROUPS = "ALL_GROUPS";
    /**
     * A group is listed when %HAS_READ_ALL_USERS% holds or when its own group_id is among
     * %MEMBER_IDS%. The LEFT JOIN keeps groups without a matching domain, with DOMAIN_NAME null.
     */
    public static final String ALL_GROUPS_SQL = "SELECT cast(groups.group_id as INTEGER) AS GROUP_ID,\n" +
         "       groups.group_name AS GROUP_NAME,\n" +
         "       cast(groups.domain_id as INTEGER) AS DOMAIN_ID,\n" +
         "       domains.domain_name AS DOMAIN_NAME,\n" +
         "       groups.annotation AS ANNOTATION\n" +
         "FROM   " + getTablePath() + "/system_groups groups\n" +
         "       LEFT JOIN " + getTablePath() + "/system_domains domains ON groups.domain_id=domains.domain_id\n" +
         "WHERE %HAS_READ_ALL_USERS% OR groups.group_id IN (%MEMBER_IDS%)";

    /** Name for the system table of the same name. */
    public static final String ALL_INDEXES = "ALL_INDEXES";
    /**
     * Each row carries one indexed column with its ordinal position and sort order, so an index
     * over three columns produces three rows. The CASE turns index_type codes into the labels
     * written in it: 1 gives 'CLUSTERED' and 5 gives 'PRIMARY_KEY', while 4 or any value outside 0
     * to 7 gives 'UNKNOWN'. Visibility is decided by privileges on the owning table_id, and
     * PARENT_PATH ends at that table.
     */
    public static final String ALL_INDEXES_SQL = "SELECT\n" +
                                          "       cast(indexes.index_id as INTEGER) AS INDEX_ID,\n" +
                                          "       indexes.index_name AS INDEX_NAME,\n" +
                                          "       CASE indexes.index_type\n" +
                                          "          WHEN 4 THEN 'UNKNOWN'\n" +
                                          "          WHEN 1 THEN 'CLUSTERED'\n" +
                                          "          WHEN 2 THEN 'HASHED'\n" +
                                          "          WHEN 3 THEN 'OTHER'\n" +
                                          "          WHEN 0 THEN 'STATISTIC'\n" +
                                          "          WHEN 5 THEN 'PRIMARY_KEY'\n" +
                                          "          WHEN 6 THEN 'FOREIGN_KEY'\n" +
                                          "          WHEN 7 THEN 'SYSTEM'\n" +
                                          "          ELSE 'UNKNOWN'\n" +
                                          "       END AS INDEX_TYPE,\n" +
                                          "       indexes.column_name AS COLUMN_NAME,\n" +
                                          "       indexes.ordinal_position AS ORDINAL_POSITION,\n" +
                                          "       indexes.sort_order AS SORT_ORDER,\n" +
                                          "       cast(indexes.table_id as INTEGER) AS TABLE_ID,\n" +
                                          "       indexes.table_name AS TABLE_NAME,\n" +
                                          "       cast(indexes.schema_id as INTEGER) AS SCHEMA_ID,\n" +
                                          "       indexes.schema_name AS SCHEMA_NAME,\n" +
                                          "       cast(indexes.catalog_id as INTEGER) AS CATALOG_ID,\n" +
                                          "       indexes.catalog_name AS CATALOG_NAME,\n" +
                                          "       cast(indexes.datasource_id as INTEGER) AS DATASOURCE_ID,\n" +
                                          "       indexes.datasource_name AS DATASOURCE_NAME,\n" +
                                          "       indexes.isunique AS IS_UNIQUE,\n" +
                                          "       indexes.iskey AS IS_PRIMARY_KEY,\n" +
                                          "       cast(indexes.owner_id as INTEGER) AS OWNER_ID,\n" +
                                          "       users.user_name AS OWNER,\n" +
                                          "       ( '/services/databases/' || indexes.datasource_name || '/' ||\n" +
                                          "         CASE WHEN (indexes.catalog_name IS NULL) AND (indexes.schema_name IS NULL) THEN (indexes.table_name)\n" +
                                          "           WHEN (indexes.catalog_name IS NULL) THEN (indexes.schema_name || '/' || indexes.table_name)\n" +
                                          "           ELSE (indexes.catalog_name || '/' || indexes.schema_name || '/' || indexes.table_name) END\n" +
                                          "        ) AS PARENT_PATH\n" +
                                          "FROM   " + getTablePath() + "/system_indexes indexes\n" +
                                          "       LEFT JOIN " + getTablePath() + "/system_users users ON indexes.owner_id=users.user_id\n" +
                                          "       WHERE %HAS_READ_OR_MOD_ALL_RESOURCES% OR EXISTS (\n" +
                                          "            SELECT 1 FROM " + getTablePath() + "/security_privileges privs\n" +
                                          "            WHERE privs.resource_id =indexes.table_id\n" +
                                          "              AND privs.cid = (\n" +
                                          "                   SELECT MAX(innerPrivs.cid) FROM " + getTablePath() + "/security_privileges innerPrivs\n" +
                                          "                       WHERE innerPrivs.resource_id = indexes.table_id \n" +
                                          "                           AND innerPrivs.resource_cid = indexes.cid)\n" +
                                          "              AND privs.member_id IN (%MEMBER_IDS%)\n" +
                                          "              AND privs.privilege > 0)\n" +
                                          "ORDER BY indexes.datasource_name,indexes.catalog_name,indexes.schema_name,\n" +
                                          "         indexes.table_name,indexes.index_name";

    /** Name for the system table of the same name. */
    public static final String ALL_FOREIGN_KEYS = "ALL_FOREIGN_KEYS";
    /**
     * One row per foreign-key column pair, naming both the referencing (fk_) and referenced (pk_)
     * side. Rows whose pk_table_id equals 0 are excluded; the concatenated 0 becomes the text "NOT
     * (fkeys.pk_table_id = 0)". Visibility follows privileges on the referencing table only.
     * PARENT_PATH is built from the referencing side, and rows are ordered by that side's names,
     * then the key name, then ordinal_position.
     */
    public static final String ALL_FOREIGN_KEYS_SQL =
                                          "SELECT\n" +
                                          "       cast(fkeys.fk_id as INTEGER) AS FK_ID,\n" +
                                          "       fkeys.fk_name AS FK_NAME,\n" +
                                          "       fkeys.ordinal_position AS ORDINAL_POSITION,\n" +
                                          "       fkeys.fk_column_name AS FK_COLUMN_NAME,\n" +
                                          "       cast(fkeys.fk_table_id as INTEGER) AS FK_TABLE_ID,\n" +
                                          "       fkeys.fk_table_name AS FK_TABLE_NAME,\n" +
                                          "       cast(fkeys.fk_schema_id as INTEGER) AS FK_SCHEMA_ID,\n" +
                                          "       fkeys.fk_schema_name AS FK_SCHEMA_NAME,\n" +
                                          "       cast(fkeys.fk_catalog_id as INTEGER) AS FK_CATALOG_ID,\n" +
                                          "       fkeys.fk_catalog_name AS FK_CATALOG_NAME,\n" +
                                          "       cast(fkeys.fk_datasource_id as INTEGER) AS FK_DATASOURCE_ID,\n" +
                                          "       fkeys.fk_datasource_name AS FK_DATASOURCE_NAME,\n" +
                                          "       fkeys.pk_name AS PK_NAME,\n" +
                                          "       fkeys.pk_column_name AS PK_COLUMN_NAME,\n" +
                                          "       cast(fkeys.pk_table_id as INTEGER) AS PK_TABLE_ID,\n" +
                                          "       fkeys.pk_table_name AS PK_TABLE_NAME,\n" +
                                          "       cast(fkeys.pk_schema_id as INTEGER) AS PK_SCHEMA_ID,\n" +
                                          "       fkeys.pk_schema_name AS PK_SCHEMA_NAME,\n" +
                                          "       cast(fkeys.pk_catalog_id as INTEGER) AS PK_CATALOG_ID,\n" +
                                          "       fkeys.pk_catalog_name AS PK_CATALOG_NAME,\n" +
                                          "       cast(fkeys.pk_datasource_id as INTEGER) AS PK_DATASOURCE_ID,\n" +
                                          "       fkeys.pk_datasource_name AS PK_DATASOURCE_NAME,\n" +
                                          "       cast(fkeys.owner_id as INTEGER) AS OWNER_ID,\n" +
                                          "       users.user_name AS OWNER,\n" +
                                          "       ( '/services/databases/' || fkeys.fk_datasource_name || '/' ||\n" +
                                          "         CASE WHEN (fkeys.fk_catalog_name IS NULL) AND (fkeys.fk_schema_name IS NULL) THEN (fkeys.fk_table_name)\n" +
                                          "           WHEN (fkeys.fk_catalog_name IS NULL) THEN (fkeys.fk_schema_name || '/' || fkeys.fk_table_name)\n" +
                                          "           ELSE (fkeys.fk_catalog_name || '/' || fkeys.fk_schema_name || '/' || fkeys.fk_table_name) END\n" +
                                          "        ) AS PARENT_PATH\n" +
                                          "FROM   " + getTablePath() + "/system_foreign_keys fkeys\n" +
                                          "       LEFT JOIN " + getTablePath() + "/system_users users ON fkeys.owner_id=users.user_id\n" +
                                          "       WHERE " +
                                          "            NOT (fkeys.pk_table_id = " + 0 + ") " +
                                          "        AND (%HAS_READ_OR_MOD_ALL_RESOURCES% OR EXISTS (\n" +
                                          "            SELECT 1 FROM " + getTablePath() + "/security_privileges privs\n" +
                                          "            WHERE privs.resource_id =fkeys.fk_table_id\n" +
                                          "              AND privs.cid = (\n" +
                                          "                   SELECT MAX(innerPrivs.cid) FROM " + getTablePath() + "/security_privileges innerPrivs\n" +
                                          "                       WHERE innerPrivs.resource_id = fkeys.fk_table_id \n" +
                                          "                           AND innerPrivs.resource_cid = fkeys.cid)\n" +
                                          "              AND privs.member_id IN (%MEMBER_IDS%)\n" +
                                          "              AND privs.privilege > 0))\n" +
                                          "ORDER BY fkeys.fk_datasource_name,fkeys.fk_catalog_name,fkeys.fk_schema_name,\n" +
                                          "         fkeys.fk_table_name,fkeys.fk_name,fkeys.ordinal_position";

    /** Name for the system table of the same name. */
    public static final String ALL_PARAMETERS = "ALL_PARAMETERS";
    /**
     * Lists procedure parameters, each checked against privileges on its procedure_id rather than
     * on the parameter. PARENT_PATH ends at the procedure: catalog "c", schema "s", procedure "p"
     * in "ds1" gives '/services/databases/ds1/c/s/p'. The ordering puts parameters of one
     * procedure together in ordinal_position order.
     */
    public static final String ALL_PARAMETERS_SQL =
                                          "SELECT\n" +
                                          "       cast(params.parameter_id as INTEGER) AS PARAMETER_ID,\n" +
                                          "       params.parameter_name AS PARAMETER_NAME,\n" +
                                          "       params.data_type AS DATA_TYPE,\n" +
                                          "       params.direction AS DIRECTION,\n" +
                                          "       params.ordinal_position AS ORDINAL_POSITION,\n" +
                                          "       params.jdbc_data_type AS JDBC_DATA_TYPE,\n" +
                                          "       params.parameter_length AS PARAMETER_LENGTH,\n" +
                                          "       params.parameter_precision AS PARAMETER_PRECISION,\n" +
                                          "       params.parameter_scale AS PARAMETER_SCALE,\n" +
                                          "       params.parameter_radix AS PARAMETER_RADIX,\n" +
                                          "       params.nullable AS NULLABLE,\n" +
                                          "       params.is_nullable AS IS_NULLABLE,\n" +
                                          "       cast(params.procedure_id as INTEGER) AS PROCEDURE_ID,\n" +
                                          "       params.procedure_name AS PROCEDURE_NAME,\n" +
                                          "       cast(params.schema_id as INTEGER) AS SCHEMA_ID,\n" +
                                          "       params.schema_name AS SCHEMA_NAME,\n" +
                                          "       cast(params.catalog_id as INTEGER) AS CATALOG_ID,\n" +
                                          "       params.catalog_name AS CATALOG_NAME,\n" +
                                          "       cast(params.datasource_id as INTEGER) AS DATASOURCE_ID,\n" +
                                          "       params.datasource_name AS DATASOURCE_NAME,\n" +
                                          "       params.annotation AS ANNOTATION,\n" +
                                          "       cast(params.owner_id as INTEGER) AS OWNER_ID,\n" +
                                          "       users.user_name AS OWNER,\n" +
                                          "       ( '/services/databases/' || params.datasource_name || '/' ||\n" +
                                          "         CASE WHEN (params.catalog_name IS NULL) AND (params.schema_name IS NULL) THEN (params.procedure_name)\n" +
                                          "           WHEN (params.catalog_name IS NULL) THEN (params.schema_name || '/' || params.procedure_name)\n" +
                                          "           ELSE (params.catalog_name || '/' || params.schema_name || '/' || params.procedure_name) END\n" +
                                          "        ) AS PARENT_PATH\n" +
                                          "FROM   " + getTablePath() + "/system_parameters params\n" +
                                          "       LEFT JOIN " + getTablePath() + "/system_users users ON params.owner_id=users.user_id\n" +
                                          "       WHERE %HAS_READ_OR_MOD_ALL_RESOURCES% OR EXISTS (\n" +
                                          "            SELECT 1 FROM " + getTablePath() + "/security_privileges privs\n" +
                                          "            WHERE privs.resource_id = params.procedure_id\n" +
                                          "              AND privs.cid = (\n" +
                                          "                   SELECT MAX(innerPrivs.cid) FROM " + getTablePath() + "/security_privileges innerPrivs\n" +
                                          "                       WHERE innerPrivs.resource_id = params.procedure_id \n" +
                                          "                           AND innerPrivs.resource_cid = params.cid)\n" +
                                          "              AND privs.member_id IN (%MEMBER_IDS%)\n" +
                                          "              AND privs.privilege > 0)\n" +
                                          "ORDER BY params.datasource_name,params.catalog_name,params.schema_name,\n" +
                                          "         params.procedure_name, params.ordinal_position";

    /** Name for the system table of the same name. */
    public static final String ALL_PROCEDURES = "ALL_PROCEDURES";
    /**
     * PARENT_PATH here ends at the container of the procedure, not the procedure itself. Catalog
     * null and schema "s" in "ds1" gives '/services/databases/ds1/s'; with both null it is
     * '/services/databases/ds1'. Visibility uses privileges on procedure_id.
     */
    public static final String ALL_PROCEDURES_SQL =
                                          "SELECT\n" +
                                          "       cast(procs.procedure_id as INTEGER) AS PROCEDURE_ID,\n" +
                                          "       procs.procedure_name AS PROCEDURE_NAME,\n" +
                                          "       procs.procedure_type AS PROCEDURE_TYPE,\n" +
                                          "       cast(procs.schema_id as INTEGER) AS SCHEMA_ID,\n" +
                                          "       procs.schema_name AS SCHEMA_NAME,\n" +
                                          "       cast(procs.catalog_id as INTEGER) AS CATALOG_ID,\n" +
                                          "       procs.catalog_name AS CATALOG_NAME,\n" +
                                          "       cast(procs.datasource_id as INTEGER) AS DATASOURCE_ID,\n" +
                                          "       procs.datasource_name AS DATASOURCE_NAME,\n" +
                                          "       procs.annotation AS ANNOTATION,\n" +
                                          "       cast(procs.owner_id as INTEGER) AS OWNER_ID,\n" +
                                          "       users.user_name AS OWNER,\n" +
                                          "       ( '/services/databases/' ||\n" +
                                          "         CASE WHEN (procs.catalog_name IS NULL) AND (procs.schema_name IS NULL) THEN (procs.datasource_name)\n" +
                                          "           WHEN (procs.catalog_name IS NULL) THEN (procs.datasource_name || '/' || procs.schema_name)\n" +
                                          "           ELSE (procs.datasource_name || '/' || procs.catalog_name || '/' || procs.schema_name) END\n" +
                                          "        ) AS PARENT_PATH\n" +
                                          "FROM   " + getTablePath() + "/system_procedures procs\n" +
                                          "       LEFT JOIN " + getTablePath() + "/system_users users ON procs.owner_id=users.user_id\n" +
                                          "       WHERE %HAS_READ_OR_MOD_ALL_RESOURCES% OR EXISTS (\n" +
                                          "            SELECT 1 FROM " + getTablePath() + "/security_privileges privs\n" +
                                          "            WHERE privs.resource_id =procs.procedure_id\n" +
                                          "              AND privs.cid = (\n" +
                                          "                   SELECT MAX(innerPrivs.cid) FROM " + getTablePath() + "/security_privileges innerPrivs\n" +
                                          "                       WHERE innerPrivs.resource_id = procs.procedure_id \n" +
                                          "                           AND innerPrivs.resource_cid = procs.cid)\n" +
                                          "              AND privs.member_id IN (%MEMBER_IDS%)\n" +
                                          "              AND privs.privilege > 0)\n" +
                                          "ORDER BY procs.datasource_name,procs.catalog_name,procs.schema_name,\n" +
                                          "         procs.procedure_name";

    /** Name for the system table of the same name. */
    public static final String ALL_RELATIONSHIPS = "ALL_RELATIONSHIPS";
    /**
     * A relationship is visible with %HAS_READ_OR_MOD_ALL_RESOURCES% or, otherwise, only when the
     * member list holds a qualifying privilege on both the from_table_id and the to_table_id,
     * since the two EXISTS tests are joined by AND. Visible access to one side alone does not
     * reveal the row. The owner comes from the relationship's user_id column, and the
     * relationship's cid is exposed as CID.
     */
    public static final String ALL_RELATIONSHIPS_SQL =
        "SELECT\n" +
        "       cast(relationships.relationship_id as INTEGER) AS RELATIONSHIP_ID,\n" +
        "       relationships.relationship_type AS RELATIONSHIP_TYPE,\n" +
        "       relationships.cardinality AS RELATIONSHIP_CARDINALITY,\n" +
        "       relationships.status AS RELATIONSHIP_STATUS,\n" +
        "       cast(relationships.from_table_id as INTEGER) AS FROM_TABLE_ID,\n" +
        "       relationships.from_table_name AS FROM_TABLE_NAME,\n" +
        "       cast(relationships.from_schema_id as INTEGER) AS FROM_SCHEMA_ID,\n" +
        "       relationships.from_schema_name AS FROM_SCHEMA_NAME,\n" +
        "       cast(relationships.from_catalog_id as INTEGER) AS FROM_CATALOG_ID,\n" +
        "       relationships.from_catalog_name AS FROM_CATALOG_NAME,\n" +
        "       cast(relationships.from_datasource_id as INTEGER) AS FROM_DATASOURCE_ID,\n" +
        "       relationships.from_datasource_name AS FROM_DATASOURCE_NAME,\n" +
        "       cast(relationships.to_table_id as INTEGER) AS TO_TABLE_ID,\n" +
        "       relationships.to_table_name AS TO_TABLE_NAME,\n" +
        "       cast(relationships.to_schema_id as INTEGER) AS TO_SCHEMA_ID,\n" +
        "       relationships.to_schema_name AS TO_SCHEMA_NAME,\n" +
        "       cast(relationships.to_catalog_id as INTEGER) AS TO_CATALOG_ID,\n" +
        "       relationships.to_catalog_name AS TO_CATALOG_NAME,\n" +
        "       cast(relationships.to_datasource_id as INTEGER) AS TO_DATASOURCE_ID,\n" +
        "       relationships.to_datasource_name AS TO_DATASOURCE_NAME,\n" +
        "       relationships.num_matches AS NUM_MATCHES,\n" +
        "       relationships.key_factor AS KEY_FACTOR,\n" +
        "       relationships.name_factor AS NAME_FACTOR,\n" +
        "       relationships.match_percentage_factor AS MATCH_PERCENTAGE_FACTOR,\n" +
        "       relationships.locality_factor AS LOCALITY_FACTOR,\n" +
        "       relationships.key_factor_weight AS KEY_FACTOR_WEIGHT,\n" +
        "       relationships.name_factor_weight AS NAME_FACTOR_WEIGHT,\n" +
        "       relationships.num_matches_weight AS NUM_MATCHES_WEIGHT,\n" +
        "       relationships.match_percentage_weight AS MATCH_PERCENTAGE_WEIGHT,\n" +
        "       relationships.locality_weight AS LOCALITY_WEIGHT,\n" +
        "       relationships.score AS SCORE,\n" +
        "       cast(relationships.scan_id as INTEGER) AS SCAN_ID,\n" +
        "       cast(relationships.user_id as INTEGER) AS OWNER_ID,\n" +
        "       users.user_name AS OWNER, \n" +
        "       cast(relationships.cid as INTEGER) AS CID\n" +
        "FROM   " + getTablePath() + "/system_relationships relationships\n" +
        "    LEFT JOIN " + getTablePath() + "/system_users users ON relationships.user_id=users.user_id\n" +
        "       WHERE %HAS_READ_OR_MOD_ALL_RESOURCES%\n" +
        "       OR (\n" +
        "           EXISTS\n" +
        "           (SELECT 1 FROM " + getTablePath() + "/security_privileges privs\n" +
        "            WHERE privs.resource_id = relationships.from_table_id\n" +
        "              AND privs.cid = (\n" +
        "                   SELECT MAX(innerPrivs.cid) FROM " + getTablePath() + "/security_privileges innerPrivs\n" +
        "                       WHERE innerPrivs.resource_id = relationships.from_table_id \n" +
        "                           AND innerPrivs.resource_cid = relationships.cid)\n" +
        "              AND privs.member_id IN (%MEMBER_IDS%)\n" +
        "              AND privs.privilege > 0)\n" +
        "           AND\n" +
        "           EXISTS\n" +
        "           (SELECT 1 FROM " + getTablePath() + "/security_privileges privs2\n" +
        "            WHERE privs2.resource_id = relationships.to_table_id\n" +
        "              AND privs2.cid = (\n" +
        "                   SELECT MAX(innerPrivs.cid) FROM " + getTablePath() + "/security_privileges innerPrivs\n" +
        "                       WHERE innerPrivs.resource_id = relationships.to_table_id \n" +
        "                           AND innerPrivs.resource_cid = relationships.cid)\n" +
        "              AND privs2.member_id IN (%MEMBER_IDS%)\n" +
        "              AND privs2.privilege > 0)\n" +
        "           ) \n" +
        "ORDER BY relationships.from_datasource_name, relationships.from_catalog_name, relationships.from_schema_name, relationships.from_table_name";

    /** Name for the system table of the same name. */
    public static final String ALL_RELATIONSHIP_COLUMNS = "ALL_RELATIONSHIP_COLUMNS";
    /**
     * Lists the column pairs of each relationship, taking table and schema details from the joined
     * relationship row. Because that join is a LEFT JOIN, a column row with no matching
     * relationship has null relationship fields. Its privilege tests then compare against NULL and
     * fail under SQL three-valued logic, so such rows appear only through
     * %HAS_READ_OR_MOD_ALL_RESOURCES%. Ordering puts each relationship's columns together in
     * ordinal_position order.
     */
    public static final String ALL_RELATIONSHIP_COLUMNS_SQL =
        "SELECT \n" +
        "    cast(cols.relationship_id as INTEGER) AS RELATIONSHIP_ID,\n" +
        "    cols.ordinal_position AS ORDINAL_POSITION,\n" +
        "    cast(cols.from_column_id as INTEGER) AS FROM_COLUMN_ID,\n" +
        "    cols.from_column_name AS FROM_COLUMN_NAME,\n" +
        "    cols.from_column_type AS FROM_COLUMN_DATA_TYPE,\n" +
        "    cast(relationships.from_table_id as INTEGER) AS FROM_TABLE_ID,\n" +
        "    relationships.from_table_name AS FROM_TABLE_NAME,\n" +
        "    cast(relationships.from_schema_id as INTEGER) AS FROM_SCHEMA_ID,\n" +
        "    relationships.from_schema_name AS FROM_SCHEMA_NAME,\n" +
        "    cast(relationships.from_catalog_id as INTEGER) AS FROM_CATALOG_ID,\n" +
        "    relationships.from_catalog_name AS FROM_CATALOG_NAME,\n" +
        "    cast(relationships.from_datasource_id as INTEGER) AS FROM_DATASOURCE_ID,\n" +
        "    relationships.from_datasource_name AS FROM_DATASOURCE_NAME,\n" +
        "    cast(cols.to_column_id as INTEGER) AS TO_COLUMN_ID,\n" +
        "    cols.to_column_name AS TO_COLUMN_NAME,\n" +
        "    cols.to_column_type AS TO_COLUMN_DATA_TYPE,\n" +
        "    cast(relationships.to_table_id as INTEGER) AS TO_TABLE_ID,\n" +
        "    relationships.to_table_name AS TO_TABLE_NAME,\n" +
        "    cast(relationships.to_schema_id as INTEGER) AS TO_SCHEMA_ID,\n" +
        "    relationships.to_schema_name AS TO_SCHEMA_NAME,\n" +
        "    cast(relationships.to_catalog_id as INTEGER) AS TO_CATALOG_ID,\n" +
        "    relationships.to_catalog_name AS TO_CATALOG_NAME,\n" +
        "    cast(relationships.to_datasource_id as INTEGER) AS TO_DATASOURCE_ID,\n" +
        "    relationships.to_datasource_name AS TO_DATASOURCE_NAME,\n" +
        "    cast(relationships.user_id as INTEGER) AS OWNER_ID,\n" +
        "    users.user_name AS OWNER,\n" +
        "    cols.from_data_object_name AS FROM_DATA_OBJECT_NAME,\n" +
        "    cols.to_data_object_name AS TO_DATA_OBJECT_NAME \n" +
        "FROM " + getTablePath() + "/system_relationship_columns cols\n" +
        "    LEFT JOIN " + getTablePath() + "/system_relationships relationships ON cols.relationship_id = relationships.relationship_id\n" +
        "    LEFT JOIN " + getTablePath() + "/system_users users ON relationships.user_id=users.user_id\n" +
        "       WHERE %HAS_READ_OR_MOD_ALL_RESOURCES%\n" +
        "       OR (\n" +
        "           EXISTS\n" +
        "           (SELECT 1 FROM " + getTablePath() + "/security_privileges privs\n" +
        "            WHERE privs.resource_id = relationships.from_table_id\n" +
        "              AND privs.cid = (\n" +
        "                   SELECT MAX(innerPrivs.cid) FROM " + getTablePath() + "/security_privileges innerPrivs\n" +
        "                       WHERE innerPrivs.resource_id = relationships.from_table_id \n" +
        "                           AND innerPrivs.resource_cid = relationships.cid)\n" +
        "              AND privs.member_id IN (%MEMBER_IDS%)\n" +
        "              AND privs.privilege > 0)\n" +
        "           AND\n" +
        "           EXISTS\n" +
        "           (SELECT 1 FROM " + getTablePath() + "/security_privileges privs2\n" +
        "            WHERE privs2.resource_id = relationships.to_table_id\n" +
        "              AND privs2.cid = (\n" +
        "                   SELECT MAX(innerPrivs.cid) FROM " + getTablePath() + "/security_privileges innerPrivs\n" +
        "                       WHERE innerPrivs.resource_id = relationships.to_table_id \n" +
        "                           AND innerPrivs.resource_cid = relationships.cid)\n" +
        "              AND privs2.member_id IN (%MEMBER_IDS%)\n" +
        "              AND privs2.privilege > 0)\n" +
        "           ) \n" +
        "ORDER BY relationships.from_datasource_name, relationships.from_catalog_name, relationships.from_schema_name, relationships.from_table_name, cols.ordinal_position";

    /** Name for the system table of the same name. */
    public static final String ALL_RESOURCES = "ALL_RESOURCES";
    /**
     * Selects every column of the same-named table under PATH_SYSTEM_DATASOURCE. No privilege
     * tokens appear in this text.
     */
    public static final String ALL_RESOURCES_SQL = "SELECT *FROM   " + NamespaceConstants.PATH_SYSTEM_DATASOURCE + "/ALL_RESOURCES";

    /** Name for the system table of the same name. */
    public static final String ALL_SCHEMAS = "ALL_SCHEMAS";
    /**
     * PARENT_PATH names the schema's container: catalog null gives '/services/databases/ds1', and
     * catalog "c" gives '/services/databases/ds1/c'. Visibility uses privileges on schema_id.
     */
    public static final String ALL_SCHEMAS_SQL = "SELECT\n" +
         "       cast(schemas.schema_id as INTEGER) AS SCHEMA_ID,\n" +
         "       schemas.schema_name AS SCHEMA_NAME,\n" +
         "       cast(schemas.catalog_id as INTEGER) AS CATALOG_ID,\n" +
         "       schemas.catalog_name AS CATALOG_NAME,\n" +
         "       cast(schemas.datasource_id as INTEGER) AS DATASOURCE_ID,\n" +
         "       schemas.datasource_name AS DATASOURCE_NAME,\n" +
         "       schemas.annotation AS ANNOTATION,\n" +
         "       cast(schemas.owner_id as INTEGER) AS OWNER_ID,\n" +
         "       users.user_name AS OWNER,\n" +
         "       ( '/services/databases/' ||\n" +
         "         CASE WHEN (schemas.catalog_name IS NULL) THEN (schemas.datasource_name)\n" +
         "           ELSE (schemas.datasource_name || '/' || schemas.catalog_name) END\n" +
         "        ) AS PARENT_PATH\n" +
         "FROM   " + getTablePath() + "/system_schemas schemas\n" +
         "       LEFT JOIN " + getTablePath() + "/system_users users ON schemas.owner_id=users.user_id\n" +
         "       WHERE %HAS_READ_OR_MOD_ALL_RESOURCES% OR EXISTS (\n" +
         "            SELECT 1 FROM " + getTablePath() + "/security_privileges privs\n" +
         "            WHERE privs.resource_id = schemas.schema_id\n" +
         "              AND privs.cid = (\n" +
         "                   SELECT MAX(innerPrivs.cid) FROM " + getTablePath() + "/security_privileges innerPrivs\n" +
         "                       WHERE innerPrivs.resource_id = schemas.schema_id \n" +
         "                           AND innerPrivs.resource_cid = schemas.cid)\n" +
         "              AND privs.member_id IN (%MEMBER_IDS%)\n" +
         "              AND privs.privilege > 0)\n" +
         "ORDER BY schemas.datasource_name,schemas.catalog_name,schemas.schema_name";

    /** Name for the system table of the same name. */
    public static final String ALL_TABLES = "ALL_TABLES";
    /**
     * Tables are checked against privileges on their own table_id. PARENT_PATH ends at the schema
     * or catalog that holds them, by the same three-way CASE as ALL_PROCEDURES_SQL.
     */
    public static final String ALL_TABLES_SQL = "SELECT\n" +
         "       cast(tables.table_id as INTEGER) AS TABLE_ID,\n" +
         "       tables.table_name AS TABLE_NAME,\n" +
         "       tables.table_type AS TABLE_TYPE,\n" +
         "       cast(tables.schema_id as INTEGER) AS SCHEMA_ID,\n" +
         "       tables.schema_name AS SCHEMA_NAME,\n" +
         "       cast(tables.catalog_id as INTEGER) AS CATALOG_ID,\n" +
         "       tables.catalog_name AS CATALOG_NAME,\n" +
         "       cast(tables.datasource_id as INTEGER) AS DATASOURCE_ID,\n" +
         "       tables.datasource_name AS DATASOURCE_NAME,\n" +
         "       tables.annotation AS ANNOTATION,\n" +
         "       cast(tables.owner_id as INTEGER) AS OWNER_ID,\n" +
         "       users.user_name AS OWNER,\n" +
         "       ( '/services/databases/' ||\n" +
         "         CASE WHEN (tables.catalog_name IS NULL) AND (tables.schema_name IS NULL) THEN (tables.datasource_name)\n" +
         "           WHEN (tables.catalog_name IS NULL) THEN (tables.datasource_name || '/' || tables.schema_name)\n" +
         "           ELSE (tables.datasource_name || '/' || tables.catalog_name || '/' || tables.schema_name) END\n" +
         "        ) AS PARENT_PATH\n" +
         "FROM   " + getTablePath() + "/system_tables tables\n" +
         "       LEFT JOIN " + getTablePath() + "/system_users users ON tables.owner_id=users.user_id\n" +
         "       WHERE %HAS_READ_OR_MOD_ALL_RESOURCES% OR EXISTS (\n" +
         "            SELECT 1 FROM " + getTablePath() + "/security_privileges privs\n" +
         "            WHERE privs.resource_id = tables.table_id\n" +
         "              AND privs.cid = (\n" +
         "                   SELECT MAX(innerPrivs.cid) FROM " + getTablePath() + "/security_privileges innerPrivs\n" +
         "                       WHERE innerPrivs.resource_id = tables.table_id \n" +
         "                           AND innerPrivs.resource_cid = tables.cid)\n" +
         "              AND privs.member_id IN (%MEMBER_IDS%)\n" +
         "              AND privs.privilege > 0)\n" +
         "ORDER BY tables.datasource_name,tables.catalog_name,tables.schema_name,\n" +
         "        tables.table_name";

    /** Name for the system table of the same name. */
    public static final String ALL_USERS = "ALL_USERS";
    /**
     * A user is listed when %HAS_READ_ALL_USERS% holds or its id is in %USER_IDS%. The user name
     * is exposed as USERNAME, while the other queries call the joined name OWNER.
     */
    public static final String ALL_USERS_SQL =
        "SELECT cast(users.user_id as INTEGER) AS USER_ID,\n" +
        "       users.user_name AS USERNAME,\n" +
        "       cast(users.domain_id as INTEGER) AS DOMAIN_ID,\n" +
        "       domains.domain_name AS DOMAIN_NAME,\n" +
        "       users.annotation AS ANNOTATION\n" +
        "FROM   " + getTablePath() + "/system_users users\n" +
        "       LEFT JOIN " + getTablePath() + "/system_domains domains ON users.domain_id=domains.domain_id\n" +
        "WHERE %HAS_READ_ALL_USERS% OR users.user_id IN (%USER_IDS%)";

    /** Name for the system table of the same name. */
    public static final String ALL_WSDL_OPERATIONS = "ALL_WSDL_OPERATIONS";
    /**
     * Lists WSDL operations, filtered by privileges on operation_id with the latest-cid rule.
     * PARENT_PATH is copied from the stored parent_path, and there is no ORDER BY.
     */
    public static final String ALL_WSDL_OPERATIONS_SQL =
                                          "SELECT\n" +
                                          "       cast(operations.operation_id as INTEGER) AS OPERATION_ID,\n" +
                                          "       operations.operation_name AS OPERATION_NAME,\n" +
                                          "       cast(operations.datasource_id as INTEGER) AS DATASOURCE_ID,\n" +
                                          "       operations.datasource_name AS DATASOURCE_NAME,\n" +
                                          "       operations.annotation AS ANNOTATION,\n" +
                                          "       cast(operations.owner_id as INTEGER) AS OWNER_ID,\n" +
                                          "       users.user_name AS OWNER,\n" +
                                          "       operations.parent_path AS PARENT_PATH\n" +
                                          "FROM   " + getTablePath() + "/system_wsdl_operations operations\n" +
                                          "       LEFT JOIN " + getTablePath() + "/system_users users ON operations.owner_id=users.user_id\n" +
                                          "       WHERE %HAS_READ_OR_MOD_ALL_RESOURCES% OR EXISTS (\n" +
                                          "            SELECT 1 FROM " + getTablePath() + "/security_privileges privs\n" +
                                          "            WHERE privs.resource_id = operations.operation_id\n" +
                                          "              AND privs.cid = (\n" +
                                          "                   SELECT MAX(innerPrivs.cid) FROM " + getTablePath() + "/security_privileges innerPrivs\n" +
                                          "                       WHERE innerPrivs.resource_id = operations.operation_id \n" +
                                          "                           AND innerPrivs.resource_cid = operations.cid)\n" +
                                          "              AND privs.member_id IN (%MEMBER_IDS%)\n" +
                                          "              AND privs.privilege > 0)";

    /**
     * Both paths are built once at class initialization and used only by createColumnLineageLinks
     * to find the link targets.
     */
    private static final Path GET_COLUMN_DEPENDENCIES_PATH = new Path("/lib/resource/GetColumnDependencies");
    private static final Path GET_COLUMN_REFERENCIES_PATH = new Path("/lib/resource/GetColumnReferences");

    /**
     * Creates a "lineage" container under the system data service and grants the members in ids an
     * explicit privilege of level 1 on it. It then adds one link for each of the two library
     * resources, naming each link after its target, recording a dependency on it, copying its
     * annotation, and granting the same privilege on the link. It works through the repository
     * connection of the given TransactionContext. It is not called from loadSystemTables.
     */
    static void createColumnLineageLinks(final TransactionContext tcontext) {
        // The resource found at PATH_SYSTEM_DATASERVICE with type code 8 is cast to Container, so
        // that lookup must yield a container.
        Container parent = (Container) tcontext.getRepositoryConnection().getResource(NamespaceConstants.PATH_SYSTEM_DATASERVICE, (short) 8);
        // parent is reassigned to the new "lineage" child, so every link and grant below applies
        // to the lineage container, not to the data service.
        parent = (Container) parent.createMetadata("lineage", (short) 1, (short) -102);

        // members that get explicit read privilege on the lineage resources
        final int ids[] = new int[] {2, 3, -1976};
        // One AuthorizationManager instance is reused for all three grants.
        final AuthorizationManager authManager = AuthorizationManager.Provider.getInstance();
        // The container itself receives the grant. Each link receives its own grant below rather
        // than relying on this one.
        authManager.setExplicitPrivilege(tcontext.getRepositoryConnection(), parent.getId(), ids, 1);

        // link and target are reused for both link blocks, which differ only in the library path
        // they look up.
        Link link;
        // The target is looked up with type code 3 and dereferenced at once, so the library
        // resource must exist at this path.
        Resource target = parent.getConnection().getResource(GET_COLUMN_DEPENDENCIES_PATH, (short) 3 );
        // Type code 9 creates a Link, as the cast requires. Its name is the target's own name, so
        // each link appears under lineage as that resource's name.
        link = (Link) parent.createMetadata(target.getName(), (short) 9, (short) 0);
        link.setTarget(target);
        // The dependency ties the link to its target in the repository, alongside the direct
        // target reference set just above.
        link.addDependency(Dependency.create(target));
        // The link shows the target's description rather than an entry from ANNOTATION_UTIL.
        link.setAnnotation(target.getAnnotation());
        // Same members and level as the container grant, applied to this link's id.
        authManager.setExplicitPrivilege(tcontext.getRepositoryConnection(), link.getId(), ids, 1);

        // Second link, built in the same steps for the GetColumnReferences resource.
        target = parent.getConnection().getResource(GET_COLUMN_REFERENCIES_PATH, (short) 3 );
        link = (Link) parent.createMetadata(target.getName(), (short) 9, (short) 0);
        link.setTarget(target);
        link.addDependency(Dependency.create(target));
        link.setAnnotation(target.getAnnotation());
        authManager.setExplicitPrivilege(tcontext.getRepositoryConnection(), link.getId(), ids, 1);
    }

    /** Name for the system table of the same name. */
    public static final String LOG_DISK = "LOG_DISK";
    /**
     * Reads disk samples from probe_samples where id=2, renaming the six generic sample columns to
     * size and used pairs for three disk areas. Each value is cast to BIGINT, and creation_time is
     * cast to TIMESTAMP as EVENT_TIME. Rows appear only when %HAS_ACCESS_TOOLS% holds, since it is
     * ANDed into the filter.
     */
    public static final String LOG_DISK_SQL = "SELECT  CAST(creation_time AS TIMESTAMP) EVENT_TIME,\n" +
         "        CAST(sample1 AS BIGINT) CONF_DISK_SIZE,\n" +
         "        CAST(sample2 AS BIGINT) CONF_DISK_USED,\n" +
         "        CAST(sample3 AS BIGINT) TMP_DISK_SIZE,\n" +
         "        CAST(sample4 AS BIGINT) TMP_DISK_USED,\n" +
         "        CAST(sample5 AS BIGINT) LOG_DISK_SIZE,\n" +
         "        CAST(sample6 AS BIGINT) LOG_DISK_USED\n" +
         "FROM " + getTablePath() + "/probe_samples\n" +
         "WHERE id=2 AND %HAS_ACCESS_TOOLS%";

    /** Name for the system table of the same name. */
    public static final String SYS_TASKS = "SYS_TASKS";
    /**
     * Selects every column of the same-named SYS_TASKS table under PATH_SYSTEM_DATASOURCE.
     */
    public static final String SYS_TASKS_SQL = "SELECT * FROM   " + NamespaceConstants.PATH_SYSTEM_DATASOURCE + "/SYS_TASKS";

    /** Name for the system table of the same name. */
    public static final String SYS_DATA_OBJECTS = "SYS_DATA_OBJECTS";
    /**
     * The query has no WHERE clause and no privilege token, so every row of system_data_objects is
     * returned. Only data_object_id is cast, to INTEGER.
     */
    public static final String SYS_DATA_OBJECTS_SQL = "SELECT cast(data_objects.data_object_id as INTEGER) AS DATA_OBJECT_ID,\n" +
        "       data_objects.data_object_type AS DATA_OBJECT_TYPE,\n" +
        "       data_objects.data_object_name AS DATA_OBJECT_NAME,\n" +
        "       data_objects.data_object_desc AS DATA_OBJECT_DESC,\n" +
        "       data_objects.data_object_defn_name AS DATA_OBJECT_DEFN_NAME,\n" +
        "       data_objects.data_object_defn_1 AS DATA_OBJECT_DEFN_1,\n" +
        "       data_objects.data_object_defn_2 AS DATA_OBJECT_DEFN_2,\n" +
        "       data_objects.enabled AS ENABLED \n" +
        "FROM   " + getTablePath() + "/system_data_objects data_objects \n";

    /** Name for the system table of the same name. */
    public static final String LOG_EVENTS = "LOG_EVENTS";
    /**
     * Joins event_log to system_users so that OWNER carries the user's name. The outer join keeps
     * events whose userid has no user row. CATEGORY maps typeid with the labels in the CASE: 2
     * gives 'TRANSACTION', and 6, 9 or anything unlisted gives 'OTHER'. "time" is quoted so the
     * column name is not read as the SQL keyword TIME. Rows require both %HAS_ACCESS_TOOLS% and
     * %HAS_READ_ALL_STATUS%.
     */
    public static final String LOG_EVENTS_SQL = "SELECT  samples.id EVENT_ID,\n" +
         "        samples.parentid PARENT_ID,\n" +
         "        cast(samples.snmpid as INTEGER) TYPE_ID,\n" +
         "        samples.status TYPE_NAME,\n" +
         "        CASE WHEN samples.typeid=0 THEN 'SERVER'\n" +
         "             WHEN samples.typeid=1 THEN 'REQUEST'\n" +
         "             WHEN samples.typeid=2 THEN 'TRANSACTION'\n" +
         "             WHEN samples.typeid=3 THEN 'CACHE'\n" +
         "             WHEN samples.typeid=4 THEN 'TRIGGER'\n" +
         "             WHEN samples.typeid=5 THEN 'DATASOURCE'\n" +
         "             WHEN samples.typeid=7 THEN 'SESSION'\n" +
         "             WHEN samples.typeid=8 THEN 'RESOURCE'\n" +
         "             WHEN samples.typeid=10 THEN 'STORAGE'\n" +
         "             ELSE 'OTHER' END CATEGORY,\n" +
         "        CAST(samples.\"time\" AS TIMESTAMP) EVENT_TIME,\n" +
         "        samples.severity SEVERITY,\n" +
         "        cast(samples.userid as INTEGER) OWNER_ID,\n" +
         "        users.user_name OWNER,\n" +
         "        samples.description DESCRIPTION,\n" +
         "        samples.attributes DETAIL\n" +
         "FROM " + getTablePath() + "/event_log samples\n" +
         "     LEFT OUTER JOIN\n" +
         "     " + getTablePath() + "/system_users users\n" +
         "     ON samples.userid = users.user_id\n" +
         "WHERE %HAS_ACCESS_TOOLS% AND %HAS_READ_ALL_STATUS%";

    /** Name for the system table of the same name. */
    public static final String LOG_IO = "LOG_IO";
    /**
     * Same shape as LOG_DISK_SQL but selects probe_samples rows with id=3, exposing four traffic
     * counters for clients and datasources.
     */
    public static final String LOG_IO_SQL = "SELECT  CAST(creation_time AS TIMESTAMP) EVENT_TIME,\n" +
         "        CAST(sample1 AS BIGINT) FROM_CLIENTS,\n" +
         "        CAST(sample2 AS BIGINT) TO_CLIENTS,\n" +
         "        CAST(sample3 AS BIGINT) FROM_DATASOURCES,\n" +
         "        CAST(sample4 AS BIGINT) TO_DATASOURCES\n" +
         "FROM " + getTablePath() + "/probe_samples\n" +
         "WHERE id=3 AND %HAS_ACCESS_TOOLS%";

    /** Name for the system table of the same name. */
    public static final String LOG_MEMORY = "LOG_MEMORY";
    /**
     * Selects probe_samples rows with id=1 as memory figures: MEMORY_BYTES, MEMORY_MAX,
     * MANAGED_BYTES and MANAGED_MAX, each cast to BIGINT.
     */
    public static final String LOG_MEMORY_SQL =
        "SELECT  CAST(creation_time AS TIMESTAMP) EVENT_TIME,\n" +
        "        CAST(sample1 AS BIGINT) MEMORY_BYTES,\n" +
        "        CAST(sample2 AS BIGINT) MEMORY_MAX,\n" +
        "        CAST(sample3 AS BIGINT) MANAGED_BYTES,\n" +
        "        CAST(sample4 AS BIGINT) MANAGED_MAX\n" +
        "FROM " + getTablePath() + "/probe_samples\n" +
        "WHERE id=1 AND %HAS_ACCESS_TOOLS%";

    /** Name for the system table of the same name. */
    public static final String DUAL = "DUAL";
    /**
     * Like the other pass-through tables, this selects all columns of the same-named table under
     * PATH_SYSTEM_DATASOURCE. The derived column list is therefore whatever that table exposes.
     */
    public static final String DUAL_SQL = "SELECT * FROM   " + NamespaceConstants.PATH_SYSTEM_DATASOURCE + "/DUAL";

    /** Name for the system table of the same name. */
    public static final String SYS_CACHES = "SYS_CACHES";
    public static final String SYS_CACHES_SQL = "SELECT * FROM   " + NamespaceConstants.PATH_SYSTEM_DATASOURCE + "/SYS_CACHES";

    /** Name for the system table of the same name. */
    public static final String SYS_CLUSTER = "SYS_CLUSTER";
    public static final String SYS_CLUSTER_SQL = "SELECT * FROM   " + NamespaceConstants.PATH_SYSTEM_DATASOURCE + "/SYS_CLUSTER";

    /** Name for the system table of the same name. */
    public static final String SYS_DATASOURCES = "SYS_DATASOURCES";
    public static final String SYS_DATASOURCES_SQL = "SELECT * FROM   " + NamespaceConstants.PATH_SYSTEM_DATASOURCE + "/SYS_DATASOURCES";

    /** Name for the system table of the same name. */
    public static final String SYS_REQUESTS = "SYS_REQUESTS";
    public static final String SYS_REQUESTS_SQL = "SELECT * FROM   " + NamespaceConstants.PATH_SYSTEM_DATASOURCE + "/SYS_REQUESTS";

    /** Name for the system table of the same name. */
    public static final String SYS_SOA_RESOURCES = "SYS_SOA_RESOURCES";
    /**
     * Same pass-through form as the other SYS_* queries.
     */
    public static final String SYS_SOA_RESOURCES_SQL = "SELECT * FROM " + NamespaceConstants.PATH_SYSTEM_DATASOURCE + "/SYS_SOA_RESOURCES";

    /** Name for the system table of the same name. */
    public static final String SYS_SESSIONS = "SYS_SESSIONS";
    public static final String SYS_SESSIONS_SQL = "SELECT * FROM   " + NamespaceConstants.PATH_SYSTEM_DATASOURCE + "/SYS_SESSIONS";

    /** Name for the system table of the same name. */
    public static final String SYS_STATISTICS = "SYS_STATISTICS";
    public static final String SYS_STATISTICS_SQL = "SELECT * FROM   " + NamespaceConstants.PATH_SYSTEM_DATASOURCE + "/SYS_STATISTICS";

    /** Name for the system table of the same name. */
    public static final String SYS_TRANSACTIONS = "SYS_TRANSACTIONS";
    public static final String SYS_TRANSACTIONS_SQL = "SELECT * FROM   " + NamespaceConstants.PATH_SYSTEM_DATASOURCE + "/SYS_TRANSACTIONS";

    /** Name for the system table of the same name. */
    public static final String SYS_TRIGGERS = "SYS_TRIGGERS";
    public static final String SYS_TRIGGERS_SQL = "SELECT * FROM   " + NamespaceConstants.PATH_SYSTEM_DATASOURCE + "/SYS_TRIGGERS";

    /** Name for the system table of the same name. */
    public static final String TRANSACTION_LOG = "TRANSACTION_LOG";
    /**
     * The CASE turns each numeric type into the text written beside it: 6 gives 'End commit', 11
     * gives 'Server restart', and 22 or any unlisted value gives 'Unknown type'. The identifiers
     * "type", "timestamp" and "TYPE" are quoted so they are read as names rather than SQL
     * keywords. Rows require both %HAS_ACCESS_TOOLS% and %HAS_READ_ALL_STATUS%. loadSystemTables
     * passes null as this table's index source, so it gets no copied indexes.
     */
    public static final String TRANSACTION_LOG_SQL = "SELECT  CASE tlog.\"type\"\n" +
         "          WHEN 1 THEN 'Begin transaction (manual)'\n" +
         "          WHEN 2 THEN 'Begin transaction (auto)'\n" +
         "          WHEN 3 THEN 'Execute SQL'\n" +
         "          WHEN 4 THEN 'Add work unit'\n" +
         "          WHEN 5 THEN 'Begin commit'\n" +
         "          WHEN 6 THEN 'End commit'\n" +
         "          WHEN 7 THEN 'Fail commit'\n" +
         "          WHEN 8 THEN 'Begin rollback'\n" +
         "          WHEN 9 THEN 'End rollback'\n" +
         "          WHEN 10 THEN 'Fail rollback'\n" +
         "          WHEN 11 THEN 'Server restart'\n" +
         "          WHEN 12 THEN 'Begin work unit commit'\n" +
         "          WHEN 13 THEN 'End work unit commit'\n" +
         "          WHEN 14 THEN 'Work unit commit failure'\n" +
         "          WHEN 15 THEN 'Work unit commit in doubt'\n" +
         "          WHEN 16 THEN 'Begin work unit rollback'\n" +
         "          WHEN 17 THEN 'End work unit rollback'\n" +
         "          WHEN 18 THEN 'Work unit rollback failure'\n" +
         "          WHEN 19 THEN 'Being work unit compensate'\n" +
         "          WHEN 20 THEN 'End work unit compensate'\n" +
         "          WHEN 21 THEN 'Work unit compensate failure'\n" +
         "          ELSE 'Unknown type'\n" +
         "       END AS \"TYPE\",\n" +
         "       tlog.serial AS SERIAL,\n" +
         "       tlog.\"timestamp\" AS \"TIMESTAMP\",\n" +
         "       tlog.txnid AS TRANSACTION_ID,\n" +
         "       tlog.workunitid AS WORK_UNIT_ID,\n" +
         "       tlog.data AS MESSAGE\n" +
         "FROM   " + getTablePath() + "/transaction_log tlog WHERE %HAS_ACCESS_TOOLS% AND %HAS_READ_ALL_STATUS%";

    // constant for loading annotations for the tables
    static final AnnotationUtility ANNOTATION_UTIL = new AnnotationUtility( "table.annotations" );
}
