/*
 * Each introspect method borrows one pooled connection through withMetaData, reads one
 * DatabaseMetaData result into a light tree of native names, then passes that tree to the
 * superclass merge method for its level, which updates the repository children of the parent. The
 * level methods that return children also hand the children from before the merge to merged(),
 * which lets the superclass deal with the ones that were not found again. Catalog and schema
 * arguments for every driver call come from getCatalogSchema, which walks the node's ancestors.
 * Whether catalogs stand in for schemas is asked of the driver once and cached. Foreign keys are
 * read in a separate pass over all tables already in the tree.
 */
package com.telrator.cdms.datasource.jdbc;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.RelationalIntrospector;
import com.telrator.cdms.datasource.introspect.IntrospectionFilterUtil;
import com.telrator.cdms.datasource.meta.LightCatalog;
import com.telrator.cdms.datasource.meta.LightColumn;
import com.telrator.cdms.datasource.meta.LightContainer;
import com.telrator.cdms.datasource.meta.LightIndex;
import com.telrator.cdms.datasource.meta.LightParameter;
import com.telrator.cdms.datasource.meta.LightProcedure;
import com.telrator.cdms.datasource.meta.LightRelational;
import com.telrator.cdms.datasource.meta.LightSchema;
import com.telrator.cdms.datasource.meta.LightTable;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.PathTypeSubtype;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.ForeignKey;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.Table;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Introspects a JDBC data source through the driver's DatabaseMetaData: catalogs and schemas
 * (those that the data source's catalogPatterns and schemaPatterns let pass; a source with
 * catalogs but no schemas shows its catalogs as schemas), tables and views with their sized
 * columns, primary keys, unique indexes and foreign keys, and procedures with their parameters.
 */
public class JdbcIntrospector extends RelationalIntrospector implements JdbcConstants {

  /**
   * Null until catalogsAsSchemas() first succeeds; after that the driver is not asked again by
   * this introspector.
   */
  private Boolean catalogsAsSchemas;

  public JdbcIntrospector(DataSource datasource, int st) throws DataSourceException {
    super(datasource, st);
  }

  /** One step of introspection on the driver's metadata. */
  private interface Step<T> {
    T run(DatabaseMetaData md) throws SQLException, DataSourceException;
  }

  /**
   * Runs one step on the metadata of a connection checked out of the data source's pool and checks
   * the connection back in even when the step throws. A SQLException is wrapped in
   * DataSourceException; other exceptions pass through unchanged.
   */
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

  /**
   * The native catalog and schema of a node: the names of its catalog and schema ancestors. On a
   * source with catalogs but no schemas (MySQL), the catalogs stand at the schema level.
   */
  private String[] getCatalogSchema(Metadata node) throws DataSourceException {
    // Slot 0 is the catalog and slot 1 the schema, in the order the JDBC metadata calls take them.
    String[] result = new String[2];
    // Stops below the relational root; if two ancestors share a subtype, the higher one overwrites
    // the lower.
    for (Metadata m = node; m != null && m.getSubType() != -100; m = m.getParent()) {
      if (m.getSubType() == -101)
        result[0] = m.getName();
      else if (m.getSubType() == -102)
        result[1] = m.getName();
    }
    // Empty names become null because in JDBC metadata calls "" selects objects without a catalog
    // or schema, while null means the search is not narrowed by that level.
    for (int i = 0; i < 2; i++) {
      if (result[i] != null && result[i].length() == 0)
        result[i] = null;
    }
    // Example: a table under schema "shop" with no catalog ancestor, on a driver with catalogs but
    // no schemas, gives {"shop", null}. The driver is only asked when this case can apply.
    if (result[0] == null && result[1] != null && catalogsAsSchemas()) {
      result[0] = result[1];
      result[1] = null;
    }
    return result;
  }

