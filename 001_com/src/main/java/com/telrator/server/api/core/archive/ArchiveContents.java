/*
 * Holds what an archive carries: an ArchiveUsers object plus three untyped lists for server
 * attributes, export options and resources. Each list starts empty and can be swapped out through
 * its setter.
 */
package com.telrator.server.api.core.archive;

import java.util.ArrayList;
import java.util.List;

public class ArchiveContents
{
	ArchiveUsers users;
	List serverAttributes;
	List exportOptions;
	List resources;

	public ArchiveContents()
	{
		serverAttributes = new ArrayList();
		exportOptions = new ArrayList();
		resources = new ArrayList();
	}

	public ArchiveUsers getArchiveUsers()
	{
		return users;
	}

	public void setArchiveUsers(ArchiveUsers users)
	{
		this.users = users;
	}

	public List getServerAttributes()
	{
		return serverAttributes;
	}

	public void setServerAttributes(List serverAttributes)
	{
		this.serverAttributes = serverAttributes;
	}

	public List getExportOptions()
	{
		return exportOptions;
	}

	public void setExportOptions(List exportOptions)
	{
		this.exportOptions = exportOptions;
	}

	public List getResources()
	{
		return resources;
	}

	public void setResources(List resources)
	{
		this.resources = resources;
	}

	/**
	 * Returns true only when no users object is set and all three lists are empty. A users object
	 * that is set but holds nothing still counts as content. Each list must be non-null here,
	 * since size() is called on it directly.
	 */
	public Boolean isEmpty()
	{
		if (users == null &&
			serverAttributes.size() == 0 &&
			exportOptions.size() == 0 &&
			resources.size() == 0)
		{
			return true;
		}
		return false;
	}
}
