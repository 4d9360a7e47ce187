package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

/**
 * One step of the resolution of a command ("Intercepting Filters" pattern): does its work and
 * passes the command on through chain.doFilter.
 */
public interface CommandFilter<T extends Command> {

    void doFilter(T command, Resolver resolver, CommandChain chain) throws CompositeException;
}
