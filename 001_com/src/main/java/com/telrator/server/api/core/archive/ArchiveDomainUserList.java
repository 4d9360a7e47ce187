package com.telrator.server.api.core.archive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class is  holder of all users.
 * It holds 0..N lists of users by domain.
 */
public class ArchiveDomainUserList
{

	/**
	 * Kept in insertion order; duplicates are allowed and remove drops only the first equal entry.
	 */
	List domains;

	public ArchiveDomainUserList()
	{
		domains = new ArrayList();
	}

	public Iterator getDomainUserIterator()
	{
		return domains.iterator();
	}

	public void add(ArchiveNamedUserList userList)
	{
		domains.add(userList);
	}

	public void remove(ArchiveNamedUserList userList)
	{
		domains.remove(userList);
	}

}
