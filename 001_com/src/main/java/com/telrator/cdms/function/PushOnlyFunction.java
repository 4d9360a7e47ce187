package com.telrator.cdms.function;

import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

/**
 * This class represents functions that can only be pushed down and cannot be
 * computed locally.
 */
public class PushOnlyFunction extends AbstractFunction {

   /**
    * Used only to name the function in the error that compute always throws; compute never
    * produces a value.
    */
   private String functionName;

   public PushOnlyFunction(int identifier, String name) {
      super(identifier);
      functionName = name;
   }

   /**
    * @see com.telrator.cdms.function.Function#compute(Value[], int[], Value, QueryExecutionContext)
    */
   @Override
   public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
      throws FunctionException
   {
      // 3910001: function can only be pushed
      throw new FunctionException(3910001, new Object[]{functionName});
   }
}
