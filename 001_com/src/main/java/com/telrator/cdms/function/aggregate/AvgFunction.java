package com.telrator.cdms.function.aggregate;

import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.function.operator.DivideFunction;
import com.telrator.cdms.function.operator.PlusFunction;
import com.telrator.data.Value;
import com.telrator.data.ValueFactory;
import com.telrator.server.qe.QueryExecutionContext;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * This class represents the AVERAGE algorithm and adds up all the non-null values, and then divides the total by
 * the number of those values in order to determine the Average for the set of data.
 * 
 * @see com.telrator.cdms.function.aggregate.AggregateFunction
 */
public class AvgFunction extends AggregateFunction implements FunctionConstants
{
    /**
     * Both start as the shared VALUE_NULL and are replaced by fresh values of the output type on
     * the first non-null input.
     */
    protected Value sumValue = ValueFactory.VALUE_NULL;
    protected Value avgValue = ValueFactory.VALUE_NULL;
    protected long count = 0;

    public AvgFunction(int identifier)
    {
        super(identifier);
    }

    /**
     * Resets the running state so the copy starts with no rows; queryContext stays shared.
     */
    public Object clone() throws CloneNotSupportedException 
    {
        AvgFunction cloned = (AvgFunction)super.clone();
        cloned.sumValue = ValueFactory.VALUE_NULL;
        cloned.avgValue = ValueFactory.VALUE_NULL;
        cloned.count = 0;
        return cloned;
    }

    /**
     * This method adds the next value of the first parameter and sets the running average
     * into the output value.
     * 
     * @param values
     *           the input values
     * @param paramCols
     *           the indices of the parameters within the input values
     * @param outValue
     *           the value receiving the average
     * @param qec
     *           the query execution context
     * 
     * @see com.telrator.cdms.function.Function#compute(Value[],int[],Value,QueryExecutionContext)
     */
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
        throws FunctionException
    {
        // An output of base type 266 always yields null and leaves the running state untouched.
        if (outValue.getBaseType() == 266) {
            outValue.setNull();
            return;
        }
        Value param0 = values[paramCols[0]];
        // A null input changes neither the sum nor the count, and the previous average is emitted
        // again. Before any non-null input, the result is copied from VALUE_NULL.
        if (sumValue.isNull() && !param0.isNull()) { //initialize value
            sumValue = outValue.getDataType().createValue();
            avgValue = outValue.getDataType().createValue();
            sumValue.copyFrom(param0);
            avgValue.copyFrom(sumValue); //set sum[first]=avg[first]
            count++;
        } else if (!sumValue.isNull() && !param0.isNull()) { 
            count ++;
            if (sumValue.getBaseType() == 265) {
                // Integer division truncates: inputs 1 and 2 give sum 3, count 2, average 1.
                sumValue.setLong(sumValue.getLong() + param0.getLong());
                if (count > 1) { //not the first!
                    avgValue.setLong(sumValue.getLong()/count);
                } else { //exactly the first!
                    avgValue.copyFrom(sumValue);
                }
            } else if (sumValue.getBaseType() == 272) {
                // The interval is summed in place into sumValue, then divided by the row count.
                PlusFunction.addIntervalDay(sumValue, sumValue, param0);
                if (count > 1) { //not the first!
                    DivideFunction.divideIntervalDayInteger(avgValue, sumValue, count);
                } else { //exactly the first!
                    avgValue.copyFrom(sumValue);
                }
            } else if (sumValue.getBaseType() == 271) {
                PlusFunction.addIntervalYear(sumValue, sumValue, param0);
                if (count > 1) { //not the first!
                    DivideFunction.divideIntervalYearInteger(avgValue, sumValue, count);
                } else { //exactly the first!
                    avgValue.copyFrom(sumValue);
                }
            } else if (sumValue.getBaseType() == 264) {
                sumValue.setDouble(sumValue.getDouble() + param0.getDouble());
                if (count > 1) { //not the first!
                    avgValue.setDouble(sumValue.getDouble()/count);
                } else { //exactly the first!
                    avgValue.copyFrom(sumValue);
                }
            } else if (sumValue.getBaseType() == 263) {
                BigDecimal input = param0.getBigDecimal();
                BigDecimal sum = sumValue.getBigDecimal();
                BigDecimal grandTotal = sum.add(input);
                int inScale = input.scale();
                int sumScale = sum.scale();
                // The average keeps the larger of the running sum's and the input's scale,
                // rounding half up. Example: a sum of 10.00 over 3 rows gives 3.33.
                int scale = (inScale > sumScale ? inScale : sumScale);
                sumValue.setBigDecimal(grandTotal);
                if (count > 1) { //not the first!
                   BigDecimal denominator = BigDecimal.valueOf(count);
                   avgValue.setBigDecimal(grandTotal.divide(denominator, scale, RoundingMode.HALF_UP));
                } else { //exactly the first!
                   avgValue.copyFrom(sumValue);
                }
            }
        }
        // Every call emits the running average, so the last call holds the final result.
        outValue.copyFrom(avgValue);
    }
}
