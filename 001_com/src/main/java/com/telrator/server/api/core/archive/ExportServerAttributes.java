package com.telrator.server.api.core.archive;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class is wrapper for a set of server attribute names. It holds a set of Strings and a flag 'all'.
 */
public class ExportServerAttributes
{

	boolean all;
	Set attrNames;

	public ExportServerAttributes()
	{
		// A TreeSet: names iterate in sorted order, duplicates are dropped, and adding null throws
		// NullPointerException.
		attrNames = new TreeSet();
	}

	public boolean isAll()
	{
		return all;
	}

	public void setAll(boolean all)
	{
		this.all = all;
	}

	public Iterator getAttributeIterator()
	{
		return attrNames.iterator();
	}

	public void addAttributeName(String name)
	{
		attrNames.add(name);
	}

	public void removeAttributeName(String name)
	{
		attrNames.remove(name);
	}

}
