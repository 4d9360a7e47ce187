/*
 * Passes the id and the name "timestamp_trunc" to PushOnlyFunction, adding nothing else.
 */
package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.PushOnlyFunction;

public class TimestampTruncFunction extends PushOnlyFunction {
	public TimestampTruncFunction(int id) {
		super(id, "timestamp_trunc");
	}
}
