/*
 * Registers row_number under the caller's identifier, inheriting all behaviour from
 * PushOnlyFunction.
 */
package com.telrator.cdms.function.analytic;

import com.telrator.cdms.function.PushOnlyFunction;

public class RowNumberFunction extends PushOnlyFunction
{
    public RowNumberFunction(int identifier)
    {
        super(identifier, "row_number");
    }
}
