package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

/*
 * Pushes a new declaration scope on the resolver before the rest of the chain runs.
 */
public class PushDeclaredSelectablesFilter implements CommandFilter
{
    public void doFilter(Command command, Resolver resolver, CommandChain chain) 
        throws CompositeException
    {
        // The scope is pushed before the rest of the chain so everything downstream resolves
        // inside it. This filter never pops it.
        resolver.pushDeclarationStack();
        chain.doFilter(command);
    }
}
