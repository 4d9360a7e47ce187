/*
 * Registers dense_rank under the caller's identifier, inheriting all behaviour from
 * PushOnlyFunction.
 */
package com.telrator.cdms.function.analytic;

import com.telrator.cdms.function.PushOnlyFunction;

public class DenseRankFunction extends PushOnlyFunction
{
    public DenseRankFunction(int identifier)
    {
        super(identifier, "dense_rank");
    }
}
