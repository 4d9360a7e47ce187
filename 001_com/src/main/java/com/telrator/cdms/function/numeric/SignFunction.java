/*
 * Returns -1, 0 or 1 as an integer for the sign of the single argument. The output stays null for
 * a null argument or a base type that is not listed. Each listed base type is read through its own
 * accessor. Some are compared against zero as a BigDecimal, and others are compared as a double or
 * a long. For codes 271 and 272, the value's negative flag is checked, then its date or time
 * fields.
 */
package com.telrator.cdms.function.numeric;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.data.internal.IntervalValue;
import com.telrator.server.qe.QueryExecutionContext;

import java.math.BigDecimal;

/**
 * This class handles the SIGN() function.
 */
public class SignFunction
   extends AbstractFunction
   implements FunctionConstants
{
   @SuppressWarnings("hiding")
   private static Logger logger = Logger.getLogger("com.telrator.cdms.function.numeric.SignFunction");
   /**
    * This is the reference for compareTo. BigDecimal.compareTo ignores scale, so 0.00 also yields
    * 0, and the result is already -1, 0 or 1.
    */
   private static final BigDecimal ZERO_DECIMAL = new BigDecimal("0");

   public SignFunction(int identifier)
   {
      super(identifier);
   }

   @Override
   public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
      throws FunctionException
   {
      outValue.setNull();

      final Value value = values[paramCols[0]];
      if (value.isNull()) return;

      switch (value.getBaseType())
      {
         case 263:
            outValue.setInteger(value.getBigDecimal().compareTo(ZERO_DECIMAL), true);
            break;
         case 264:
            // NaN compares false both ways, so a NaN double falls through to 0. Negative zero also
            // gives 0.
            outValue.setInteger(value.getDouble() > 0 ? 1 : (value.getDouble() < 0 ? -1 : 0), true);
            break;
         case 265:
            outValue.setInteger(value.getLong() > 0 ? 1 : (value.getLong() < 0 ? -1 : 0), true);
            break;
         case 267:
            // Only this code wraps a read failure as the shared conversion error. The other codes
            // let any exception from their accessor pass through unchanged.
            try {
               outValue.setInteger(value.getBigDecimal().compareTo(ZERO_DECIMAL), true);
            }
            catch (NumberFormatException ex) {
               throw new FunctionException(3953121, new Object[]{ex.getMessage()});
            }
            break;
         case 271:
            // Non-negative values here give 1 only when the year or month field is positive,
            // otherwise 0.
            if (value.isNegative()) {
               outValue.setInteger(-1, true);
            } else {
               outValue.setInteger(value.getYear() > 0 || value.getMonth() > 0 ? 1 : 0, true);
            }
            break;
         case 272:
            if (value.isNegative()) {
               outValue.setInteger(-1, true);
            } else {
               // Non-negative values here give 1 only when a field from days to nanoseconds is
               // positive, otherwise 0.
               IntervalValue v = (IntervalValue)value;
               outValue.setInteger(v.getDayOfMonth() > 0 || v.getHour() > 0 || v.getMinutes() > 0 || v.getSeconds() > 0
                  || v.getNanoSeconds() > 0 ? 1 : 0, true);
            }
            break;
         default:
            break;
      }
   }
}
