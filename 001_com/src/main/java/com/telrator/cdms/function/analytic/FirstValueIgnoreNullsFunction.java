/*
 * Pairs the caller's identifier with the name first_value_ignore_nulls; PushOnlyFunction does the
 * rest.
 */
package com.telrator.cdms.function.analytic;

import com.telrator.cdms.function.PushOnlyFunction;

public class FirstValueIgnoreNullsFunction extends PushOnlyFunction
{
    public FirstValueIgnoreNullsFunction(int identifier)
    {
        super(identifier, "first_value_ignore_nulls");
    }
}
