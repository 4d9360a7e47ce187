package com.telrator.server.api.core.archive;

import com.telrator.common.repository.Path;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The names of the attributes of one resource (path and type) that an import remaps.
 */
public class ResourceAttributeNames
{
	Path path;
	short type;
	List attributeNames = new ArrayList();

	public Path getPath()
	{
		return path;
	}

	public void setPath(Path path)
	{
		this.path = path;
	}

	public short getType()
	{
		return type;
	}

	public void setType(short type)
	{
		this.type = type;
	}

	public Iterator getAttributeNameIterator()
	{
		return attributeNames.iterator();
	}

	public void addAttributeName(String name)
	{
		attributeNames.add(name);
	}
}
