/*
 * Sets the update's resolved flag and passes the command on.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

public class UpdateFinishedFilter implements CommandFilter {

    @Override
    public void doFilter(final Command c, final Resolver resolver, final CommandChain chain) throws CompositeException {

        final Update update = (Update)c;
        update.resolved = true;
        chain.doFilter(c);
    }

}
