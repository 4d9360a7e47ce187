/*
 * Binds the name percentile_approx to the given identifier and takes all its behaviour from
 * PushOnlyFunction.
 */
package com.telrator.cdms.function.hive;

import com.telrator.cdms.function.PushOnlyFunction;

public class PercentileApproxFunction extends PushOnlyFunction {
    public PercentileApproxFunction(int identifier) {
        super(identifier, "percentile_approx");
    }
}
