/*
 * Binds the name percentile to the given identifier and takes all its behaviour from
 * PushOnlyFunction.
 */
package com.telrator.cdms.function.hive;

import com.telrator.cdms.function.PushOnlyFunction;

public class PercentileFunction extends PushOnlyFunction {
    public PercentileFunction(int identifier) {
        super(identifier, "percentile");
    }
}
