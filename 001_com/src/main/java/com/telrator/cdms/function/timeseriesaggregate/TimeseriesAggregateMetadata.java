package com.telrator.cdms.function.timeseriesaggregate;

/**
 * The metadata of the time series aggregate functions, one entry per function class in the form that
 * FunctionConstants describes; their category is "TimeseriesAggregate".
 */
public interface TimeseriesAggregateMetadata {
  String[] TIMESERIES_AGGREGATE_METADATA = {
      "TSFirstValueFunction TS_FIRST_VALUE 2 2 $1 G",
      "TSFirstValueIgnoreNullsFunction TS_FIRST_VALUE_IGNORE_NULLS 2 2 $1 -",
      "TSLastValueFunction TS_LAST_VALUE 2 2 $1 G",
      "TSLastValueIgnoreNullsFunction TS_LAST_VALUE_IGNORE_NULLS 2 2 $1 -"
  };
}
