package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

/**
 * Ends the chain by setting the resolved flag
 * on the select command and does nothing else.
 */
public class SelectFinishedFilter implements CommandFilter {

    public SelectFinishedFilter() {
    }

    public void doFilter(Command c, Resolver r, CommandChain chain) throws CompositeException {
        Select select = (Select)c;
        // The flag is set before passing on, so filters added after this one already see the
        // select as resolved.
        select.resolved = true;

        chain.doFilter(c);
    }
}
