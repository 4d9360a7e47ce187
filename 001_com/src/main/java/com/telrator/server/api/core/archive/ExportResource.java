/*
 * Names one resource to export by its repository path, an int type and whether its children are
 * included. Fields are set once in the constructor, and ordering uses the path alone.
 */
package com.telrator.server.api.core.archive;

import com.telrator.common.repository.Path;

public class ExportResource implements Comparable {

	Path path;
	int type;
	boolean includeChildren;

	public ExportResource(Path path, int type, boolean includeChildren)
	{
		this.path = path;
		this.type = type;
		this.includeChildren = includeChildren;
	}

	public boolean isIncludeChildren() 
	{
		return includeChildren;
	}
	
	public Path getPath() 
	{
		return path;
	} 

	public int getType() 
	{
		return type;
	}

	/**
	 * Casts the argument, so a non-ExportResource throws ClassCastException. Entries with equal
	 * paths compare as 0 whatever their type or children flag.
	 */
	public int compareTo(Object other) {
		ExportResource exportRes = (ExportResource)other;
		return getPath().compareTo(exportRes.getPath());
	}
}
