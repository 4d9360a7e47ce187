/*
 * Removes a query's WITH elements from the resolver, then passes the query down the chain; a query
 * without WITH goes through unchanged.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

public class WithRemovalFilter implements CommandFilter {

	public WithRemovalFilter() {
	}

	/**
	 * Removes the With clause
	 */
	public void doFilter(Command command, Resolver resolver, CommandChain chain) throws CompositeException {
		QueryExpression query = (QueryExpression) command;
		
		if (query.hasWith()) {
			resolver.removeWithClauses(query.getWithList());
		}
		
		chain.doFilter(command);
	}
}
