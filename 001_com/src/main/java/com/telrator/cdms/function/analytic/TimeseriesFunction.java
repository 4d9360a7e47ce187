/*
 * Pairs the caller's identifier with the name timeseries; PushOnlyFunction does the rest.
 */
package com.telrator.cdms.function.analytic;

import com.telrator.cdms.function.PushOnlyFunction;

public class TimeseriesFunction extends PushOnlyFunction
{
    public TimeseriesFunction(int identifier)
    {
        super(identifier, "timeseries");
    }
}
