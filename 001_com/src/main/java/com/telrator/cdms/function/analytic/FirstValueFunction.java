/*
 * Registers first_value under the caller's identifier, inheriting all behaviour from
 * PushOnlyFunction.
 */
package com.telrator.cdms.function.analytic;

import com.telrator.cdms.function.PushOnlyFunction;

public class FirstValueFunction extends PushOnlyFunction
{
    public FirstValueFunction(int identifier)
    {
        super(identifier, "first_value");
    }
}