  /** Whether the driver knows catalogs but no schemas, read once. */
  private boolean catalogsAsSchemas() throws DataSourceException {
    if (catalogsAsSchemas == null) {
      catalogsAsSchemas = withMetaData(new Step<Boolean>() {
        public Boolean run(DatabaseMetaData md) throws SQLException {
          // A driver reporting catalogs but not schemas gives true; one reporting both, or
          // neither, gives false.
          return !md.supportsSchemasInTableDefinitions() && md.supportsCatalogsInTableDefinitions();
        }
      });
    }
    return catalogsAsSchemas.booleanValue();
  }

  /** True when a catalog (-101) or schema (-102) name passes the data source's patterns. */
  private boolean passes(String name, short subtype) {
    // The name is placed directly under the data source root, with type 1 and the given subtype,
    // even for a schema that sits inside a catalog.
    Container root = ds.getMetadata();
    return IntrospectionFilterUtil.matchFilterPattern(root,
        new PathTypeSubtype(new Path(root.getPath(), name), (short) 1, subtype));
  }

  /**
   * The type of a JDBC type code with the column's length (character and binary types) or
   * precision and scale (decimal types), as a sized copy of the built-in type.
   */
  static DataType sizedType(int jdbcType, int size, int scale) {
    DataType base = JdbcDataTypes.convertJdbcType(jdbcType);
    // Non-primitive types and non-positive sizes return the shared built-in type unchanged.
    if (!(base instanceof PrimitiveDataType) || size <= 0)
      return base;
    int baseType = base.getBaseType();
    // Only these three base types carry a size; every other base type is returned shared.
    if (baseType != 263 && baseType != 267 && baseType != 257)
      return base;
    // A new type with a new id, derived from the built-in one, so setting sizes never changes the
    // shared type.
    PrimitiveDataType dt = new PrimitiveDataType(base.getName(), (PrimitiveDataType) base, DataTypeFactory.getNewId());
    // For base type 263, size 10 and scale 2 give 10 digits with 2 fractional, and a negative
    // scale gives 0; for the other two, size 40 gives a maximum length of 40.
    if (baseType == 263) {
      dt.setMaxDigits(size);
      dt.setMaxFractionalDigits(scale < 0 ? 0 : scale);
    } else {
      dt.setMaxLength(size);
    }
    return dt;
  }

  private Metadata[] merged(Metadata parent, Metadata[] orgChildren, List<Metadata> children, Set<Integer> ids)
      throws DataSourceException, InterruptedException {
    // The superclass receives the parent, its children from before the merge, the merged list and
    // the id set.
    introspectDeletedMetadata(parent, orgChildren, children, ids);
    return children.toArray(new Metadata[children.size()]);
  }

  @Override
  protected Metadata[] introspectCatalogs(final Metadata parent) throws DataSourceException, InterruptedException {
    assertNotCancel();
    final LightRelational light = new LightRelational(ds.getName());
    // Marks catalogs as the child kind read into this light tree.
    light.markVisited(LightCatalog.class);
    withMetaData(new Step<Object>() {
      public Object run(DatabaseMetaData md) throws SQLException {
        ResultSet rs = md.getCatalogs();
        try {
          while (rs.next()) {
            // Rejected catalogs are left out of the light tree, so the merge treats them as not
            // found.
            if (passes(rs.getString(1), (short) -101))
              light.addChild(new LightCatalog(rs.getString(1)));
          }
        } finally {
          rs.close();
        }
        return null;
      }
    });
    // Captured before merging, since the merge works on the parent's children and merged() needs
    // the earlier list.
    Metadata[] org = parent.getChildrenAsArray();
    List<Metadata> children = new ArrayList<Metadata>();
    // The id set exists only when state is not 4098; otherwise null is passed to the merge and to
    // merged().
    Set<Integer> ids = state != 4098 ? new HashSet<Integer>() : null;
    mergeCatalogs((Container) parent, light, children, ids);
    return merged(parent, org, children, ids);
  }

