package com.telrator.server.api.core.archive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The groups of one named domain to archive: either all of them, or the listed groups, each
 * an ArchiveNamedUserList of its users.
 */
public class ArchiveNamedGroupList
{
	String name;
	boolean all;
	List groups = new ArrayList();

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isAll()
	{
		return all;
	}

	public void setAll(boolean all)
	{
		this.all = all;
	}

	public Iterator getGroupNames()
	{
		return groups.iterator();
	}

	public void addGroupUserList(ArchiveNamedUserList groupUsers)
	{
		groups.add(groupUsers);
	}
}
