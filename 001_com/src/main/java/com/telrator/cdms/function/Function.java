package com.telrator.cdms.function;

import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

/**
 * This interface declares the basic manipulating methods used by all user defined functions,
 * and internal operators.
 */
public interface Function {

   /**
    * Returns the identifier of this function.
    *
    * @return a unique <code>int</code> identifier to the function
    */
    int getIdentifier();


   /**
    * Computes a function, or operator from its parameters and sets the output value.
    *
    * @param inputs
    *          list of the arguments
    * @param idxs
    *          a list of the parameters',  column indices
    * @param output
    *          the output value
    * @param qec
    *          the query execution context
    *
    * @throws FunctionException
    */
   void compute(Value[] inputs, int[] idxs, Value output, QueryExecutionContext qec)
      throws FunctionException;
}
