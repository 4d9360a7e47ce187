package com.telrator.cdms.datasource.jdbc;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.RelationalIntrospector;
import com.telrator.cdms.datasource.meta.LightCatalog;
import com.telrator.cdms.datasource.meta.LightColumn;
import com.telrator.cdms.datasource.meta.LightContainer;
import com.telrator.cdms.datasource.meta.LightIndex;
import com.telrator.cdms.datasource.meta.LightParameter;
import com.telrator.cdms.datasource.meta.LightProcedure;
import com.telrator.cdms.datasource.meta.LightRelational;
import com.telrator.cdms.datasource.meta.LightSchema;
import com.telrator.cdms.datasource.meta.LightTable;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.Table;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Introspects a JDBC data source through the driver's DatabaseMetaData: catalogs, schemas,
 * tables and views with their columns, primary keys and unique indexes, and procedures with
 * their parameters.
 */
public class JdbcIntrospector extends RelationalIntrospector implements JdbcConstants {

  public JdbcIntrospector(DataSource datasource, int st) throws DataSourceException {
    super(datasource, st);
  }

  /** One step of introspection on the driver's metadata. */
  private interface Step<T> {
    T run(DatabaseMetaData md) throws SQLException, DataSourceException;
  }

  private <T> T withMetaData(Step<T> step) throws DataSourceException {
    JdbcDataSource jds = (JdbcDataSource) ds;
    Connection c = jds.checkOutSqlConnection(null);
    try {
      return step.run(c.getMetaData());
    } catch (SQLException e) {
      throw new DataSourceException(e);
    } finally {
      jds.checkInSqlConnection(null, c);
    }
  }

  /** The native catalog and schema of a node: the names of its catalog and schema ancestors. */
  private static String[] getCatalogSchema(Metadata node) {
    String[] result = new String[2];
    for (Metadata m = node; m != null && m.getSubType() != -100; m = m.getParent()) {
      if (m.getSubType() == -101)
        result[0] = m.getName();
      else if (m.getSubType() == -102)
        result[1] = m.getName();
    }
    for (int i = 0; i < 2; i++) {
      if (result[i] != null && result[i].length() == 0)
        result[i] = null;
    }
    return result;
  }

  private Metadata[] merged(Metadata parent, Metadata[] orgChildren, List<Metadata> children, Set<Integer> ids)
      throws DataSourceException, InterruptedException {
    introspectDeletedMetadata(parent, orgChildren, children, ids);
    return children.toArray(new Metadata[children.size()]);
  }

  @Override
  protected Metadata[] introspectCatalogs(final Metadata parent) throws DataSourceException, InterruptedException {
    assertNotCancel();
    final LightRelational light = new LightRelational(ds.getName());
    light.markVisited(LightCatalog.class);
    withMetaData(new Step<Object>() {
      public Object run(DatabaseMetaData md) throws SQLException {
        ResultSet rs = md.getCatalogs();
        try {
          while (rs.next())
            light.addChild(new LightCatalog(rs.getString(1)));
        } finally {
          rs.close();
        }
        return null;
      }
    });
    Metadata[] org = parent.getChildrenAsArray();
    List<Metadata> children = new ArrayList<Metadata>();
    Set<Integer> ids = state != 4098 ? new HashSet<Integer>() : null;
    mergeCatalogs((Container) parent, light, children, ids);
    return merged(parent, org, children, ids);
  }

  @Override
  protected Metadata[] introspectSchemas(final Metadata parent) throws DataSourceException, InterruptedException {
    assertNotCancel();
    final String catalog = getCatalogSchema(parent)[0];
    final LightContainer light = parent.getSubType() == -100 ? new LightRelational(ds.getName()) : new LightCatalog(parent.getName());
    light.markVisited(LightSchema.class);
    boolean supported = withMetaData(new Step<Boolean>() {
      public Boolean run(DatabaseMetaData md) throws SQLException {
        if (!md.supportsSchemasInTableDefinitions())
          return Boolean.FALSE;
        ResultSet rs = md.getSchemas(catalog, null);
        try {
          while (rs.next())
            light.addChild(new LightSchema(rs.getString(1)));
        } finally {
          rs.close();
        }
        return Boolean.TRUE;
      }
    });
    if (!supported)
      return introspectDefaultSchemas(parent);
    Metadata[] org = parent.getChildrenAsArray();
    List<Metadata> children = new ArrayList<Metadata>();
    Set<Integer> ids = state != 4098 ? new HashSet<Integer>() : null;
    mergeSchemas((Container) parent, light, children, ids);
    return merged(parent, org, children, ids);
  }

