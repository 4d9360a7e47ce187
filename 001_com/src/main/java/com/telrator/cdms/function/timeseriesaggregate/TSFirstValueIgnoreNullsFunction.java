/*
 * Binds the name ts_first_value_ignore_nulls and a caller-given id through PushOnlyFunction, with
 * no compute override.
 */
package com.telrator.cdms.function.timeseriesaggregate;

import com.telrator.cdms.function.PushOnlyFunction;

public class TSFirstValueIgnoreNullsFunction extends PushOnlyFunction {

	public TSFirstValueIgnoreNullsFunction(final int id) {
		super(id, "ts_first_value_ignore_nulls");
	}
}
