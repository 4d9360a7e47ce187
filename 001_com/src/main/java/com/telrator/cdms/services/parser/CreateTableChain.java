/*
 * Builds the CREATE TABLE chain: CreateTableFilter validates and binds the table, then
 * DdlEndFilter finishes; mode is unused.
 */
package com.telrator.cdms.services.parser;

public class CreateTableChain extends CommandChain {
	
	private static final CommandFilter CREATE_FILTER = new CreateTableFilter();
	private static final CommandFilter END_FILTER = new DdlEndFilter();
	
	public CreateTableChain(final int mode) {
		addFilter(CREATE_FILTER);
		addFilter(END_FILTER);
	}
	
}
