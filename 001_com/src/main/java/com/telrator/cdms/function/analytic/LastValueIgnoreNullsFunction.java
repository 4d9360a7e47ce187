/*
 * Pairs the caller's identifier with the name last_value_ignore_nulls; PushOnlyFunction does the
 * rest.
 */
package com.telrator.cdms.function.analytic;

import com.telrator.cdms.function.PushOnlyFunction;

public class LastValueIgnoreNullsFunction extends PushOnlyFunction
{
    public LastValueIgnoreNullsFunction(int identifier)
    {
        super(identifier, "last_value_ignore_nulls");
    }
}
