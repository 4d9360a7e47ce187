package com.telrator.server.api.core.archive;

/**
 * A user (or group) name within a domain; equal pairs are used as map keys.
 */
public class DomainUserPair
{
	private final String domainName;
	private final String userName;

	public DomainUserPair(String domainName, String userName)
	{
		this.domainName = domainName;
		this.userName = userName;
	}

	public String getDomainName()
	{
		return domainName;
	}

	public String getUserName()
	{
		return userName;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof DomainUserPair)) {
			return false;
		}
		DomainUserPair p = (DomainUserPair) o;
		return eq(domainName, p.domainName) && eq(userName, p.userName);
	}

	private static boolean eq(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	public int hashCode()
	{
		return (domainName == null ? 0 : domainName.hashCode()) * 31 + (userName == null ? 0 : userName.hashCode());
	}

	public String toString()
	{
		return domainName + "/" + userName;
	}
}
