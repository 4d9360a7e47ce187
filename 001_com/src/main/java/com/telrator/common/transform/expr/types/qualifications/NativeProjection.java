package com.telrator.common.transform.expr.types.qualifications;

import com.telrator.data.DataType;

/**
 * Qualifies a projected value type with the exact server data type it is projected to.
 */
public class NativeProjection {

  private final DataType nativeType;

  public NativeProjection(DataType nativeType) {
    this.nativeType = nativeType;
  }

  public DataType getNativeType() {
    return nativeType;
  }
}
