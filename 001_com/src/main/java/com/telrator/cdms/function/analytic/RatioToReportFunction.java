/*
 * Pairs the caller's identifier with the name ratio_to_report; PushOnlyFunction does the rest.
 */
package com.telrator.cdms.function.analytic;

import com.telrator.cdms.function.PushOnlyFunction;

public class RatioToReportFunction extends PushOnlyFunction
{
    public RatioToReportFunction(int identifier)
    {
        super(identifier, "ratio_to_report");
    }
}
