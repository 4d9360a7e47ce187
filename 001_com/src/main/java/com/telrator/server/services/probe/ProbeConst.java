/*
 * Holds the probe module's numeric ID and its internal and console names.
 */
package com.telrator.server.services.probe;

public interface ProbeConst {

	int MODULE_ID = 1005;

	public static final String MODULE_NAME = "probe";
	public static final String MODULE_DISPLAY_NAME = "Probes";
}
