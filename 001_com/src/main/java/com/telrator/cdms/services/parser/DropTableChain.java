/*
 * Builds the DROP TABLE chain: DropTableFilter binds the table and its data source, then the
 * shared DdlEndFilter runs.
 */
package com.telrator.cdms.services.parser;

/**
 * Drop Table filter chain   
 */
public class DropTableChain extends CommandChain
{
	private static final CommandFilter DROP_FILTER = new DropTableFilter();
	private static final CommandFilter END_FILTER = new DdlEndFilter();
	
	
	public DropTableChain(int mode) {
		super();
		addFilter(DROP_FILTER);
		addFilter(END_FILTER);
	}
}
