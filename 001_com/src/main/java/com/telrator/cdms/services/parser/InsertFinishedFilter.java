/*
 * Marks the Insert as resolved and continues the chain; InsertChain adds it last in every mode
 * that uses it.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

public class InsertFinishedFilter implements CommandFilter {

    public void doFilter(Command command, Resolver resolver,
                         CommandChain chain) throws CompositeException {
      Insert insert = (Insert)command;
      insert.resolved = true;
      chain.doFilter(command);
    }
}
