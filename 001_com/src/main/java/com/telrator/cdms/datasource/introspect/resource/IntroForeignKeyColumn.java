package com.telrator.cdms.datasource.introspect.resource;

/**
 * One column pair of a foreign key; pairs sort by their one-based sequence in the key.
 */
public class IntroForeignKeyColumn implements Comparable<IntroForeignKeyColumn> {
  public String fkColumnName;
  public String pkColumnName;
  public int keySeq;

  public IntroForeignKeyColumn(String fkColumnName, String pkColumnName, int keySeq) {
    this.fkColumnName = fkColumnName;
    this.pkColumnName = pkColumnName;
    this.keySeq = keySeq;
  }

  public int compareTo(IntroForeignKeyColumn other) {
    return Integer.compare(keySeq, other.keySeq);
  }
}
