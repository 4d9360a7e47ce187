/*
 * Gathers the fifteen analytic function classes into one public constant Class array. Each listed
 * class extends PushOnlyFunction and only passes an identifier and a fixed lowercase name to that
 * superclass.
 */
package com.telrator.cdms.function.analytic;

/**
 * All push-only analytic functions.
 */
public interface AnalyticFunctions extends AnalyticMetadata
{
    public static final Class[] functions =
    {
        CumeDistFunction.class,
        DenseRankFunction.class,
        ExpWeightedAvgFunction.class,
        FirstValueFunction.class,
        FirstValueIgnoreNullsFunction.class,
        LagFunction.class,
        LastValueFunction.class,
        LastValueIgnoreNullsFunction.class,
        LeadFunction.class,
        NTileFunction.class,
        PercentRankFunction.class,
        RankFunction.class,
        RatioToReportFunction.class,
        RowNumberFunction.class,
        TimeseriesFunction.class
    };
}
