package com.telrator.client.data.admin.resource;

import com.telrator.client.internal.CaJavaXmlCoder;

/**
 * A column of a foreign key and the column of the primary key it refers to.
 */
public class CaForeignKeyColumn extends CaJavaXmlCoder {

  private String foreignKeyColumnName;
  private String primaryKeyColumnName;

  public String getForeignKeyColumnName() {
    return foreignKeyColumnName;
  }

  public String getPrimaryKeyColumnName() {
    return primaryKeyColumnName;
  }
}
