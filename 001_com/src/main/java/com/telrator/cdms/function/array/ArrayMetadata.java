package com.telrator.cdms.function.array;

/**
 * The metadata of the array functions, one entry per function class in the form that
 * FunctionConstants describes; their category is "Array".
 */
public interface ArrayMetadata {
  String[] ARRAY_METADATA = {
      "CardinalityFunction CARDINALITY 1 1 BIGINT -",
      "TruncateFunction TRUNCATE 2 2 $1 -",
      "ExtendFunction EXTEND 2 2 $1 -",
      "FindIndexFunction FIND_INDEX 2 2 INTEGER -"
  };
}
