/*
 * Checks that ExecuteApi.decodeArray fills a DECIMAL array value from its bracketed "vector[...]"
 * text.
 */
package com.telrator.server.api.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrator.data.DataTypeFactory;
import com.telrator.data.internal.ArrayValue;
import com.telrator.data.types.JdbcDataTypes;

import org.junit.jupiter.api.Test;

public class ExecuteApiTest {

  /** A negative decimal in an array argument keeps its fraction. */
  @Test
  public void negativeDecimalInArray() {
    ArrayValue v = new ArrayValue(DataTypeFactory.createArrayType("a", JdbcDataTypes.DECIMAL));
    // The comma-separated items fill elements 0 and 1, and "-1.5" proves that both the sign and
    // the fraction of the first item are kept.
    ExecuteApi.decodeArray("vector[-1.5, 2.25]", v);
    assertEquals("-1.5 2.25", v.getValue(0) + " " + v.getValue(1));
  }
}
