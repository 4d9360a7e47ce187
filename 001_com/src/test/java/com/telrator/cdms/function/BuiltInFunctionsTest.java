package com.telrator.cdms.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telrator.cdms.function.character.LpadFunction;
import com.telrator.cdms.function.character.SubstringFunction;
import com.telrator.cdms.function.date.LastDayFunction;
import com.telrator.cdms.function.date.MonthsBetweenFunction;
import com.telrator.cdms.function.numeric.RoundFunction;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.Value;
import com.telrator.data.ValueFactory;
import com.telrator.data.types.JdbcDataTypes;

import org.junit.jupiter.api.Test;

public class BuiltInFunctionsTest {

  private static final DataType S = DataTypeFactory.createStringDataType("S", 100);
  private static final DataType I = JdbcDataTypes.INTEGER;
  private static final DataType D = JdbcDataTypes.DECIMAL;
  private static final DataType DATE = JdbcDataTypes.DATE;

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
  public void substring() throws Exception {
    Function f = new SubstringFunction(1);
    assertEquals("pos", call(f, S, v(S, "composite"), v(I, "4"), v(I, "3")));
    assertEquals("hello", call(f, S, v(S, "hello"), v(I, "-2")));
    assertEquals("he", call(f, S, v(S, "hello"), v(I, "0"), v(I, "3")));
    assertEquals("", call(f, S, v(S, "hello"), v(I, "9")));
    assertNull(call(f, S, v(S, null), v(I, "1")));
    assertThrows(IllegalArgumentException.class, () -> call(f, S, v(S, "hello"), v(I, "2"), v(I, "-1")));
  }

  @Test
  public void numericStringAndDateFunctions() throws Exception {
    assertEquals("2.35", call(new RoundFunction(1), D, v(D, "2.345"), v(I, "2")));
    assertEquals("-3", call(new RoundFunction(1), D, v(D, "-2.5"), v(I, "0")));
    assertEquals("007", call(new LpadFunction(1), S, v(S, "7"), v(I, "3"), v(S, "0")));
    assertEquals("hel", call(new LpadFunction(1), S, v(S, "hello"), v(I, "3")));
    assertEquals("2024-02-29", call(new LastDayFunction(1), DATE, v(DATE, "2024-02-10")));
    assertEquals("1", call(new MonthsBetweenFunction(1), D, v(DATE, "2024-03-31"), v(DATE, "2024-02-29")));
  }
}
