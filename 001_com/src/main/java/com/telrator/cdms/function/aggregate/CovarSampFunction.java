/*
 * Computes the sample covariance. It reuses all of CovarPopFunction's row accumulation and
 * overrides only the final step, dividing by n - 1 instead of n.
 */
package com.telrator.cdms.function.aggregate;

import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;

import java.math.BigDecimal;
import java.math.MathContext;

public class CovarSampFunction extends CovarPopFunction {

    public CovarSampFunction(int identifier) {
        super(identifier);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    String getFunctionName() {
    	return "COVAR_SAMP";
    }

	/**
	 * Uses the same numerator as the population version, sum(xy) - sum(y) * sum(x)/n, but divides
	 * it by n - 1. For pairs (1,2) and (3,4) this gives 2 / 1 = 2. One row gives null rather than
	 * 0, because n - 1 would be zero.
	 */
	@Override
	protected void calculate(Value outValue) throws FunctionException {
    	if (count == 1) {
    		outValue.setNull();
    		return;
    	}
        if (outValue.getBaseType() == 263 || outValue.getBaseType() == 267) {
        	final BigDecimal c = BigDecimal.valueOf(count);
        	final BigDecimal c1 = BigDecimal.valueOf(count-1);
			BigDecimal result = sumValueMulti.getBigDecimal().subtract(
					sumValue2.getBigDecimal().multiply(sumValue1.getBigDecimal().divide(c, MathContext.DECIMAL128))).divide(c1, MathContext.DECIMAL128);
			outValue.setBigDecimal(result);
        } else if (outValue.getBaseType() == 264) {
        	outValue.setDouble((sumValueMulti.getDouble() - multiplySafe(sumValue2.getDouble(), sumValue1.getDouble()/count))/(count-1));
        } else if (outValue.getBaseType() == 265) {
        	outValue.setLong((sumValueMulti.getLong() - multiplySafe(sumValue2.getLong(), sumValue1.getLong()/count))/(count-1));
        }
	}
}
