/*
 * Registers last_value under the caller's identifier, inheriting all behaviour from
 * PushOnlyFunction.
 */
package com.telrator.cdms.function.analytic;

import com.telrator.cdms.function.PushOnlyFunction;

public class LastValueFunction extends PushOnlyFunction
{
    public LastValueFunction(int identifier)
    {
        super(identifier, "last_value");
    }
}
