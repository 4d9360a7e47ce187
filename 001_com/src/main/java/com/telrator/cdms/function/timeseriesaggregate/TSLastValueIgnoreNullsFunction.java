/*
 * Binds the name ts_last_value_ignore_nulls and a caller-given id through PushOnlyFunction, with
 * no compute override.
 */
package com.telrator.cdms.function.timeseriesaggregate;

import com.telrator.cdms.function.PushOnlyFunction;

public class TSLastValueIgnoreNullsFunction extends PushOnlyFunction {

	public TSLastValueIgnoreNullsFunction(final int id) {
		super(id, "ts_last_value_ignore_nulls");
	}
}
