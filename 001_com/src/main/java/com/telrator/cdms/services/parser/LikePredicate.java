/*
 * Stores a LIKE test in the comparison node's left and right slots, with the operator fixed to
 * LIKE, and adds an optional escape expression. Visitors are routed to their LIKE-specific methods
 * rather than the plain comparison ones.
 */
package com.telrator.cdms.services.parser;

/**
 * matchValue [NOT] LIKE pattern [ESCAPE escapeCharacter]: a comparison whose left side is the
 * value and right side the pattern.
 */
public class LikePredicate extends LeafWhereNode {

    private Selectable escapeCharacter;

    public LikePredicate(Selectable matchValue, Selectable pattern, Selectable escapeCharacter) {
        super(matchValue, "LIKE", pattern);
        this.escapeCharacter = escapeCharacter;
    }

    public Selectable getMatchValue() {
        return getLeft();
    }

    public void setMatchValue(Selectable matchValue) {
        setLeft(matchValue);
    }

    public Selectable getPattern() {
        return getRight();
    }

    public void setPattern(Selectable pattern) {
        setRight(pattern);
    }

    public Selectable getEscapeCharacter() {
        return escapeCharacter;
    }

    public void setEscapeCharacter(Selectable escapeCharacter) {
        this.escapeCharacter = escapeCharacter;
    }

    public boolean hasEscapeCharacter() {
        return escapeCharacter != null;
    }

    public void accept(WhereNodeVisitor visitor) {
        visitor.visitLikePredicate(this);
    }

    public void accept(AbstractASTVisitor visitor) {
        visitor.visit(this);
    }

    public String toString() {
        // NOT goes between the value and LIKE instead of in front of the whole predicate, giving
        // for example name NOT LIKE p ESCAPE e.
        return getLeft() + (isNot() ? " NOT LIKE " : " LIKE ") + getRight()
            + (escapeCharacter != null ? " ESCAPE " + escapeCharacter : "");
    }
}
