package com.telrator.server.repository.internal;
import com.telrator.data.DataType;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.repository.RepositoryException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Base for JDBC repositories that mirrors procedure, parameter and operation metadata into the
 * system tables.
 */
public abstract class JdbcRepository extends RepositoryImpl {

    /**
     * Brings system_procedures and system_parameters in line with the given created, updated and
     * deleted entries. Deletes run first, then inserts and updates of procedure rows, then the
     * parameter rows of every created or updated procedure are rewritten. Every element is cast to
     * MetadataImpl.
     */
    protected void maintainSystemProceduresTable(Connection c, Collection createdProcedures, Collection updatedProcedures, Collection deletedProcedures) {
        PreparedStatement ps = null;
        Statement s = null;
        // ancestors looked up: schema, catalog and datasource
        int[] ancestorTypes = new int[] {1, 1, 8};
        int[] ancestorSubtypes = new int[] {-102, -101, 32100};
        // Reused for every row. Each lookup fills one id and one name per ancestor, in the order
        // given above.
        int[] ancestorIds = new int[3];
        String[] ancestorNames = new String[3];

        try {
            //************ PROCESS DELETES *****************

            if(deletedProcedures.size() > 0) {
                StringBuilder idList = new StringBuilder();
                int batchSize = 0;

                for(Iterator it=deletedProcedures.iterator(); it.hasNext();) {
                    MetadataImpl mi = (MetadataImpl) it.next();
                    idList.append(mi.state.id);
                    // Ids are sent in IN lists of at most 1000. A comma follows an id only when
                    // more ids remain and the list was not just sent, so no list ends with a
                    // comma. Example: 2500 ids give lists of 1000 and 1000 here, then 500 after
                    // the loop.
                    if(++batchSize == 1000) {
                        s = c.createStatement();
                        String sql = "delete from system_procedures where procedure_id in ("+idList+")";
                        // Procedure rows and their parameter rows are deleted in the same batch.
                        addBatch(s, sql);
                        sql = "delete from system_parameters where procedure_id in ("+idList+")";
                        addBatch(s, sql);
                        executeBatch(s);
                        s.close();
                        batchSize = 0;
                        idList.setLength(0);
                    } else {
                        if(it.hasNext())
                            idList.append(',');
                    }
                }

                if(batchSize > 0) {
                    s = c.createStatement();
                    String sql = "delete from system_procedures where procedure_id in ("+idList+")";
                    addBatch(s, sql);
                    sql = "delete from system_parameters where procedure_id in ("+idList+")";
                    addBatch(s, sql);
                    executeBatch(s);
                    s.close();
                }
            }

            //************ PROCESS CREATES AND UPDATES *****************

            // process procedures
            List dirtyProcedures = new ArrayList(createdProcedures.size() + updatedProcedures.size());
            // Created and updated procedures are gathered first so the parameter pass below treats
            // both alike.
            dirtyProcedures.addAll(createdProcedures);
            dirtyProcedures.addAll(updatedProcedures);
            if(createdProcedures.size() > 0) {
                String sql = "insert into system_procedures (procedure_id,procedure_name,procedure_type,schema_id,schema_name,catalog_id,catalog_name,datasource_id,datasource_name,annotation,owner_id,cid) values(?,?,?,?,?,?,?,?,?,?,?,?)";
                ps = c.prepareStatement(sql);
                int batchSize = 0;
                for(Iterator it=createdProcedures.iterator(); it.hasNext();) {
                    MetadataImpl mi = (MetadataImpl) it.next();

                    ProcedureImpl pi = null;
                    LinkImpl li = null;
                    // A link stands for the procedure it targets, and getTargetInternal(false) may
                    // yield null, which the code below allows for. A plain entry is the procedure
                    // itself.
                    if(mi instanceof LinkImpl) {
                        li = (LinkImpl) mi;
                        pi = (ProcedureImpl) li.getTargetInternal(false);
                    } else {
                        pi = (ProcedureImpl) mi;
                    }

                    ps.setInt(1, mi.state.id);
                    ps.setString(2, mi.state.name);
                    // procedure_type is 1 whenever a procedure is resolved. Only a link without a
                    // resolved target stores NULL.
                    if(pi != null) {
                        ps.setInt(3, 1);
                    } else {
                        ps.setNull(3, Types.INTEGER);
                    }

                    // The buffers are shared across rows, so they are cleared before each lookup.
                    // An id left at 0 means no such ancestor, and both its id and name are then
                    // bound as NULL.
                    Arrays.fill(ancestorIds,0);
                    Arrays.fill(ancestorNames,null);
                    mi.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                    if(ancestorIds[0] != 0) {
                        ps.setInt(4, ancestorIds[0]);
                        ps.setString(5, ancestorNames[0]);
                    } else {
                        ps.setNull(4, Types.INTEGER);
                        ps.setNull(5, Types.VARCHAR);
                    }
                    if(ancestorIds[1] != 0) {
                        ps.setInt(6, ancestorIds[1]);
                        ps.setString(7, ancestorNames[1]);
                    } else {
                        ps.setNull(6, Types.INTEGER);
                        ps.setNull(7, Types.VARCHAR);
                    }
                    if(ancestorIds[2] != 0) {
                        ps.setInt(8, ancestorIds[2]);
                        ps.setString(9, ancestorNames[2]);
                    } else {
                        ps.setNull(8, Types.INTEGER);
                        ps.setNull(9, Types.VARCHAR);
                    }

                    ps.setString(10, getSystemTableAnnotation(mi.state.annotation));
                    ps.setInt(11, mi.state.uid);
                    ps.setInt(12, mi.state.cid);

                    addBatch(ps);
                    // A batch is sent each time getBatchSize(1) rows are queued. The counter then
                    // restarts, and any remainder is sent after the loop.
                    if(++batchSize == getBatchSize(1)) {
                        batchSize = 0;
                        executeBatch(ps);
                    }
                }
                if(batchSize > 0) {
                    executeBatch(ps);
                }
                ps.close();
            }

            if(updatedProcedures.size() > 0) {
                // The id comes last here as the WHERE key, so every other bind index is one lower
                // than in the insert.
                String sql = "update system_procedures set procedure_name=?,procedure_type=?,schema_id=?,schema_name=?,catalog_id=?,catalog_name=?,datasource_id=?,datasource_name=?,annotation=?,owner_id=?,cid=? where procedure_id=?";
                ps = c.prepareStatement(sql);
                int batchSize = 0;
                for(Iterator it=updatedProcedures.iterator(); it.hasNext();) {
                    MetadataImpl mi = (MetadataImpl) it.next();

                    ProcedureImpl pi = null;
                    LinkImpl li = null;
                    if(mi instanceof LinkImpl) {
                        li = (LinkImpl) mi;
                        pi = (ProcedureImpl) li.getTargetInternal(false);
                    } else {
                        pi = (ProcedureImpl) mi;
                    }

                    ps.setString(1, mi.state.name);
                    if(pi != null) {
                        ps.setInt(2, 1);
                    } else {
                        ps.setNull(2, Types.INTEGER);
                    }

                    Arrays.fill(ancestorIds,0);
                    Arrays.fill(ancestorNames,null);
                    mi.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                    if(ancestorIds[0] != 0) {
                        ps.setInt(3, ancestorIds[0]);
                        ps.setString(4, ancestorNames[0]);
                    } else {
                        ps.setNull(3, Types.INTEGER);
                        ps.setNull(4, Types.VARCHAR);
                    }
                    if(ancestorIds[1] != 0) {
                        ps.setInt(5, ancestorIds[1]);
                        ps.setString(6, ancestorNames[1]);
                    } else {
                        ps.setNull(5, Types.INTEGER);
                        ps.setNull(6, Types.VARCHAR);
                    }
                    if(ancestorIds[2] != 0) {
                        ps.setInt(7, ancestorIds[2]);
                        ps.setString(8, ancestorNames[2]);
                    } else {
                        ps.setNull(7, Types.INTEGER);
                        ps.setNull(8, Types.VARCHAR);
                    }

                    ps.setString(9, getSystemTableAnnotation(mi.state.annotation));
                    ps.setInt(10, mi.state.uid);
                    ps.setInt(11, mi.state.cid);
                    ps.setInt(12, mi.state.id);

                    addBatch(ps);
                    if(++batchSize == getBatchSize(1)) {
                        batchSize = 0;
                        executeBatch(ps);
                    }
                }
                if(batchSize > 0) {
                    executeBatch(ps);
                }
                ps.close();
            }

            // process parameters
            if(dirtyProcedures != null && dirtyProcedures.size() > 0) {
                int ordinal;
                StringBuilder procIds = new StringBuilder();
                int batchSize = 0;
                String sql = null;

                // first delete all existing parameters for modified procedures
                for(Iterator it=dirtyProcedures.iterator(); it.hasNext(); ) {
                    MetadataImpl mi = (MetadataImpl) it.next();
                    if(batchSize > 0) {
                        procIds.append(',');
                    }
                    procIds.append(mi.getIdInternal());
                    if(++batchSize == 1000) {
                        sql = "delete from system_parameters where procedure_id in ("+procIds.toString()+")";
                        s = c.createStatement();
                        executeUpdate(s, sql);
                        s.close();
                        batchSize = 0;
                        procIds = new StringBuilder();
                    }
                }
                if(batchSize > 0) {
                    sql = "delete from system_parameters where procedure_id in ("+procIds.toString()+")";
                    s = c.createStatement();
                    executeUpdate(s, sql);
                    s.close();
                    batchSize = 0;
                }

                sql = "insert into system_parameters (parameter_id,parameter_name,data_type,direction,ordinal_position,jdbc_data_type, "+
                    "parameter_length,parameter_precision,parameter_scale,parameter_radix,nullable,is_nullable,"+
                    "procedure_id,procedure_name,schema_id,schema_name,catalog_id,catalog_name,datasource_id,datasource_name,annotation,owner_id,cid) "+
                    "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                ps = c.prepareStatement(sql);
                batchSize = 0;
                for(Iterator it=dirtyProcedures.iterator(); it.hasNext(); ) {
                    MetadataImpl mi = (MetadataImpl) it.next();

                    ProcedureImpl pi = null;
                    LinkImpl li = null;
                    if(mi instanceof LinkImpl) {
                        li = (LinkImpl) mi;
                        pi = (ProcedureImpl) li.getTargetInternal(false);
                    } else {
                        pi = (ProcedureImpl) mi;
                    }
                    // A link whose target is not resolved writes no parameter rows. Its old rows
                    // were already deleted above, so it ends with none.
                    if(pi == null)
                        continue;

                    RecordDataType procType = (RecordDataType) pi.state.getDataType();
                    // ordinal is numbered across both parameters and the columns of table-typed
                    // parameters, so columns take the positions right after their parameter.
                    // Example: a table parameter A with two columns, then B, gives A=1, its
                    // columns 2 and 3, and B=4.
                    ordinal = 0;
                    for(int i=0; i<procType.getNumElements(); ++i) {
                        ++ordinal;
                        RecordElement param = procType.getElement(i);
                        DataType paramType = param.getDataType();

                        ps.setInt(1, param.getId());
                        ps.setString(2, param.getName());
                        ps.setString(3, JdbcDataTypes.getBestJdbcDataTypeBaseName(paramType));
                        // Direction 1 maps to in, 2 to in-out, 4 and 8 both to out, and any other
                        // value to unknown.
                        switch(param.getDirection()) {
                            case 1:
                                ps.setInt(4, DatabaseMetaData.procedureColumnIn);
                                break;
                            case 2:
                                ps.setInt(4, DatabaseMetaData.procedureColumnInOut);
                                break;
                            case 4:
                            case 8:
                                ps.setInt(4, DatabaseMetaData.procedureColumnOut);
                                break;
                            default:
                                ps.setInt(4, DatabaseMetaData.procedureColumnUnknown);
                                break;
                        }
                        ps.setInt(5, ordinal);
                        if(paramType.isSimple()) {
                            ps.setInt(6, JdbcDataTypes.getJdbcType(paramType));
                        } else {
                            ps.setInt(6, Types.OTHER);
                        }
                        long length = getColumnLength(paramType);
                        // A negative length, returned for non-simple or unlisted types, is stored
                        // as NULL.
                        if(length < 0) {
                            ps.setNull(7, Types.INTEGER);
                        } else {
                            ps.setInt(7, (int) length);
                        }
                        // Precision and scale are filled only for base type 263, the one case
                        // where the type is cast to PrimitiveDataType here. Other types store
                        // NULL.
                        if(paramType.getBaseType() != 263) {
                            ps.setNull(8, Types.INTEGER);
                        } else {
                            ps.setInt(8, ((PrimitiveDataType)paramType).getMaxDigits());
                        }
                        if(paramType.getBaseType() != 263) {
                            ps.setNull(9, Types.INTEGER);
                        } else {
                            ps.setInt(9, ((PrimitiveDataType)paramType).getMaxFractionalDigits());
                        }
                        // Radix 10 is written for base types 263, 264 and 265. All others store
                        // NULL.
                        if(paramType.getBaseType() == 264 || paramType.getBaseType() == 265 || paramType.getBaseType() == 263) {
                            ps.setInt(10, 10); // Radix is 10
                        } else {
                            ps.setNull(10, Types.INTEGER);
                        }
                        // Nullability 1 is stored as YES and 2 as NO. Any other value is stored as
                        // unknown with an empty is_nullable string.
                        switch(param.isNullable()) {
                            case 1:
                                ps.setInt(11, DatabaseMetaData.attributeNullable);
                                ps.setString(12, "YES");
                                break;
                            case 2:
                                ps.setInt(11, DatabaseMetaData.attributeNoNulls);
                                ps.setString(12, "NO");
                                break;
                            default:
                                ps.setInt(11, DatabaseMetaData.attributeNullableUnknown);
                                ps.setString(12, "");
                                break;
                        }

                        ps.setInt(13, mi.state.id);
                        ps.setString(14, mi.state.name);

                        Arrays.fill(ancestorIds,0);
                        Arrays.fill(ancestorNames,null);
                        mi.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                        if(ancestorIds[0] != 0) {
                            ps.setInt(15, ancestorIds[0]);
                            ps.setString(16, ancestorNames[0]);
                        } else {
                            ps.setNull(15, Types.INTEGER);
                            ps.setNull(16, Types.VARCHAR);
                        }
                        if(ancestorIds[1] != 0) {
                            ps.setInt(17, ancestorIds[1]);
                            ps.setString(18, ancestorNames[1]);
                        } else {
                            ps.setNull(17, Types.INTEGER);
                            ps.setNull(18, Types.VARCHAR);
                        }
                        if(ancestorIds[2] != 0) {
                            ps.setInt(19, ancestorIds[2]);
                            ps.setString(20, ancestorNames[2]);
                        } else {
                            ps.setNull(19, Types.INTEGER);
                            ps.setNull(20, Types.VARCHAR);
                        }

                        ps.setString(21, getSystemTableAnnotation(param.getAnnotation()));
                        ps.setInt(22, mi.state.uid);
                        ps.setInt(23, mi.state.cid);

                        addBatch(ps);
                        // Sending the batch partway through a procedure carries nothing over,
                        // since every bind is set again for each row.
                        if(++batchSize == getBatchSize(1)) {
                            batchSize = 0;
                            executeBatch(ps);
                        }

                        // check for table type
                        if(paramType.isTable()) {
                            RecordDataType cursorType = (RecordDataType) paramType;
                            for(int j=0; j<cursorType.getNumElements(); ++j) {
                                ++ordinal;
                                RecordElement col = cursorType.getElement(j);
                                DataType colType = col.getDataType();

                                ps.setInt(1, param.getId());
                                ps.setString(2, col.getName());
                                // Here data_type is the column type's own name, not the JDBC base
                                // name written for parameters.
                                ps.setString(3, colType.getName());
                                ps.setInt(4, DatabaseMetaData.procedureColumnResult);
                                ps.setInt(5, ordinal);
                                if(colType.isSimple()) {
                                    ps.setInt(6, JdbcDataTypes.getJdbcType(colType));
                                } else {
                                    ps.setInt(6, Types.OTHER);
                                }
                                length = getColumnLength(colType);
                                if(length < 0) {
                                    ps.setNull(7, Types.INTEGER);
                                } else {
                                    ps.setInt(7, (int) length);
                                }
                                if(colType.getBaseType() != 263) {
                                    ps.setNull(8, Types.INTEGER);
                                } else {
                                    ps.setInt(8, ((PrimitiveDataType)colType).getMaxDigits());
                                }
                                if(colType.getBaseType() != 263) {
                                    ps.setNull(9, Types.INTEGER);
                                } else {
                                    ps.setInt(9, ((PrimitiveDataType)colType).getMaxFractionalDigits());
                                }
                                if(colType.getBaseType() == 264 || colType.getBaseType() == 265 || colType.getBaseType() == 263) {
                                    ps.setInt(10, 10); // Radix is 10
                                } else {
                                    ps.setNull(10, Types.INTEGER);
                                }
                                switch(col.isNullable()) {
                                    case 1:
                                        ps.setInt(11, DatabaseMetaData.attributeNullable);
                                        ps.setString(12, "YES");
                                        break;
                                    case 2:
                                        ps.setInt(11, DatabaseMetaData.attributeNoNulls);
                                        ps.setString(12, "NO");
                                        break;
                                    default:
                                        ps.setInt(11, DatabaseMetaData.attributeNullableUnknown);
                                        ps.setString(12, "");
                                        break;
                                }

                                ps.setInt(13, mi.state.id);
                                ps.setString(14, mi.state.name);

                                Arrays.fill(ancestorIds,0);
                                Arrays.fill(ancestorNames,null);
                                mi.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                                if(ancestorIds[0] != 0) {
                                    ps.setInt(15, ancestorIds[0]);
                                    ps.setString(16, ancestorNames[0]);
                                } else {
                                    ps.setNull(15, Types.INTEGER);
                                    ps.setNull(16, Types.VARCHAR);
                                }
                                if(ancestorIds[1] != 0) {
                                    ps.setInt(17, ancestorIds[1]);
                                    ps.setString(18, ancestorNames[1]);
                                } else {
                                    ps.setNull(17, Types.INTEGER);
                                    ps.setNull(18, Types.VARCHAR);
                                }
                                if(ancestorIds[2] != 0) {
                                    ps.setInt(19, ancestorIds[2]);
                                    ps.setString(20, ancestorNames[2]);
                                } else {
                                    ps.setNull(19, Types.INTEGER);
                                    ps.setNull(20, Types.VARCHAR);
                                }

                                ps.setString(21, getSystemTableAnnotation(col.getAnnotation()));
                                ps.setInt(22, mi.state.uid);
                                ps.setInt(23, mi.state.cid);

                                addBatch(ps);
                                if(++batchSize == getBatchSize(1)) {
                                    batchSize = 0;
                                    executeBatch(ps);
                                }
                            }
                        }
                    }
                }
                if(batchSize > 0) {
                    executeBatch(ps);
                }
                ps.close();
            }

        } catch (SQLException e) {
            throw new RepositoryException(e);
        } finally {
            closeStatement(s);
            closeStatement(ps);
        }
    }

