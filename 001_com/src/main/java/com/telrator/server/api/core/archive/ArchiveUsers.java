package com.telrator.server.api.core.archive;

/**
 * This class is the container for users of an archive.
 * It holds the flag 'all' and the domain, users and groups settings.
 */
public class ArchiveUsers
{

	/**
	 * No constructor sets these: all starts false and the three holders start null until their
	 * setters are called.
	 */
	boolean all;
	ArchiveDomainList domains;
	ArchiveDomainUserList users;
	ArchiveDomainGroupList groups;

	public boolean isAll()
	{
		return all;
	}

	public void setAll(boolean all)
	{
		this.all = all;
	}

	public ArchiveDomainList getDomains()
	{
		return domains;
	}

	public void setDomains(ArchiveDomainList domains)
	{
		this.domains = domains;
	}

	public ArchiveDomainUserList getUsers()
	{
		return users;
	}

	public void setUsers(ArchiveDomainUserList users)
	{
		this.users = users;
	}

	public ArchiveDomainGroupList getGroups()
	{
		return groups;
	}

	public void setGroups(ArchiveDomainGroupList groups)
	{
		this.groups = groups;
	}

}
