/*
 * Passes the id and the name "timestamp_round" to PushOnlyFunction, adding nothing else.
 */
package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.PushOnlyFunction;

public class TimestampRoundFunction extends PushOnlyFunction {
	public TimestampRoundFunction(int id) {
		super(id, "timestamp_round");
	}
}
