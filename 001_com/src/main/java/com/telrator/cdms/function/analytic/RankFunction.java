/*
 * Binds the name rank to a given identifier; PushOnlyFunction supplies all behaviour.
 */
package com.telrator.cdms.function.analytic;

import com.telrator.cdms.function.PushOnlyFunction;

public class RankFunction extends PushOnlyFunction
{
    public RankFunction(int identifier)
    {
        super(identifier, "rank");
    }
}
