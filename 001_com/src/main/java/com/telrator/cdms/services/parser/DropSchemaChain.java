/*
 * Builds the DROP SCHEMA chain from two shared static filters: DropSchemaFilter resolves and binds
 * the schema, then DdlEndFilter runs.
 */
package com.telrator.cdms.services.parser;

/**
 * Drop Schema CommandFilterChain
 */
public class DropSchemaChain extends CommandChain
{
	private static final CommandFilter DROP_FILTER = new DropSchemaFilter();
	private static final CommandFilter END_FILTER = new DdlEndFilter();
	
	public DropSchemaChain(int mode)
	{
		super();
		
		addFilter(DROP_FILTER);
		addFilter(END_FILTER);
	}
}