    /**
     * Keeps system_wsdl_operations in line with the given changes, running deletes first, then
     * inserts, then updates. Only the datasource ancestor is looked up.
     */
    protected void maintainSystemOperationsTable(Connection c, Collection createdOperations, Collection updatedOperations, Collection deletedOperations) {
        PreparedStatement ps = null;
        Statement s = null;
        // ancestor looked up: datasource
        int[] ancestorTypes = new int[] {8};
        int[] ancestorSubtypes = new int[] {32100};
        int[] ancestorIds = new int[1];
        String[] ancestorNames = new String[1];

        try {
            //************ PROCESS DELETES *****************

            if(deletedOperations.size() > 0) {
                StringBuilder idList = new StringBuilder();
                int batchSize = 0;

                for(Iterator it=deletedOperations.iterator(); it.hasNext();) {
                    MetadataImpl mi = (MetadataImpl) it.next();
                    idList.append(mi.state.id);
                    if(++batchSize == 1000) {
                        s = c.createStatement();
                        String sql = "delete from system_wsdl_operations where operation_id in ("+idList+")";
                        executeUpdate(s, sql);
                        s.close();
                        batchSize = 0;
                        idList.setLength(0);
                    } else {
                        if(it.hasNext())
                            idList.append(',');
                    }
                }

                if(batchSize > 0) {
                    s = c.createStatement();
                    String sql = "delete from system_wsdl_operations where operation_id in ("+idList+")";
                    executeUpdate(s, sql);
                    s.close();
                }
            }

            //************ PROCESS CREATES AND UPDATES *****************

            if(createdOperations.size() > 0) {
                String sql = "insert into system_wsdl_operations (operation_id,operation_name,datasource_id,datasource_name,annotation,owner_id,parent_path,cid) values(?,?,?,?,?,?,?,?)";
                ps = c.prepareStatement(sql);
                int batchSize = 0;
                for(Iterator it=createdOperations.iterator(); it.hasNext();) {
                    MetadataImpl mi = (MetadataImpl) it.next();

                    ps.setInt(1, mi.state.id);
                    ps.setString(2, mi.state.name);

                    Arrays.fill(ancestorIds,0);
                    Arrays.fill(ancestorNames,null);
                    mi.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                    if(ancestorIds[0] != 0) {
                        ps.setInt(3, ancestorIds[0]);
                        ps.setString(4, ancestorNames[0]);
                    } else {
                        ps.setNull(3, Types.INTEGER);
                        ps.setNull(4, Types.VARCHAR);
                    }

                    ps.setString(5, getSystemTableAnnotation(mi.state.annotation));
                    ps.setInt(6, mi.state.uid);
                    // parent_path is the parent of the operation's own path.
                    ps.setString(7, mi.getPathInternal().getParent());
                    ps.setInt(8, mi.state.cid);

                    addBatch(ps);
                    if(++batchSize == getBatchSize(1)) {
                        batchSize = 0;
                        executeBatch(ps);
                    }
                }
                if(batchSize > 0) {
                    executeBatch(ps);
                }
                // ps is reused for the update statement below. The statement left open after the
                // updates is closed in the finally block.
                closeStatement(ps);
            }

            if(updatedOperations.size() > 0) {
                String sql = "update system_wsdl_operations set operation_name=?,datasource_id=?,datasource_name=?,annotation=?,owner_id=?,parent_path=?,cid=? where operation_id=?";
                ps = c.prepareStatement(sql);
                int batchSize = 0;
                for(Iterator it=updatedOperations.iterator(); it.hasNext();) {
                    MetadataImpl mi = (MetadataImpl) it.next();

                    ps.setString(1, mi.state.name);

                    Arrays.fill(ancestorIds,0);
                    Arrays.fill(ancestorNames,null);
                    mi.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                    if(ancestorIds[0] != 0) {
                        ps.setInt(2, ancestorIds[0]);
                        ps.setString(3, ancestorNames[0]);
                    } else {
                        ps.setNull(2, Types.INTEGER);
                        ps.setNull(3, Types.VARCHAR);
                    }

                    ps.setString(4, getSystemTableAnnotation(mi.state.annotation));
                    ps.setInt(5, mi.state.uid);
                    ps.setString(6, mi.getPathInternal().getParent());
                    ps.setInt(7, mi.state.cid);
                    ps.setInt(8, mi.state.id);

                    addBatch(ps);
                    if(++batchSize == getBatchSize(1)) {
                        batchSize = 0;
                        executeBatch(ps);
                    }
                }
                if(batchSize > 0) {
                    executeBatch(ps);
                }
            }

        } catch (SQLException e) {
            throw new RepositoryException(e);
        } finally {
            closeStatement(s);
            closeStatement(ps);
        }
    }

