package com.telrator.cdms.services.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the '?' parameters of a command in the order they are written.
 */
public class QuestionLiteralCollectorCommandVisitor extends DefaultCommandVisitor {

    private final List<QuestionLiteral> questionLiterals = new ArrayList<QuestionLiteral>();
    private boolean collectTrueQuestionLiterals;

    public QuestionLiteralCollectorCommandVisitor() {
        super(new SelectableVisitor());
        visitor = new SelectableVisitor() {
            protected void visitLiteral(Literal literal) {
                if (literal instanceof QuestionLiteral) {
                    QuestionLiteral q = (QuestionLiteral) literal;
                    if (!collectTrueQuestionLiterals || q.isTrueQuestionLiteral()) {
                        questionLiterals.add(q);
                    }
                }
            }
        };
        visitor.setDefaultWhereNodeVisitor(this);
    }

    /**
     * With true, only the parameters written in the statement are collected, not those the
     * server put in.
     */
    public void setCollectTrueQuestionLiterals(boolean collectTrueQuestionLiterals) {
        this.collectTrueQuestionLiterals = collectTrueQuestionLiterals;
    }

    public List<QuestionLiteral> getQuestionLiterals() {
        return questionLiterals;
    }
}
