package com.telrator.cdms.services.parser;

/**
 * Types the '?' parameters of each BETWEEN from its other operands: a parameter takes the type of
 * the tested value, or, as the tested value, the type of a bound.
 */
public class QuestionLiteralBetweenCommandVisitor extends DefaultCommandVisitor {

    public QuestionLiteralBetweenCommandVisitor() {
        visitor.setWhereVisitor(new SelectableVisitor.DefaultWhereNodeVisitor(visitor, this) {
            protected void visitBetweenPredicate(BetweenPredicate between) {
                Selectable value = between.getValue();
                Selectable lower = between.getLower();
                Selectable upper = between.getUpper();
                if (value instanceof QuestionLiteral) {
                    Selectable typed = lower instanceof QuestionLiteral ? upper : lower;
                    if (!(typed instanceof QuestionLiteral)) {
                        ((QuestionLiteral) value).setBestGuess(typed.getDataType());
                    }
                } else {
                    if (lower instanceof QuestionLiteral) {
                        ((QuestionLiteral) lower).setBestGuess(value.getDataType());
                    }
                    if (upper instanceof QuestionLiteral) {
                        ((QuestionLiteral) upper).setBestGuess(value.getDataType());
                    }
                }
                super.visitBetweenPredicate(between);
            }
        });
    }
}
