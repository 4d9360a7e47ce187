/*
 * Binds the name ts_first_value and a caller-given id through PushOnlyFunction.
 */
package com.telrator.cdms.function.timeseriesaggregate;

import com.telrator.cdms.function.PushOnlyFunction;

public class TSFirstValueFunction extends PushOnlyFunction {

	public TSFirstValueFunction(final int id) {
		super(id, "ts_first_value");
	}
}