  @Override
  protected Metadata[] introspectSchemas(final Metadata parent) throws DataSourceException, InterruptedException {
    assertNotCancel();
    // Null when the parent is the root or sits below no catalog; otherwise the catalog's name.
    final String catalog = getCatalogSchema(parent)[0];
    // The light container mirrors the parent's level: the relational root or a catalog.
    final LightContainer light = parent.getSubType() == -100 ? new LightRelational(ds.getName()) : new LightCatalog(parent.getName());
    light.markVisited(LightSchema.class);
    // Catalogs stand in for schemas only directly under the root with no catalog name; the driver
    // is asked last, so catalog parents never trigger the query.
    final boolean catalogsAsSchemas = catalog == null && parent.getSubType() == -100 && catalogsAsSchemas();
    boolean supported = withMetaData(new Step<Boolean>() {
      public Boolean run(DatabaseMetaData md) throws SQLException {
        // Catalogs are added as schema nodes but filtered with the catalog subtype;
        // getCatalogSchema later moves such a name back into the catalog argument.
        if (catalogsAsSchemas) {
          ResultSet rs = md.getCatalogs();
          try {
            while (rs.next()) {
              if (passes(rs.getString(1), (short) -101))
                light.addChild(new LightSchema(rs.getString(1)));
            }
          } finally {
            rs.close();
          }
          return Boolean.TRUE;
        }
        // Returning false sends the caller to introspectDefaultSchemas instead of the merge below.
        if (!md.supportsSchemasInTableDefinitions())
          return Boolean.FALSE;
        // A null schema pattern lists every schema of the catalog; column 1 is TABLE_SCHEM.
        ResultSet rs = md.getSchemas(catalog, null);
        try {
          while (rs.next()) {
            if (passes(rs.getString(1), (short) -102))
              light.addChild(new LightSchema(rs.getString(1)));
          }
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
    // The parent is taken as schema-level, whatever its subtype.
    final LightContainer light = new LightSchema(parent.getName());
    light.markVisited(LightTable.class);
    withMetaData(new Step<Object>() {
      public Object run(DatabaseMetaData md) throws SQLException {
        // "%" matches every name; only TABLE and VIEW rows are read, column 3 being TABLE_NAME.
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
    // Only the parent's type 2 children form the earlier list, so its other children are not
    // compared with the tables read here.
    List<Metadata> old = parent.getChildren((short) 2);
    Metadata[] org = old.toArray(new Metadata[old.size()]);
    List<Metadata> children = new ArrayList<Metadata>();
    Set<Integer> ids = state != 4098 ? new HashSet<Integer>() : null;
    mergeTables((Container) parent, light, children, ids);
    return merged(parent, org, children, ids);
  }

  @Override
  protected void introspectColumns(final Table parent) throws DataSourceException, InterruptedException {
    assertNotCancel();
    final String[] cs = getCatalogSchema(parent);
    final LightTable light = new LightTable(parent.getName());
    light.markVisited(LightColumn.class);
    withMetaData(new Step<Object>() {
      public Object run(DatabaseMetaData md) throws SQLException {
        // The table name is used as a pattern, where "_" and "%" are wildcards, so rows of other
        // tables can come back and are skipped below.
        ResultSet rs = md.getColumns(cs[0], cs[1], parent.getName(), "%");
        try {
          while (rs.next()) {
            if (!parent.getName().equals(rs.getString(3)))
              continue;
            LightColumn col = new LightColumn();
            col.name = rs.getString(4);
            // Columns 5, 7 and 9 are DATA_TYPE, COLUMN_SIZE and DECIMAL_DIGITS; getInt returns 0
            // for SQL NULL, which leaves the type unsized.
            col.dataType = sizedType(rs.getInt(5), rs.getInt(7), rs.getInt(9));
            // Column 11 is NULLABLE and column 13 is COLUMN_DEF, the default value as text.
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
    // The merged child list is discarded; the merge works on the table itself.
    mergeTableColumns(parent, light, new ArrayList<Metadata>(), state != 4098 ? new HashSet<Integer>() : null);
  }

  /** JDBC's columnNoNulls, columnNullable and columnNullableUnknown as this repository's codes. */
  private static byte convertNullable(int jdbcNullable) {
    // columnNoNulls gives 2, columnNullable gives 1, and columnNullableUnknown or any other value
    // gives 0.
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
            // Column 6 is PK_NAME; the last row's value is kept and "PRIMARY" is used when the
            // driver gives none.
            name = rs.getString(6);
            // Column 4 is COLUMN_NAME and column 5 the 1-based KEY_SEQ.
            columns.add(new String[] {rs.getString(4), Integer.toString(rs.getInt(5))});
          }
          if (!columns.isEmpty()) {
            LightIndex pk = new LightIndex();
            pk.name = name != null ? name : "PRIMARY";
            pk.indexType = 5;
            pk.unique = true;
            // JDBC returns key rows ordered by column name, so KEY_SEQ places them: rows (B, 2)
            // and (A, 1) give [A, B].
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
        // Names of the primary key are gathered first so that its backing index, which the primary
        // key pass records, is skipped here.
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
            // Rows without an index name, rows of the primary key and table statistics rows are
            // skipped.
            if (name == null || pkNames.contains(name) || rs.getShort(7) == DatabaseMetaData.tableIndexStatistic)
              continue;
            // A new index starts whenever the name changes, so rows of one index must arrive
            // together.
            if (index == null || !index.name.equals(name)) {
              index = new LightIndex();
              index.name = name;
              // Column 7 is TYPE, the driver's index type code.
              index.indexType = (byte) rs.getShort(7);
              index.unique = true;
              light.addChild(index);
            }
            // Column 9 is COLUMN_NAME and column 10 ASC_OR_DESC: "D" gives 2, while "A" or null
            // give 1.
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

  /**
   * The foreign keys of every table introspected, each named by the driver's FK_NAME, its columns
   * in KEY_SEQ order; a key whose primary key table was not introspected is left out.
   */
  @Override
  protected void introspectAllForeignKeys() throws DataSourceException, InterruptedException {
    final List<Table> tables = new ArrayList<Table>();
    // Tables are gathered once from the whole tree, so a key can resolve to a table in any catalog
    // or schema.
    collectTables(ds.getMetadata(), tables);
    // Each table uses its own connection checkout, and cancellation is checked before each one.
    for (final Table table : tables) {
      assertNotCancel();
      final String[] cs = getCatalogSchema(table);
      withMetaData(new Step<Object>() {
        public Object run(DatabaseMetaData md) throws SQLException, DataSourceException {
          // Insertion order keeps keys in the order the driver first reports them.
          Map<String, List<String[]>> keys = new LinkedHashMap<String, List<String[]>>();
          ResultSet rs = md.getImportedKeys(cs[0], cs[1], table.getName());
          try {
            while (rs.next()) {
              // Column 12 is FK_NAME; without one the key is named after PKTABLE_NAME, so an
              // unnamed key to CUSTOMER becomes "FK_CUSTOMER".
              String name = rs.getString(12) != null ? rs.getString(12) : "FK_" + rs.getString(3);
              if (!keys.containsKey(name))
                keys.put(name, new ArrayList<String[]>());
              // Holds PKTABLE_CAT, PKTABLE_SCHEM, PKTABLE_NAME, PKCOLUMN_NAME, FKCOLUMN_NAME and
              // PK_NAME at indexes 0 to 5.
              keys.get(name).add(new String[] {rs.getString(1), rs.getString(2), rs.getString(3),
                  rs.getString(4), rs.getString(8), rs.getString(13)});
            }
          } finally {
            rs.close();
          }
          for (Map.Entry<String, List<String[]>> key : keys.entrySet()) {
            List<String[]> columns = key.getValue();
            // The first row decides which introspected table the key refers to.
            Table pkTable = findTable(tables, columns.get(0));
            if (pkTable == null)
              continue;
            // An existing key of the same name is updated in place; only a newly created key is
            // logged.
            ForeignKey fk = table.getForeignKey(key.getKey());
            boolean created = fk == null;
            if (created)
              fk = table.createForeignKey(key.getKey());
            fk.setNumColumns(columns.size());
            fk.setPrimaryKeyName(columns.get(0)[5]);
            fk.setPrimaryKeyTableName(pkTable.getPath().toString());
            // Pairs follow row order, which JDBC sorts by referenced table and KEY_SEQ, so the
            // columns line up by position.
            for (int i = 0; i < columns.size(); i++) {
              fk.setPrimaryKeyColumnName(i, columns.get(i)[3]);
              fk.setForeignKeyColumnName(i, columns.get(i)[4]);
            }
            if (created)
              logNewMetaData(fk);
          }
          return null;
        }
      });
    }
  }

  /** The tables (not deleted) under a container, through its catalogs and schemas. */
  private static void collectTables(Metadata parent, List<Table> tables) {
    for (Metadata m : parent.getChildrenAsArray()) {
      if (m.isDeleted())
        continue;
      // Type 2 nodes with subtype -120 are taken as tables; any other type 1 node is searched;
      // deleted nodes are skipped with their subtrees.
      if (m.getType() == 2 && m.getSubType() == -120)
        tables.add((Table) m);
      else if (m.getType() == 1)
        collectTables(m, tables);
    }
  }

  /** The introspected table of a key row (catalog, schema, name); a level the tree lacks matches any. */
  private Table findTable(List<Table> tables, String[] row) throws DataSourceException {
    for (Table t : tables) {
      String[] cs = getCatalogSchema(t);
      // A null level in the tree matches any value: a table with {null, "sales"} matches the row
      // ("x", "sales", "T") when it is named T.
      if (t.getName().equals(row[2]) && (cs[0] == null || cs[0].equals(row[0])) && (cs[1] == null || cs[1].equals(row[1])))
        return t;
    }
    return null;
  }

  @Override
  protected Metadata[] introspectProcedures(final Metadata parent) throws DataSourceException, InterruptedException {
    assertNotCancel();
    final String[] cs = getCatalogSchema(parent);
    final LightContainer light = new LightSchema(parent.getName());
    light.markVisited(LightProcedure.class);
    withMetaData(new Step<Object>() {
      public Object run(DatabaseMetaData md) throws SQLException {
        // "%" lists every procedure; column 3 is PROCEDURE_NAME.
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
    // Only type 3 children form the earlier list for this level.
    List<Metadata> old = parent.getChildren((short) 3);
    Metadata[] org = old.toArray(new Metadata[old.size()]);
    List<Metadata> children = new ArrayList<Metadata>();
    Set<Integer> ids = state != 4098 ? new HashSet<Integer>() : null;
    mergeProcedures((Container) parent, light, children, ids);
    return merged(parent, org, children, ids);
  }

  @Override
  protected void introspectParameters(final Procedure parent) throws DataSourceException, InterruptedException {
    assertNotCancel();
    final String[] cs = getCatalogSchema(parent);
    final LightProcedure light = new LightProcedure(parent.getName());
    light.markVisited(LightParameter.class);
    withMetaData(new Step<Object>() {
      public Object run(DatabaseMetaData md) throws SQLException {
        // The procedure name is a pattern, so rows of other procedures are skipped below.
        ResultSet rs = md.getProcedureColumns(cs[0], cs[1], parent.getName(), "%");
        try {
          while (rs.next()) {
            if (!parent.getName().equals(rs.getString(3)))
              continue;
            int direction = rs.getInt(5);
            // Result set columns are not parameters and are left out.
            if (direction == DatabaseMetaData.procedureColumnResult)
              continue;
            LightParameter param = new LightParameter();
            // The return value takes the default return name and code 4; every other kind keeps
            // its JDBC column type code.
            param.name = direction == DatabaseMetaData.procedureColumnReturn ? DEFAULT_RETURN_PARAM_NAME : rs.getString(4);
            // Columns 6, 8 and 10 are DATA_TYPE, PRECISION and SCALE; column 12 is NULLABLE.
            param.dataType = sizedType(rs.getInt(6), rs.getInt(8), rs.getInt(10));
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
