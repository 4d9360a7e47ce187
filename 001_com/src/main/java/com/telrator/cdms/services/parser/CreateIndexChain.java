/*
 * Builds the CREATE INDEX chain: CreateIndexFilter validates, then DdlEndFilter finishes; the mode
 * argument is not used.
 */
package com.telrator.cdms.services.parser;

public class CreateIndexChain extends CommandChain {

	private static final CommandFilter	CREATE_FILTER = new CreateIndexFilter();
	private static final CommandFilter	END_FILTER = new DdlEndFilter();

	public CreateIndexChain(int mode) {
		addFilter(CREATE_FILTER);
		addFilter(END_FILTER);
	}
}
