package com.telrator.cdms.function.analytic;

/**
 * The metadata of the analytic functions, one entry per function class in the form that
 * FunctionConstants describes; their category is "Analytic".
 */
public interface AnalyticMetadata {
  String[] ANALYTIC_METADATA = {
      "CumeDistFunction CUME_DIST 0 0 DOUBLE O",
      "DenseRankFunction DENSE_RANK 0 0 BIGINT O",
      "ExpWeightedAvgFunction EXP_WEIGHTED_AVG 2 2 DOUBLE O",
      "FirstValueFunction FIRST_VALUE 1 1 $1 G",
      "FirstValueIgnoreNullsFunction FIRST_VALUE_IGNORE_NULLS 1 1 $1 -",
      "LagFunction LAG 1 3 $1 O",
      "LastValueFunction LAST_VALUE 1 1 $1 G",
      "LastValueIgnoreNullsFunction LAST_VALUE_IGNORE_NULLS 1 1 $1 -",
      "LeadFunction LEAD 1 3 $1 O",
      "NTileFunction NTILE 1 1 BIGINT O",
      "PercentRankFunction PERCENT_RANK 0 0 DOUBLE O",
      "RankFunction RANK 0 0 BIGINT O",
      "RatioToReportFunction RATIO_TO_REPORT 1 1 DOUBLE -",
      "RowNumberFunction ROW_NUMBER 0 0 BIGINT -",
      "TimeseriesFunction TIMESERIES 1 1 TIMESTAMP O"
  };
}
