package com.telrator.server.repository.internal;

import com.telrator.common.config.NewConfig;
import com.telrator.common.repository.Path;
import com.telrator.data.DataType;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.repository.RepositoryException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * JDBC implementation of the repository.
 */
abstract public class JdbcRepository extends RepositoryImpl
{
    /**
     * Determines whether views are reported with table type TABLE instead of VIEW in system_tables.
     */
    public static final boolean showViewsAsTables = NewConfig.getBoolean("/server/jdbc/request/showViewsAsTables");

    /**
     * Inserts, updates or deletes rows in system tables to reflect the passed in changes to tables
     * @param c connection to the db
     * @param createdTables tables which were created
     * @param updatedTables tables which were updated
     * @param deletedTables tables which were deleted
     * @param columnPrivilegesMap column id to column privilege flag; entries of inserted columns are removed
     */
    protected void maintainSystemTablesTable(Connection c,
                                             Collection createdTables,
                                             Collection updatedTables,
                                             Collection deletedTables,
                                             Map columnPrivilegesMap)
    {
        // Steps run in a fixed order: deletions, then system_tables rows, then a snapshot of the
        // column, index and foreign key rows already stored for the updated tables, then inserts,
        // updates and removals of those rows, then the path resolution of foreign keys, and last
        // the remaining privilege flags. The snapshot is taken before any column, index or key
        // insert, so rows written in this call are never mistaken for stored ones. The three
        // collections must be non-null because their size is read, while columnPrivilegesMap may
        // be null. Elements of createdTables and updatedTables are cast to MetadataImpl. Nothing
        // here commits or rolls back, so transaction control stays with the caller's connection.
        PreparedStatement ps = null;
        Statement s = null;
        ResultSet r = null;
        try
        {
            if (deletedTables.size() > 0)
            {
                StringBuilder idList = new StringBuilder();
                int batchSize = 0;
                List<Integer> inClause = new ArrayList<Integer>(deletedTables.size());
                Map<Integer, Integer> betweenClause = new HashMap<Integer, Integer>((int)(deletedTables.size() * 1.25));
                // Only ids that between() places in inClause, or that fall inside a start and end
                // pair of betweenClause, are deleted below; the key of each entry is read as the
                // start and the value as the end of a range.
                between(deletedTables, inClause, betweenClause);
                for (Integer i : inClause)
                {
                    if (batchSize > 0)
                    {
                        idList.append(',');
                    }
                    idList.append(i);
                    // Ids go out in chunks of at most 1000 per in list, which keeps each statement
                    // bounded: 2500 ids give two full chunks here and a remainder of 500 run after
                    // the loop. Each chunk deletes from all four system tables in one JDBC batch,
                    // so every table loses the same ids.
                    if (++batchSize == 1000)
                    {
                        s = c.createStatement();
                        String sql = "delete from system_tables where table_id in (" + idList + ")";
                        addBatch(s, sql);

                        sql = "delete from system_columns where table_id in (" + idList + ")";
                        addBatch(s, sql);

                        sql = "delete from system_indexes where table_id in (" + idList + ")";
                        addBatch(s, sql);

                        // Foreign key rows are matched on fk_table_id, the column that holds the
                        // owning table's id in system_foreign_keys.
                        sql = "delete from system_foreign_keys where fk_table_id in (" + idList + ")";
                        addBatch(s, sql);

                        executeBatch(s);
                        s.close();
                        batchSize = 0;
                        idList = new StringBuilder();
                    }
                }
                //run the query if there was any remaining
                if (batchSize > 0)
                {
                    s = c.createStatement();
                    String sql = "delete from system_tables where table_id in (" + idList + ")";
                    addBatch(s, sql);

                    sql = "delete from system_columns where table_id in (" + idList + ")";
                    addBatch(s, sql);

                    sql = "delete from system_indexes where table_id in (" + idList + ")";
                    addBatch(s, sql);

                    sql = "delete from system_foreign_keys where fk_table_id in (" + idList + ")";
                    addBatch(s, sql);

                    executeBatch(s);
                    s.close();
                    batchSize = 0;
                }

                //run the queries with between clauses if there are any
                batchSize = 0;
                // Ranges are joined with or, up to 1000 per statement. For entries 5 to 9 and 20
                // to 25 the text is " x between 5 and 9 or  x between 20 and 25".
                StringBuilder builder = new StringBuilder();
                for (Map.Entry<Integer, Integer> entry : betweenClause.entrySet())
                {
                    if (batchSize != 0)
                    {
                        builder.append(" or ");
                    }
                    builder.append(" x between ");
                    builder.append(entry.getKey());
                    builder.append(" and ");
                    builder.append(entry.getValue());
                    if (++batchSize == 1000)
                    {
                        s = c.createStatement();
                        // x is a placeholder for the id column. replace swaps every x, and the
                        // only x in the text is the placeholder, since the words between, and, or
                        // and the digits hold none. One built text thus serves table_id for three
                        // tables and fk_table_id for system_foreign_keys. The or terms form the
                        // whole where clause, so they need no parentheses.
                        String table_id = (builder.toString()).replace("x", "table_id");
                        String fk_table_id = (builder.toString()).replace("x", "fk_table_id");

                        String sql = "delete from system_tables where " + table_id;
                        addBatch(s, sql);

                        sql = "delete from system_columns where " + table_id;
                        addBatch(s, sql);

                        sql = "delete from system_indexes where " + table_id;
                        addBatch(s, sql);

                        sql = "delete from system_foreign_keys where " + fk_table_id;
                        addBatch(s, sql);

                        executeBatch(s);
                        s.close();
                        batchSize = 0;
                        builder.setLength(0);
                    }
                }
                if (batchSize > 0)
                {
                    s = c.createStatement();
                    String table_id = (builder.toString()).replace("x", "table_id");
                    String fk_table_id = (builder.toString()).replace("x", "fk_table_id");

                    String sql = "delete from system_tables where " + table_id;
                    addBatch(s, sql);

                    sql = "delete from system_columns where " + table_id;
                    addBatch(s, sql);

                    sql = "delete from system_indexes where " + table_id;
                    addBatch(s, sql);

                    sql = "delete from system_foreign_keys where " + fk_table_id;
                    addBatch(s, sql);

                    executeBatch(s);
                    s.close();
                    batchSize = 0;
                }
            }

            // ancestors written as schema, catalog and datasource
            int[] ancestorTypes     = new int[] {1, 1, 8};
            // ancestorTypes, ancestorSubtypes, ancestorIds and ancestorNames line up by slot: slot
            // 0 is the schema, 1 the catalog and 2 the datasource, and ancestorTypes[i] with
            // ancestorSubtypes[i] go with slot i. The id and name arrays are shared by every row
            // written in this method.
            int[] ancestorSubtypes  = new int[] {-102, -101, 32100};
            int[] ancestorIds       = new int[3];
            String[] ancestorNames  = new String[3];
            if (createdTables.size() > 0)
            {
                String sql = "insert into system_tables (" +
                             "table_id,table_name,table_type,cardinality,schema_id,schema_name," +
                             " catalog_id,catalog_name,datasource_id,datasource_name," +
                             " annotation,owner_id,cid" +
                             ") values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
                // One row per created table. Parameters follow the column list: 1 table_id, 3
                // table_type, 5 to 10 the three ancestor id and name pairs, 11 the annotation, 13
                // cid.
                ps = c.prepareStatement(sql);
                int batchSize = 0;
                for (Iterator it = createdTables.iterator(); it.hasNext(); )
                {
                    MetadataImpl mi = (MetadataImpl)it.next();
                    ps.setInt(1, mi.state.id);
                    ps.setString(2, mi.state.name);
                    // table_type is TABLE when the ddlTarget attribute is true. A missing
                    // attribute counts as false, and then showViewsAsTables chooses between TABLE
                    // and VIEW.
                    Boolean ddlTarget = (Boolean)mi.getAttributeInternal("ddlTarget");
                    if (ddlTarget != null && ddlTarget)
                    {
                        ps.setString(3, "TABLE");
                    }
                    else
                    {
                        if (showViewsAsTables)
                        {
                            ps.setString(3, "TABLE");
                        }
                        else
                        {
                            ps.setString(3, "VIEW");
                        }
                    }
                    // cardinality is always written as NULL.
                    ps.setNull(4, java.sql.Types.INTEGER);

                    // Reset before each call so a slot the call leaves unset reads as 0 and null
                    // rather than the previous row's ancestor. An id of 0 is taken as no ancestor,
                    // and then both id and name are written as SQL NULL.
                    Arrays.fill(ancestorIds, 0);
                    Arrays.fill(ancestorNames, null);
                    mi.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                    if (ancestorIds[0] != 0)
                    {
                        ps.setInt(5, ancestorIds[0]);
                        ps.setString(6, ancestorNames[0]);
                    }
                    else
                    {
                        ps.setNull(5, java.sql.Types.INTEGER);
                        ps.setNull(6, java.sql.Types.VARCHAR);
                    }
                    if (ancestorIds[1] != 0)
                    {
                        ps.setInt(7, ancestorIds[1]);
                        ps.setString(8, ancestorNames[1]);
                    }
                    else
                    {
                        ps.setNull(7, java.sql.Types.INTEGER);
                        ps.setNull(8, java.sql.Types.VARCHAR);
                    }
                    if (ancestorIds[2] != 0)
                    {
                        ps.setInt(9, ancestorIds[2]);
                        ps.setString(10, ancestorNames[2]);
                    }
                    else
                    {
                        ps.setNull(9, java.sql.Types.INTEGER);
                        ps.setNull(10, java.sql.Types.VARCHAR);
                    }
                    ps.setString(11, getSystemTableAnnotation(mi.state.annotation));
                    ps.setInt(12, mi.state.uid);

                    ps.setInt(13, mi.state.cid);
                    addBatch(ps);
                    batchSize++;
                    // A batch is sent every getBatchSize(1) rows, and the partial batch left at
                    // the end runs after the loop.
                    if (batchSize == getBatchSize(1))
                    {
                        batchSize = 0;
                        executeBatch(ps);
                    }
                }
                if (batchSize > 0)
                {
                    executeBatch(ps);
                }
                ps.close();
            }
            // update tables here only. Columns and indexes in sys_tables are managed below.
            if (updatedTables.size() > 0)
            {
                // Same values as the insert, but table_id moves to the last parameter, 13, for the
                // where clause. Only the system_tables row is rewritten here.
                String sql = "update system_tables set " +
                             "table_name=?,table_type=?,cardinality=?," +
                             " schema_id=?,schema_name=?,catalog_id=?,catalog_name=?,datasource_id=?,datasource_name=?," +
                             " annotation=?,owner_id=?,cid=? " +
                             "where table_id=?";
                ps = c.prepareStatement(sql);
                int batchSize = 0;
                for (Iterator it = updatedTables.iterator(); it.hasNext(); )
                {
                    MetadataImpl mi = (MetadataImpl)it.next();
                    ps.setString(1, mi.state.name);
                    Boolean ddlTarget = (Boolean)mi.getAttributeInternal("ddlTarget");
                    if (ddlTarget != null && ddlTarget)
                    {
                        ps.setString(2, "TABLE");
                    }
                    else
                    {
                        if (showViewsAsTables)
                        {
                            ps.setString(2, "TABLE");
                        }
                        else
                        {
                            ps.setString(2, "VIEW");
                        }
                    }
                    ps.setNull(3, java.sql.Types.INTEGER);

                    Arrays.fill(ancestorIds, 0);
                    Arrays.fill(ancestorNames, null);
                    mi.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                    if (ancestorIds[0] != 0)
                    {
                        ps.setInt(4, ancestorIds[0]);
                        ps.setString(5, ancestorNames[0]);
                    }
                    else
                    {
                        ps.setNull(4, java.sql.Types.INTEGER);
                        ps.setNull(5, java.sql.Types.VARCHAR);
                    }
                    if (ancestorIds[1] != 0)
                    {
                        ps.setInt(6, ancestorIds[1]);
                        ps.setString(7, ancestorNames[1]);
                    }
                    else
                    {
                        ps.setNull(6, java.sql.Types.INTEGER);
                        ps.setNull(7, java.sql.Types.VARCHAR);
                    }
                    if (ancestorIds[2] != 0)
                    {
                        ps.setInt(8, ancestorIds[2]);
                        ps.setString(9, ancestorNames[2]);
                    }
                    else
                    {
                        ps.setNull(8, java.sql.Types.INTEGER);
                        ps.setNull(9, java.sql.Types.VARCHAR);
                    }
                    ps.setString(10, getSystemTableAnnotation(mi.state.annotation));
                    ps.setInt(11, mi.state.uid);

                    ps.setInt(12, mi.state.cid);
                    ps.setInt(13, mi.state.id);
                    addBatch(ps);
                    batchSize++;
                    if (batchSize == getBatchSize(1))
                    {
                        batchSize = 0;
                        executeBatch(ps);
                    }
                }
                if (batchSize > 0)
                {
                    executeBatch(ps);
                }
                closeStatement(ps);
            }

            // get columns, indexes and keys for all updated tables and compare to dirtyTables
            // to see if we need to insert or update them
            HashSet existingColumnKeys  = null;
            // The three sets stay null when no rows are found, and every later check reads null as
            // nothing stored, so all entries are inserted. Keys are IdPair(table_id, column_id)
            // for columns, IdTriple(index_id, ordinal_position, table_id) for indexes and
            // IdTriple(fk_id, ordinal_position, fk_table_id) for foreign keys. The table id is
            // first in the pair but third, id3, in the triples, which the removal loops rely on.
            HashSet existingIndexKeys   = null;
            HashSet existingFKeyKeys    = null;
            StringBuilder updatedTableIds = new StringBuilder();
            // Only updated tables are looked up; created tables are taken to have no column, index
            // or foreign key rows yet. Their ids go out 1000 per in list, like the deletes, and
            // each chunk runs three queries that add to the same sets.
            if (updatedTables.size() > 0)
            {
                int batchSize = 0;
                for (Iterator it = updatedTables.iterator(); it.hasNext(); )
                {
                    MetadataImpl mi = (MetadataImpl)it.next();
                    if (batchSize > 0)
                    {
                        updatedTableIds.append(',');
                    }
                    updatedTableIds.append(mi.getIdInternal());
                    if (++batchSize == 1000)
                    {
                        s = c.createStatement();
                        String sql = "select distinct table_id,column_id from system_columns " +
                                     "where table_id in (" + updatedTableIds.toString() + ")";
                        r = executeQuery(s, sql);
                        while (r.next())
                        {
                            if (existingColumnKeys == null)
                            {
                                existingColumnKeys = new HashSet();
                            }
                            existingColumnKeys.add(new IdPair(r.getInt(1), r.getInt(2)));
                        }
                        r.close();
                        s.close();

                        sql = "select index_id, ordinal_position, table_id from system_indexes " +
                              "where table_id in (" + updatedTableIds.toString() + ")";
                        s = c.createStatement();
                        r = executeQuery(s, sql);
                        while (r.next())
                        {
                            if (existingIndexKeys == null)
                            {
                                existingIndexKeys = new HashSet();
                            }
                            existingIndexKeys.add(new IdTriple(r.getInt(1), r.getInt(2), r.getInt(3)));
                        }
                        r.close();
                        s.close();

                        sql = "select fk_id, ordinal_position, fk_table_id from system_foreign_keys " +
                              "where fk_table_id in (" + updatedTableIds.toString() + ")";
                        s = c.createStatement();
                        r = executeQuery(s, sql);
                        while (r.next())
                        {
                            if (existingFKeyKeys == null)
                            {
                                existingFKeyKeys = new HashSet();
                            }
                            existingFKeyKeys.add(new IdTriple(r.getInt(1), r.getInt(2), r.getInt(3)));
                        }
                        r.close();
                        s.close();
                        batchSize = 0;
                        updatedTableIds = new StringBuilder();
                    }
                }
                if (batchSize > 0)
                {
                    s = c.createStatement();
                    String sql = "select distinct table_id,column_id from system_columns " +
                                 "where table_id in (" + updatedTableIds.toString() + ")";
                    r = executeQuery(s, sql);
                    while (r.next())
                    {
                        if (existingColumnKeys == null)
                        {
                            existingColumnKeys = new HashSet();
                        }
                        existingColumnKeys.add(new IdPair(r.getInt(1), r.getInt(2)));
                    }
                    r.close();
                    s.close();

                    sql = "select index_id, ordinal_position, table_id from system_indexes " +
                          "where table_id in (" + updatedTableIds.toString() + ")";
                    s = c.createStatement();
                    r = executeQuery(s, sql);
                    while (r.next())
                    {
                        if (existingIndexKeys == null)
                        {
                            existingIndexKeys = new HashSet();
                        }
                        existingIndexKeys.add(new IdTriple(r.getInt(1), r.getInt(2), r.getInt(3)));
                    }
                    r.close();
                    s.close();

                    sql = "select fk_id, ordinal_position, fk_table_id from system_foreign_keys " +
                          "where fk_table_id in (" + updatedTableIds.toString() + ")";
                    s = c.createStatement();
                    r = executeQuery(s, sql);
                    while (r.next())
                    {
                        if (existingFKeyKeys == null)
                        {
                            existingFKeyKeys = new HashSet();
                        }
                        existingFKeyKeys.add(new IdTriple(r.getInt(1), r.getInt(2), r.getInt(3)));
                    }
                    r.close();
                    s.close();
                    batchSize = 0;
                }
            }

            List dirtyTables = null;
            if (createdTables.size() > 0 || updatedTables.size() > 0)
            {
                // Created tables come first, then updated ones. Both get the same column, index
                // and foreign key handling; the snapshot alone decides insert or update per row,
                // and for created tables it holds nothing.
                dirtyTables = new ArrayList(createdTables.size() + updatedTables.size());
                dirtyTables.addAll(createdTables);
                dirtyTables.addAll(updatedTables);
            }

            // Collects the distinct cids of all dirty tables, each followed by a comma, for the
            // cid not in list used when stale columns are removed. The set keeps a cid from being
            // listed twice when several tables share it.
            StringBuilder cidsAsInStr = new StringBuilder();
            Set<Integer> set = new HashSet<Integer>();
            if (dirtyTables != null && dirtyTables.size() > 0)
            {
                // add the columns first and then update
                String sql = "insert into system_columns (column_id,column_name,data_type,ordinal_position," +
                             "jdbc_data_type,column_length,column_precision,column_scale,column_radix," +
                             "nullable,is_nullable,table_id,table_name," +
                             "schema_id,schema_name,catalog_id,catalog_name,datasource_id,datasource_name," +
                             "annotation,owner_id, cid, has_col_priv" +
                             ") values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?" +
                             ",?,?,?,?)";
                ps = c.prepareStatement(sql);
                int cid = 0;
                int batchSize = 0;
                for (Iterator it = dirtyTables.iterator(); it.hasNext(); )
                {
                    MetadataImpl mi = (MetadataImpl)it.next();
                    TableImpl table = null;
                    LinkImpl link = null;
                    // A link supplies the id, name, ancestors, owner and cid of every row, while
                    // columns, indexes and keys are read from its target table; a link whose
                    // target is null writes nothing. Each pass below resolves the table the same
                    // way, with getTargetInternal(false).
                    if (mi instanceof LinkImpl)
                    {
                        link = (LinkImpl)mi;
                        table = (TableImpl)link.getTargetInternal(false);
                    }
                    else
                    {
                        table = (TableImpl)mi;
                    }
                    // The cid is recorded before the null-target check below, so a link without a
                    // target still adds its cid to the list kept by the column removal.
                    cid = mi.state.cid;
                    if (set.add(new Integer(cid)))
                    {
                        // When the number of distinct cids reaches a multiple of 1000, the
                        // trailing comma is swapped for ") and cid not in (", so no single list
                        // holds more than 1000 values. The check runs after the new cid is in the
                        // set but before it is appended, so the first list holds 999 cids and each
                        // later one 1000. With 2500 distinct cids the text ends up as three lists
                        // of 999, 1000 and 501 values.
                        if (set.size() >= 1000 && set.size() % 1000 == 0)
                        {
                            cidsAsInStr.deleteCharAt(cidsAsInStr.length() - 1);
                            cidsAsInStr.append(
                            ") and cid not in (");
                        }
                        cidsAsInStr.append(cid).append(",");
                    }
                    if (table == null)
                    {
                        continue;
                    }
                    // For a TableState the index-sensitive record type is read, otherwise the
                    // plain data type; either has to be a RecordDataType or the cast fails.
                    RecordDataType tableType = (RecordDataType)(table.state instanceof TableState ?
                                                ((TableState)table.state).getIndexSensitiveDataType() : table.state.getDataType());
                    for (int i = 0; i < tableType.getNumElements(); i++)
                    {
                        RecordElement col = tableType.getElement(i);
                        // Only columns missing from the snapshot are inserted; present ones are
                        // left to the update pass below.
                        if (existingColumnKeys == null ||
                            !existingColumnKeys.contains(new IdPair(mi.state.id, col.getId())))
                        {
                            DataType colType = col.getDataType();
                            ps.setInt(1, col.getId());
                            ps.setString(2, col.getName());
                            ps.setString(3, JdbcDataTypes.getBestJdbcDataTypeBaseName(colType));
                            // ordinal_position is 1-based, so element 0 is written as 1.
                            ps.setInt(4, i + 1);
                            int jdbcDataType = JdbcDataTypes.getJdbcType(colType);
                            ps.setInt(5, jdbcDataType);

                            // A negative length means none is known and is written as NULL.
                            long length = getColumnLength(colType);
                            if (length < 0)
                            {
                                ps.setNull(6, java.sql.Types.INTEGER);
                            }
                            else
                            {
                                ps.setInt(6, (int)length);
                            }
                            // precision and scale
                            if (colType.getBaseType() != 263)
                            {
                                // Precision and scale come from PrimitiveDataType only for base
                                // type 263, and every other type gets NULL. The cast relies on a
                                // type with that base being a PrimitiveDataType.
                                ps.setNull(7, java.sql.Types.INTEGER);
                            }
                            else
                            {
                                ps.setInt(7, ((PrimitiveDataType)colType).getMaxDigits());
                            }
                            if (colType.getBaseType() != 263)
                            {
                                ps.setNull(8, java.sql.Types.INTEGER);
                            }
                            else
                            {
                                ps.setInt(8, ((PrimitiveDataType)colType).getMaxFractionalDigits());
                            }
                            if (colType.getBaseType() != 264 && colType.getBaseType() != 265 && colType.getBaseType() != 263)
                            {
                                ps.setNull(9, java.sql.Types.INTEGER);
                            }
                            else
                            {
                                // numeric types use radix 10
                                ps.setInt(9, 10);
                            }
                            // The written pair follows DatabaseMetaData.getColumns: NULLABLE 1
                            // with IS_NULLABLE YES, 0 with NO, and 2 with an empty string for
                            // unknown. Any isNullable value other than 1 or 2 is written as
                            // unknown.
                            switch (col.isNullable())
                            {
                                case 1:
                                    ps.setInt(10, 1);
                                    ps.setString(11, "YES");
                                    break;

                                case 2:
                                    ps.setInt(10, 0);
                                    ps.setString(11, "NO");
                                    break;

                                default:
                                    ps.setInt(10, 2);
                                    ps.setString(11, "");
                                    break;
                            }
                            ps.setInt(12, mi.state.id);
                            ps.setString(13, mi.state.name);
                            Arrays.fill(ancestorIds, 0);
                            Arrays.fill(ancestorNames, null);
                            mi.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                            if (ancestorIds[0] != 0)
                            {
                                ps.setInt(14, ancestorIds[0]);
                                ps.setString(15, ancestorNames[0]);
                            }
                            else
                            {
                                ps.setNull(14, java.sql.Types.INTEGER);
                                ps.setNull(15, java.sql.Types.VARCHAR);
                            }
                            if (ancestorIds[1] != 0)
                            {
                                ps.setInt(16, ancestorIds[1]);
                                ps.setString(17, ancestorNames[1]);
                            }
                            else
                            {
                                ps.setNull(16, java.sql.Types.INTEGER);
                                ps.setNull(17, java.sql.Types.VARCHAR);
                            }
                            if (ancestorIds[2] != 0)
                            {
                                ps.setInt(18, ancestorIds[2]);
                                ps.setString(19, ancestorNames[2]);
                            }
                            else
                            {
                                ps.setNull(18, java.sql.Types.INTEGER);
                                ps.setNull(19, java.sql.Types.VARCHAR);
                            }
                            ps.setString(20, getSystemTableAnnotation(col.getAnnotation()));
                            ps.setInt(21, mi.state.uid);
                            ps.setInt(22, mi.state.cid);

                            // The privilege entry is removed as soon as its column is inserted, so
                            // the final pass only touches columns that were not inserted here. A
                            // column without an entry, or a null map, gets has_col_priv false.
                            Boolean hasColPriv = Boolean.FALSE;
                            if (columnPrivilegesMap != null)
                            {
                                hasColPriv = (Boolean) columnPrivilegesMap.remove(new Integer(col.getId()));
                            }
                            if (hasColPriv == null)
                            {
                                hasColPriv = Boolean.FALSE;
                            }
                            ps.setBoolean(23, hasColPriv.booleanValue());
                            addBatch(ps);
                            batchSize++;
                            if (batchSize == getBatchSize(1))
                            {
                                batchSize = 0;
                                executeBatch(ps);
                            }
                        }
                    }
                }
                if (batchSize > 0)
                {
                    batchSize = 0;
                    executeBatch(ps);
                }
                ps.close();

                // Reached only when the snapshot found column rows; with none, nothing needs
                // updating and no stale column can exist for the updated tables.
                if (existingColumnKeys != null && existingColumnKeys.size() > 0)
                {
                    // update the columns that are already present
                    sql = "update system_columns set " +
                          "column_name=?,data_type=?,ordinal_position=?,jdbc_data_type=?," +
                          "column_length=?,column_precision=?,column_scale=?,column_radix=?," +
                          "nullable=?,is_nullable=?,table_name=?," +
                          "schema_id=?,schema_name=?,catalog_id=?,catalog_name=?,datasource_id=?,datasource_name=?," +
                          "annotation=?,owner_id=?,cid=? " +
                          "where column_id=? and table_id=?";
                    // Carries the insert's values except column_id, table_id and has_col_priv. The
                    // first two move to the where clause as parameters 21 and 22, and has_col_priv
                    // is set by the final privilege pass.
                    ps = c.prepareStatement(sql);
                    cid = 0;
                    batchSize = 0;
                    for (Iterator it = dirtyTables.iterator(); it.hasNext(); )
                    {
                        MetadataImpl mi = (MetadataImpl)it.next();
                        TableImpl table = null;
                        LinkImpl link = null;
                        if (mi instanceof LinkImpl)
                        {
                            link = (LinkImpl)mi;
                            table = (TableImpl)link.getTargetInternal(false);
                        }
                        else
                        {
                            table = (TableImpl)mi;
                        }
                        cid = mi.state.cid;

                        if (table == null)
                        {
                            continue;
                        }
                        RecordDataType tableType = (RecordDataType)(table.state instanceof TableState ?
                                                    ((TableState)table.state).getIndexSensitiveDataType() : table.state.getDataType());
                        for (int i = 0; i < tableType.getNumElements(); i++)
                        {
                            RecordElement col = tableType.getElement(i);
                            // Only columns present in the snapshot are updated here; the rest were
                            // inserted above.
                            if (existingColumnKeys.contains(new IdPair(mi.state.id, col.getId())))
                            {
                                DataType colType = col.getDataType();
                                ps.setString(1, col.getName());
                                ps.setString(2, JdbcDataTypes.getBestJdbcDataTypeBaseName(colType));
                                ps.setInt(3, i + 1);
                                int jdbcDataType = JdbcDataTypes.getJdbcType(colType);
                                ps.setInt(4, jdbcDataType);

                                long length = getColumnLength(colType);
                                if (length < 0)
                                {
                                    ps.setNull(5, java.sql.Types.INTEGER);
                                }
                                else
                                {
                                    ps.setInt(5, (int)length);
                                }
                                // precision and scale
                                if (colType.getBaseType() != 263)
                                {
                                    ps.setNull(6, java.sql.Types.INTEGER);
                                }
                                else
                                {
                                    ps.setInt(6, ((PrimitiveDataType)colType).getMaxDigits());
                                }
                                if (colType.getBaseType() != 263)
                                {
                                    ps.setNull(7, java.sql.Types.INTEGER);
                                }
                                else
                                {
                                    ps.setInt(7, ((PrimitiveDataType)colType).getMaxFractionalDigits());
                                }
                                if (colType.getBaseType() != 264 && colType.getBaseType() != 265 && colType.getBaseType() != 263)
                                {
                                    ps.setNull(8, java.sql.Types.INTEGER);
                                }
                                else
                                {
                                    // numeric types use radix 10
                                    ps.setInt(8, 10);
                                }
                                switch (col.isNullable())
                                {
                                    case 1:
                                        ps.setInt(9, 1);
                                        ps.setString(10, "YES");
                                        break;

                                    case 2:
                                        ps.setInt(9, 0);
                                        ps.setString(10, "NO");
                                        break;

                                    default:
                                        ps.setInt(9, 2);
                                        ps.setString(10, "");
                                        break;
                                }
                                ps.setString(11, mi.state.name);
                                Arrays.fill(ancestorIds, 0);
                                Arrays.fill(ancestorNames, null);
                                mi.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                                if (ancestorIds[0] != 0)
                                {
                                    ps.setInt(12, ancestorIds[0]);
                                    ps.setString(13, ancestorNames[0]);
                                }
                                else
                                {
                                    ps.setNull(12, java.sql.Types.INTEGER);
                                    ps.setNull(13, java.sql.Types.VARCHAR);
                                }
                                if (ancestorIds[1] != 0)
                                {
                                    ps.setInt(14, ancestorIds[1]);
                                    ps.setString(15, ancestorNames[1]);
                                }
                                else
                                {
                                    ps.setNull(14, java.sql.Types.INTEGER);
                                    ps.setNull(15, java.sql.Types.VARCHAR);
                                }
                                if (ancestorIds[2] != 0)
                                {
                                    ps.setInt(16, ancestorIds[2]);
                                    ps.setString(17, ancestorNames[2]);
                                }
                                else
                                {
                                    ps.setNull(16, java.sql.Types.INTEGER);
                                    ps.setNull(17, java.sql.Types.VARCHAR);
                                }
                                ps.setString(18, getSystemTableAnnotation(col.getAnnotation()));
                                ps.setInt(19, mi.state.uid);
                                ps.setInt(20, mi.state.cid);

                                ps.setInt(21, col.getId());
                                ps.setInt(22, mi.state.id);
                                addBatch(ps);
                                batchSize++;
                                if (batchSize == getBatchSize(1))
                                {
                                    batchSize = 0;
                                    executeBatch(ps);
                                }
                            }
                        }
                    }
                    if (batchSize > 0)
                    {
                        batchSize = 0;
                        executeBatch(ps);
                    }
                    ps.close();

                    //Remove any columns that existed but are no longer there, based on the 'cid'.
                    String cidStr = cidsAsInStr.substring(0, cidsAsInStr.length() - 1);
                    updatedTableIds = new StringBuilder();
                    if (updatedTables.size() > 0)
                    {
                        batchSize = 0;
                        for (Iterator it = updatedTables.iterator(); it.hasNext(); )
                        {
                            MetadataImpl mi = (MetadataImpl)it.next();
                            if (batchSize > 0)
                            {
                                updatedTableIds.append(',');
                            }
                            updatedTableIds.append(mi.getIdInternal());
                            // For each updated table, its column rows whose cid matches none of
                            // the cids of the dirty tables are deleted; the match is by cid, not
                            // by column id. Table ids are sent 1000 at a time, and the same cid
                            // text is reused for every chunk.
                            if (++batchSize == 1000)
                            {
                                s = c.createStatement();
                                sql = "delete from system_columns " +
                                      "where table_id in (" + updatedTableIds.toString() + ")" +
                                      " and cid not in (" + cidStr+ ")";
                                executeUpdate(s, sql);
                                s.close();
                                batchSize = 0;
                                updatedTableIds = new StringBuilder();
                            }
                        }
                        //run the query if there was any remaining
                        if (batchSize > 0)
                        {
                            s = c.createStatement();
                            sql = "delete from system_columns " +
                                  "where table_id in (" + updatedTableIds.toString() + ")" +
                                  " and cid not in (" + cidStr + ")";
                            executeUpdate(s, sql);
                            s.close();
                        }
                    }
                }

                // add the indexes first and then update
                sql = "insert into system_indexes (index_id,index_name,column_name,ordinal_position," +
                      "sort_order,table_id,table_name," +
                      "schema_id,schema_name,catalog_id,catalog_name,datasource_id,datasource_name," +
                      "owner_id,isunique, iskey, cid, index_type" +
                      ") values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?" +
                      ")";
                // One row per index column, keyed by index_id, ordinal_position and table_id.
                ps = c.prepareStatement(sql);
                cid = 0;
                batchSize = 0;
                for (Iterator it = dirtyTables.iterator(); it.hasNext(); )
                {
                    MetadataImpl mi = (MetadataImpl)it.next();
                    TableImpl table = null;
                    LinkImpl link = null;
                    if (mi instanceof LinkImpl)
                    {
                        link = (LinkImpl)mi;
                        table = (TableImpl)link.getTargetInternal(false);
                    }
                    else
                    {
                        table = (TableImpl)mi;
                    }
                    cid = mi.state.cid;

                    if (table == null)
                    {
                        continue;
                    }
                    for (Iterator indexIt = table.getIndexNamesInternal(); indexIt.hasNext(); )
                    {
                        String idxName = (String)indexIt.next();
                        IndexImpl idx = (IndexImpl)table.getIndexInternal(idxName, false);
                        RecordDataType idxType = (RecordDataType)idx.element.getDataType();
                        // An index without a column type or without elements still gets one row,
                        // at ordinal_position 0 with column_name and sort_order NULL, so it
                        // remains listed. Its snapshot key therefore uses position 0.
                        if (idxType == null || idxType.getNumElements() == 0)
                        {
                            // create a dummy entry for this index
                            if (existingIndexKeys == null ||
                                !existingIndexKeys.contains(new IdTriple(idx.getIdInternal(), 0, mi.state.id)))
                            {
                                ps.setInt(1, idx.getIdInternal());
                                // Empty names are stored as NULL. This row takes its name from
                                // idxName, while column rows take it from idx.element.getName().
                                ps.setString(2, (idxName != null && idxName.length() != 0) ? idxName : null);
                                ps.setNull(3, java.sql.Types.VARCHAR);
                                ps.setInt(4, 0);
                                ps.setNull(5, java.sql.Types.CHAR);
                                ps.setInt(6, mi.state.id);
                                ps.setString(7, mi.state.name);
                                Arrays.fill(ancestorIds, 0);
                                Arrays.fill(ancestorNames, null);
                                mi.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                                if (ancestorIds[0] != 0)
                                {
                                    ps.setInt(8, ancestorIds[0]);
                                    ps.setString(9, ancestorNames[0]);
                                }
                                else
                                {
                                    ps.setNull(8, java.sql.Types.INTEGER);
                                    ps.setNull(9, java.sql.Types.VARCHAR);
                                }
                                if (ancestorIds[1] != 0)
                                {
                                    ps.setInt(10, ancestorIds[1]);
                                    ps.setString(11, ancestorNames[1]);
                                }
                                else
                                {
                                    ps.setNull(10, java.sql.Types.INTEGER);
                                    ps.setNull(11, java.sql.Types.VARCHAR);
                                }
                                if (ancestorIds[2] != 0)
                                {
                                    ps.setInt(12, ancestorIds[2]);
                                    ps.setString(13, ancestorNames[2]);
                                }
                                else
                                {
                                    ps.setNull(12, java.sql.Types.INTEGER);
                                    ps.setNull(13, java.sql.Types.VARCHAR);
                                }

                                ps.setInt(14, mi.state.uid);
                                ps.setBoolean(15, idx.isUniqueInternal());
                                // iskey is true only for index type 5, and the type itself is also
                                // stored, narrowed to a short, in index_type.
                                ps.setBoolean(16, idx.getIndexTypeInternal() == 5);
                                ps.setInt(17, cid);
                                ps.setShort(18, (short) idx.getIndexTypeInternal());
                                addBatch(ps);
                                if (++batchSize == getBatchSize(1))
                                {
                                    batchSize = 0;
                                    executeBatch(ps);
                                }
                            }
                            continue;
                        }
                        for (int col = 0; col < idxType.getNumElements(); col++)
                        {
                            // Positions are 1-based, the same numbering as the keys read from
                            // system_indexes.
                            int pos = col + 1;
                            // A position missing from the snapshot is inserted; one present is
                            // left to the update pass.
                            if (existingIndexKeys == null ||
                                !existingIndexKeys.contains(new IdTriple(idx.getIdInternal(), pos, mi.state.id)))
                            {
                                // add this index column
                                ps.setInt(1, idx.getIdInternal());
                                String elName = idx.element.getName();
                                ps.setString(2, (elName != null && elName.length() != 0) ? elName : null);
                                ps.setString(3, idxType.getElementName(col));
                                ps.setInt(4, pos);
                                switch (idxType.getElementDirection(col))
                                {
                                    case 1 :
                                        ps.setString(5, "A");
                                        break;

                                    case 2 :
                                        ps.setString(5, "D");
                                        break;

                                    case 0 :
                                        ps.setNull(5, java.sql.Types.CHAR);
                                        break;
                                }
                                ps.setInt(6, mi.state.id);
                                ps.setString(7, mi.state.name);
                                Arrays.fill(ancestorIds, 0);
                                Arrays.fill(ancestorNames, null);
                                mi.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                                if (ancestorIds[0] != 0)
                                {
                                    ps.setInt(8, ancestorIds[0]);
                                    ps.setString(9, ancestorNames[0]);
                                }
                                else
                                {
                                    ps.setNull(8, java.sql.Types.INTEGER);
                                    ps.setNull(9, java.sql.Types.VARCHAR);
                                }
                                if (ancestorIds[1] != 0)
                                {
                                    ps.setInt(10, ancestorIds[1]);
                                    ps.setString(11, ancestorNames[1]);
                                }
                                else
                                {
                                    ps.setNull(10, java.sql.Types.INTEGER);
                                    ps.setNull(11, java.sql.Types.VARCHAR);
                                }
                                if (ancestorIds[2] != 0)
                                {
                                    ps.setInt(12, ancestorIds[2]);
                                    ps.setString(13, ancestorNames[2]);
                                }
                                else
                                {
                                    ps.setNull(12, java.sql.Types.INTEGER);
                                    ps.setNull(13, java.sql.Types.VARCHAR);
                                }

                                ps.setInt(14, mi.state.uid);
                                ps.setBoolean(15, idx.isUniqueInternal());
                                ps.setBoolean(16, idx.getIndexTypeInternal() == 5);
                                ps.setInt(17, cid);
                                ps.setShort(18, (short) idx.getIndexTypeInternal());
                                addBatch(ps);
                                batchSize++;
                                if (batchSize == getBatchSize(1))
                                {
                                    batchSize = 0;
                                    executeBatch(ps);
                                }
                            }
                        }
                    }
                }
                if (batchSize > 0)
                {
                    batchSize = 0;
                    executeBatch(ps);
                }
                ps.close();

                // Reached only when the snapshot found index rows; both the update and the removal
                // of dropped indexes depend on it.
                if (existingIndexKeys != null && existingIndexKeys.size() > 0)
                {
                    // update the indexes that are already present
                    sql = "update system_indexes set " +
                          "index_name=?,column_name=?,ordinal_position=?,sort_order=?,table_name=?," +
                          "schema_id=?,schema_name=?,catalog_id=?,catalog_name=?,datasource_id=?,datasource_name=?," +
                          "owner_id=?, isunique=?,iskey=?,cid=?,index_type=? " +
                          "where index_id=? and ordinal_position=? and table_id=? ";
                    ps = c.prepareStatement(sql);
                    cid = 0;
                    batchSize = 0;
                    for (Iterator it = dirtyTables.iterator(); it.hasNext(); )
                    {
                        MetadataImpl mi = (MetadataImpl)it.next();
                        TableImpl table = null;
                        LinkImpl link = null;
                        if (mi instanceof LinkImpl)
                        {
                            link = (LinkImpl)mi;
                            table = (TableImpl)link.getTargetInternal(false);
                        }
                        else
                        {
                            table = (TableImpl)mi;
                        }
                        cid = mi.state.cid;

                        if (table == null)
                        {
                            continue;
                        }
                        for (Iterator indexIt = table.getIndexNamesInternal(); indexIt.hasNext(); )
                        {
                            String idxName = (String)indexIt.next();
                            IndexImpl idx = (IndexImpl)table.getIndexInternal(idxName, false);
                            RecordDataType idxType = (RecordDataType)idx.element.getDataType();
                            if (idxType == null || idxType.getNumElements() == 0)
                            {
                                // Only position-0 rows already stored are updated; new ones were
                                // inserted above.
                                if (!existingIndexKeys.contains(new IdTriple(idx.getIdInternal(), 0, mi.state.id)))
                                {
                                    continue;
                                }
                                // update the index element
                                ps.setString(1, (idxName != null && idxName.length() != 0) ? idxName : null);
                                ps.setNull(2, java.sql.Types.VARCHAR);
                                ps.setInt(3, 0);
                                ps.setNull(4, java.sql.Types.CHAR);
                                ps.setString(5, mi.state.name);
                                Arrays.fill(ancestorIds, 0);
                                Arrays.fill(ancestorNames, null);
                                mi.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                                if (ancestorIds[0] != 0)
                                {
                                    ps.setInt(6, ancestorIds[0]);
                                    ps.setString(7, ancestorNames[0]);
                                }
                                else
                                {
                                    ps.setNull(6, java.sql.Types.INTEGER);
                                    ps.setNull(7, java.sql.Types.VARCHAR);
                                }
                                if (ancestorIds[1] != 0)
                                {
                                    ps.setInt(8, ancestorIds[1]);
                                    ps.setString(9, ancestorNames[1]);
                                }
                                else
                                {
                                    ps.setNull(8, java.sql.Types.INTEGER);
                                    ps.setNull(9, java.sql.Types.VARCHAR);
                                }
                                if (ancestorIds[2] != 0)
                                {
                                    ps.setInt(10, ancestorIds[2]);
                                    ps.setString(11, ancestorNames[2]);
                                }
                                else
                                {
                                    ps.setNull(10, java.sql.Types.INTEGER);
                                    ps.setNull(11, java.sql.Types.VARCHAR);
                                }

                                ps.setInt(12, mi.state.uid);
                                ps.setBoolean(13, idx.isUniqueInternal());
                                ps.setBoolean(14, idx.getIndexTypeInternal() == 5);
                                ps.setInt(15, cid);
                                ps.setShort(16, (short) idx.getIndexTypeInternal());

                                ps.setInt(17, idx.getIdInternal());
                                ps.setNull(18, java.sql.Types.SMALLINT);
                                ps.setInt(19, mi.state.id);
                                addBatch(ps);
                                if (++batchSize == getBatchSize(1))
                                {
                                    batchSize = 0;
                                    executeBatch(ps);
                                }
                                continue;
                            }
                            for (int col = 0; col < idxType.getNumElements(); col++)
                            {
                                int pos = col + 1;
                                // Updates only positions present in the snapshot, with index_id,
                                // position and table_id as parameters 17 to 19 for the where
                                // clause.
                                if (existingIndexKeys.contains(new IdTriple(idx.getIdInternal(), pos, mi.state.id)))
                                {
                                    // update the index column
                                    String elName = idx.element.getName();
                                    ps.setString(1, (elName != null && elName.length() != 0) ? elName : null);
                                    ps.setString(2, idxType.getElementName(col));
                                    ps.setInt(3, pos);
                                    switch (idxType.getElementDirection(col))
                                    {
                                        case 1 :
                                            ps.setString(4, "A");
                                            break;

                                        case 2 :
                                            ps.setString(4, "D");
                                            break;

                                        case 0 :
                                            ps.setNull(4, java.sql.Types.CHAR);
                                            break;
                                    }
                                    ps.setString(5, mi.state.name);
                                    Arrays.fill(ancestorIds, 0);
                                    Arrays.fill(ancestorNames, null);
                                    mi.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                                    if (ancestorIds[0] != 0)
                                    {
                                        ps.setInt(6, ancestorIds[0]);
                                        ps.setString(7, ancestorNames[0]);
                                    }
                                    else
                                    {
                                        ps.setNull(6, java.sql.Types.INTEGER);
                                        ps.setNull(7, java.sql.Types.VARCHAR);
                                    }
                                    if (ancestorIds[1] != 0)
                                    {
                                        ps.setInt(8, ancestorIds[1]);
                                        ps.setString(9, ancestorNames[1]);
                                    }
                                    else
                                    {
                                        ps.setNull(8, java.sql.Types.INTEGER);
                                        ps.setNull(9, java.sql.Types.VARCHAR);
                                    }
                                    if (ancestorIds[2] != 0)
                                    {
                                        ps.setInt(10, ancestorIds[2]);
                                        ps.setString(11, ancestorNames[2]);
                                    }
                                    else
                                    {
                                        ps.setNull(10, java.sql.Types.INTEGER);
                                        ps.setNull(11, java.sql.Types.VARCHAR);
                                    }

                                    ps.setInt(12, mi.state.uid);
                                    ps.setBoolean(13, idx.isUniqueInternal());
                                    ps.setBoolean(14, idx.getIndexTypeInternal() == 5);
                                    ps.setInt(15, cid);
                                    ps.setShort(16, (short) idx.getIndexTypeInternal());

                                    ps.setInt(17, idx.getIdInternal());
                                    ps.setInt(18, pos);
                                    ps.setInt(19, mi.state.id);
                                    addBatch(ps);
                                    if (++batchSize == getBatchSize(1))
                                    {
                                        batchSize = 0;
                                        executeBatch(ps);
                                    }
                                }
                            }
                        }
                    }
                    if (batchSize > 0)
                    {
                        batchSize = 0;
                        executeBatch(ps);
                    }
                    ps.close();

                    // remove any indexes that may have existed but are no longer there
                    // compare existingIndexKeys to the indexes of the updated tables
                    sql = "delete from system_indexes where table_id = ? and index_id = ?";
                    ps = c.prepareStatement(sql);
                    // Updated tables by id, used to find the table that owns each stored key
                    // through its id3.
                    HashMap updatedMap = new HashMap((int)(updatedTables.size() * 1.25));
                    for (Iterator it = updatedTables.iterator(); it.hasNext(); )
                    {
                        MetadataImpl table = (MetadataImpl)it.next();
                        updatedMap.put(new Integer(table.getIdInternal()), table);
                    }
                    // An index's rows are deleted only when the owning updated table no longer has
                    // any index with that id. Keys of tables outside updatedTables, and tables
                    // reached through a link without target, are skipped. The delete takes every
                    // position of the index at once, and a repeat for another stored position of
                    // the same index matches no rows.
                    for (Iterator indexIt = existingIndexKeys.iterator(); indexIt.hasNext(); )
                    {
                        IdTriple index = (IdTriple)indexIt.next();
                        MetadataImpl mi = (MetadataImpl)updatedMap.get(new Integer(index.id3));
                        if (mi != null)
                        {
                            TableImpl table = null;
                            LinkImpl link = null;
                            if (mi instanceof LinkImpl)
                            {
                                link = (LinkImpl)mi;
                                table = (TableImpl)link.getTargetInternal(false);
                            }
                            else
                            {
                                table = (TableImpl)mi;
                            }

                            if (table == null)
                            {
                                continue;
                            }
                            boolean found = false;
                            for (Iterator tableIndexIt = table.getIndexNamesInternal(); tableIndexIt.hasNext(); )
                            {
                                String idxName = (String)tableIndexIt.next();
                                IndexImpl idx = (IndexImpl)table.getIndexInternal(idxName, false);
                                if (idx.getIdInternal() == index.id1)
                                {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found)
                            {
                                ps.setInt(1, index.id3);
                                ps.setInt(2, index.id1);
                                addBatch(ps);
                                batchSize++;
                                if (batchSize == getBatchSize(1))
                                {
                                    batchSize = 0;
                                    executeBatch(ps);
                                }
                            }
                        }
                    }
                    if (batchSize > 0)
                    {
                        batchSize = 0;
                        executeBatch(ps);
                    }
                    ps.close();
                }

                // add the foreign keys  and then update
                sql = "insert into system_foreign_keys (fk_id,fk_name,ordinal_position," +
                      "fk_column_name, fk_table_id,fk_table_name,fk_schema_id,fk_schema_name," +
                      "fk_catalog_id,fk_catalog_name,fk_datasource_id,fk_datasource_name," +
                      "pk_column_name, pk_table_id,pk_table_name,pk_schema_id,pk_schema_name," +
                      "pk_catalog_id,pk_catalog_name,pk_datasource_id,pk_datasource_name," +
                      "owner_id,cid, pk_name" +
                      ") values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?" +
                      ")";
                // One row per foreign key column, keyed by fk_id, ordinal_position and
                // fk_table_id.
                ps = c.prepareStatement(sql);
                cid = 0;
                batchSize = 0;
                for (Iterator it = dirtyTables.iterator(); it.hasNext(); )
                {
                    MetadataImpl mi = (MetadataImpl)it.next();
                    TableImpl table = null;
                    LinkImpl link = null;
                    if (mi instanceof LinkImpl)
                    {
                        link = (LinkImpl)mi;
                        table = (TableImpl)link.getTargetInternal(false);
                    }
                    else
                    {
                        table = (TableImpl)mi;
                    }
                    cid = mi.state.cid;

                    if (table == null)
                    {
                        continue;
                    }
                    for (Iterator fkeyIt = table.getForeignKeyNamesInternal(); fkeyIt.hasNext(); )
                    {
                        String fkName = (String)fkeyIt.next();
                        ForeignKeyImpl fk = (ForeignKeyImpl)table.getForeignKeyInternal(fkName, false);
                        RecordDataType fkType = (RecordDataType)fk.element.getDataType();
                        if (fkType == null || fkType.getNumElements() == 0)
                        {
                            // no entry is created for a foreign key without columns
                            continue;
                        }
                        for (int col = 0; col < fkType.getNumElements(); col++)
                        {
                            int pos = col + 1;
                            // A position missing from the snapshot is inserted; one present is
                            // left to the update pass.
                            if (existingFKeyKeys == null ||
                                !existingFKeyKeys.contains(new IdTriple(fk.getIdInternal(), pos, mi.state.id)))
                            {
                                // add this foreign key column
                                fk.element.getName();
                                TableImpl pkTable = null;
                                String pkTableName = fk.getPrimaryKeyTableNameInternal();
                                if(pkTableName == null || fk.getImpactLevel() != 0)
                                {
                                    // the primary key table is unknown or the key is impacted
                                    continue;
                                }
                                pkTable = (TableImpl)fk.connection.getResourceInternal(new Path(pkTableName), (short)2, true, false);
                                if(pkTable == null)
                                {
                                    // the primary key table does not exist
                                    continue;
                                }
                                // link is null when the dirty entry is a plain table, and is
                                // passed to getPrimaryKeyTableLink as it is. A null result leads
                                // to the path-only row written below.
                                LinkImpl pkLink = getPrimaryKeyTableLink(link, pkTable);
                                RecordElement colEl = fkType.getElement(col);
                                ps.setInt(1, fk.getIdInternal());
                                ps.setString(2, (fkName != null && fkName.length() != 0) ? fkName : null);
                                ps.setInt(3, pos);
                                ps.setString(4, colEl.getName());
                                ps.setInt(5, mi.state.id);
                                ps.setString(6, mi.state.name);
                                Arrays.fill(ancestorIds, 0);
                                Arrays.fill(ancestorNames, null);
                                mi.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                                if (ancestorIds[0] != 0)
                                {
                                    ps.setInt(7, ancestorIds[0]);
                                    ps.setString(8, ancestorNames[0]);
                                }
                                else
                                {
                                    ps.setNull(7, java.sql.Types.INTEGER);
                                    ps.setNull(8, java.sql.Types.VARCHAR);
                                }
                                if (ancestorIds[1] != 0)
                                {
                                    ps.setInt(9, ancestorIds[1]);
                                    ps.setString(10, ancestorNames[1]);
                                }
                                else
                                {
                                    ps.setNull(9, java.sql.Types.INTEGER);
                                    ps.setNull(10, java.sql.Types.VARCHAR);
                                }
                                if (ancestorIds[2] != 0)
                                {
                                    ps.setInt(11, ancestorIds[2]);
                                    ps.setString(12, ancestorNames[2]);
                                }
                                else
                                {
                                    ps.setNull(11, java.sql.Types.INTEGER);
                                    ps.setNull(12, java.sql.Types.VARCHAR);
                                }

                                // pk_column_name is taken from the column element's namespace.
                                if (pkLink != null)
                                {
                                    ps.setString(13, colEl.getNamespace());
                                    ps.setInt(14, pkLink.state.id);
                                    ps.setString(15, pkLink.state.name);
                                    Arrays.fill(ancestorIds, 0);
                                    Arrays.fill(ancestorNames, null);
                                    pkLink.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                                    if (ancestorIds[0] != 0)
                                    {
                                        ps.setInt(16, ancestorIds[0]);
                                        ps.setString(17, ancestorNames[0]);
                                    }
                                    else
                                    {
                                        ps.setNull(16, java.sql.Types.INTEGER);
                                        ps.setNull(17, java.sql.Types.VARCHAR);
                                    }
                                    if (ancestorIds[1] != 0)
                                    {
                                        ps.setInt(18, ancestorIds[1]);
                                        ps.setString(19, ancestorNames[1]);
                                    }
                                    else
                                    {
                                        ps.setNull(18, java.sql.Types.INTEGER);
                                        ps.setNull(19, java.sql.Types.VARCHAR);
                                    }
                                    if (ancestorIds[2] != 0)
                                    {
                                        ps.setInt(20, ancestorIds[2]);
                                        ps.setString(21, ancestorNames[2]);
                                    }
                                    else
                                    {
                                        ps.setNull(20, java.sql.Types.INTEGER);
                                        ps.setNull(21, java.sql.Types.VARCHAR);
                                    }
                                }
                                else
                                {
                                    // Without a link for the primary key table, pk_table_id 0
                                    // together with the raw pkTableName marks the row as referring
                                    // by path only, and the pk ancestor columns stay NULL. The
                                    // resolve pass at the end of this block fills the pk fields of
                                    // rows carrying that 0, so the two must agree on it.
                                    ps.setString(13, colEl.getNamespace());
                                    ps.setInt(14, 0);
                                    ps.setString(15, pkTableName);
                                    ps.setNull(16, java.sql.Types.INTEGER);
                                    ps.setNull(17, java.sql.Types.VARCHAR);
                                    ps.setNull(18, java.sql.Types.INTEGER);
                                    ps.setNull(19, java.sql.Types.VARCHAR);
                                    ps.setNull(20, java.sql.Types.INTEGER);
                                    ps.setNull(21, java.sql.Types.VARCHAR);
                                }
                                ps.setInt(22, mi.state.uid);
                                ps.setInt(23, cid);
                                ps.setString(24, fk.getPrimaryKeyNameInternal());
                                addBatch(ps);
                                batchSize++;
                                if (batchSize == getBatchSize(1))
                                {
                                    batchSize = 0;
                                    executeBatch(ps);
                                }
                            }
                        }
                    }
                }
                if (batchSize > 0)
                {
                    batchSize = 0;
                    executeBatch(ps);
                }
                ps.close();

                if (existingFKeyKeys != null && existingFKeyKeys.size() > 0)
                {
                    // update the foreign keys that are already present
                    sql = "update system_foreign_keys set " +
                          "fk_name=?,ordinal_position=?," +
                          "fk_column_name=?,fk_table_id=?,fk_table_name=?,fk_schema_id=?,fk_schema_name=?," +
                          "fk_catalog_id=?,fk_catalog_name=?,fk_datasource_id=?,fk_datasource_name=?," +
                          "pk_column_name=?,pk_table_id=?,pk_table_name=?,pk_schema_id=?,pk_schema_name=?," +
                          "pk_catalog_id=?,pk_catalog_name=?,pk_datasource_id=?,pk_datasource_name=?," +
                          "owner_id=?, cid=?, pk_name=? " +
                          "where fk_id=? and ordinal_position=? and fk_table_id=? ";
                    // Unlike the insert, a key whose primary table has no link is skipped, so its
                    // stored row keeps the pk values it already had.
                    ps = c.prepareStatement(sql);
                    cid = 0;
                    batchSize = 0;
                    for (Iterator it = dirtyTables.iterator(); it.hasNext(); )
                    {
                        MetadataImpl mi = (MetadataImpl)it.next();
                        TableImpl table = null;
                        LinkImpl link = null;
                        if (mi instanceof LinkImpl)
                        {
                            link = (LinkImpl)mi;
                            table = (TableImpl)link.getTargetInternal(false);
                        }
                        else
                        {
                            table = (TableImpl)mi;
                        }
                        cid = mi.state.cid;

                        if (table == null)
                        {
                            continue;
                        }
                        for (Iterator indexIt = table.getForeignKeyNamesInternal(); indexIt.hasNext(); )
                        {
                            String fkName = (String)indexIt.next();
                            ForeignKeyImpl fk = (ForeignKeyImpl)table.getForeignKeyInternal(fkName, false);
                            RecordDataType fkType = (RecordDataType)fk.element.getDataType();
                            if (fkType == null || fkType.getNumElements() == 0)
                            {
                                // The insert above writes no position-0 foreign key row, so this
                                // branch only updates position-0 rows already stored.
                                if (!existingFKeyKeys.contains(new IdTriple(fk.getIdInternal(), 0, mi.state.id)))
                                {
                                    continue;
                                }
                                // update the foreign key element
                                TableImpl pkTable = null;
                                String pkTableName = fk.getPrimaryKeyTableNameInternal();
                                if(pkTableName == null || fk.getImpactLevel() != 0)
                                {
                                    continue;
                                }
                                pkTable = (TableImpl)fk.connection.getResourceInternal(new Path(pkTableName), (short)2, true, false);
                                if(pkTable == null)
                                {
                                    continue;
                                }
                                LinkImpl pkLink = getPrimaryKeyTableLink(link, pkTable);
                                if (pkLink == null)
                                {
                                    continue;
                                }
                                ps.setString(1, (fkName != null && fkName.length() != 0) ? fkName : null);
                                ps.setInt(2, 0);
                                ps.setNull(3, java.sql.Types.CHAR);
                                ps.setInt(4, mi.state.id);
                                ps.setString(5, mi.state.name);
                                Arrays.fill(ancestorIds, 0);
                                Arrays.fill(ancestorNames, null);
                                mi.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                                if (ancestorIds[0] != 0)
                                {
                                    ps.setInt(6, ancestorIds[0]);
                                    ps.setString(7, ancestorNames[0]);
                                }
                                else
                                {
                                    ps.setNull(6, java.sql.Types.INTEGER);
                                    ps.setNull(7, java.sql.Types.VARCHAR);
                                }
                                if (ancestorIds[1] != 0)
                                {
                                    ps.setInt(8, ancestorIds[1]);
                                    ps.setString(9, ancestorNames[1]);
                                }
                                else
                                {
                                    ps.setNull(8, java.sql.Types.INTEGER);
                                    ps.setNull(9, java.sql.Types.VARCHAR);
                                }
                                if (ancestorIds[2] != 0)
                                {
                                    ps.setInt(10, ancestorIds[2]);
                                    ps.setString(11, ancestorNames[2]);
                                }
                                else
                                {
                                    ps.setNull(10, java.sql.Types.INTEGER);
                                    ps.setNull(11, java.sql.Types.VARCHAR);
                                }

                                ps.setNull(12, java.sql.Types.CHAR);
                                ps.setInt(13, pkLink.state.id);
                                ps.setString(14, pkLink.state.name);
                                Arrays.fill(ancestorIds, 0);
                                Arrays.fill(ancestorNames, null);
                                pkLink.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                                if (ancestorIds[0] != 0)
                                {
                                    ps.setInt(15, ancestorIds[0]);
                                    ps.setString(16, ancestorNames[0]);
                                }
                                else
                                {
                                    ps.setNull(15, java.sql.Types.INTEGER);
                                    ps.setNull(16, java.sql.Types.VARCHAR);
                                }
                                if (ancestorIds[1] != 0)
                                {
                                    ps.setInt(17, ancestorIds[1]);
                                    ps.setString(18, ancestorNames[1]);
                                }
                                else
                                {
                                    ps.setNull(17, java.sql.Types.INTEGER);
                                    ps.setNull(18, java.sql.Types.VARCHAR);
                                }
                                if (ancestorIds[2] != 0)
                                {
                                    ps.setInt(19, ancestorIds[2]);
                                    ps.setString(20, ancestorNames[2]);
                                }
                                else
                                {
                                    ps.setNull(19, java.sql.Types.INTEGER);
                                    ps.setNull(20, java.sql.Types.VARCHAR);
                                }

                                ps.setInt(21, mi.state.uid);
                                ps.setInt(22, cid);

                                ps.setString(23, fk.getPrimaryKeyNameInternal());
                                ps.setInt(24, fk.getIdInternal());
                                // ordinal_position in the where clause is 0, the same as the key
                                // tested above.
                                ps.setInt(25, 0);
                                ps.setInt(26, mi.state.id);
                                addBatch(ps);
                                batchSize++;
                                if (batchSize == getBatchSize(1))
                                {
                                    batchSize = 0;
                                    executeBatch(ps);
                                }
                                continue;
                            }
                            for (int col = 0; col < fkType.getNumElements(); col++)
                            {
                                int pos = col + 1;
                                // Updates only positions present in the snapshot; fk_id, position
                                // and fk_table_id are parameters 24 to 26 for the where clause.
                                if (existingFKeyKeys.contains(new IdTriple(fk.getIdInternal(), pos, mi.state.id)))
                                {
                                    // update the foreign key column
                                    fk.element.getName();
                                    TableImpl pkTable = null;
                                    String pkTableName = fk.getPrimaryKeyTableNameInternal();
                                    if(pkTableName == null || fk.getImpactLevel() != 0)
                                    {
                                        // the primary key table is unknown or the key is impacted
                                        continue;
                                    }
                                    pkTable = (TableImpl)fk.connection.getResourceInternal(new Path(pkTableName), (short)2, true, false);
                                    if(pkTable == null)
                                    {
                                        // the primary key table does not exist
                                        continue;
                                    }
                                    LinkImpl pkLink = getPrimaryKeyTableLink(link, pkTable);
                                    if (pkLink == null)
                                    {
                                        continue;
                                    }
                                    RecordElement colEl = fkType.getElement(col);
                                    ps.setString(1, (fkName != null && fkName.length() != 0) ? fkName : null);
                                    ps.setInt(2, pos);
                                    ps.setString(3, colEl.getName());
                                    ps.setInt(4, mi.state.id);
                                    ps.setString(5, mi.state.name);
                                    Arrays.fill(ancestorIds, 0);
                                    Arrays.fill(ancestorNames, null);
                                    mi.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                                    if (ancestorIds[0] != 0)
                                    {
                                        ps.setInt(6, ancestorIds[0]);
                                        ps.setString(7, ancestorNames[0]);
                                    }
                                    else
                                    {
                                        ps.setNull(6, java.sql.Types.INTEGER);
                                        ps.setNull(7, java.sql.Types.VARCHAR);
                                    }
                                    if (ancestorIds[1] != 0)
                                    {
                                        ps.setInt(8, ancestorIds[1]);
                                        ps.setString(9, ancestorNames[1]);
                                    }
                                    else
                                    {
                                        ps.setNull(8, java.sql.Types.INTEGER);
                                        ps.setNull(9, java.sql.Types.VARCHAR);
                                    }
                                    if (ancestorIds[2] != 0)
                                    {
                                        ps.setInt(10, ancestorIds[2]);
                                        ps.setString(11, ancestorNames[2]);
                                    }
                                    else
                                    {
                                        ps.setNull(10, java.sql.Types.INTEGER);
                                        ps.setNull(11, java.sql.Types.VARCHAR);
                                    }

                                    ps.setString(12, colEl.getNamespace());
                                    ps.setInt(13, pkLink.state.id);
                                    ps.setString(14, pkLink.state.name);
                                    Arrays.fill(ancestorIds, 0);
                                    Arrays.fill(ancestorNames, null);
                                    pkLink.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                                    if (ancestorIds[0] != 0)
                                    {
                                        ps.setInt(15, ancestorIds[0]);
                                        ps.setString(16, ancestorNames[0]);
                                    }
                                    else
                                    {
                                        ps.setNull(15, java.sql.Types.INTEGER);
                                        ps.setNull(16, java.sql.Types.VARCHAR);
                                    }
                                    if (ancestorIds[1] != 0)
                                    {
                                        ps.setInt(17, ancestorIds[1]);
                                        ps.setString(18, ancestorNames[1]);
                                    }
                                    else
                                    {
                                        ps.setNull(17, java.sql.Types.INTEGER);
                                        ps.setNull(18, java.sql.Types.VARCHAR);
                                    }
                                    if (ancestorIds[2] != 0)
                                    {
                                        ps.setInt(19, ancestorIds[2]);
                                        ps.setString(20, ancestorNames[2]);
                                    }
                                    else
                                    {
                                        ps.setNull(19, java.sql.Types.INTEGER);
                                        ps.setNull(20, java.sql.Types.VARCHAR);
                                    }

                                    ps.setInt(21, mi.state.uid);
                                    ps.setInt(22, cid);

                                    ps.setString(23, fk.getPrimaryKeyNameInternal());
                                    ps.setInt(24, fk.getIdInternal());
                                    ps.setInt(25, pos);
                                    ps.setInt(26, mi.state.id);
                                    addBatch(ps);
                                    batchSize++;
                                    if (batchSize == getBatchSize(1))
                                    {
                                        batchSize = 0;
                                        executeBatch(ps);
                                    }
                                }
                            }
                        }
                    }
                    if (batchSize > 0)
                    {
                        batchSize = 0;
                        executeBatch(ps);
                    }
                    ps.close();

                    // remove any foreign keys that may have existed but are no longer there
                    // compare existingFKeyKeys to the foreign keys of the updated tables
                    sql = "delete from system_foreign_keys where fk_table_id = ? and fk_id = ?";
                    ps = c.prepareStatement(sql);
                    HashMap updatedMap = new HashMap((int)(updatedTables.size() * 1.25));
                    for (Iterator it = updatedTables.iterator(); it.hasNext(); )
                    {
                        MetadataImpl table = (MetadataImpl)it.next();
                        updatedMap.put(new Integer(table.getIdInternal()), table);
                    }
                    // Works like the index removal: all rows of a foreign key id are deleted once
                    // the owning updated table has no key with that id left.
                    for (Iterator fkeyIt = existingFKeyKeys.iterator(); fkeyIt.hasNext(); )
                    {
                        IdTriple fkey = (IdTriple)fkeyIt.next();
                        MetadataImpl mi = (MetadataImpl)updatedMap.get(new Integer(fkey.id3));
                        if (mi != null)
                        {
                            TableImpl table = null;
                            LinkImpl link = null;
                            if (mi instanceof LinkImpl)
                            {
                                link = (LinkImpl)mi;
                                table = (TableImpl)link.getTargetInternal(false);
                            }
                            else
                            {
                                table = (TableImpl)mi;
                            }

                            if (table == null)
                            {
                                continue;
                            }
                            boolean found = false;
                            for (Iterator tablefkeyIt = table.getForeignKeyNamesInternal(); tablefkeyIt.hasNext(); )
                            {
                                String fkName = (String)tablefkeyIt.next();
                                ForeignKeyImpl fk = (ForeignKeyImpl)table.getForeignKeyInternal(fkName, false);
                                if (fk.getIdInternal() == fkey.id1)
                                {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found)
                            {
                                ps.setInt(1, fkey.id3);
                                ps.setInt(2, fkey.id1);
                                addBatch(ps);
                                batchSize++;
                                if (batchSize == getBatchSize(1))
                                {
                                    batchSize = 0;
                                    executeBatch(ps);
                                }
                            }
                        }
                    }
                    if (batchSize > 0)
                    {
                        batchSize = 0;
                        executeBatch(ps);
                    }
                    ps.close();
                }


                // resolve foreign keys that refer to these tables by path only
                sql = " update system_foreign_keys set "+
                        " pk_table_id=?,pk_table_name=?,pk_schema_id=?,pk_schema_name=?," +
                        "pk_catalog_id=?,pk_catalog_name=?,pk_datasource_id=?,pk_datasource_name=?," +
                        " owner_id=?, cid=? "+
                        "where pk_table_id = 0 and pk_table_name = ? ";

                // Runs after the foreign key inserts, so it reaches rows written in this call as
                // well as stored ones. A row matches when pk_table_id is 0 and pk_table_name
                // equals the link's target path as a string, so that text has to be the same as
                // the one stored from getPrimaryKeyTableNameInternal. owner_id and cid of every
                // matched row are set to those of the link.
                ps = c.prepareStatement(sql);
                cid = 0;
                batchSize = 0;
                for (Iterator it = dirtyTables.iterator(); it.hasNext(); )
                {
                    MetadataImpl mi = (MetadataImpl)it.next();
                    TableImpl table = null;
                    LinkImpl link = null;
                    if (mi instanceof LinkImpl)
                    {
                        link = (LinkImpl)mi;
                        table = (TableImpl)link.getTargetInternal(false);
                    }
                    else
                    {
                        table = (TableImpl)mi;
                    }

                    // Only links take part: a plain table, or a link whose target is null,
                    // resolves nothing here.
                    if(table == null || link == null)
                    {
                        continue;
                    }

                    ps.setInt(1, link.state.id);
                    ps.setString(2, link.state.name);
                    Arrays.fill(ancestorIds, 0);
                    Arrays.fill(ancestorNames, null);
                    link.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                    if (ancestorIds[0] != 0)
                    {
                        ps.setInt(3, ancestorIds[0]);
                        ps.setString(4, ancestorNames[0]);
                    }
                    else
                    {
                        ps.setNull(3, java.sql.Types.INTEGER);
                        ps.setNull(4, java.sql.Types.VARCHAR);
                    }
                    if (ancestorIds[1] != 0)
                    {
                        ps.setInt(5, ancestorIds[1]);
                        ps.setString(6, ancestorNames[1]);
                    }
                    else
                    {
                        ps.setNull(5, java.sql.Types.INTEGER);
                        ps.setNull(6, java.sql.Types.VARCHAR);
                    }
                    if (ancestorIds[2] != 0)
                    {
                        ps.setInt(7, ancestorIds[2]);
                        ps.setString(8, ancestorNames[2]);
                    }
                    else
                    {
                        ps.setNull(7, java.sql.Types.INTEGER);
                        ps.setNull(8, java.sql.Types.VARCHAR);
                    }

                    ps.setInt(9, mi.state.uid);
                    ps.setInt(10, mi.state.cid);

                    ps.setString(11, link.getTargetPathInternal().toString());
                    addBatch(ps);
                    batchSize++;
                    if (batchSize == getBatchSize(1))
                    {
                        batchSize = 0;
                        executeBatch(ps);
                    }
                }
                if (batchSize > 0)
                {
                    batchSize = 0;
                    executeBatch(ps);
                }
                ps.close();
            }

            // set the privilege flag of the columns that were not inserted above
            if (columnPrivilegesMap != null && columnPrivilegesMap.size() > 0)
            {
                // Entries still present belong to columns that were not inserted above, which
                // includes every stored column that was updated, since the column update leaves
                // has_col_priv alone. The where clause uses column_id only, so every row with that
                // id gets the flag. Keys must be Integer and values Boolean, or the casts fail.
                String sql = "update system_columns set has_col_priv=? where column_id=? ";
                ps = c.prepareStatement(sql);
                int batchSize = 0;
                for (Iterator it = columnPrivilegesMap.entrySet().iterator(); it.hasNext(); )
                {
                    Map.Entry entry = (Map.Entry)it.next();
                    ps.setBoolean(1, ((Boolean)entry.getValue()).booleanValue());
                    ps.setInt(2, ((Integer)entry.getKey()).intValue());

                    addBatch(ps);
                    batchSize++;
                    if (batchSize == getBatchSize(4))
                    {
                        batchSize = 0;
                        executeBatch(ps);
                    }
                }
                if (batchSize > 0)
                {
                    executeBatch(ps);
                }
                closeStatement(ps);
            }
        }
        catch (SQLException e)
        {
            // Any SQLException from any step is wrapped in RepositoryException; steps already
            // executed are not undone here.
            throw new RepositoryException(e);
        }
        finally
        {
            // Only the statement and result set assigned last are closed here; earlier ones were
            // closed as their step ended. Closing a JDBC Statement or ResultSet that is already
            // closed has no effect, so the repeat close after a normal run changes nothing.
            closeResultSet(r);
            closeStatement(s);
            closeStatement(ps);
        }
    }

}
