/*
 * Pops one entry off the resolver's declaration stack, then passes the command down the chain.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

public class PopDeclaredSelectablesFilter implements CommandFilter {

	@Override
	public void doFilter(final Command c, final Resolver r, final CommandChain chain)
	throws CompositeException {

		r.popDeclarationStack();

		chain.doFilter(c);
	}

}
