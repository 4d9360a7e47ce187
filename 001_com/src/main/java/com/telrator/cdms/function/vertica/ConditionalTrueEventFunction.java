/*
 * Binds CONDITIONAL_TRUE_EVENT and a caller-given id through PushOnlyFunction, with no compute
 * override.
 */
package com.telrator.cdms.function.vertica;

import com.telrator.cdms.function.PushOnlyFunction;

public class ConditionalTrueEventFunction extends PushOnlyFunction {

	public ConditionalTrueEventFunction(final int id) {
		super(id, "CONDITIONAL_TRUE_EVENT");
	}
}
