/*
 * Substitutes a parameter for a declared name where the name appears directly as a function
 * argument or as a CASE result. Each place gets its own clone of the replacement, and the two
 * flags choose which kinds of place are rewritten.
 */
package com.telrator.cdms.services.parser;

/**
 * Replaces each use of a declared name in function arguments and CASE branches by a copy of the
 * parameter that stands for it.
 */
public class ReplaceSelectablesVisitor extends SelectableVisitor {

    private final Selectable target;
    private final Selectable replacement;
    private final boolean inFunctions;
    private final boolean inCases;

    public ReplaceSelectablesVisitor(DeclaredSelectable target, QuestionLiteral replacement, boolean inFunctions, boolean inCases) {
        this.target = target;
        this.replacement = replacement;
        this.inFunctions = inFunctions;
        this.inCases = inCases;
    }

    protected void visitFunction(Function function) {
        if (inFunctions) {
            for (int j = 0; j < function.argSize(); j++) {
                // Only direct arguments are replaced, and only those the target's equals accepts.
                if (target.equals(function.getArgument(j))) {
                    function.setArgument(j, replacement.cloneSelectable());
                }
            }
        }
    }

    protected void visitCase(CaseExpression caseExpression) {
        // The inherited visiting runs before this CASE's WHEN results and ELSE are rewritten.
        super.visitCase(caseExpression);
        if (inCases) {
            for (int j = 0; j < caseExpression.whenClauseSize(); j++) {
                if (target.equals(caseExpression.getWhenClauseSelectable(j))) {
                    caseExpression.setWhenSelectable(j, replacement.cloneSelectable());
                }
            }
            if (caseExpression.hasElse() && target.equals(caseExpression.getElse())) {
                caseExpression.setElse(replacement.cloneSelectable());
            }
        }
    }
}
