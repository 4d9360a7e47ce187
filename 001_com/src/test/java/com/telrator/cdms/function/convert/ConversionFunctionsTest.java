/*
 * Checks CAST, TO_CHAR, TO_DATE, concatenation and arithmetic on arguments of mixed types through
 * the same call helper as the other function tests: each argument Value is built from text, the
 * output Value comes from the requested type, and a null output reads back as null.
 */
package com.telrator.cdms.function.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telrator.cdms.function.Function;
import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.function.character.ConcatFunction;
import com.telrator.cdms.function.operator.ConcatOpFunction;
import com.telrator.cdms.function.operator.DivideFunction;
import com.telrator.cdms.function.operator.PlusFunction;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.Value;
import com.telrator.data.ValueFactory;
import com.telrator.data.types.JdbcDataTypes;

import org.junit.jupiter.api.Test;

public class ConversionFunctionsTest {

  private static final DataType S = DataTypeFactory.createStringDataType("S", 100);
  private static final DataType I = JdbcDataTypes.INTEGER;
  private static final DataType L = JdbcDataTypes.BIGINT;
  private static final DataType D = JdbcDataTypes.DECIMAL;
  private static final DataType DATE = JdbcDataTypes.DATE;

  /**
   * CAST has no type argument; it converts to the type of the output Value created here.
   */
  private static String call(Function f, DataType out, Value... args) throws FunctionException {
    int[] idxs = new int[args.length];
    for (int i = 0; i < args.length; i++) {
      idxs[i] = i;
    }
    Value result = out.createValue();
    f.compute(args, idxs, result, null);
    return result.isNull() ? null : result.toString();
  }

  private static Value v(DataType type, String text) {
    return ValueFactory.createValue(type, text);
  }

  @Test
  public void castTakesTheTargetTypeAndReportsBadNumbers() throws Exception {
    // Leading blanks are accepted when casting text to INTEGER, a null string casts to null, and
    // "4x" fails with the FunctionException error code asserted below.
    assertEquals("42", call(new CastFunction(1), I, v(S, " 42")));
    assertEquals("2024-02-29", call(new CastFunction(1), DATE, v(S, "2024-02-29")));
    assertEquals("7", call(new CastFunction(1), S, v(I, "7")));
    assertNull(call(new CastFunction(1), I, v(S, null)));
    FunctionException e = assertThrows(FunctionException.class, () -> call(new CastFunction(1), I, v(S, "4x")));
    assertEquals(3953120, e.getErrorCode());
  }

  @Test
  public void toCharAndToDateFollowTheirFormats() throws Exception {
    // YY/MM/DD renders 2009-01-01 as 09/01/01; with no format the date prints as YYYY-MM-DD, and
    // an empty format gives null.
    assertEquals("09/01/01", call(new ToCharFunction(1), S, v(DATE, "2009-01-01"), v(S, "YY/MM/DD")));
    assertEquals("2009-01-01", call(new ToCharFunction(1), S, v(DATE, "2009-01-01")));
    assertNull(call(new ToCharFunction(1), S, v(DATE, "2009-01-01"), v(S, "")));
    assertEquals("2024-02-29", call(new ToDateFunction(1), DATE, v(S, "29/02/2024"), v(S, "DD/MM/YYYY")));
    assertNull(call(new ToDateFunction(1), DATE, v(S, null), v(S, "DD/MM/YYYY")));
    // February 30 does not exist, so the DD/MM/YYYY parse is refused instead of rolling into
    // March.
    assertThrows(FunctionException.class, () -> call(new ToDateFunction(1), DATE, v(S, "30/02/2024"), v(S, "DD/MM/YYYY")));
  }

  @Test
  public void concatAndArithmeticOnMixedTypes() throws Exception {
    // Both the CONCAT function and the concatenation operator turn the integer into text, and a
    // null operand makes the result null.
    assertEquals("ab7", call(new ConcatFunction(1), S, v(S, "ab"), v(I, "7")));
    assertNull(call(new ConcatFunction(1), S, v(S, "ab"), v(S, null)));
    assertEquals("ab7", call(new ConcatOpFunction(1), S, v(S, "ab"), v(I, "7")));
    assertNull(call(new ConcatOpFunction(1), S, v(S, "ab"), v(S, null)));
    // INTEGER plus DECIMAL gives 3.5 in a DECIMAL output, and Long.MAX_VALUE + 1 raises an error
    // instead of wrapping to a negative.
    assertEquals("3.5", call(new PlusFunction(1), D, v(I, "1"), v(D, "2.5")));
    assertNull(call(new PlusFunction(1), L, v(L, "1"), v(L, null)));
    assertThrows(FunctionException.class, () -> call(new PlusFunction(1), L, v(L, "9223372036854775807"), v(L, "1")));
    // Integer division truncates toward zero, -7 / 2 = -3, and a zero divisor has its own error
    // code.
    assertEquals("-3", call(new DivideFunction(1), L, v(L, "-7"), v(L, "2")));
    FunctionException e = assertThrows(FunctionException.class, () -> call(new DivideFunction(1), L, v(L, "1"), v(L, "0")));
    assertEquals(3956000, e.getErrorCode());
  }
}
