package com.telrator.cdms.function.convert;

import com.telrator.cdms.function.PushOnlyFunction;

/**
 * This derived function class implements the PUSH_ONLY.TO_TIMESTAMP_TZ function semantics which is not a native
 * function. It is recognized and created when the data source supports this functionality as its push down derive a
 * generic function and specify onlyPushDown as true.
 */
public class ToTimestampTzFunction extends PushOnlyFunction
{
	/**
	 * Constructor with the specified function identifier.
	 *
	 * @param identifier A function identifier
	 */
	public ToTimestampTzFunction(int identifier)
	{
		// Declares no compute of its own. All behaviour comes from PushOnlyFunction under the name
		// TO_TIMESTAMP_TZ.
		super(identifier, "TO_TIMESTAMP_TZ");
	}
}
