package com.telrator.server.api.core.archive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The users of one named domain (or group) to archive: either all of them, or the listed names.
 */
public class ArchiveNamedUserList
{
	String name;
	boolean all;
	List userNames = new ArrayList();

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

	public Iterator getUserNames()
	{
		return userNames.iterator();
	}

	public void addUserName(String userName)
	{
		userNames.add(userName);
	}
}
