/*
 * Drives built-in SQL functions directly, without parsing, by giving each one an array of Values
 * built from text and reading back the Value it writes. Nearly every check goes through call,
 * which maps argument i to array slot i, creates the output Value from the requested type and
 * returns its text, or null when the function leaves the output null. Aggregates, and cases where
 * one output is written more than once, call compute themselves with one function instance and one
 * output Value across several calls.
 */
package com.telrator.cdms.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telrator.cdms.function.aggregate.CovarPopFunction;
import com.telrator.cdms.function.aggregate.CovarSampFunction;
import com.telrator.cdms.function.character.LpadFunction;
import com.telrator.cdms.function.character.SubstringFunction;
import com.telrator.cdms.function.convert.ToCharFunction;
import com.telrator.cdms.function.convert.ToTimestampFunction;
import com.telrator.cdms.function.date.DaysBetweenFunction;
import com.telrator.cdms.function.date.ExtractMillisecondFunction;
import com.telrator.cdms.function.date.ExtractSecondFunction;
import com.telrator.cdms.function.date.LastDayFunction;
import com.telrator.cdms.function.date.MonthsBetweenFunction;
import com.telrator.cdms.function.date.TimeSliceFunction;
import com.telrator.cdms.function.numeric.CbrtFunction;
import com.telrator.cdms.function.numeric.RoundFunction;
import com.telrator.cdms.function.numeric.SignFunction;
import com.telrator.cdms.function.operator.DivideFunction;
import com.telrator.cdms.function.operator.MinusFunction;
import com.telrator.cdms.function.operator.ModuloFunction;
import com.telrator.cdms.function.operator.MultipleFunction;
import com.telrator.cdms.function.operator.PlusFunction;
import com.telrator.cdms.function.vertica.OverlayBFunction;
import com.telrator.cdms.function.vertica.RegrAvgxFunction;
import com.telrator.cdms.function.vertica.SplitPartFunction;
import com.telrator.cdms.function.vertica.TimestampDiffFunction;
import com.telrator.cdms.function.vertica.ToHexFunction;
import com.telrator.cdms.function.vertica.V6SubnetAFunction;
import com.telrator.cdms.function.vertica.V6SubnetNFunction;
import com.telrator.cdms.function.vertica.V6TypeFunction;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.Value;
import com.telrator.data.ValueFactory;
import com.telrator.data.types.JdbcDataTypes;

import org.junit.jupiter.api.Test;

public class BuiltInFunctionsTest {

  /**
   * These are the output and argument types used throughout; S is a string type of length 100,
   * enough for every string result checked here.
   */
  private static final DataType S = DataTypeFactory.createStringDataType("S", 100);
  private static final DataType I = JdbcDataTypes.INTEGER;
  private static final DataType D = JdbcDataTypes.DECIMAL;
  private static final DataType DATE = JdbcDataTypes.DATE;

  /**
   * The index array is the identity, so the function reads its arguments in the order given, and
   * the output is a fresh Value of type out, so no earlier result can leak into it.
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

  /**
   * The null cases below pass null text here to get a null argument.
   */
  private static Value v(DataType type, String text) {
    return ValueFactory.createValue(type, text);
  }

  @Test
  public void substring() throws Exception {
    Function f = new SubstringFunction(1);
    // Positions are 1-based: in "composite" position 4 is 'p', and three characters from there
    // give "pos".
    assertEquals("pos", call(f, S, v(S, "composite"), v(I, "4"), v(I, "3")));
    // A start of -2 with no length keeps the whole string, start 0 with length 3 covers positions
    // 0 to 2 and so yields only the two real characters "he", a start past the end gives the empty
    // string, and a negative length is refused with IllegalArgumentException rather than
    // FunctionException.
    assertEquals("hello", call(f, S, v(S, "hello"), v(I, "-2")));
    assertEquals("he", call(f, S, v(S, "hello"), v(I, "0"), v(I, "3")));
    assertEquals("", call(f, S, v(S, "hello"), v(I, "9")));
    assertNull(call(f, S, v(S, null), v(I, "1")));
    assertThrows(IllegalArgumentException.class, () -> call(f, S, v(S, "hello"), v(I, "2"), v(I, "-1")));
  }

