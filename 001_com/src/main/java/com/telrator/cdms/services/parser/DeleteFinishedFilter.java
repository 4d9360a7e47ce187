/*
 * Sets the resolved flag on the Delete command and then passes it on down the chain.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

public class DeleteFinishedFilter implements CommandFilter
{
	@Override
	public void doFilter(Command c, Resolver r, CommandChain chain)
	throws CompositeException
	{
		Delete d = (Delete)c;
		d.resolved = true;
		
		chain.doFilter(c);
	}
}
