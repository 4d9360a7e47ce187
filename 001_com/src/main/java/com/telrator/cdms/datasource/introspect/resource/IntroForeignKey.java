package com.telrator.cdms.datasource.introspect.resource;

import com.telrator.common.repository.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * A foreign key as a data source reports it: its name, the table holding it, the primary key it
 * refers to with that key's table path, and its column pairs (IntroForeignKeyColumn).
 */
public class IntroForeignKey {
  public String fkName;
  public String pkName;
  public Path pkTablePath;
  public List<IntroForeignKeyColumn> columns = new ArrayList<IntroForeignKeyColumn>();
  private String fkTableName;

  public IntroForeignKey(String fkName, String fkTableName, String pkName, Path pkTablePath) {
    this.fkName = fkName;
    this.fkTableName = fkTableName;
    this.pkName = pkName;
    this.pkTablePath = pkTablePath;
  }

  public String getFkTableName() {
    return fkTableName;
  }
}
