/*
 * Static helpers over repository metadata. They work out which data source a table or procedure
 * draws its data from, and map columns to ids, positions and key indices. They also list projected
 * field names, split relational data source container paths into data source, catalog and schema
 * parts, test container depth, and walk parent or child resources. The methods keep no state of
 * their own beyond the shared logger and comparator. They rely on numeric resource codes: type 8
 * data source, 1 container, 2 table, 3 procedure, and subtype -100 relational data source.
 */
package com.telrator.server.repository.primitives;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.cdms.datasource.metainfo.Capabilities;
import com.telrator.common.CompositeException;
import com.telrator.common.Pair;
import com.telrator.common.StackTraceUtil;
import com.telrator.common.logging.Logger;
import com.telrator.common.primitives.ComparisonPrimitives;
import com.telrator.common.repository.Path;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.server.api.core.CacheApi;
import com.telrator.server.cache.CacheSql;
import com.telrator.server.qe.QESqlRequest;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.Index;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Table;
import com.telrator.server.request.Request;
import com.telrator.server.request.SqlRequest;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionManager;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class MetadataPrimitives {

    private static final Logger logger = Logger.getLogger(MetadataPrimitives.class);

    /**
     * Orders metadata by ascending id, so two entries with equal ids compare as equal and collapse
     * into one in sorted sets.
     */
    public static final Comparator<Metadata> COMPARATOR = new MetadataComparator();

    private static final class MetadataComparator implements Comparator<Metadata> {
        @Override
        public int compare(Metadata m1, Metadata m2) {
            final int m1Id = m1.getId();
            final int m2Id = m2.getId();
            // Comparing the ids instead of subtracting them avoids int overflow when the ids have
            // large values of opposite sign.
            return (m1Id > m2Id) ? 1 : (m1Id == m2Id) ? 0 : -1;
        }
    }

    private MetadataPrimitives() { }

    public static Integer getTypeSubtype(Resource resource) {
        // Packs the type into the high 16 bits and the subtype into the low 16 bits. Masking the
        // subtype keeps a negative subtype from sign-extending over the type bits. For example,
        // type 8 with subtype -100 gives 0x00080000 | 0xFF9C = 0x0008FF9C.
        return (resource.getType() << 16) | (resource.getSubType() & 0xFFFF);
    }

    /**
     * Determines which datasource from which this table gets its data.  If all of the tables dependencies on data
     * sources are from the same  one, that datasource will be returned.  Otherwise, null is returned.
     *
     * @param resource An internal or external (flat/soap) table or procedure.
     * @return The id of the datasource it depends on, or null if it can be one of more datasources.
     */
    public static Integer isSingleDatasource(Resource resource) throws Exception {
        // resource type 8: data source
        final Set<Dependency> dataSourceDependencies = DependencyCollector.collectDependencies(
                                        resource, Collections.singleton(Short.valueOf((short) 8)));
        // Zero data source dependencies and more than two both return null right away; exactly one
        // or two go on to the checks below.
        int dataSourceDependenciesCount = dataSourceDependencies.size();
        if (dataSourceDependenciesCount == 0) {
            // no datasources
            return null;
        }
        if (dataSourceDependenciesCount > 2) {
            return null; // more than 1 datasource
        }
        // Two dependencies can be the real source plus the storage source of a native cache. When
        // caching is configured and enabled, the dependency whose path equals the cache storage
        // path is dropped. If none matches, two remain and null is returned.
        if (dataSourceDependenciesCount == 2) {
            // Might be a native cache table, check for that
            if (CacheApi.isCacheConfigured(resource) && CacheApi.isCacheEnabled(resource)) {
                Path cacheStoragePath = new Path((String) resource.getAttribute("cacheStorageSource"));
                Iterator<Dependency> it = dataSourceDependencies.iterator();
                while (it.hasNext()) {
                    Dependency dependency = it.next();
                    if (cacheStoragePath.equals(dependency.getPath())) {
                        it.remove();
                    }
                }
            }
        }
        // The count is taken again because the cache removal above may have shrunk the set.
        dataSourceDependenciesCount = dataSourceDependencies.size();
        if (dataSourceDependenciesCount != 1) {
            return null; // more than 1 datasource
        }
        final Dependency dataSourceDependency = dataSourceDependencies.iterator().next();
        // The single remaining dependency is resolved through the resource's own connection. If it
        // does not resolve, the method throws instead of returning null, so null always means "not
        // exactly one source".
        final Resource dataSourceResource = resource.getConnection().getResource(
                                                    dataSourceDependency.getPath(), dataSourceDependency.getType());
        if (dataSourceResource == null) {
            throw new Exception("Resource " + dataSourceDependency + " not found.");
        }
        return dataSourceResource.getId();
    }

    /**
     * Plans a data query over the table through the cache SQL layer and reads the set of data
     * source ids the query engine recorded. Only a set with exactly one id yields a result; a null
     * or larger set gives null. The returned request is cast to QESqlRequest.
     */
    public static Integer isSingleDatasource(Table table, TransactionContext transactionContext) {
        SqlRequest request = null;
        try {
            request = CacheSql.CacheDataSql.SourceSql.queryTableData(
                                transactionContext, table, null, true, true);
            Set<Integer> dataSourceIds = ((QESqlRequest) request).getDataSourceIds();
            if (dataSourceIds != null && dataSourceIds.size() == 1) {
                return dataSourceIds.iterator().next();
            }
        } finally {
            // The request is closed in finally so it is released whether reading the ids succeeds
            // or throws.
            if (request != null)
                request.close(Request.REQUEST_STATUS_SUCCESS);
        }
        return null;
    }

    /**
     * Assumes all requested columns are present in table
     */
    public static List<Column> getColumns(Table table, Map<Integer, Integer> columnOrdinalPositionMap) {
        // The map goes from column id to output position, and its values are expected to lie in
        // 0..size-1. The list is pre-filled with nulls so set() can write any position. A mapped
        // column missing from the table leaves its slot null, and a position at or past the size
        // makes set() throw. For example, {17→1, 42→0} over table columns 42, 17, 99 gives [col42,
        // col17].
        int columnCount = columnOrdinalPositionMap.size();
        List<Column> result = new ArrayList<>(columnCount);
        for (int i = 0; i < columnCount; i++) {
            result.add(null);
        }
        Column[] columns = table.getColumns();
        for (int i = 0; i < columns.length; ++i) {
            Integer ordinalPosition = columnOrdinalPositionMap.get(columns[i].getId());
            if (ordinalPosition != null) {
                result.set(ordinalPosition, columns[i]);
            }
        }
        return result;
    }

    public static int[] getColumnIds(Table table) {
        // Ids come back in the table's own column order.
        int[] result = new int[table.getNumColumns()];
        for (int i = 0; i < table.getNumColumns(); i++) {
            result[i] = table.getColumn(i).getId();
        }
        return result;
    }

    public static int[] getColumnIds(Collection<Column> columns) {
        int[] result = new int[columns.size()];
        int index = 0;
        for (Column column : columns) {
            result[index++] = column.getId();
        }
        return result;
    }

    /**
     * Returns the positions of the key columns within the table data type, sorted ascending by the
     * TreeSet rather than in index order, or null when none are found. An index of type 5 wins and
     * ends the scan. Otherwise the first unique index met before that point is the fallback.
     */
    public static Integer[] getKeyColumnIndices(Table table, boolean primaryKeysOnly) {
        Set<Integer> result = new TreeSet<>();

        Index uniqueIndex = null;
        for (Iterator<String> indexNames = table.getIndexNames(); indexNames.hasNext(); ) {
            Index index = table.getIndex(indexNames.next());

            // check if the primary key index (type 5) is present, if so, use it
            if (index.getIndexType() == 5) {
                // The name-to-position map is built only once a key index is actually found. Index
                // column names missing from the table data type are skipped.
                Map<String, Integer> columnIndicesByName = getColumnIndicesByName(table);
                for (int i = 0, columnCount = index.getNumColumns(); i < columnCount; i++) {
                    Integer columnIndex = columnIndicesByName.get(index.getColumnName(i));
                    if (columnIndex != null) {
                        result.add(columnIndex);
                    }
                }
                break;
            }
            // keep the unique key in case we don't find the primary key
            if (uniqueIndex == null && index.isUnique()) {
                uniqueIndex = index;
            }
        }

        if (result.isEmpty()) {
            // With primaryKeysOnly set, an empty result returns null even when a unique index was
            // found. This also covers a type 5 index whose column names did not match.
            if (primaryKeysOnly) {
                return null;
            }
            // couldn't find the primary key, so use the unique key if we found one
            if (uniqueIndex != null) {
                Map<String, Integer> columnIndicesByName = getColumnIndicesByName(table);
                for (int i = 0, columnCount = uniqueIndex.getNumColumns(); i < columnCount; i++) {
                    Integer columnIndex = columnIndicesByName.get(uniqueIndex.getColumnName(i));
                    if (columnIndex != null) {
                        result.add(columnIndex);
                    }
                }
            }
        }

        return result.isEmpty() ? null : result.toArray(new Integer[result.size()]);
    }

    /**
     * Maps each element name to its position with exact, case-sensitive keys. If two elements
     * share a name, the later position overwrites the earlier one.
     */
    private static Map<String, Integer> getColumnIndicesByName(Table table) {
        RecordDataType recordDataType = table.getTableDataType();
        int columnCount = recordDataType.getNumElements();
        Map<String, Integer> result = new HashMap<>(columnCount);
        for (int i = 0; i < columnCount; i++) {
            result.put(recordDataType.getElementName(i), i);
        }
        return result;
    }

    /**
     * Tables contribute every column name. Procedures contribute only their outgoing elements.
     * Every other resource type falls to the empty default and gets an empty list.
     */
    public static List<ComparisonPrimitives.CaseInsensitiveString> getProjectedFieldNames(Resource resource) {
        List<ComparisonPrimitives.CaseInsensitiveString> result = new ArrayList<>();
        switch (resource.getType()) {
            case 2: // table
                Table table = (Table) resource;
                for (Column column : table.getColumns()) {
                    result.add(new ComparisonPrimitives.CaseInsensitiveString(column.getName()));
                }
                break;
            case 3: // procedure
                Procedure procedure = (Procedure) resource;
                RecordDataType procedureDataType = procedure.getProcDataType();
                for (int i = 0, rank = procedureDataType.getNumElements(); i < rank; i++) {
                    RecordElement element = procedureDataType.getElement(i);
                    // any outgoing direction
                    if ((element.getDirection() & 0xe) != 0) {
                        DataType elementDataType = element.getDataType();
                        if (elementDataType.isSimple()) {
                            // Function return, or simple OUT or INOUT parameter
                            result.add(new ComparisonPrimitives.CaseInsensitiveString(procedureDataType.getElementName(i)));
                        } else if (elementDataType.isTable()) {
                            // OUT or INOUT table (cursor style)
                            RecordDataType cursorDataType = (RecordDataType) elementDataType;
                            // A table-typed element adds its cursor's column names, flattened into
                            // the result; the cursor's own name is not added. Elements that are
                            // neither simple nor table types add nothing.
                            for (int j = 0, cursorRank = cursorDataType.getNumElements(); j < cursorRank; j++) {
                                result.add(new ComparisonPrimitives.CaseInsensitiveString(cursorDataType.getElementName(j)));
                            }
                        }
                    }
                }
                break;
            default:
        }
        return result;
    }

    public static RecordDataType buildDataType(Column[] columns) {
        // Builds a record type with one element per column, in array order, copying each column's
        // id, name and data type into the same position.
        RecordDataType dt = DataTypeFactory.createTableDataType(null);
        dt.setNumElements(columns.length);
        for (int ndx = 0; ndx < columns.length; ++ndx) {
            dt.setElementId(ndx, columns[ndx].getId());
            dt.setElementName(ndx, columns[ndx].getName());
            dt.setElementType(ndx, columns[ndx].getDataType());
        }
        return dt;
    }

    /**
     * Wraps each name in the given characters and separates entries with ", ". A space also
     * follows the last entry, so [a, b] with "[" and "]" gives "[a], [b] ", and an empty list
     * gives "".
     */
    public static String listColumnNames(List<Column> columns, String openingChar, String closingChar) {
        StringBuilder result = new StringBuilder();
        for (Iterator<Column> i = columns.iterator(); i.hasNext(); ) {
            Column column = i.next();
            result.append(openingChar).append(column.getName()).append(closingChar);
            if (i.hasNext()) {
                result.append(',');
            }
            result.append(' ');
        }
        return result.toString();
    }

    /**
     * Parses the given relational data source container name and returns a pair with the relational data source
     * container at position 0 and, at position 1, a List of three entries: the data source path parts followed by
     * the catalog and schema parts, each of which may be null.
     *
     * @param dataSourceContainerPathname the container name to parse; it can be a data_source or a container
     *                                    below it
     * @param requiredAccess              the bit mapped access required to access the data source container(s)
     * @return the resolved repository relational data source container and associated parts
     * @throws CompositeException if the relational data source container name is invalid
     */
    public static Pair<Container, List<String[]>> parseRelationalDataSourceContainer(
            RepositoryConnection connection, String dataSourceContainerPathname, int requiredAccess)
            throws CompositeException {
        // resource type 8: data source
        Container dataSource = (Container) connection.getResource(
                new Path(dataSourceContainerPathname), (short) 8, requiredAccess);
        // A path that resolves as a data source is accepted only when it is relational, and then
        // the catalog and schema slots are null. A non-relational data source throws here without
        // falling back to the container lookup below.
        if (dataSource != null) {
            // subtype -100: relational data source
            if (dataSource.getSubType() == -100) {
                // Odd, but they gave us a data source pathname, so return it as such.
                return new Pair<>(dataSource,
                        Arrays.asList(dataSource.getPath().getParts().toArray(new String[0]), null, null));
            }
            throw new CompositeException("Invalid container path: " + dataSourceContainerPathname, null);
        }

        // resource type 1: container
        Resource container = connection.getResource(
                new Path(dataSourceContainerPathname), (short) 1, requiredAccess);
        if (container == null) {
            throw new CompositeException("Invalid container path: " + dataSourceContainerPathname, null);
        }

        // Parts are inserted at the front as the code climbs toward the data source, so the final
        // order is [data source parts, catalog, schema]. The container returned is the data source
        // that was reached, not the one named.
        List<String[]> partsList = new ArrayList<>();
        switch (container.getSubType()) {
            // Here -102 is the level below a catalog. With a -101 parent, the name fills the
            // schema slot and control falls into the catalog case, giving [ds, [cat], [schema]].
            // With any other parent, that parent is taken as the data source and the result is
            // [parent parts, null, [schema]].
            case -102:
                partsList.add(new String[]{container.getName()});
                container = container.getParent();
                if (container.getSubType() != -101) {
                    partsList.add(0, null);
                    partsList.add(0, container.getPath().getParts().toArray(new String[0]));
                    break;
                }
            // ... else fall through and process an assumed catalog
            case -101:
                // When reached directly for a catalog, a null schema slot is added first. The
                // final list is then [ds, [cat], null].
                if (partsList.isEmpty()) {
                    partsList.add(null);
                }
                partsList.add(0, new String[]{container.getName()});
                container = container.getParent();
                // A catalog's parent must be a relational data source, otherwise the path is
                // rejected.
                if ((container.getType() != 8) ||
                        (container.getSubType() != -100)) {
                    throw new CompositeException("Invalid container path: " + dataSourceContainerPathname, null);
                }
                partsList.add(0, container.getPath().getParts().toArray(new String[0]));
                break;
            default:
                throw new CompositeException("Invalid container path: " + dataSourceContainerPathname, null);
        }
        return new Pair<>((Container) container, partsList);
    }

    /**
     * Columns are compared position by position, by null-safe name and by data type. A reorder,
     * rename, type change or change in column count reports a change, and null columns before also
     * counts as a change.
     */
    public static boolean signatureChanged(Table before, Table after) {
        Column[] beforeColumns = before.getColumns();
        Column[] afterColumns = after.getColumns();

        if (beforeColumns == null) {
            return true;
        }
        if (beforeColumns.length != afterColumns.length) {
            return true;
        }
        for (int i = 0; i < beforeColumns.length; ++i) {
            Column beforeColumn = beforeColumns[i];
            Column afterColumn = afterColumns[i];
            if (!ComparisonPrimitives.nullEquals(beforeColumn.getName(), afterColumn.getName())
                || !DataTypeComparator.equals(beforeColumn.getDataType(), afterColumn.getDataType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The levels list uses the layout from the container parse: 0 data source, 1 catalog, 2
     * schema. The leaf is the deepest level the source supports, with the schema flag checked
     * before the catalog flag. When the schema flag is set, the list needs at least three entries.
     */
    public static boolean isLeafContainer(DataSource relationalDataSource, List<? extends Object> levels,
            TransactionContext transactionContext) throws DataSourceException {
        Capabilities capabilities = relationalDataSource.getMetaInfo(transactionContext);
        if (capabilities.getBoolean("jdbcds.schemas_in_tables")) {
            return levels.get(2) != null;
        }
        if (capabilities.getBoolean("jdbcds.catalogs_in_tables")) {
            return levels.get(1) != null;
        }
        return levels.get(0) != null;
    }

    public static boolean isLeafContainer(Resource relationalDataSourceContainer, Resource container)
            throws DataSourceException {
        // The container's depth below the data source is compared with the source's maximum
        // container depth. For example, /a/ds (2 parts) and /a/ds/cat/sch (4 parts) give depth 2,
        // which is a leaf only when the maximum is 2.
        int relativeDepth = container.getPath().getNumParts() - relationalDataSourceContainer.getPath().getNumParts();

        int maxDepth = 0;
        final Session systemSession = SessionManager.Provider.getInstance()
                                        .getSystemSession();
        // A system-session transaction is opened only to reach the data source and read its
        // capabilities.
        TransactionContext transactionContext = TransactionManager.createTransaction(
                                        systemSession, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0, relationalDataSourceContainer.getConnection(), false);
        try {
            DataSource relationalDataSource = transactionContext.getDataSource(relationalDataSourceContainer.getId());
            Capabilities capabilities = relationalDataSource.getMetaInfo(transactionContext);
            maxDepth = capabilities.getMaximumRelationalContainerDepth();
        } finally {
            // end the transaction
            try {
                // The transaction is always rolled back. A failed rollback is logged rather than
                // thrown, so it cannot replace an exception from the capability lookup.
                transactionContext.rollback();
            } catch (Exception e) {
                logger.warn("Determining if " + container.getPath() + " is a leaf container. " +
                        "Transaction rollback failed: " + StackTraceUtil.getExceptionStackTrace(e));
            }
        }

        return relativeDepth == maxDepth;
    }

    public static boolean isPhysicalDataSource(Resource dataSourceContainer) throws DataSourceException {
        // Asks the data source manager for the runtime data source behind the container's id and
        // connection.
        DataSource dataSource = DataSourceManager.Provider.getInstance()
                                    .getDataSource(dataSourceContainer.getId(), dataSourceContainer.getConnection());
        return dataSource.isPhysical();
    }

    /**
     * Returns the parent relational data source for the given resource. If there is none, throws an
     * IllegalArgumentException with the given message, or returns null if the message is null.
     */
    public static Resource getParentRelationalDataSource(Resource resource, String errorMsg) {
        // The search starts at the parent, so a relational data source passed in itself is never
        // returned; only an ancestor is.
        for (Resource parent = resource.getParent(); parent != null; parent = parent.getParent()) {
            if (parent.getType() == 8
                    && parent.getSubType() == -100) {
                return parent;
            }
        }
        if (errorMsg != null) {
            throw new IllegalArgumentException(errorMsg);
        }
        return null;
    }

    public static Resource getParentDataSource(Resource resource) {
        // Unlike the relational lookup, this accepts a data source of any subtype and has no
        // error-message option.
        for (Resource parent = resource.getParent(); parent != null; parent = parent.getParent()) {
            if (parent.getType() == 8) {
                return parent;
            }
        }
        return null;
    }

    // does a breadth-first search
    public static List<Metadata> getDescendentResources(Metadata metadata, Classifier.Classification classification) {
        List<Metadata> result = new ArrayList<>();
        List<Metadata> todo = new ArrayList<>();
        todo.add(metadata);
        while (!todo.isEmpty()) {
            metadata = todo.remove(0);
            if (Classifier.isOf(metadata, classification)) {
                result.add(metadata);
            }
            List<Metadata> children = metadata.getChildren();
            if (children != null) {
                todo.addAll(children);
            }
        }
        return result;
    }
}
