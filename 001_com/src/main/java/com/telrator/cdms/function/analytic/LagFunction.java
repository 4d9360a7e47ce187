/*
 * Binds the name lag to a given identifier; PushOnlyFunction supplies all behaviour.
 */
package com.telrator.cdms.function.analytic;

import com.telrator.cdms.function.PushOnlyFunction;

public class LagFunction extends PushOnlyFunction
{
    public LagFunction(int identifier)
    {
        super(identifier, "lag");
    }
}
