package com.telrator.cdms.services.parser;

/**
 * The SLICETIME keyword of a timeseries query as written; the timeseries filter replaces it with
 * a SliceTimeSelectable of its select.
 */
public class TimeseriesSelectable extends Literal {

    public String getName() {
        return "SLICETIME";
    }

    public String toString() {
        return "SLICETIME";
    }
}
