package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

/**
 * CommandFilter that removes any global options such as ordered and distinct.
 */
public class RemoveGlobalSelectOptionFilter implements CommandFilter {

    /**
     * Execute the filter.
     *
     * @param c     Command executing
     * @param r     Resolver provider
     * @param chain command chain to execute
     */
    public void doFilter(final Command c, final Resolver r, final CommandChain chain) throws CompositeException {
        
        // Only a Select or a NonJoinQueryExpression is accepted. Any other command throws
        // IllegalArgumentException, and the chain is not continued.
        if (c instanceof Select) {
            Select s = (Select) c;
            r.removeGlobalOptions(s);
        } else if (c instanceof NonJoinQueryExpression) {
            r.removeGlobalOptions((NonJoinQueryExpression) c);
        } else {
            throw new IllegalArgumentException();
        }
        chain.doFilter(c);
    }
}
