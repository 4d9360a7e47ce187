package com.telrator.cdms.function;

import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

/**
 * This class implements a base class for functions and operators.
 *
 * @see com.telrator.cdms.function.Function
 */
public abstract class AbstractFunction implements Function, FunctionCodes {

   /**
    * Set once by the constructor. Subclasses read it directly, e.g. to build a copy carrying the
    * same identifier in clone.
    */
   protected int id;


   /**
    * The identifier is stored as given; uniqueness is not checked here.
    */
   public AbstractFunction(int identifier) {
      this.id = identifier;
   }


   /**
    * @see com.telrator.cdms.function.Function#getIdentifier()
    */
   public int getIdentifier() {
      return id;
   }


   /**
    * Computes the function for the given arguments and stores the result in
    * the output value.
    *
    * @param inputs
    *           an array of input values
    * @param paramCols
    *           the indices of the parameters within the input values
    * @param output
    *           the value receiving the result
    * @param qec
    *           a <code>QueryExecutionContext</code> instance
    *
    * @throws FunctionException
    */
   public abstract void compute(Value[] inputs, int[] paramCols, Value output, QueryExecutionContext qec)
      throws FunctionException;

}
