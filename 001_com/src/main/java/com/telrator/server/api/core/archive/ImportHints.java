/*
 * Carries three lists offered for a later re-import: resources to rebind as PathTypePair entries,
 * users to rebind as ArchiveNamedUserList entries, and attributes to remap as
 * ResourceAttributeNames entries. Each list starts empty and changes only through its add and
 * remove methods. Each list is read only as an iterator, so callers cannot swap a list out.
 */
package com.telrator.server.api.core.archive;

import com.telrator.server.api.ws.resource.PathTypePair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * ImportHints hold rebind resources, rebind users and remap attributes
 * as a convenience for the user when re-importing the archive.
 */
public class ImportHints
{

	List rebindResources;
	List rebindUsers;
	List remapAttributes;

	public ImportHints()
	{
		rebindResources = new ArrayList();
		rebindUsers = new ArrayList();
		remapAttributes = new ArrayList();
	}

	public Iterator getRebindResourcesIterator()
	{
		return rebindResources.iterator();
	}

	public void addRebindResource(PathTypePair pathTypePair)
	{
		rebindResources.add(pathTypePair);
	}

	public void removeRebindResource(PathTypePair pathTypePair)
	{
		// Removes the first element equal to the argument and does nothing when none matches. A
		// pair added twice needs two removals.
		rebindResources.remove(pathTypePair);
	}

	public Iterator getRebindUsersIterator()
	{
		return rebindUsers.iterator();
	}

	public void addRebindUsers(ArchiveNamedUserList domainUsers)
	{
		rebindUsers.add(domainUsers);
	}

	public void removeRebindUsers(ArchiveNamedUserList domainUsers)
	{
		rebindUsers.remove(domainUsers);
	}

	public Iterator getRemapAttributesIterator()
	{
		return remapAttributes.iterator();
	}

	public void addRemapAttributes(ResourceAttributeNames resourceAttributeNames)
	{
		remapAttributes.add(resourceAttributeNames);
	}

	public void removeRemapAttributes(ResourceAttributeNames resourceAttributeNames)
	{
		remapAttributes.remove(resourceAttributeNames);
	}
}
