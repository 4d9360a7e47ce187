/*
 * Binds the name ts_last_value and a caller-given id through PushOnlyFunction.
 */
package com.telrator.cdms.function.timeseriesaggregate;

import com.telrator.cdms.function.PushOnlyFunction;

public class TSLastValueFunction extends PushOnlyFunction {

	public TSLastValueFunction(final int id) {
		super(id, "ts_last_value");
	}
}
