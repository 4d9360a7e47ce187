package com.telrator.cdms.datasource.introspect.resource;

/**
 * One column of an index as a data source reports it: rows sharing an index name make up one
 * index, each at its one-based ordinal position.
 */
public class IntroIndex {
  private final String indexName;
  private final String schema;
  private final String columnName;
  private final int ordinalPosition;
  private final byte ascOrDesc;
  private final boolean unique;
  private final byte indexType;

  public IntroIndex(String indexName, String schema, String columnName, int ordinalPosition,
      byte ascOrDesc, boolean unique, byte indexType) {
    this.indexName = indexName;
    this.schema = schema;
    this.columnName = columnName;
    this.ordinalPosition = ordinalPosition;
    this.ascOrDesc = ascOrDesc;
    this.unique = unique;
    this.indexType = indexType;
  }

  public String getIndexName() {
    return indexName;
  }

  public String getSchema() {
    return schema;
  }

  public String getColumnName() {
    return columnName;
  }

  public int getOrdinalPosition() {
    return ordinalPosition;
  }

  public byte getAscOrDesc() {
    return ascOrDesc;
  }

  public boolean isUnique() {
    return unique;
  }

  public byte getIndexType() {
    return indexType;
  }
}
