/*
 * Pairs the caller's identifier with the name exp_weighted_avg; PushOnlyFunction does the rest.
 */
package com.telrator.cdms.function.analytic;

import com.telrator.cdms.function.PushOnlyFunction;

public class ExpWeightedAvgFunction extends PushOnlyFunction
{
    public ExpWeightedAvgFunction(int identifier)
    {
        super(identifier, "exp_weighted_avg");
    }
}
