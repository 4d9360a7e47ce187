/*
 * Binds the name cume_dist to a given identifier; PushOnlyFunction supplies all behaviour.
 */
package com.telrator.cdms.function.analytic;

import com.telrator.cdms.function.PushOnlyFunction;

public class CumeDistFunction extends PushOnlyFunction
{
    public CumeDistFunction(int identifier)
    {
        super(identifier, "cume_dist");
    }
}