    /**
     * Returns the display width in characters for a simple type, or -1 for a non-simple type or an
     * unlisted base type.
     */
    public long getColumnLength(DataType dt) {
        if(!dt.isSimple()) {
            return -1;
        }

        PrimitiveDataType pdt = (PrimitiveDataType) dt;
        switch(pdt.getBaseType()) {
            // For base type 265 the width is that of the smallest integer range holding the type's
            // min and max, sign included. Example: min 0 and max 200 give 3, while min -1 and max
            // 200 give 6, since a signed byte is too small and an unsigned one cannot hold -1.
            case 265: {
                if(pdt.getMinIntegerValue() < -128 || pdt.getMaxIntegerValue() > 127) {
                    if(pdt.getMinIntegerValue() < 0 || pdt.getMaxIntegerValue() > 255) {
                        if(pdt.getMinIntegerValue() < -32768 || pdt.getMaxIntegerValue() > 32767) {
                            if(pdt.getMinIntegerValue() < 0 || pdt.getMaxIntegerValue() > 65535) {
                                if(pdt.getMinIntegerValue() < Integer.MIN_VALUE || pdt.getMaxIntegerValue() > Integer.MAX_VALUE) {
                                    if(pdt.getMinIntegerValue() < 0 || pdt.getMaxIntegerValue() > 4294967295l) {
                                        // Past 32 bits, a range starting at 0 gets 20 and any
                                        // other range gets 21, one more for the sign.
                                        if(pdt.getMinIntegerValue() == 0) {
                                            return 20; // 64-bit long
                                        }
                                        return 21; // signed 64-bit long
                                    }
                                    return "4000000000".length(); // unsigned 32-bit int
                                }
                                return "-2000000000".length(); // signed 32-bit int
                            }
                            return "64000".length(); // unsigned 16-bit short
                        }
                        return "-32000".length(); // signed 16-bit short
                    }
                    return "255".length(); // unsigned 8-bit byte
                }
                return "-128".length(); // signed 8-bit byte
            }
            case 263: {
                // Base type 263 uses its maximum digit count, the same value bound as its
                // precision.
                return pdt.getMaxDigits();
            }
            // The next three base types have fixed widths, whatever the type's limits.
            case 268: {
                return 12;
            }
            case 262: {
                return 23;
            }
            case 261: {
                return 10;
            }
            // These base types report their declared maximum length.
            case 257:
            case 258:
            case 260:
            case 267: {
                return pdt.getMaxLength();
            }
            case 264: {
                return 255;
            }
            default:
                return -1;
        }
    }

}
