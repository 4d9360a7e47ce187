package com.telrator.server.api.core.archive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class is  holder of all user groups.
 * It holds 0..N lists of user groups by domain.
 */
public class ArchiveDomainGroupList
{

	/**
	 * Kept in insertion order; duplicates are allowed and remove drops only the first equal entry.
	 */
	List domains;

	public ArchiveDomainGroupList()
	{
		domains = new ArrayList();
	}

	public Iterator getDomainGroupIterator()
	{
		return domains.iterator();
	}

	public void add(ArchiveNamedGroupList groupList)
	{
		domains.add(groupList);
	}

	public void remove(ArchiveNamedGroupList groupList)
	{
		domains.remove(groupList);
	}

}