  @Test
  public void numericStringAndDateFunctions() throws Exception {
    // Rounding is half away from zero: 2.345 to two places gives 2.35, and -2.5 to zero places
    // gives -3, not -2.
    assertEquals("2.35", call(new RoundFunction(1), D, v(D, "2.345"), v(I, "2")));
    assertEquals("-3", call(new RoundFunction(1), D, v(D, "-2.5"), v(I, "0")));
    // CBRT keeps the sign of a negative input, so -8 gives -2.0; SIGN also takes year-month and
    // day-time intervals, and three months and two hours both give 1.
    assertEquals("-2.0", call(new CbrtFunction(1), JdbcDataTypes.DOUBLE, v(JdbcDataTypes.DOUBLE, "-8")));
    assertEquals("1", call(new SignFunction(1), I, v(JdbcDataTypes.INTERVAL_YEAR_TO_MONTH, "0-03")));
    assertEquals("1", call(new SignFunction(1), I, v(JdbcDataTypes.INTERVAL_DAY_TO_SECOND, "0 02:00:00")));
    // LPAD fills on the left with the given text, and a target shorter than the input cuts from
    // the right, keeping "hel" of "hello".
    assertEquals("007", call(new LpadFunction(1), S, v(S, "7"), v(I, "3"), v(S, "0")));
    assertEquals("hel", call(new LpadFunction(1), S, v(S, "hello"), v(I, "3")));
    // LAST_DAY honours the leap year, and MONTHS_BETWEEN gives exactly 1 for two month-end dates
    // even though March 31 and February 29 differ in day number.
    assertEquals("2024-02-29", call(new LastDayFunction(1), DATE, v(DATE, "2024-02-10")));
    assertEquals("1", call(new MonthsBetweenFunction(1), D, v(DATE, "2024-03-31"), v(DATE, "2024-02-29")));
  }

  /**
   * DAYS_BETWEEN counts the actual days and milliseconds, interval parts keep their sign, TIME_SLICE
   * of a null date is null, TO_TIMESTAMP takes seconds after January 1970 and COVAR divides decimals.
   */
  @Test
  public void dateIntervalAndCovarianceFunctions() throws Exception {
    DataType ts = JdbcDataTypes.TIMESTAMP;
    Function days = new DaysBetweenFunction(1);
    // February 28 to March 31 is 31 days; 18:00 on one day to 12:00 the next is 18 hours, 0.75 of
    // a day; 864 ms over the 86,400,000 ms of a day is 0.00001.
    assertEquals("31", call(days, D, v(DATE, "2023-03-31"), v(DATE, "2023-02-28")));
    assertEquals("0.75", call(days, D, v(ts, "2023-02-28 12:00:00"), v(ts, "2023-02-27 18:00:00")));
    assertEquals(0.00001, Double.parseDouble(call(days, D, v(ts, "2023-01-01 00:00:00.864"), v(ts, "2023-01-01 00:00:00"))));
    // A negative interval of 1.5 seconds gives -1500 milliseconds, and -0.5 seconds keeps its
    // minus sign although its whole-second part is 0.
    assertEquals("-1500", call(new ExtractMillisecondFunction(1), I, v(JdbcDataTypes.INTERVAL_SECOND, "-1.5")));
    assertEquals("-0.5", call(new ExtractSecondFunction(1), D, v(JdbcDataTypes.INTERVAL_SECOND, "-0.5")));
    assertNull(call(new TimeSliceFunction(1), ts, v(DATE, null), v(I, "15"), v(S, "MINUTE")));
    // The expected text comes from setting the same Timestamp on a Value of the same type, so both
    // sides go through one rendering; 2,592,000 seconds is 30 days, 2,592,000,000 ms after the
    // epoch.
    Value expected = ts.createValue();
    expected.setTimestamp(new java.sql.Timestamp(2592000000L));
    assertEquals(expected.toString(), call(new ToTimestampFunction(1), ts, v(I, "2592000")));
    // For x = 0, 0, 1 and y = 1, 2, 4 the means are 1/3 and 7/3 and the cross deviations sum to
    // 4/9 + 1/9 + 10/9 = 5/3; dividing by n = 3 gives 5/9 for the population, by n - 1 = 2 gives
    // 5/6 for the sample.
    double[] results = {5 / 9d, 5 / 6d};
    Function[] covars = {new CovarPopFunction(1), new CovarSampFunction(1)};
    for (int i = 0; i < covars.length; i++) {
      Value out = D.createValue();
      // Each row is a separate compute call on the same function and output, and the output read
      // after the last row holds the aggregate.
      for (String[] xy : new String[][] {{"0", "1"}, {"0", "2"}, {"1", "4"}})
        covars[i].compute(new Value[] {v(D, xy[0]), v(D, xy[1])}, new int[] {0, 1}, out, null);
      assertEquals(results[i], out.getDouble(), 1e-9);
    }
  }

