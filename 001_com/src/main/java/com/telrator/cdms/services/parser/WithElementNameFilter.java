/*
 * Checks a query's WITH clause before later filters run: recursive WITH is rejected, each element
 * gets a unique alias id from the resolver, and both element names and each element's column names
 * must be unique, ignoring case.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class WithElementNameFilter implements CommandFilter {

	public WithElementNameFilter() {
	}

	/**
	 * Validates the With clause
	 */
	public void doFilter(Command command, Resolver resolver, CommandChain chain) throws CompositeException {
		QueryExpression query = (QueryExpression) command;
		
		if (query.isRecursiveWith()) {
			throw new IllegalArgumentException("With recursive is not supported."); 
		}
		
		//give all the alias elements uniqueID, also validates no duplicate with names
		if (query.hasWith()) {
			// A set is needed only with two or more elements; the empty set used for a single
			// element is never added to, because the last element's name is never stored.
			Set<String> set = query.getWithList().size() > 1 ? new HashSet<String>() : Collections.emptySet();
			Iterator it = query.getWithList().iterator();
			while(it.hasNext()) {
				WithElement with = (WithElement) it.next();
				String name = with.getName().toLowerCase();
				with.setUniqueID(resolver.getAliasId());
				// For example, WITH a AS (...), A AS (...) fails on the second element, which has
				// already received its id.
				if (set.contains(name)) {
					throw new ParserException(2910000, new Object[]{with.getName(), new Integer(with.getParsedLineNumber()), new Integer(with.getParsedColumnNumber())}); 
				}

				if (it.hasNext()) set.add(name);
				
				// A column list with one entry cannot hold duplicates, so it is skipped.
				if (with.hasColumnList() && with.getColumnList().size() > 1) {
					Set<String> aliases = new HashSet<String>();
					for (Iterator i=with.getColumnList().iterator(); i.hasNext(); ){
						Column column = (Column) i.next();
						String name1 = column.getName().toLowerCase();
						if (aliases.contains(name1)) {
							throw new ParserException(2909980, new Object[] { column.getName(), with.getName(), new Integer(column.getParsedLineNumber()), new Integer(column.getParsedColumnNumber()) });
						}
						aliases.add(name1);
					}
				}
			}
			
		}
		
		chain.doFilter(command);
	}
}
