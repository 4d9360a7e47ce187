package com.telrator.server.api.core.archive;

import com.telrator.server.api.ws.resource.PathTypePair;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class is holder of a list of all resources objects. 
 */
public class ResourceList
{
	Set resources;

	public ResourceList()
	{
		// Kept in the natural order of PathTypePair, which also decides which entries count as
		// duplicates and are dropped.
		resources = new TreeSet();
	}

	public Iterator getResourceIterator()
	{
		return resources.iterator();
	}

	public void addResource(PathTypePair resource)
	{
		resources.add(resource);
	}

	public void removeResource(PathTypePair resource)
	{
		resources.remove(resource);
	}

}