  /**
   * Day-time intervals keep their sign when the whole seconds are zero or borrow from the fraction,
   * also in a mode other than DAY TO SECOND, and an output written again takes the new result; a
   * decimal divisor of 0.00 is a division by zero.
   */
  @Test
  public void intervalOperatorsKeepSignAndFraction() throws Exception {
    DataType ds = JdbcDataTypes.INTERVAL_DAY_TO_SECOND;
    DataType hs = JdbcDataTypes.INTERVAL_HOUR_TO_SECOND;
    // 5 s plus -0.3 s and 5 s minus 0.3 s both give 4.7 s, the fraction borrowing from the whole
    // seconds.
    assertEquals("0 00:00:04.7", call(new PlusFunction(1), ds, v(ds, "0 00:00:05"), v(ds, "-0 00:00:00.3")));
    assertEquals("0 00:00:04.7", call(new MinusFunction(1), ds, v(ds, "0 00:00:05"), v(ds, "0 00:00:00.3")));
    // Halving -0.5 s gives -0.25 s with zero whole seconds and the sign kept; -3600.5 s times 1.5
    // is -5400.75 s, printed in HOUR TO SECOND form as -1:30:00.75.
    assertEquals("-0 00:00:00.25", call(new DivideFunction(1), ds, v(ds, "-0 00:00:00.5"), v(I, "2")));
    assertEquals("-1:30:00.75", call(new MultipleFunction(1), hs, v(hs, "-1:00:00.5"), v(D, "1.5")));
    // an output that is written again, as a script variable is, takes the new sign and fraction
    Value out = hs.createValue();
    new MultipleFunction(1).compute(new Value[] {v(hs, "-1:00:00.25"), v(D, "1")}, new int[] {0, 1}, out, null);
    new MultipleFunction(1).compute(new Value[] {v(hs, "1:00:00"), v(I, "2")}, new int[] {0, 1}, out, null);
    // The second product is 7200 s, so a minus sign or .25 left from the first write would show
    // here.
    assertEquals("2:00:00", out.toString());
    // so does a difference of intervals, also when the output is the first operand (SET d = d - x)
    Value d = v(ds, "-0 00:00:02");
    // d starts at -2 s and is overwritten with 5 s - 3 s; in the next call d is both first operand
    // and output, and 2 s - 0.5 s = 1.5 s.
    new MinusFunction(1).compute(new Value[] {v(ds, "0 00:00:05"), v(ds, "0 00:00:03")}, new int[] {0, 1}, d, null);
    assertEquals("0 00:00:02", d.toString());
    new MinusFunction(1).compute(new Value[] {d, v(ds, "0 00:00:00.5")}, new int[] {0, 1}, d, null);
    assertEquals("0 00:00:01.5", d.toString());
    Value ym = v(JdbcDataTypes.INTERVAL_YEAR_TO_MONTH, "3-00");
    // Year-month intervals likewise: 36 months less 14 months is 22, printed 1-10.
    new MinusFunction(1).compute(new Value[] {ym, v(JdbcDataTypes.INTERVAL_YEAR_TO_MONTH, "1-02")}, new int[] {0, 1}, ym, null);
    assertEquals("1-10", ym.toString());
    // A decimal zero with scale, 0.00, counts as a zero divisor and is raised as
    // FunctionException.
    assertThrows(FunctionException.class, () -> call(new DivideFunction(1), D, v(D, "7.5"), v(D, "0.00")));
  }

