/*
 * Checked error raised by pipeline stages; its only constructor wraps an underlying cause.
 */
package com.telrator.cdms.datasource.dataship;

import com.telrator.common.CompositeException;

public class CisProxyTransferTaskException extends CompositeException {
	private static final long serialVersionUID = 1L;

	static public final String MSG_NO_MORE_DATA = "No more data.";

	public CisProxyTransferTaskException(Throwable cause) {
		super(cause);
	}
}
