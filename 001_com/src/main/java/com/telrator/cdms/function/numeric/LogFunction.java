/*
 * Computes a logarithm, either with a default base of 10 or with a base the caller gives, and
 * stores a double in the output value. The output starts as null. A null operand, a null base or
 * an unknown operand type leaves it null. The answer is formed as ln(operand) / ln(base). Operands
 * that are zero or negative raise a function error, and the error carries the operand.
 */
package com.telrator.cdms.function.numeric;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

/**
 * This handles the LOG() function.
 */
public class LogFunction
   extends AbstractFunction
   implements FunctionConstants
{
   @SuppressWarnings("hiding")
   private static Logger logger = Logger.getLogger("com.telrator.cdms.function.numeric.LogFunction");


   public LogFunction(int identifier)
   {
      super(identifier);
   }

   @Override
   public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
      throws FunctionException
   {
      outValue.setNull();

      Value operand = values[paramCols[0]];
      final Value baseValue;
      // Kept only when paramCols holds a single entry.
      double base = 10.0; // 10 is the default base
      // With two or more parameter columns, the base comes first and the operand second. So LOG(2,
      // 8) reads base 2 from column 0 and operand 8 from column 1.
      if(paramCols.length > 1)
      {
         operand = values[paramCols[1]];
         baseValue = values[paramCols[0]];
         if (baseValue.isNull()) return;
         // The base's type is not checked before it is read, unlike the operand's.
         base = baseValue.getDouble();
      }      
      if (operand.isNull()) return;

      switch (operand.getBaseType())
      {
         case 263:
         case 264:
         case 265:
         case 267:
            double val;
            try {
               val = operand.getDouble();
            }
            catch (NumberFormatException ex) {
               throw new FunctionException(3953121, new Object[]{ex.getMessage()});
            }
            if (val <= 0.0) {
               if(logger.isDebug())
                   logger.debug("ERROR: Unable to compute LOG() "
                                + "function for value '" + operand + "' since it can not "
                                + "be 0 or negative");
               throw new FunctionException(3955100, new Object[]{operand});
            }
            // Change of base: operand 8 with base 2 gives 2.0794 / 0.6931, which is about 3.0.
            outValue.setDouble(Math.log(val)/Math.log(base));
            break;
         default:
            break;
      }
   }
}
