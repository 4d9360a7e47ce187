package com.telrator.server.api.core.archive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class holds all the resources for an archive.
 * It is a wrapper container for a list of 'Resource' objects with an 'all' flag option.
 */
public class ArchiveResources
{
	List resources;
	/**
	 * False until setAll is called.
	 */
	boolean all;

	public ArchiveResources()
	{
		resources = new ArrayList();
	}

	public boolean isAll()
	{
		return all;
	}

	public void setAll(boolean all)
	{
		this.all = all;
	}

	/**
	 * Returns the live list, so changes made by the caller show up in getResourceIterator.
	 */
	public List getResources()
	{
		return resources;
	}

	/**
	 * Replaces the whole list.
	 */
	public void setResources(List resources)
	{
		this.resources = resources;
	}

	public Iterator getResourceIterator()
	{
		return resources.iterator();
	}

	public void addResource(ExportResource resource)
	{
		resources.add(resource);
	}

	public void removeResource(ExportResource resource)
	{
		resources.remove(resource);
	}

}
