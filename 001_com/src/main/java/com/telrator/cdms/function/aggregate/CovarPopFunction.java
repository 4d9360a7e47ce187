/*
 * Computes the population covariance of two argument columns as a running aggregate. Each compute
 * call folds one row's pair into three running sums (x, y and x*y) and a row count, then calculate
 * rewrites the output from those sums, so after each call the output holds the result for the rows
 * seen so far. The output's base type picks the arithmetic: BigDecimal for two types, and double
 * or long through overflow-checked helpers for the others. A clone starts with empty sums, and
 * CovarSampFunction reuses the same sums and count and overrides only calculate.
 */
package com.telrator.cdms.function.aggregate;

import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.function.operator.MultipleFunction;
import com.telrator.cdms.function.operator.PlusFunction;
import com.telrator.data.Value;
import com.telrator.data.ValueFactory;
import com.telrator.server.qe.QueryExecutionContext;

import java.math.BigDecimal;
import java.math.MathContext;

public class CovarPopFunction extends AggregateFunction implements FunctionConstants {
	/**
	 * Running sums of x, of y and of x*y. They stay VALUE_NULL until the first non-null pair, and
	 * sumValue1 being null is the test for "no rows yet".
	 */
	protected Value sumValue1 = ValueFactory.VALUE_NULL;
	protected Value sumValue2 = ValueFactory.VALUE_NULL;
	protected Value sumValueMulti = ValueFactory.VALUE_NULL;
	/**
	 * Number of rows where both arguments were non-null; it is the divisor used in calculate.
	 */
	protected long count;

    public CovarPopFunction(int identifier) {
        super(identifier);
    }

    String getFunctionName() {
    	return "COVAR_POP";
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Reset the running state so the copy starts a new group instead of sharing the sums of
        // this instance.
        CovarPopFunction cloned = (CovarPopFunction) super.clone();
        cloned.sumValue1 = ValueFactory.VALUE_NULL;
        cloned.sumValue2 = ValueFactory.VALUE_NULL;
        cloned.sumValueMulti = ValueFactory.VALUE_NULL;
        cloned.count = 0;
        return cloned;
    }

    @Override
    public void compute(final Value[] values, final int[] paramCols, final Value outValue, final QueryExecutionContext qec)
            throws FunctionException {

    	Value x = values[paramCols[0]];
    	Value y = values[paramCols[1]];

    	// A row with a null in either argument is not counted, but the output is still rewritten:
    	// null if no pair has been seen yet, otherwise the current result.
    	if (x.isNull() || y.isNull()) {
            if (sumValue1.isNull()) {
        		outValue.setNull();
            } else {
            	calculate(outValue);
            }
            return;
    	} else {
        	count++;
    	}

        // First counted row: create sum holders of the output's data type and seed them with x, y
        // and x*y, because there is nothing to add to yet.
        if (sumValue1.isNull()) {
            sumValue1 = outValue.getDataType().createValue();
            sumValue2 = outValue.getDataType().createValue();
            sumValueMulti = outValue.getDataType().createValue();
            sumValue1.copyFrom(x);
            sumValue2.copyFrom(y);

            if (outValue.getBaseType() == 263 || outValue.getBaseType() == 267) {
            	sumValueMulti.setBigDecimal(x.getBigDecimal().multiply(y.getBigDecimal()));
            } else if (outValue.getBaseType() == 264) {
            	sumValueMulti.setDouble(multiplySafe(x.getDouble(), y.getDouble()));
        	} else if (outValue.getBaseType() == 265) {
        		sumValueMulti.setLong(multiplySafe(x.getLong(), y.getLong()));
        	}
            calculate(outValue);
            return;
    	}

        // Later rows add to each sum with the arithmetic that matches the output's base type. The
        // long and double paths go through the checking helpers, which raise FunctionException
        // tagged with the function name.
        if (outValue.getBaseType() == 265) {
        	sumValue1.setLong(addSafe(sumValue1.getLong(), x.getLong()));
        	sumValue2.setLong(addSafe(sumValue2.getLong(), y.getLong()));
        	sumValueMulti.setLong(addSafe(sumValueMulti.getLong(), multiplySafe(x.getLong(), y.getLong())));
        } else if (outValue.getBaseType() == 264) {
        	sumValue1.setDouble(addSafe(sumValue1.getDouble(), x.getDouble()));
        	sumValue2.setDouble(addSafe(sumValue2.getDouble(), y.getDouble()));
        	sumValueMulti.setDouble(addSafe(sumValueMulti.getDouble(), multiplySafe(x.getDouble(), y.getDouble())));
        } else if (outValue.getBaseType() == 263 || outValue.getBaseType() == 267) {
        	sumValue1.setBigDecimal(sumValue1.getBigDecimal().add(x.getBigDecimal()));
        	sumValue2.setBigDecimal(sumValue2.getBigDecimal().add(y.getBigDecimal()));
        	sumValueMulti.setBigDecimal(sumValueMulti.getBigDecimal().add(x.getBigDecimal().multiply(y.getBigDecimal())));
        }
        calculate(outValue);
    }

	/**
	 * Uses sum(xy) - sum(y) * (sum(x)/n), all divided by n. Example with pairs (1,2) and (3,4):
	 * the sums are 4, 6 and 14 and n = 2, so (14 - 6 * 2) / 2 = 1. A single row gives 0.
	 */
	protected void calculate(Value outValue) throws FunctionException {
        if (outValue.getBaseType() == 263 || outValue.getBaseType() == 267) {
        	if (count == 1) {
        		outValue.setBigDecimal(BigDecimal.valueOf(0));
        		return;
        	}
        	// DECIMAL128 bounds the precision of both divisions; without a MathContext,
        	// BigDecimal.divide throws on a non-terminating quotient such as 1/3.
        	final BigDecimal c = BigDecimal.valueOf(count);
			BigDecimal result = sumValueMulti.getBigDecimal().subtract(
					sumValue2.getBigDecimal().multiply(sumValue1.getBigDecimal().divide(c, MathContext.DECIMAL128))).divide(c, MathContext.DECIMAL128);
			outValue.setBigDecimal(result);
        } else if (outValue.getBaseType() == 264) {
        	if (count == 1) {
        		outValue.setDouble(0.0);
        		return;
        	}
        	outValue.setDouble((sumValueMulti.getDouble() - multiplySafe(sumValue2.getDouble(), sumValue1.getDouble()/count))/count);
        } else if (outValue.getBaseType() == 265) {
        	if (count == 1) {
        		outValue.setLong((long)0);
        		return;
        	}
        	outValue.setLong((sumValueMulti.getLong() - multiplySafe(sumValue2.getLong(), sumValue1.getLong()/count))/count);
        }
	}

    /**
     * Delegates to PlusFunction with getFunctionName(), so the error names COVAR_POP here and
     * COVAR_SAMP in the subclass, which overrides that method.
     */
    private long addSafe(long left, long right) throws FunctionException {
        return PlusFunction.addSafe( left, right, getFunctionName() );
    }

    private double addSafe(double left, double right) throws FunctionException {
        return PlusFunction.addSafe( left, right, getFunctionName() );
    }

    /**
     * Delegates to MultipleFunction with the function name in the same way as addSafe.
     */
    protected long multiplySafe( final long left, final long right ) throws FunctionException {
        return MultipleFunction.multiplySafe( left, right, getFunctionName() );
    }

    protected double multiplySafe( final double left, final double right ) throws FunctionException {
        return MultipleFunction.multiplySafe( left, right, getFunctionName() );
    }
}
