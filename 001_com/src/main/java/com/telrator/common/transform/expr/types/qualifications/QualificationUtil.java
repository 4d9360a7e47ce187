package com.telrator.common.transform.expr.types.qualifications;

import com.telrator.common.transform.expr.types.canonical.ValueType;

/**
 * Reads the qualifications of value types.
 */
public class QualificationUtil {

  private QualificationUtil() {
  }

  /** How often a value of the type may occur: its CountMaximum, else once. */
  public static int getOccursMax(ValueType type) {
    CountMaximum max = type == null ? null : (CountMaximum) type.getQualification(CountMaximum.class);
    return max == null ? 1 : max.getMaximum();
  }
}
