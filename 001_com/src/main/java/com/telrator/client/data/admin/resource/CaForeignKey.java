/*
 * Describes a foreign key: its name, the primary key and table it refers to, its column pairs and
 * its attributes. All are read through getters only.
 */
package com.telrator.client.data.admin.resource;

import com.telrator.client.data.util.common.CaAttribute;
import com.telrator.client.internal.CaJavaXmlCoder;
import java.util.List;

/**
 * A foreign key of a table.
 */
public class CaForeignKey extends CaJavaXmlCoder {

  private String name;
  private String primaryKeyName;
  private String primaryKeyTable;
  /**
   * Each entry pairs a foreign key column with the primary key column it refers to.
   */
  private List<CaForeignKeyColumn> columns;
  private List<CaAttribute> attributes;

  public String getName() {
    return name;
  }

  public String getPrimaryKeyName() {
    return primaryKeyName;
  }

  public String getPrimaryKeyTable() {
    return primaryKeyTable;
  }

  public List<CaForeignKeyColumn> getColumns() {
    return columns;
  }

  public List<CaAttribute> getAttributes() {
    return attributes;
  }
}
