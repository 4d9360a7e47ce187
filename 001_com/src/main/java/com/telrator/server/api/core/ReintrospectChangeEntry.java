/*
 * Adds a settable path string to the fields inherited from MessageEntry.
 */
package com.telrator.server.api.core;

public class ReintrospectChangeEntry extends MessageEntry
{
	String path;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

}
