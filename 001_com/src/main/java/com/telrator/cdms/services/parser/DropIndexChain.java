/*
 * Builds the DROP INDEX filter chain from two shared static filters: DropIndexFilter first, then
 * DdlEndFilter.
 */
package com.telrator.cdms.services.parser;

public class DropIndexChain extends CommandChain
{
	private static final CommandFilter CREATE_FILTER = new DropIndexFilter();
	private static final CommandFilter END_FILTER = new DdlEndFilter();
	
	
	public DropIndexChain(int mode) {
		super();
		addFilter(CREATE_FILTER);
		addFilter(END_FILTER);
	}
}
