package com.telrator.cdms.function.conditional;

/**
 * The metadata of the conditional functions, one entry per function class in the form that
 * FunctionConstants describes; their category is "Conditional".
 */
public interface ConditionalMetadata {
  String[] CONDITIONAL_METADATA = {
      "CoalesceFunction COALESCE 1 -1 $C P",
      "DecodeFunction DECODE 3 -1 $D P",
      "IfNullFunction IFNULL 2 2 $C P",
      "IsNullFunction ISNULL 2 2 $C P",
      "NullIfFunction NULLIF 2 2 $1 P",
      "NvlFunction NVL 2 2 $C P",
      "Nvl2Function NVL2 3 3 $2 P",
      "IsNumericFunction ISNUMERIC 1 1 BOOLEAN -"
  };
}
