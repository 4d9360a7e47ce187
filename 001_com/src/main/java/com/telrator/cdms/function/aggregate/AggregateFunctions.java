/*
 * Lists the aggregate function implementations as a constant array of classes, which every
 * implementer of this interface inherits along with whatever AggregateMetadata declares.
 */
package com.telrator.cdms.function.aggregate;

/**
 * Interface fields are implicitly public static final, so all implementers share this one array.
 * The final modifier fixes only the reference, so its elements could still be reassigned.
 */
public interface AggregateFunctions extends AggregateMetadata
{
   /*
    * Aggregate functions
    */
   Class[] functions = new Class[] {AvgFunction.class,
                                    CorrFunction.class,
                                    CountFunction.class,
                                    CovarPopFunction.class,
                                    CovarSampFunction.class,
                                    ListaggFunction.class,
                                    MaxFunction.class,
                                    MedianFunction.class,
                                    MinFunction.class,
                                    PercentileContFunction.class,
                                    PercentileDiscFunction.class,
                                    SumFunction.class,
                                    XmlAggFunction.class,
                                    StddevFunction.class,
                                    StddevPopFunction.class,
                                    StddevSampFunction.class,
                                    VarianceFunction.class,
                                    VariancePopFunction.class,
                                    VarianceSampFunction.class,
                                    VariancePopFunction.class,
                                    VarianceSampFunction.class};
}