  /**
   * MOD by a divisor below one, SPLIT_PART on a delimiter of several characters, OVERLAYB past the
   * end and over fewer bytes than its replacement, TO_HEX of a byte with the high bit set and of
   * a BIGINT past 32 bits or below zero,
   * TIMESTAMPDIFF over 80 years and over 31 days, and REGR_AVGX past a row with a null.
   */
  @Test
  public void moduloAndVerticaFunctions() throws Exception {
    DataType ts = JdbcDataTypes.TIMESTAMP;
    DataType dbl = JdbcDataTypes.DOUBLE;
    // 1.7 = 3 × 0.5 + 0.2, so MOD leaves 0.2, compared with a tolerance because the double result
    // need not be exact.
    assertEquals(0.2, Double.parseDouble(call(new ModuloFunction(1), dbl, v(dbl, "1.7"), v(dbl, "0.5"))), 1e-9);
    // The whole three-character delimiter splits, so part 1 is "a@b" with its lone '@' and part 2
    // is "c".
    assertEquals("c", call(new SplitPartFunction(1), S, v(S, "a@b~@~c"), v(S, "~@~"), v(I, "2")));
    // A start past the end of the 5 bytes appends the replacement; replacing 1 byte at position 2
    // with 3 bytes grows the string and keeps everything after it.
    assertEquals("12345foo", call(new OverlayBFunction(1), S, v(S, "12345"), v(S, "foo"), v(I, "7")));
    assertEquals("1xxx3456789", call(new OverlayBFunction(1), S, v(S, "123456789"), v(S, "xxx"), v(I, "2"), v(I, "1")));
    Value bytes = JdbcDataTypes.VARBINARY.createValue();
    bytes.setByteArray(new byte[] {0x0a, (byte) 0xff});
    // Each byte gives two lowercase hex digits, so 0x0a keeps its leading zero and 0xff is not
    // sign-extended; 2^32 needs nine digits, and -1 as BIGINT shows all 64 bits set.
    assertEquals("0aff", call(new ToHexFunction(1), S, bytes));
    assertEquals("100000000", call(new ToHexFunction(1), S, v(JdbcDataTypes.BIGINT, "4294967296")));
    assertEquals("ffffffffffffffff", call(new ToHexFunction(1), S, v(JdbcDataTypes.BIGINT, "-1")));
    // V6SubnetA, V6SubnetN and V6Type given numbers return null rather than an error.
    assertNull(call(new V6SubnetAFunction(1), S, v(I, "1"), v(I, "64")));
    assertNull(call(new V6SubnetNFunction(1), JdbcDataTypes.VARBINARY, v(dbl, "1"), v(I, "64")));
    assertNull(call(new V6TypeFunction(1), I, v(I, "1")));
    // 1940-01-01 to 2020-01-01 is 80 × 365 + 20 leap days = 29,220 days, plus 31 for January 2020
    // = 29,251 days, × 86,400 = 2,527,286,400 seconds, beyond int range, hence the BIGINT output;
    // SQL_TSI_FRAC_SECOND counts milliseconds, so 31 days and 0.5 s give 2,678,400,500.
    assertEquals("2527286400", call(new TimestampDiffFunction(1), JdbcDataTypes.BIGINT, v(S, "SQL_TSI_SECOND"),
        v(ts, "1940-01-01 00:00:00"), v(ts, "2020-02-01 00:00:00")));
    assertEquals("2678400500", call(new TimestampDiffFunction(1), JdbcDataTypes.BIGINT, v(S, "SQL_TSI_FRAC_SECOND"),
        v(ts, "2020-01-01 00:00:00"), v(ts, "2020-02-01 00:00:00.5")));
    Function avgx = new RegrAvgxFunction(1);
    Value out = dbl.createValue();
    avgx.compute(new Value[] {v(dbl, "1"), v(dbl, "2")}, new int[] {0, 1}, out, null);
    // The second row has a null and is skipped, so the average stays 2.0 from the first row's
    // second argument.
    avgx.compute(new Value[] {v(dbl, null), v(dbl, "3")}, new int[] {0, 1}, out, null);
    assertEquals("2.0", out.toString());
  }

  /** TO_CHAR with a number format: a fraction below one, and a minus sign next to the digits. */
  @Test
  public void toCharNumberFormat() throws Exception {
    Function f = new ToCharFunction(1);
    // One leading position is kept for the sign: 0.5 in .99 prints " .50", in 999 the minus of -5
    // sits right before the digit with blanks before it, and 5 gets a blank in its place.
    assertEquals(" .50", call(f, S, v(D, "0.5"), v(S, ".99")));
    assertEquals("  -5", call(f, S, v(D, "-5"), v(S, "999")));
    assertEquals("   5", call(f, S, v(D, "5"), v(S, "999")));
  }
}
