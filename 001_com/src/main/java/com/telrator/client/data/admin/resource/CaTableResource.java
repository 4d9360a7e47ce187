/*
 * Extends CaResource with the fields of views, delimited files and data source tables; parseXml
 * fills inherited and own fields from same-named child elements, and CaDerivedTypeFactory picks
 * this class for xsi:type tableResource.
 */
package com.telrator.client.data.admin.resource;

import com.telrator.client.internal.CaToken;
import java.util.List;

/**
 * A table: a view (SQL text and model), a delimited file or a table of a data source.
 */
public class CaTableResource extends CaResource {

  /**
   * Each list gets one item per child element; an absent element leaves it null.
   */
  private List<CaColumn> columns;
  private Boolean explicitlyDesigned;
  private String fileCharset;
  /**
   * String text is kept untrimmed, so a tab or space delimiter survives where a trim would leave
   * it empty.
   */
  private String fileDelimiter;
  private String fileEol;
  private Boolean fileHeader;
  private String filePath;
  private String fileQualifier;
  private String fileUrl;
  private List<CaForeignKey> sqlForeignKeys;
  private List<CaIndex> sqlIndexes;
  private CaModel sqlModel;
  private String sqlText;
  private CaToken tableType;

  public List<CaColumn> getColumns() {
    return columns;
  }

  public Boolean getExplicitlyDesigned() {
    return explicitlyDesigned;
  }

  public String getFileCharset() {
    return fileCharset;
  }

  public String getFileDelimiter() {
    return fileDelimiter;
  }

  public String getFileEol() {
    return fileEol;
  }

  public Boolean getFileHeader() {
    return fileHeader;
  }

  public String getFilePath() {
    return filePath;
  }

  public String getFileQualifier() {
    return fileQualifier;
  }

  public String getFileUrl() {
    return fileUrl;
  }

  public List<CaForeignKey> getSqlForeignKeys() {
    return sqlForeignKeys;
  }

  public List<CaIndex> getSqlIndexes() {
    return sqlIndexes;
  }

  public CaModel getSqlModel() {
    return sqlModel;
  }

  public String getSqlText() {
    return sqlText;
  }

  public CaToken getTableType() {
    return tableType;
  }
}
