/*
 * Closes each DDL chain: it resolves the chained next statement, if any, with the same resolver,
 * marks this statement resolved, then continues the chain.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

public class DdlEndFilter implements CommandFilter {

	public void doFilter(Command c, Resolver r, CommandChain chain) throws CompositeException {
		final DdlStatement ddl=(DdlStatement) c;
		
		if(ddl.hasNext()) {
			r.resolve(ddl.getNext());			
		}
		
		ddl.setResolved();
		
		chain.doFilter(c);
	}
	
}
