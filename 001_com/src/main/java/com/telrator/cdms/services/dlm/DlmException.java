/*
 * Exception raised by the dynamic load module service. It carries an explicit message text, a
 * resource-bundle message code with arguments, or only a cause, and getMessage prefers the
 * explicit text.
 */
package com.telrator.cdms.services.dlm;

import com.telrator.common.CompositeException;
import com.telrator.common.ResourceBundleParams;

public class DlmException extends CompositeException {
	// Explicit message; overrides the resource bundle message when set.
	protected String s;

	public DlmException(String s) {
		// The cast selects the Throwable overload of the superclass constructor, so no cause is
		// recorded.
		super((Throwable) null);
		this.s = s;
	}

	public DlmException(String s, Throwable e) {
		super(e);
		this.s = s;
	}

	/**
	 * Returns the explicit message if one was given, otherwise the default message.
	 */
	@Override
  public String getMessage() {
		if (this.s != null)
			return this.s;
		return super.getMessage();
	}

	/**
	 * Leaves s null, so getMessage falls back to the superclass message.
	 */
	public DlmException(Throwable e) {
		super(e);
	}

	public DlmException(String bundleName, int messageCode, Object[] arguments) {
		super(bundleName, messageCode, arguments);
	}

	public DlmException(ResourceBundleParams rbp, int messageCode, Object[] arguments) {
		super(rbp, messageCode, arguments);
	}

	public DlmException(String bundleName, int messageCode, Object[] arguments, Throwable cause) {
		super(bundleName, messageCode, arguments, cause);
	}

	public DlmException(ResourceBundleParams rbp, int messageCode, Object[] arguments, Throwable cause) {
		super(rbp, messageCode, arguments, cause);
	}
}
