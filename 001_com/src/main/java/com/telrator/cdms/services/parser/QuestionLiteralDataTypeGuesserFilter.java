/*
 * Runs a fresh question literal type guesser over the command, then passes the command down the
 * chain, so later filters see the guessed types.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

/**
 * Filter that invokes a QuestionLiteralDataTypeGuesserCommandVisitor on a command
 */
public final class QuestionLiteralDataTypeGuesserFilter implements CommandFilter {

    public final void doFilter(Command c, Resolver resolver, CommandChain chain) throws CompositeException {

        QuestionLiteralDataTypeGuesserCommandVisitor v = new QuestionLiteralDataTypeGuesserCommandVisitor();
        c.accept(v);
        chain.doFilter(c);
    }
}
