package com.telrator.cdms.function.operator;

/**
 * The metadata of the operator functions, one entry per function class in the form that
 * FunctionConstants describes; their category is "Operator".
 */
public interface OperatorMetadata {
  String[] OPERATOR_METADATA = {
      "ConcatOpFunction || 2 2 VARCHAR -",
      "DivideFunction / 2 2 $N -",
      "FactorialFunction ! 1 1 BIGINT -",
      "MinusFunction - 2 2 $M -",
      "ModuloFunction % 2 2 $N -",
      "MultipleFunction * 2 2 $N -",
      "NegateFunction - 1 1 $1 -",
      "PlusFunction + 2 2 $M -",
      "PowerFunction ^ 2 2 DOUBLE -"
  };
}