  @Override
  protected Metadata[] introspectTables(final Metadata parent) throws DataSourceException, InterruptedException {
    assertNotCancel();
    final String[] cs = getCatalogSchema(parent);
    final LightContainer light = new LightSchema(parent.getName());
    light.markVisited(LightTable.class);
    withMetaData(new Step<Object>() {
      public Object run(DatabaseMetaData md) throws SQLException {
        ResultSet rs = md.getTables(cs[0], cs[1], "%", new String[] {"TABLE", "VIEW"});
        try {
          while (rs.next())
            light.addChild(new LightTable(rs.getString(3)));
        } finally {
          rs.close();
        }
        return null;
      }
    });
    List<Metadata> children = new ArrayList<Metadata>();
    Set<Integer> ids = state != 4098 ? new HashSet<Integer>() : null;
    mergeTables((Container) parent, light, children, ids);
    return children.toArray(new Metadata[children.size()]);
  }

  @Override
  protected void introspectColumns(final Table parent) throws DataSourceException, InterruptedException {
    assertNotCancel();
    final String[] cs = getCatalogSchema(parent);
    final LightTable light = new LightTable(parent.getName());
    light.markVisited(LightColumn.class);
    withMetaData(new Step<Object>() {
      public Object run(DatabaseMetaData md) throws SQLException {
        ResultSet rs = md.getColumns(cs[0], cs[1], parent.getName(), "%");
        try {
          while (rs.next()) {
            LightColumn col = new LightColumn();
            col.name = rs.getString(4);
            col.dataType = JdbcDataTypes.convertJdbcType(rs.getInt(5));
            col.nullable = convertNullable(rs.getInt(11));
            col.defaultValue = rs.getString(13);
            light.addChild(col);
          }
        } finally {
          rs.close();
        }
        return null;
      }
    });
    mergeTableColumns(parent, light, new ArrayList<Metadata>(), state != 4098 ? new HashSet<Integer>() : null);
  }

  /** JDBC's columnNoNulls, columnNullable and columnNullableUnknown as this repository's codes. */
  private static byte convertNullable(int jdbcNullable) {
    if (jdbcNullable == DatabaseMetaData.columnNoNulls)
      return 2;
    return jdbcNullable == DatabaseMetaData.columnNullable ? (byte) 1 : (byte) 0;
  }

  @Override
  protected void introspectPrimaryKeys(final Table parent) throws DataSourceException, InterruptedException {
    assertNotCancel();
    final String[] cs = getCatalogSchema(parent);
    final LightTable light = new LightTable(parent.getName());
    light.markVisited(LightIndex.class);
    withMetaData(new Step<Object>() {
      public Object run(DatabaseMetaData md) throws SQLException {
        ResultSet rs = md.getPrimaryKeys(cs[0], cs[1], parent.getName());
        try {
          List<String[]> columns = new ArrayList<String[]>();
          String name = null;
          while (rs.next()) {
            name = rs.getString(6);
            columns.add(new String[] {rs.getString(4), Integer.toString(rs.getInt(5))});
          }
          if (!columns.isEmpty()) {
            LightIndex pk = new LightIndex();
            pk.name = name != null ? name : "PRIMARY";
            pk.indexType = 5;
            pk.unique = true;
            String[] ordered = new String[columns.size()];
            for (String[] col : columns)
              ordered[Integer.parseInt(col[1]) - 1] = col[0];
            for (String col : ordered)
              pk.addColumn(col, (byte) 1);
            light.addChild(pk);
          }
        } finally {
          rs.close();
        }
        return null;
      }
    });
    mergeTableIndexes(parent, light, new ArrayList<Metadata>(), state != 4098 ? new HashSet<Integer>() : null);
  }

