package com.telrator.cdms.function.aggregate;

import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.function.operator.MultipleFunction;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

/**
 * This class calculates the linear correlation coefficient of a set of
 * number pairs.
 *
 *
 */
public class CorrFunction extends AggregateFunction implements FunctionConstants
{
    /**
     * Static and shared by all instances: it selects position 0 of temp when X is fed to stddev2.
     * Its content must stay {0}.
     */
    private static int[] tempInt          = {0};
    /**
     * These sub-aggregates accumulate alongside this function; clone replaces them so copies do
     * not share their state.
     */
    private CovarPopFunction covarpop;
    private StddevPopFunction stddev1, stddev2;
    private Value previousValue;
    private Value[] temp = new Value[1];

    /**
     * Constructor for Corr aggregate function
     *
     * @param identifier
     *           unique <code>int</code> ID
     *
     */
    public CorrFunction(int identifier)
    {
        super(identifier);
        covarpop = new CovarPopFunction(identifier);
        stddev1 = new StddevPopFunction(identifier);
        stddev2 = new StddevPopFunction(identifier);
    }

    public Object clone() throws CloneNotSupportedException
    {
        CorrFunction cloned = (CorrFunction)super.clone();
        cloned.covarpop = new CovarPopFunction(this.getIdentifier());
        cloned.stddev1 = new StddevPopFunction(this.getIdentifier());
        cloned.stddev2 = new StddevPopFunction(this.getIdentifier());
        cloned.previousValue = null;
        return cloned;
    }

    /**
     * This method returns a double, or null if the correlation resolves to a floating point
     * division issue.
     *
     * @param values
     *           a list of Value pairs
     * @param paramCols
     *           the column offset data
     * @param outValue
     *           the value receiving the correlation
     * @param qec
     *           the query execution context
     *
     * @throws FunctionException
     *           if there is invocation error computing the Correlation
     *
     * @see com.telrator.cdms.function.Function#compute(Value[],int[], Value,QueryExecutionContext)
     */
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
        throws FunctionException
   {
      Value param0 = values[paramCols[0]]; //Y
      Value param1 = values[paramCols[1]]; //X
      // A pair with a null on either side is not fed to any sub-aggregate. The last result is
      // repeated instead, or null before any complete pair.
      if (param0.isNull() || param1.isNull()) { // if any of the two values are null, ignore pair
         if (previousValue == null) {
            outValue.setNull();
         } else {
            outValue.copyFrom(previousValue);
         }
         return;
      }
      Value  covarValue  = outValue.getDataType().createValue();
      Value  stddevValue1 = outValue.getDataType().createValue(); //Syy
      Value  stddevValue2 = outValue.getDataType().createValue(); //Sxx

      // covarpop and stddev1 get the full row and columns; stddev2 sees only X, placed at position
      // 0 of temp.
      covarpop.compute(values, paramCols, covarValue, qec);
      stddev1.compute(values, paramCols, stddevValue1, qec);
      temp[0] = param1; // for compute a PopStddev for parameter X
      stddev2.compute(temp, tempInt,   stddevValue2, qec);
      temp[0] = null;   // a reset to prevent memory leak
      if (previousValue == null) {
          previousValue = outValue.getDataType().createValue();
      }
      // The result is covariance divided by the product of the two population deviations. A zero
      // product, e.g. when every X is equal, yields null instead of dividing.
      double divisor = MultipleFunction.multiplySafe(stddevValue1.getDouble(), stddevValue2.getDouble(), "CORR");
      if (divisor == 0) {
         outValue.setNull();
      } else {
         outValue.setDouble(covarValue.getDouble()/divisor);
      }
      // Remembers the result, including null, for pairs skipped above.
      previousValue.copyFrom(outValue);
    }
}//EOC CorrFunction
