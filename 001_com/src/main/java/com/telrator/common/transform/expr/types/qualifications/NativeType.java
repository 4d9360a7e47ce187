package com.telrator.common.transform.expr.types.qualifications;

/**
 * Qualifies a value type with the name of the server type it stands for, such as
 * "/lib/types/extendedSql/CURSOR".
 */
public class NativeType {

  private final String typeName;

  public NativeType(String typeName) {
    this.typeName = typeName;
  }

  public String getTypeName() {
    return typeName;
  }
}
