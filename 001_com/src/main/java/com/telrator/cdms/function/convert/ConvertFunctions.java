/*
 * Collects the conversion function classes of this package into one array, so other code can reach
 * every one of them through the functions field.
 */
package com.telrator.cdms.function.convert;

public interface ConvertFunctions extends ConvertMetadata
{
	static Class[] functions = new Class[] {
		CastFunction.class,
		FormatDateFunction.class,
		ParseDateFunction.class,
		ParseTimeFunction.class,
		ParseTimestampFunction.class,
		TimestampFunction.class,
		ToCharFunction.class,
		ToDateFunction.class,
		ToNumberFunction.class,
		ToTimestampFunction.class,
		ToTimestampTzFunction.class
	};
}
