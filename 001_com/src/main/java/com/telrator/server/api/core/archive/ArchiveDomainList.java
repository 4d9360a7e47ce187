package com.telrator.server.api.core.archive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class is holder for all domain names. That is,
 * it holds {0..N} lists of domain names and has an 'all' flag.
 */
public class ArchiveDomainList
{
	/**
	 * False until set.
	 */
	boolean all;
	/**
	 * Insertion order is kept; duplicate names are allowed and removeDomainName drops only the
	 * first equal name.
	 */
	List domainNames;

	public ArchiveDomainList()
	{
		domainNames = new ArrayList();
	}

	public boolean isAll()
	{
		return all;
	}

	public void setAll(boolean all)
	{
		this.all = all;
	}

	public Iterator getDomainNameIterator()
	{
		return domainNames.iterator();
	}

	public void addDomainName(String domainName)
	{
		domainNames.add(domainName);
	}

	public void removeDomainName(String domainName)
	{
		domainNames.remove(domainName);
	}
}
