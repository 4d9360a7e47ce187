/*
 * Builds runtime exceptions for the probe module by passing the module name, inherited from the
 * constants interface, to the shared composite exception. Each constructor adds what it has: an
 * optional cause, a numeric code and message arguments. The first constructor passes its argument
 * array through as given. The others pack their string or object arguments into a new array in the
 * order given, and the forms without arguments pass an empty array.
 */
package com.telrator.server.services.probe;

import com.telrator.common.CompositeRuntimeException;

public class ProbeException extends CompositeRuntimeException implements ProbeConst {

	public ProbeException(final Throwable cause, final int code, final Object[] args) {
		super(MODULE_NAME, cause, code, args);
	}
	public ProbeException(final int code) {
		super(MODULE_NAME, code, new Object[] {});
	}
	public ProbeException(final int code, final String arg0) {
		super(MODULE_NAME, code, new Object[] {arg0});
	}
	public ProbeException(final int code, final String arg0, final String arg1) {
		super(MODULE_NAME, code, new Object[] {arg0,arg1});
	}
	public ProbeException(final int code, final String arg0, final String arg1, final String arg2) {
		super(MODULE_NAME, code, new Object[] {arg0,arg1,arg2});
	}
	/**
	 * Only this constructor passes neither a code nor an argument array to the parent.
	 */
	public ProbeException(final Throwable cause) {
		super(MODULE_NAME, cause);
	}
	public ProbeException(final Throwable cause, final int code) {
		super(MODULE_NAME, cause, code, new Object[] {});
	}
	public ProbeException(final Throwable cause, final int code, final Object arg0) {
		super(MODULE_NAME, cause, code, new Object[] {arg0});
	}
	public ProbeException(final Throwable cause, final int code, final Object arg0, final Object arg1) {
		super(MODULE_NAME, cause, code, new Object[] {arg0,arg1});
	}
	public ProbeException(final Throwable cause, final int code, final Object arg0, final Object arg1, final Object arg2) {
		super(MODULE_NAME, cause, code, new Object[] {arg0,arg1,arg2});
	}

}
