package com.telrator.server.soa.runtime.implementation.cis;

/**
 * The repository resource (path and metadata type) that one operation of a CIS implementation
 * dispatches to.
 */
public class ResourceLink {

	private String name;
	private String path;
	private short type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public short getType() {
		return type;
	}

	public void setType(short type) {
		this.type = type;
	}
}
