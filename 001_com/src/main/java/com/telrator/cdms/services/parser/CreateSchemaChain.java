/*
 * Builds the CREATE SCHEMA chain: CreateSchemaFilter validates the schema and its tables, then
 * DdlEndFilter finishes; mode is unused.
 */
package com.telrator.cdms.services.parser;

public class CreateSchemaChain extends CommandChain {

	private static final CommandFilter	CREATE_FILTER = new CreateSchemaFilter();
	private static final CommandFilter	END_FILTER = new DdlEndFilter();

	public CreateSchemaChain(final int mode) {
		addFilter(CREATE_FILTER);
		addFilter(END_FILTER);
	}
}