  @Override
  protected void introspectIndexes(final Table parent) throws DataSourceException, InterruptedException {
    assertNotCancel();
    final String[] cs = getCatalogSchema(parent);
    final LightTable light = new LightTable(parent.getName());
    light.markVisited(LightIndex.class);
    withMetaData(new Step<Object>() {
      public Object run(DatabaseMetaData md) throws SQLException {
        Set<String> pkNames = new HashSet<String>();
        ResultSet rs = md.getPrimaryKeys(cs[0], cs[1], parent.getName());
        try {
          while (rs.next())
            pkNames.add(rs.getString(6));
        } finally {
          rs.close();
        }
        // Unique indexes in the driver's order: by index name, then column position.
        rs = md.getIndexInfo(cs[0], cs[1], parent.getName(), true, true);
        try {
          LightIndex index = null;
          while (rs.next()) {
            String name = rs.getString(6);
            if (name == null || pkNames.contains(name) || rs.getShort(7) == DatabaseMetaData.tableIndexStatistic)
              continue;
            if (index == null || !index.name.equals(name)) {
              index = new LightIndex();
              index.name = name;
              index.indexType = (byte) rs.getShort(7);
              index.unique = true;
              light.addChild(index);
            }
            index.addColumn(rs.getString(9), "D".equals(rs.getString(10)) ? (byte) 2 : (byte) 1);
          }
        } finally {
          rs.close();
        }
        return null;
      }
    });
    mergeTableIndexes(parent, light, new ArrayList<Metadata>(), state != 4098 ? new HashSet<Integer>() : null);
  }

  @Override
  protected Metadata[] introspectProcedures(final Metadata parent) throws DataSourceException, InterruptedException {
    assertNotCancel();
    final String[] cs = getCatalogSchema(parent);
    final LightContainer light = new LightSchema(parent.getName());
    light.markVisited(LightProcedure.class);
    withMetaData(new Step<Object>() {
      public Object run(DatabaseMetaData md) throws SQLException {
        ResultSet rs = md.getProcedures(cs[0], cs[1], "%");
        try {
          while (rs.next())
            light.addChild(new LightProcedure(rs.getString(3)));
        } finally {
          rs.close();
        }
        return null;
      }
    });
    List<Metadata> children = new ArrayList<Metadata>();
    Set<Integer> ids = state != 4098 ? new HashSet<Integer>() : null;
    mergeProcedures((Container) parent, light, children, ids);
    return children.toArray(new Metadata[children.size()]);
  }

  @Override
  protected void introspectParameters(final Procedure parent) throws DataSourceException, InterruptedException {
    assertNotCancel();
    final String[] cs = getCatalogSchema(parent);
    final LightProcedure light = new LightProcedure(parent.getName());
    light.markVisited(LightParameter.class);
    withMetaData(new Step<Object>() {
      public Object run(DatabaseMetaData md) throws SQLException {
        ResultSet rs = md.getProcedureColumns(cs[0], cs[1], parent.getName(), "%");
        try {
          while (rs.next()) {
            int direction = rs.getInt(5);
            if (direction == DatabaseMetaData.procedureColumnResult)
              continue;
            LightParameter param = new LightParameter();
            param.name = direction == DatabaseMetaData.procedureColumnReturn ? DEFAULT_RETURN_PARAM_NAME : rs.getString(4);
            param.dataType = JdbcDataTypes.convertJdbcType(rs.getInt(6));
            param.direction = direction == DatabaseMetaData.procedureColumnReturn ? (byte) 4 : (byte) direction;
            param.nullable = convertNullable(rs.getInt(12));
            light.addChild(param);
          }
        } finally {
          rs.close();
        }
        return null;
      }
    });
    mergeProcedureParameters(parent, light);
  }
}
