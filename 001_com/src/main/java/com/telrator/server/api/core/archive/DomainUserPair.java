package com.telrator.server.api.core.archive;

import com.telrator.common.Pair;

/**
 * A user (or group) name within a domain; equal pairs are used as map keys.
 */
public class DomainUserPair extends Pair<String, String>
{
	public DomainUserPair(String domainName, String userName)
	{
		super(domainName, userName);
	}

	public String getDomainName()
	{
		return getLeft();
	}

	public String getUserName()
	{
		return getRight();
	}

	public String toString()
	{
		return getLeft() + "/" + getRight();
	}
}
