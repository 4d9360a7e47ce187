package com.telrator.server.qe.physical.util.sql;

import com.telrator.cdms.datasource.metainfo.Capabilities;
import com.telrator.cdms.services.parser.Literal;
import com.telrator.cdms.services.parser.Selectable;
import com.telrator.cdms.services.parser.Table;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;
import com.telrator.server.qe.util.QEDataSourceMetaInfo;

import java.text.SimpleDateFormat;

/**
 * The shared state of the native SQL generators: the target data source's meta info and the
 * query context, with the writing of identifiers, table names and literals in the source's
 * dialect. Identifiers are delimited with the capability "jdbcds.identifier_quote" (default '"').
 */
public class BaseSqlGenerator {
  private final QEDataSourceMetaInfo metaInfo;
  private final QueryExecutionContext queryContext;

  public BaseSqlGenerator(QEDataSourceMetaInfo metaInfo, QueryExecutionContext queryContext) {
    this.metaInfo = metaInfo;
    this.queryContext = queryContext;
  }

  public QEDataSourceMetaInfo getMetaInfo() {
    return metaInfo;
  }

  public QueryExecutionContext getQueryContext() {
    return queryContext;
  }

  private String quote() {
    String q = metaInfo.getDataSourceMetaInfo().getString("jdbcds.identifier_quote");
    return q == null ? "\"" : q;
  }

  /** The name delimited, with a quote inside it doubled: a"b gives "a""b". */
  public String getDelimitedIdentifier(String name) {
    String q = quote();
    return q + name.replace(q, q + q) + q;
  }

  public String getDelimitedIdentifierForColumn(String name) {
    return getDelimitedIdentifier(name);
  }

  /** A dotted name with each part delimited: s.i gives "s"."i". */
  public String getDelimitedCompoundIdentifier(String name) {
    StringBuilder sb = new StringBuilder();
    for (String part : name.split("\\.")) {
      if (sb.length() > 0)
        sb.append('.');
      sb.append(getDelimitedIdentifier(part));
    }
    return sb.toString();
  }

  /**
   * The table's native name, with its catalog and schema where the source puts them in table
   * names (capabilities jdbcds.catalogs_in_tables and jdbcds.schemas_in_tables).
   */
  public String getTableSql(Table table) {
    Capabilities caps = metaInfo.getDataSourceMetaInfo();
    StringBuilder sb = new StringBuilder();
    String catalog = table.getResolvedCatalog() != null ? table.getResolvedCatalog() : table.getCatalog();
    String schema = table.getResolvedSchema() != null ? table.getResolvedSchema() : table.getSchema();
    String name = table.getResolvedName() != null ? table.getResolvedName() : table.getName();
    if (catalog != null && caps.getBoolean("jdbcds.catalogs_in_tables"))
      sb.append(getDelimitedIdentifier(catalog)).append('.');
    if (schema != null && caps.getBoolean("jdbcds.schemas_in_tables"))
      sb.append(getDelimitedIdentifier(schema)).append('.');
    return sb.append(getDelimitedIdentifier(name)).toString();
  }

  /** The table name in index DDL: qualified only where the source qualifies indexes so. */
  public String getTableSqlForIndex(Table table) {
    if (metaInfo.qualifyIndexWithTableSchema())
      return getTableSql(table);
    String name = table.getResolvedName() != null ? table.getResolvedName() : table.getName();
    return getDelimitedIdentifier(name);
  }

  /** A literal as native SQL text; any other selectable as its SQL text. */
  public String getLiteralSelectableSql(Selectable selectable) {
    if (!(selectable instanceof Literal))
      return selectable.toString();
    Value v = ((Literal) selectable).createValue();
    if (v == null || v.isNull())
      return "NULL";
    Capabilities caps = metaInfo.getDataSourceMetaInfo();
    switch (v.getBaseType()) {
      case 261:
        return new SimpleDateFormat(caps.getString("expr.date")).format(v.getDate());
      case 268:
        return new SimpleDateFormat(caps.getString("expr.time")).format(v.getDate());
      case 262:
        return SelectableSqlGenerator.formatTimestamp(caps.getString("expr.datetime"), v);
      case 260:
      case 267:
        return "'" + v.toString().replace("'", "''") + "'";
      default:
        return v.toString();
    }
  }
}
