/*
 * Asks the resolver to add global options to a Select or NonJoinQueryExpression command, then
 * continues the chain. Any other command type throws IllegalArgumentException, so later filters
 * never see it.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

public class AddGlobalSelectOptionFilter implements CommandFilter
{
    public AddGlobalSelectOptionFilter()
    {
    }
    
    public void doFilter(Command command, Resolver resolver, CommandChain chain)
            throws CompositeException {
                
                //It is either a Select or a NonJoinQuery Expression
                if(command instanceof Select)
                {        
                    Select select = (Select)command;
                    resolver.addGlobalOptions(select);
                }
                else if(command instanceof NonJoinQueryExpression)
                {
                    resolver.addGlobalOptions((NonJoinQueryExpression)command);
                }
                else
                    throw new IllegalArgumentException();
                
                // Runs only after the options were added.
                chain.doFilter(command);
    }
}
