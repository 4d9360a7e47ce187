package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

import java.util.Iterator;

/**
 * Sets up the QuestionLiteral with the position that it is in the command.
 * But only if the position is set to 0 which is the default "null" value.
 */
public class SetBindVariablePositionInsertFilter implements CommandFilter {

    public SetBindVariablePositionInsertFilter() {
    }

    public void doFilter(Command c, Resolver r, CommandChain chain) throws CompositeException {
        Insert insert = (Insert)c;

        // The between pass runs over the whole command before literals are collected; keep this
        // order.
        QuestionLiteralBetweenCommandVisitor betweenVisitor = new QuestionLiteralBetweenCommandVisitor();
        insert.accept(betweenVisitor);

        QuestionLiteralCollectorCommandVisitor visitor = new QuestionLiteralCollectorCommandVisitor();
        insert.accept(visitor);
        Iterator i = visitor.getQuestionLiterals().iterator();

        while (i.hasNext()) {
            QuestionLiteral q = (QuestionLiteral) i.next();
            // Literals that already hold a position keep it, so a second run does not renumber
            // them. Unset ones take resolver positions in collection order.
            if (q.getBindPosition() == 0) {
                q.setBindPosition(r.getBindVariablePosition());
            }
        }

        chain.doFilter(c);
    }
}
