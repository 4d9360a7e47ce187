/*
 * Binds the name ntile to a given identifier; PushOnlyFunction supplies all behaviour.
 */
package com.telrator.cdms.function.analytic;

import com.telrator.cdms.function.PushOnlyFunction;

public class NTileFunction extends PushOnlyFunction
{
    public NTileFunction(int identifier)
    {
        super(identifier, "ntile");
    }
}
