/*
 * Registers percent_rank under the caller's identifier, inheriting all behaviour from
 * PushOnlyFunction.
 */
package com.telrator.cdms.function.analytic;

import com.telrator.cdms.function.PushOnlyFunction;

public class PercentRankFunction extends PushOnlyFunction
{
    public PercentRankFunction(int identifier)
    {
        super(identifier, "percent_rank");
    }
}
