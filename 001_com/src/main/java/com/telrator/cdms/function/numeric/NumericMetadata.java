/*
 * Lists the numeric functions in the same space-separated form as the other metadata interfaces:
 * class, SQL name, two counts, result type and a "-" or "X" flag.
 */
package com.telrator.cdms.function.numeric;

/**
 * The metadata of the numeric functions, one entry per function class in the form that
 * FunctionConstants describes; their category is "Numeric".
 */
public interface NumericMetadata {
  /**
   * POWER and POW, and CEIL and CEILING, each map to separate classes. "X" appears on RAND, RANDOM
   * and ROWNUM, all with a minimum count of 0, while PI, also 0 0, has "-". MOD alone gives $N as
   * its type.
   */
  String[] NUMERIC_METADATA = {
      "AbsFunction ABS 1 1 $1 -",
      "AcosFunction ACOS 1 1 DOUBLE -",
      "AsinFunction ASIN 1 1 DOUBLE -",
      "Atan2Function ATAN2 2 2 DOUBLE -",
      "AtanFunction ATAN 1 1 DOUBLE -",
      "CbrtFunction CBRT 1 1 DOUBLE -",
      "CeilFunction CEIL 1 1 $1 -",
      "CeilingFunction CEILING 1 1 $1 -",
      "CosFunction COS 1 1 DOUBLE -",
      "CotFunction COT 1 1 DOUBLE -",
      "DegreesFunction DEGREES 1 1 DOUBLE -",
      "ExpFunction EXP 1 1 DOUBLE -",
      "FactorialFunction FACTORIAL 1 1 BIGINT -",
      "FloorFunction FLOOR 1 1 $1 -",
      "LnFunction LN 1 1 DOUBLE -",
      "Log10Function LOG10 1 1 DOUBLE -",
      "LogFunction LOG 1 2 DOUBLE -",
      "ModFunction MOD 2 2 $N -",
      "Numeric_LogFunction NUMERIC_LOG 2 2 DOUBLE -",
      "PiFunction PI 0 0 DOUBLE -",
      "PowerFunction POWER 2 2 DOUBLE -",
      "PowFunction POW 2 2 DOUBLE -",
      "RadiansFunction RADIANS 1 1 DOUBLE -",
      "RandFunction RAND 0 1 DOUBLE X",
      "RandomFunction RANDOM 0 1 DOUBLE X",
      "RoundFunction ROUND 1 2 $1 -",
      "RownumFunction ROWNUM 0 0 BIGINT X",
      "SignFunction SIGN 1 1 INTEGER -",
      "SinFunction SIN 1 1 DOUBLE -",
      "SqrtFunction SQRT 1 1 DOUBLE -",
      "TanFunction TAN 1 1 DOUBLE -"
  };
}
