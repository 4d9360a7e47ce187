package com.telrator.server.repository.internal;
import com.telrator.common.repository.Path;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.repository.Dependent;
import com.telrator.server.repository.RepositoryException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class JdbcRepository extends RepositoryImpl {

    /**
     * Deletes the rows of the given relationships from both system_relationships and
     * system_relationship_columns. For each chunk, the two deletes are sent in one batch. An empty
     * collection issues no statement.
     */
    protected void deleteSystemRelationships(Connection c, Collection deletedRelationships) throws SQLException {
        Statement s = null;

        /*
         * The ids are split into single ids (deleted through "in" lists) and id ranges (deleted through
         * "between" clauses), each run in batches of 1000.
         */
        if (deletedRelationships.size() > 0) {
            StringBuffer idList = new StringBuffer();
            int batchSize = 0;
            List<Integer> inClause = new ArrayList<Integer>(deletedRelationships.size());
            Map<Integer, Integer> between = new HashMap<Integer, Integer>((int) (deletedRelationships.size() * 1.25));
            between(deletedRelationships, inClause, between);
            for (Integer i: inClause) {
                if (batchSize > 0) {
                    idList.append(',');
                }
                idList.append(i);
                // At most 1000 ids go into one in-list before the chunk is sent and the buffer is
                // restarted.
                if (++batchSize == 1000) {
                    s = c.createStatement();
                    String sql = "delete from system_relationships where relationship_id in (" + idList + ")";
                    addBatch(s, sql);
                    sql = "delete from system_relationship_columns where relationship_id in (" + idList + ")";
                    addBatch(s, sql);
                    executeBatch(s);
                    s.close();
                    batchSize = 0;
                    idList = new StringBuffer();
                }
            }
            if (batchSize > 0) {
                s = c.createStatement();
                String sql = "delete from system_relationships where relationship_id in (" + idList + ")";
                addBatch(s, sql);
                sql = "delete from system_relationship_columns where relationship_id in (" + idList + ")";
                addBatch(s, sql);
                addBatch(s, sql);
                executeBatch(s);
                s.close();
                batchSize = 0;
            }
            batchSize = 0;
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<Integer, Integer> entry: between.entrySet()) {
                if (batchSize != 0) builder.append(" or ");
                builder.append(" x between ");
                builder.append(entry.getKey());
                builder.append(" and ");
                builder.append(entry.getValue());
                // At most 1000 ranges are combined with "or" in one statement.
                if (++batchSize == 1000) {
                    s = c.createStatement();
                    // The clause is built with the placeholder x and the column name is
                    // substituted afterwards. Neither "between", "and", "or" nor the digits
                    // contain an x, so only the placeholders are changed.
                    String relationship_id = builder.toString().replace("x", "relationship_id");
                    String sql = "delete from system_relationships where " + relationship_id;
                    addBatch(s, sql);
                    sql = "delete from system_relationship_columns where " + relationship_id;
                    addBatch(s, sql);
                    executeBatch(s);
                    s.close();
                    batchSize = 0;
                    builder.setLength(0);
                }
            }
            if (batchSize > 0) {
                s = c.createStatement();
                String relationship_id = builder.toString().replace("x", "relationship_id");
                String sql = "delete from system_relationships where " + relationship_id;
                addBatch(s, sql);
                sql = "delete from system_relationship_columns where " + relationship_id;
                addBatch(s, sql);
                executeBatch(s);
                s.close();
                batchSize = 0;
            }
        }
    }

    /**
     * Keeps the system_relationships and system_relationship_columns tables in step with the created, updated and
     * deleted relationships.
     */
    protected void maintainSystemRelationshipsTable(Connection c, Collection createdRelationships, Collection updatedRelationships, Collection deletedRelationships) {
        PreparedStatement ps = null;
        Statement s = null;
        ResultSet r = null;
        try {
            // First delete relationships
            deleteSystemRelationships(c, deletedRelationships);

            // Next, delete the updated relationships that are marked with a non-0 impact; those marked with 0 are
            // updated below
            if (updatedRelationships.size() > 0) {
                List impactedRelationshipsForDelete = new ArrayList();
                Iterator it = updatedRelationships.iterator();
                while (it.hasNext()) {
                    RelationshipImpl mi = (RelationshipImpl) it.next();
                    if (mi.getImpactLevelInternal() != 0) {
                        impactedRelationshipsForDelete.add(mi);
                    }
                }
                if (impactedRelationshipsForDelete.size() > 0) {
                    deleteSystemRelationships(c, impactedRelationshipsForDelete);
                }
            }

            // Insert/Update second
            int[] ancestorTypes = new int[] { 1, 1, 8 }, ancestorSubtypes = new int[] { -102, -101, 32100 };
            int[] ancestorIds = new int[3];
            String[] ancestorNames = new String[3];

            // Insert the created relationships
            if (createdRelationships.size() > 0) {
                String sql =
                "insert into system_relationships " +
                "(relationship_id,cardinality,user_id, status,  " +
                 "from_table_id, from_table_name,  " +
                 "from_schema_id, from_schema_name, from_catalog_id, from_catalog_name, from_datasource_id, from_datasource_name,  " +
                 "to_table_id, to_table_name, to_schema_id, to_schema_name, to_catalog_id, to_catalog_name,  " +
                 "to_datasource_id, to_datasource_name,  num_matches, key_factor, name_factor, " +
                 "match_percentage_factor, locality_factor,  key_factor_weight, name_factor_weight, " +
                 "num_matches_weight, match_percentage_weight, locality_weight, score, scan_id, " +
                 "cid, relationship_type " +
                ")  " +
                "values(?,?,?,?, ?,?,?,?,?,?,?,?,  ?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                ps = c.prepareStatement(sql);
                int batchSize = 0;
                Iterator it = createdRelationships.iterator();
                while (it.hasNext()) {
                    RelationshipImpl mi = (RelationshipImpl) it.next();
                    // Don't handle relationships that are missing "from" or "to" columns
                    if (mi.getFromColumnsInternal() == null || mi.getToColumnsInternal() == null) {
                        continue;
                    }
                    setRelationshipFields(ps, ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames, mi);
                    addBatch(ps);
                    batchSize++;
                    // The batch is sent each time getBatchSize(1) rows are pending. The remainder
                    // is sent after the loop.
                    if (batchSize == getBatchSize(1)) {
                        batchSize = 0;
                        executeBatch(ps);
                    }
                }
                if (batchSize > 0)
                    executeBatch(ps);
                ps.close();
            }

            // Update the updated relationships that have no impact level
            if (updatedRelationships.size() > 0) {
                String sql =
                "update system_relationships set " +
                "relationship_id=?, " +
                "cardinality=?, " +
                "user_id=?, " +
                "status=?, " +
                "from_table_id=?, " +
                "from_table_name=?, " +
                "from_schema_id=?," +
                "from_schema_name=?, " +
                "from_catalog_id=?, " +
                "from_catalog_name=?, " +
                "from_datasource_id=?, " +
                "from_datasource_name=?," +
                "to_table_id=?, " +
                "to_table_name=?, " +
                "to_schema_id=?, " +
                "to_schema_name=?, " +
                "to_catalog_id=?, " +
                "to_catalog_name=?, " +
                "to_datasource_id=?, " +
                "to_datasource_name=?, " +
                "num_matches=?," +
                "key_factor=?, " +
                "name_factor=?, " +
                "match_percentage_factor=?, " +
                "locality_factor=?," +
                "key_factor_weight=?, " +
                "name_factor_weight=?, " +
                "num_matches_weight=?, " +
                "match_percentage_weight=?, " +
                "locality_weight=?," +
                "score=?, " +
                "scan_id=?, " +
                "cid=?, " +
                "relationship_type=? " +
                "where relationship_id=?";
                ps = c.prepareStatement(sql);
                int batchSize = 0;
                Iterator it = updatedRelationships.iterator();
                while (it.hasNext()) {
                    RelationshipImpl mi = (RelationshipImpl) it.next();
                    // Don't handle relationships marked with an impact
                    if (mi.getImpactLevelInternal() != 0) continue;
                    // Don't handle relationships that are missing "from" or "to" columns
                    if (mi.getFromColumnsInternal() == null || mi.getToColumnsInternal() == null) {
                        continue;
                    }
                    setRelationshipFields(ps, ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames, mi);
                    // Parameter 35 is the where-clause relationship_id. setRelationshipFields has
                    // already set parameters 1 to 34, including the same id as parameter 1.
                    ps.setInt(35, mi.state.id);
                    addBatch(ps);
                    batchSize++;
                    if (batchSize == getBatchSize(1)) {
                        batchSize = 0;
                        executeBatch(ps);
                    }
                }
                if (batchSize > 0)
                    executeBatch(ps);
                closeStatement(ps);
            }

            /*
             * For updates, the system_relationship_columns rows are refreshed: the rows already stored for the
             * updated relationships are looked up so the column data can be split into updates and inserts.
             *
             * Start by selecting all existing keys for the updated relationships.
             */
            HashSet existingColumnKeys = null;
            StringBuffer updatedRelationshipIds = new StringBuffer();
            if (updatedRelationships.size() > 0) {
                int batchSize = 0;
                Iterator it = updatedRelationships.iterator();
                while (it.hasNext()) {
                    RelationshipImpl mi = (RelationshipImpl) it.next();
                    if (mi.getImpactLevelInternal() != 0) continue;
                    if (batchSize > 0) updatedRelationshipIds.append(',');
                    updatedRelationshipIds.append(mi.getIdInternal());
                    // Ids are queried in chunks of 1000 to keep each in-list bounded. The buffer
                    // is restarted after each chunk.
                    if (++batchSize == 1000) {
                        s = c.createStatement();
                        String sql = "select relationship_id,ordinal_position from system_relationship_columns where relationship_id in ("+updatedRelationshipIds.toString()+")";
                        r = executeQuery(s, sql);
                        while (r.next()) {
                            // existingColumnKeys stays null when no column rows exist for the
                            // updated relationships. Later code reads null as "nothing stored":
                            // every pair is inserted and the update and cleanup passes are
                            // skipped.
                            if (existingColumnKeys == null) {
                                existingColumnKeys = new HashSet();
                            }
                            existingColumnKeys.add(new IdPair(r.getInt(1), r.getInt(2)));
                        }
                        r.close();
                        s.close();
                        batchSize = 0;
                        updatedRelationshipIds = new StringBuffer();
                    }
                }
                if (batchSize > 0) {
                    s = c.createStatement();
                    String sql = "select relationship_id,ordinal_position from system_relationship_columns where relationship_id in ("+updatedRelationshipIds.toString()+")";
                    r = executeQuery(s, sql);
                    while (r.next()) {
                        if (existingColumnKeys == null) {
                            existingColumnKeys = new HashSet();
                        }
                        existingColumnKeys.add(new IdPair(r.getInt(1), r.getInt(2)));
                    }
                    r.close();
                    s.close();
                    batchSize = 0;
                }
            }

            // Collect the created relationships and the updated ones without an impact level
            List dirtyRelationships = null;
            // The dirty set is the created relationships plus the updated ones with impact level
            // 0. These are exactly the relationships whose column rows are written below.
            if (createdRelationships.size() > 0 || updatedRelationships.size() > 0) {
                dirtyRelationships = new ArrayList(createdRelationships.size() + updatedRelationships.size());
                dirtyRelationships.addAll(createdRelationships);
                if (updatedRelationships.size() > 0) {
                    Iterator it = updatedRelationships.iterator();
                    while (it.hasNext()) {
                        RelationshipImpl mi = (RelationshipImpl) it.next();
                        if (mi.getImpactLevelInternal() != 0) continue;
                        dirtyRelationships.add(mi);
                    }
                }
            }
            StringBuilder cidsAsInStr =  new StringBuilder();
            if (dirtyRelationships != null && dirtyRelationships.size() > 0) {
                //Batch processing of inserts...
                String sql = "insert into system_relationship_columns " +
                "(relationship_id, from_column_id, from_column_name, from_column_type, to_column_id, to_column_name, to_column_type, owner_id, cid, ordinal_position, from_data_object_name, to_data_object_name " +
                ") " +
                "values(?,?,?,?,?,?,?,?,?,?,?,?)";
                ps = c.prepareStatement(sql);
                int cid = 0;
                int batchSize = 0;
                Iterator it = dirtyRelationships.iterator();
                while (it.hasNext()) {
                    RelationshipImpl mi = (RelationshipImpl) it.next();
                    cid = mi.state.cid;
                    // Every dirty relationship's cid is recorded, whether or not any of its column
                    // rows end up written.
                    cidsAsInStr.append(cid).append(",");
                    batchSize = setRelationshipColumnFieldsForInsert(ps, existingColumnKeys, batchSize, mi);
                }
                if (batchSize > 0) {
                    batchSize = 0;
                    executeBatch(ps);
                }
                ps.close();

                //Batch processing of updates, if needed...
                if (existingColumnKeys != null && existingColumnKeys.size() > 0) {
                    sql =
                    "update system_relationship_columns set from_column_id=?, " +
                    "from_column_name=?, " +
                    "from_column_type=?," +
                    " to_column_id=?, " +
                    "to_column_name=?, " +
                    "to_column_type=?, " +
                    "owner_id=?, " +
                    "cid=?, " +
                    " from_data_object_name=?, " +
                    "to_data_object_name=?  " +
                    "where relationship_id=? and ordinal_position=?";
                    ps = c.prepareStatement(sql);
                    cid = 0;
                    batchSize = 0;
                    Iterator it1 = dirtyRelationships.iterator();
                    while (it1.hasNext()) {
                        RelationshipImpl mi = (RelationshipImpl) it1.next();
                        batchSize = setRelationshipColumnFieldsForUpdate(ps, existingColumnKeys, batchSize, mi);
                    }
                    if (batchSize > 0) {
                        batchSize = 0;
                        executeBatch(ps);
                    }
                    ps.close();

                    /*
                     * Remove the column rows of updated relationships that exist in the old version but not in
                     * the updated one, i.e. those whose cid is not among the cids just written.
                     */
                    String cidStr = cidsAsInStr.substring(0, cidsAsInStr.length()-1);

                    updatedRelationshipIds = new StringBuffer();
                    if (updatedRelationships.size() > 0) {
                        batchSize = 0;
                        Iterator it2 = updatedRelationships.iterator();
                        while (it2.hasNext()) {
                            RelationshipImpl mi = (RelationshipImpl) it2.next();
                            if (mi.getImpactLevelInternal() != 0) continue;
                            if (batchSize > 0)
                                updatedRelationshipIds.append(',');
                            updatedRelationshipIds.append(mi.getIdInternal());
                            if (++batchSize == 1000) {
                                s = c.createStatement();
                                // Only column rows of these relationships whose cid is not among
                                // the cids just written are removed. The cid list covers the
                                // created relationships as well as the updated ones, so rows
                                // written by either pass are kept.
                                sql = "delete from system_relationship_columns where relationship_id in ("+updatedRelationshipIds.toString()+") and cid not in ("+cidStr+")";
                                executeUpdate(s, sql);
                                s.close();
                                batchSize = 0;
                                updatedRelationshipIds = new StringBuffer();
                            }
                        }
                        if (batchSize > 0) {
                            s = c.createStatement();
                            sql = "delete from system_relationship_columns where relationship_id in ("+updatedRelationshipIds.toString()+") and cid not in ("+cidStr+")";
                            executeUpdate(s, sql);
                            s.close();
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // Any SQLException is rethrown as a RepositoryException. Batches already executed are
            // not rolled back in this method.
            throw new RepositoryException(e);
        }
        finally {
            // Closes whichever result set and statements were still held when the method ended,
            // including after an exception.
            closeResultSet(r);
            closeStatement(s);
            closeStatement(ps);
        }
    }

    private int setRelationshipColumnFieldsForInsert(PreparedStatement ps, HashSet existingColumnKeys, int batchSize, RelationshipImpl mi) throws SQLException {
        RecordDataType fromColumnsType = mi.getFromColumnsInternal();
        RecordDataType toColumnsType = mi.getToColumnsInternal();
        // Don't handle relationships for which we don't know the from columns and to columns as well
        if (fromColumnsType == null || toColumnsType == null) return batchSize;
        // Columns are paired by position up to the shorter side, with ordinals starting at 1. With
        // 3 "from" columns and 2 "to" columns, only ordinals 1 and 2 are written and the third
        // "from" column is dropped.
        for (int i = 0; i < Math.min(fromColumnsType.getNumElements(), toColumnsType.getNumElements()); ++i) {
            int ordinal = i + 1;
            // Inserts only the (relationship id, ordinal) pairs not already stored. The update
            // helper writes exactly the complement, so each pair is written by one pass only. When
            // no rows were found, existingColumnKeys is null and every pair is inserted.
            if (existingColumnKeys == null || !existingColumnKeys.contains(new IdPair(mi.state.id, ordinal))) {
                RecordElement fromCol = fromColumnsType.getElement(i);
                RecordElement toCol = toColumnsType.getElement(i);
                ps.setInt(1, mi.state.id);
                ps.setInt(2, fromCol.getId());
                ps.setString(3, fromCol.getName());
                ps.setString(4, JdbcDataTypes.getBestJdbcDataTypeBaseName(fromCol.getDataType()));
                ps.setInt(5, toCol.getId());
                ps.setString(6, toCol.getName());
                ps.setString(7, JdbcDataTypes.getBestJdbcDataTypeBaseName(toCol.getDataType()));
                ps.setInt(8, mi.state.uid);
                ps.setInt(9, mi.state.cid);
                ps.setInt(10, ordinal);
                ps.setString(11, mi.getFromColumnDataDomainNameInternal());
                ps.setString(12, mi.getToColumnDataDomainNameInternal());
                addBatch(ps);
                batchSize++;
                // batchSize is carried across relationships and returned to the caller. The caller
                // flushes whatever is still pending after its loop.
                if (batchSize == getBatchSize(1)) {
                    batchSize = 0;
                    executeBatch(ps);
                }
            }
        }
        return batchSize;
    }

    private int setRelationshipColumnFieldsForUpdate(PreparedStatement ps, HashSet existingColumnKeys, int batchSize, RelationshipImpl mi) throws SQLException {
        RecordDataType fromColumnsType = mi.getFromColumnsInternal();
        RecordDataType toColumnsType = mi.getToColumnsInternal();
        // Don't handle relationships for which we don't know the from columns and to columns as well
        if (fromColumnsType == null || toColumnsType == null) return batchSize;
        for (int i = 0; i < Math.min(fromColumnsType.getNumElements(), toColumnsType.getNumElements()); ++i) {
            int ordinal = i + 1;
            // Updates only pairs that already exist. The null test only matters for other callers,
            // because the update pass runs only when existingColumnKeys is non-empty.
            if (existingColumnKeys == null || existingColumnKeys.contains(new IdPair(mi.state.id, ordinal))) {
                RecordElement fromCol = fromColumnsType.getElement(i);
                RecordElement toCol = toColumnsType.getElement(i);
                ps.setInt(1, fromCol.getId());
                ps.setString(2, fromCol.getName());
                ps.setString(3, JdbcDataTypes.getBestJdbcDataTypeBaseName(fromCol.getDataType()));
                ps.setInt(4, toCol.getId());
                ps.setString(5, toCol.getName());
                ps.setString(6, JdbcDataTypes.getBestJdbcDataTypeBaseName(toCol.getDataType()));
                ps.setInt(7, mi.state.uid);
                ps.setInt(8, mi.state.cid);
                ps.setString(9, mi.getFromColumnDataDomainNameInternal());
                ps.setString(10, mi.getToColumnDataDomainNameInternal());
                ps.setInt(11, mi.state.id);
                ps.setInt(12, ordinal);
                addBatch(ps);
                batchSize++;
                if (batchSize == getBatchSize(1)) {
                    batchSize = 0;
                    executeBatch(ps);
                }
            }
        }
        return batchSize;
    }

    private void setRelationshipFields(PreparedStatement ps, int[] ancestorTypes, int[] ancestorSubtypes, int[] ancestorIds, String[] ancestorNames, RelationshipImpl mi) throws SQLException {
        ps.setInt(1, mi.state.id);
        ps.setString(2, mi.getRelationshipCardinalityInternal().toString());
        ps.setInt(3, mi.state.uid);
        ps.setString(4, mi.getRelationshipStatusInternal().toString());
        RecordDataType fromTableType = mi.getFromColumnsInternal();
        // The subtype of the columns' record type is used as the resource id of the table. That is
        // why relationships without "from" or "to" columns are skipped before this call.
        ResourceImpl fromTable = (ResourceImpl) mi.connection.getResourceInternal(fromTableType.getSubType(), -1, false);
        ps.setInt(5, fromTable.state.id);
        ps.setString(6, fromTable.state.name);
        // The arrays are shared across calls and rows, so they are reset before each lookup.
        // Otherwise ancestors of the previous table would leak into this row. An id left at 0
        // means no ancestor was found, and NULL is stored for both the id and the name.
        Arrays.fill(ancestorIds, 0);
        Arrays.fill(ancestorNames, null);
        fromTable.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
        if (ancestorIds[0] != 0) {
            ps.setInt(7, ancestorIds[0]);
            ps.setString(8, ancestorNames[0]);
        } else {
            ps.setNull(7, Types.INTEGER);
            ps.setNull(8, Types.VARCHAR);
        }
        if (ancestorIds[1] != 0) {
            ps.setInt(9, ancestorIds[1]);
            ps.setString(10, ancestorNames[1]);
        } else {
            ps.setNull(9, Types.INTEGER);
            ps.setNull(10, Types.VARCHAR);
        }
        if (ancestorIds[2] != 0) {
            ps.setInt(11, ancestorIds[2]);
            ps.setString(12, ancestorNames[2]);
        } else {
            ps.setNull(11, Types.INTEGER);
            ps.setNull(12, Types.VARCHAR);
        }
        RecordDataType toTableType = mi.getToColumnsInternal();
        ResourceImpl toTable = (ResourceImpl) mi.connection.getResourceInternal(toTableType.getSubType(), -1, false);
        ps.setInt(13, toTable.state.id);
        ps.setString(14, toTable.state.name);
        Arrays.fill(ancestorIds, 0);
        Arrays.fill(ancestorNames, null);
        toTable.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
        if (ancestorIds[0] != 0) {
            ps.setInt(15, ancestorIds[0]);
            ps.setString(16, ancestorNames[0]);
        } else {
            ps.setNull(15, Types.INTEGER);
            ps.setNull(16, Types.VARCHAR);
        }
        if (ancestorIds[1] != 0) {
            ps.setInt(17, ancestorIds[1]);
            ps.setString(18, ancestorNames[1]);
        } else {
            ps.setNull(17, Types.INTEGER);
            ps.setNull(18, Types.VARCHAR);
        }
        if (ancestorIds[2] != 0) {
            ps.setInt(19, ancestorIds[2]);
            ps.setString(20, ancestorNames[2]);
        } else {
            ps.setNull(19, Types.INTEGER);
            ps.setNull(20, Types.VARCHAR);
        }
        ps.setLong(21, mi.getNumMatchesInternal());
        ps.setFloat(22, mi.getKeyFactorInternal());
        ps.setFloat(23, mi.getNameFactorInternal());
        ps.setFloat(24, mi.getMatchPercentageFactorInternal());
        ps.setFloat(25, mi.getLocalityFactorInternal());
        ps.setFloat(26, mi.getKeyFactorWeightInternal());
        ps.setFloat(27, mi.getNameFactorWeightInternal());
        ps.setFloat(28, mi.getNumMatchesFactorWeightInternal());
        ps.setFloat(29, mi.getMatchPercentageFactorWeightInternal());
        ps.setFloat(30, mi.getLocalityFactorWeightInternal());
        ps.setFloat(31, mi.getScoreInternal());
        ps.setInt(32, mi.getScanIdInternal());
        ps.setInt(33, mi.state.cid);
        ps.setString(34, mi.getRelationshipTypeInternal().toString());
    }

    /**
     * Returns the link among the dependents of the primary key table whose path lies under the datasource of the
     * given foreign key table link, or null if there is none.
     */
    protected LinkImpl getPrimaryKeyTableLink(LinkImpl fkTableLink, TableImpl pkTable) {
        int dsId = fkTableLink.getDatasourceIdInternal();
        // -1 means the foreign key table link has no datasource, so no path can be matched.
        if (dsId == -1) return null;
        MetadataImpl ds = (MetadataImpl) fkTableLink.connection.getResourceInternal(dsId, -1, false);
        if (ds == null) return null;
        Path dsPath = ds.getPathInternal();
        Collection deps;
        deps = fkTableLink.connection.getDependentsInternal(pkTable.getIdInternal());
        if (deps == null)
            return null;
        Iterator it = deps.iterator();
        while (it.hasNext()) {
            Dependent dep = (Dependent) it.next();
            MetadataImpl depMeta = (MetadataImpl) fkTableLink.connection.getResourceInternal(dep.getId(), -1, false);
            // Only dependents of type 9 are considered, and the match is returned cast to
            // LinkImpl.
            if (depMeta.getType() != 9)
                continue;
            // Works on a copy of the dependent's path, so the resource's own path object is left
            // as it is.
            Path depPath = new Path(depMeta.getPathInternal());
            // The first dependent under the datasource path wins, in the order the dependents
            // collection iterates.
            if (depPath.startsWith(dsPath)) {
                return (LinkImpl) depMeta;
            }
        }
        return null;
    }
}
