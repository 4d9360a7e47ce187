/*
 * Casts the command to NonJoinQueryExpression, marks it resolved and passes it on; any other
 * command type fails the cast.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

public class UnionFinishedFilter implements CommandFilter
{
	public void doFilter(Command command, Resolver resolver, CommandChain chain) throws CompositeException
	{
		NonJoinQueryExpression query = (NonJoinQueryExpression)command;
		query.resolved = true;
		chain.doFilter(command);      
	}
}
