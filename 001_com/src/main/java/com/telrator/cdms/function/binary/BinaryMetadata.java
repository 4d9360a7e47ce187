/*
 * Lists the bitwise functions for four integer widths (INT1, INT2, INT4, INT8), each with AND,
 * NOT, OR, SHL, SHR and XOR, for 24 entries.
 */
package com.telrator.cdms.function.binary;

/**
 * The metadata of the binary (bitwise) functions, one entry per function class in the form that
 * FunctionConstants describes; their category is "Binary".
 */
public interface BinaryMetadata {
  /**
   * NOT takes one argument and the others take two. Each entry's output "$1" makes the result the
   * first argument's type; BuiltInMetaData then marks that argument as DIRECT_OUT and the second
   * as INPUT_ONLY. The "-" flags set no letter, so each entry counts as deterministic with
   * standard null semantics.
   */
  String[] BINARY_METADATA = {
      "Int1AndFunction INT1AND 2 2 $1 -",
      "Int1NotFunction INT1NOT 1 1 $1 -",
      "Int1OrFunction INT1OR 2 2 $1 -",
      "Int1ShlFunction INT1SHL 2 2 $1 -",
      "Int1ShrFunction INT1SHR 2 2 $1 -",
      "Int1XorFunction INT1XOR 2 2 $1 -",
      "Int2AndFunction INT2AND 2 2 $1 -",
      "Int2NotFunction INT2NOT 1 1 $1 -",
      "Int2OrFunction INT2OR 2 2 $1 -",
      "Int2ShlFunction INT2SHL 2 2 $1 -",
      "Int2ShrFunction INT2SHR 2 2 $1 -",
      "Int2XorFunction INT2XOR 2 2 $1 -",
      "Int4AndFunction INT4AND 2 2 $1 -",
      "Int4NotFunction INT4NOT 1 1 $1 -",
      "Int4OrFunction INT4OR 2 2 $1 -",
      "Int4ShlFunction INT4SHL 2 2 $1 -",
      "Int4ShrFunction INT4SHR 2 2 $1 -",
      "Int4XorFunction INT4XOR 2 2 $1 -",
      "Int8AndFunction INT8AND 2 2 $1 -",
      "Int8NotFunction INT8NOT 1 1 $1 -",
      "Int8OrFunction INT8OR 2 2 $1 -",
      "Int8ShlFunction INT8SHL 2 2 $1 -",
      "Int8ShrFunction INT8SHR 2 2 $1 -",
      "Int8XorFunction INT8XOR 2 2 $1 -"
  };
}
