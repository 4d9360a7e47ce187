/*
 * Binds the name lead to a given identifier; PushOnlyFunction supplies all behaviour.
 */
package com.telrator.cdms.function.analytic;

import com.telrator.cdms.function.PushOnlyFunction;

public class LeadFunction extends PushOnlyFunction
{
    public LeadFunction(int identifier)
    {
        super(identifier, "lead");
    }
}
