package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

/**
 * Sets up the QuestionLiteral with the position that it is in the command.
 * But only if the position is set to 0 which is the default "null" value.
 */
public class SetBindVariablePositionFilter implements CommandFilter {

    public SetBindVariablePositionFilter() {
    }

    public void doFilter(Command c, Resolver r, CommandChain chain) throws CompositeException {
        NonJoinQueryExpression q = (NonJoinQueryExpression)c;

        // Only the ORDER BY of the combined expression is numbered here. Without an ORDER BY, the
        // command passes on unchanged.
        if (q.hasOrderBy()) {
            SelectableVisitor visitor = new SelectableVisitor() {
                {
                    setDefaultWhereNodeVisitor();
                }

                // Only literals are handled, so other selectable kinds are walked but left alone.
                protected void visitLiteral(Literal literal) {
                    if (literal instanceof QuestionLiteral) {
                        QuestionLiteral question = (QuestionLiteral) literal;
                        // A nonzero position is kept, so literals numbered elsewhere are not
                        // renumbered here.
                        if (question.getBindPosition() == 0) {
                            question.setBindPosition(r.getBindVariablePosition());
                        }
                    }
                }
            };

            int size = q.getOrderBySize();
            for (int j=0; j<size; ++j) {
                Selectable s = q.getOrderBySelectable(j);
                visitor.visit(s);
            }
        }

        chain.doFilter(c);
    }
}
