/*
 * Binds CONDITIONAL_CHANGE_EVENT and a caller-given id through PushOnlyFunction, with no compute
 * override.
 */
package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.PushOnlyFunction;

public class ConditionalChangeEventFunction extends PushOnlyFunction {

	public ConditionalChangeEventFunction(final int id) {
		super(id, "CONDITIONAL_CHANGE_EVENT");
	}
}
