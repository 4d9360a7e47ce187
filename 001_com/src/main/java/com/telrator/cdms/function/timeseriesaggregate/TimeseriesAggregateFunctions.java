/*
 * Groups the four ts_ first/last value function classes in one interface constant array,
 * implicitly public static final.
 */
package com.telrator.cdms.function.timeseriesaggregate;

public interface TimeseriesAggregateFunctions extends TimeseriesAggregateMetadata {

	final static Class<?>[] functions = {TSFirstValueFunction.class, TSFirstValueIgnoreNullsFunction.class, TSLastValueFunction.class, TSLastValueIgnoreNullsFunction.class};
}
