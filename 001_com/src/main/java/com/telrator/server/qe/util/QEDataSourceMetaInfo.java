/*
 * Wraps one data source, looked up by id through a query's transaction context, together with its
 * capabilities, which are fetched once when the object is built. The identity getters and
 * getListener delegate to the data source, and the is* checks compare a prefix of the adapter
 * name. The DDL answers are lookups in the capabilities, under keys built from a fixed prefix and
 * a suffix.
 */
package com.telrator.server.qe.util;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.metainfo.Capabilities;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.server.ddl.DDLGenerator;
import com.telrator.server.qe.QueryExecutionContext;

/**
 * What the query engine needs to know about one data source: its identity and the SQL and DDL
 * it supports, read from its capabilities (keys jdbcds.support_ddl.* and jdbcds.ddl_*).
 */
public class QEDataSourceMetaInfo {
  private final DataSource dataSource;
  /**
   * Read once in the constructor, so every later capability lookup goes to this same object rather
   * than asking the data source again.
   */
  private final Capabilities capabilities;

  public QEDataSourceMetaInfo(int dataSourceId, QueryExecutionContext queryContext) {
    try {
      this.dataSource = queryContext.getTransactionContext().getDataSource(dataSourceId);
      this.capabilities = dataSource.getMetaInfo(queryContext.getTransactionContext());
    } catch (DataSourceException e) {
      // A DataSourceException from either the lookup or the capability read is wrapped in the
      // unchecked CompositeRuntimeException. The constructor therefore declares no checked
      // exception, and no half-built object is returned.
      throw new CompositeRuntimeException(e);
    }
  }

  public Capabilities getDataSourceMetaInfo() {
    return capabilities;
  }

  public int getDataSourceID() {
    return dataSource.getId();
  }

  public String getDataSourcePath() {
    return dataSource.getPath().toString();
  }

  public String getDatasourceType() {
    return dataSource.getType();
  }

  public DDLGenerator.Listener getListener(DDLGenerator generator) {
    return dataSource.getListener(generator);
  }

  /**
   * Case-insensitive prefix test on the adapter name. For an adapter named "postgresql driver",
   * regionMatches with ignoreCase compares its first 10 characters with "PostgreSQL" and matches.
   * A null name, or one shorter than the prefix, gives false.
   */
  private boolean adapterStartsWith(String prefix) {
    String name = dataSource.getAdapterName();
    return name != null && name.regionMatches(true, 0, prefix, 0, prefix.length());
  }

  public boolean isOracle() {
    return adapterStartsWith("Oracle");
  }

  public boolean isDB2() {
    return adapterStartsWith("DB2");
  }

  public boolean isPostgres() {
    return adapterStartsWith("PostgreSQL");
  }

  public boolean isGreenPlum() {
    return adapterStartsWith("Greenplum");
  }

  public boolean isTeradata() {
    return adapterStartsWith("Teradata");
  }

  /**
   * Per-statement support keys: supports("drop_index_if_exists") reads
   * "jdbcds.support_ddl.drop_index_if_exists".
   */
  private boolean supports(String ddl) {
    return capabilities.getBoolean("jdbcds.support_ddl." + ddl);
  }

  /**
   * DDL behaviour flags use the other prefix: ddl("commit_after") reads "jdbcds.ddl_commit_after".
   */
  private boolean ddl(String key) {
    return capabilities.getBoolean("jdbcds.ddl_" + key);
  }

  /**
   * Same prefix as ddl, for text-valued capabilities such as error strings and DDL fragments.
   */
  private String ddlString(String key) {
    return capabilities.getString("jdbcds.ddl_" + key);
  }

  /**
   * Reads the bare key with no suffix. The per-statement checks below read their own keys and do
   * not consult this one.
   */
  public boolean supportsDDL() {
    return capabilities.getBoolean("jdbcds.support_ddl");
  }

  public boolean supportsCreateTable() {
    return supports("create_table");
  }

  public boolean supportsCreateOrReplaceTable() {
    return supports("create_or_replace_table");
  }

  public boolean supportsDropTable() {
    return supports("drop_table");
  }

  public boolean supportsDropTableIfExists() {
    return supports("drop_table_if_exists");
  }

  public boolean supportsCascadeRestrictInDropTable() {
    return supports("drop_table_cascade_restrict");
  }

  public boolean supportsAlterTable() {
    return supports("alter_table");
  }

  public boolean supportsCreateIndex() {
    return supports("create_index");
  }

  public boolean supportsDropIndex() {
    return supports("drop_index");
  }

  public boolean supportsDropIndexIfExists() {
    return supports("drop_index_if_exists");
  }

  public boolean supportsCascadeRestrictInDropIndex() {
    return supports("drop_index_cascade_restrict");
  }

  public boolean supportsSortOrderOnIndex() {
    return supports("index_sort_order");
  }

  public boolean supportsMultipleDDLStatementsInExecute() {
    return supports("multiple_statements");
  }

  public boolean supportsNullableOnBitColumnInCreateTable() {
    return supports("nullable_bit_column");
  }

  public boolean requiresDDLinSeparateTx() {
    return ddl("separate_transaction");
  }

  public boolean requiresExplicitCommitAfterDDL() {
    return ddl("commit_after");
  }

  public boolean qualifyIndexWithTableSchema() {
    return ddl("qualify_index_with_table_schema");
  }

  public boolean useSchemaInIndexName() {
    return ddl("schema_in_index_name");
  }

  public boolean dropIndexSyntaxTblDotIdx() {
    return ddl("drop_index_table_dot_index");
  }

  public boolean shouldUseDdlNewlines() {
    return ddl("newlines");
  }

  public boolean columnDefaultsNotNullable() {
    return ddl("column_defaults_not_nullable");
  }

  public boolean createTableRequiresNoPartition() {
    return ddl("create_table_no_partition");
  }

  /** Text in the error of a DROP TABLE whose table does not exist; null when not known. */
  public String getDropTableDoesNotExistErrorString() {
    return ddlString("drop_table_does_not_exist_error_string");
  }

  public String getDropIndexDoesNotExistSqlState() {
    return ddlString("drop_index_does_not_exist_sqlstate");
  }

  /** Throws NumberFormatException when the capability is not a number. */
  public Integer getDropIndexDoesNotExistErrorCode() {
    // Unlike its neighbours, this spells out the full key and returns an Integer object rather
    // than a primitive.
    return capabilities.getIntegerObject("jdbcds.ddl_drop_index_does_not_exist_error_code");
  }

  public String getDDLCreateTableOverride() {
    return ddlString("create_table_override");
  }

  public String getCreateTableSuffix() {
    return ddlString("create_table_suffix");
  }

  /**
   * "jdbcds.ddl_string_postfix" here and "jdbcds.ddl_string_postfix_types" below are read as
   * separate capabilities.
   */
  public String getDDLStringPostfix() {
    return ddlString("string_postfix");
  }

  public String getDDLStringPostfixTypes() {
    return ddlString("string_postfix_types");
  }
}
