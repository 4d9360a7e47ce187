package com.telrator.server.license;

/**
 *  This interface defines the interface for receiving notification that
 *  the licensing manager has changed the active licenses.
 * 
 *
 */
public interface LicenseChangeListener {
	/**
	 * Called when the active licenses have changed.
	 */
	public void licenseChange();
}
