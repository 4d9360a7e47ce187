/*
 * Rounds the first argument to a number of decimal places and stores a BigDecimal. The optional
 * second argument gives the places and defaults to 0. If either argument is null, the output stays
 * null. A non-negative precision sets the scale directly. A negative precision rounds to tens,
 * hundreds and so on.
 */
package com.telrator.cdms.function.numeric;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.math.BigDecimal;

/**
 * This handles the ROUND() function.
 */
public class RoundFunction
   extends AbstractFunction
   implements FunctionConstants
{
   @SuppressWarnings("hiding")
   private static Logger logger = Logger.getLogger("com.telrator.cdms.function.numeric.RoundFunction");


   public RoundFunction(int identifier)
   {
      super(identifier);
   }

   @Override
   public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
      throws FunctionException
   {
      outValue.setNull();

      final Value value = values[paramCols[0]];
      Value places = null;
      // The places argument is used only when there are exactly two parameter columns. Any other
      // count is treated as a single argument with precision 0.
      if(paramCols.length == 2)
      {
          places = values[paramCols[1]];
          if(places.isNull()) return;
      }
      if (value.isNull()) return;

      int precision;
      try
      {
          if(places == null)
              precision = 0;
          else
              precision = places.getInteger();
      }
      catch (NumberFormatException ex)
      {
          throw new FunctionException(3953121, new Object[]{ex.getMessage()});
      }
      
      switch (value.getBaseType())
      {
         case 263:
         case 264:
         case 267:
            BigDecimal bd;
            try {
               bd = value.getBigDecimal();
            }
            catch (NumberFormatException ex) {
               throw new FunctionException(3953121, new Object[]{ex.getMessage()});
            }
            if(precision >= 0) 
            {
            	// Half-up rounding: the BigDecimal 2.345 at precision 2 gives 2.35, and -2.5 at
            	// precision 0 gives -3, because ties move away from zero.
            	outValue.setBigDecimal(bd.setScale(precision, BigDecimal.ROUND_HALF_UP));
            }
            else
            {
            	// round to a power of ten left of the decimal point
            	bd = bd.movePointLeft(-precision);
            	// A worked example for precision -2: 1250.7 moves to 12.507, rounds half-up to 13,
            	// then moves back to 1300.
            	bd = bd.setScale(0, BigDecimal.ROUND_HALF_UP);
            	bd = bd.movePointRight(-precision);
	            outValue.setBigDecimal(bd);
            }
            break;
         case 265:
             BigDecimal bd1;
             bd1 = BigDecimal.valueOf(value.getLong());
             if(precision >= 0)
             {
 	            // Values read through getLong have scale 0, so a non-negative precision only adds
 	            // zero digits and never needs rounding. For example, 42 at precision 2 becomes
 	            // 42.00.
 	            outValue.setBigDecimal(bd1.setScale(precision, BigDecimal.ROUND_UNNECESSARY));            	
             }
             else
             {
            	 // A negative precision uses the same shift, round and shift-back steps as the
            	 // other numeric codes. For example, 1250 at precision -2 gives 1300.
            	 bd1 = bd1.movePointLeft(-precision);
            	 bd1 = bd1.setScale(0, BigDecimal.ROUND_HALF_UP);
            	 bd1 = bd1.movePointRight(-precision);
   	            outValue.setBigDecimal(bd1);            	 
             }
         default:
            break;
      }
   }
}
