package com.telrator.cdms.function.aggregate;

/**
 * The metadata of the aggregate functions, one entry per listing of a function class in
 * AggregateFunctions (VAR_POP and VAR_SAMP name the second listings of the variance classes), in
 * the form that FunctionConstants describes; their category is "Aggregate".
 */
public interface AggregateMetadata {
  String[] AGGREGATE_METADATA = {
      "AvgFunction AVG 1 1 $N -",
      "CorrFunction CORR 2 2 DOUBLE -",
      "CountFunction COUNT 0 1 BIGINT P",
      "CovarPopFunction COVAR_POP 2 2 DOUBLE -",
      "CovarSampFunction COVAR_SAMP 2 2 DOUBLE -",
      "ListaggFunction LISTAGG 1 2 VARCHAR W",
      "MaxFunction MAX 1 1 $1 K",
      "MedianFunction MEDIAN 1 1 $1 -",
      "MinFunction MIN 1 1 $1 K",
      "PercentileContFunction PERCENTILE_CONT 1 1 $1 W",
      "PercentileDiscFunction PERCENTILE_DISC 1 1 $1 W",
      "SumFunction SUM 1 1 $N -",
      "XmlAggFunction XMLAGG 1 1 XML -",
      "StddevFunction STDDEV 1 1 DOUBLE -",
      "StddevPopFunction STDDEV_POP 1 1 DOUBLE -",
      "StddevSampFunction STDDEV_SAMP 1 1 DOUBLE -",
      "VarianceFunction VARIANCE 1 1 DOUBLE -",
      "VariancePopFunction VARIANCE_POP 1 1 DOUBLE -",
      "VarianceSampFunction VARIANCE_SAMP 1 1 DOUBLE -",
      "VariancePopFunction VAR_POP 1 1 DOUBLE -",
      "VarianceSampFunction VAR_SAMP 1 1 DOUBLE -"
  };
}
