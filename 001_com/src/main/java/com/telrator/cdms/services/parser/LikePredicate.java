package com.telrator.cdms.services.parser;

/**
 * matchValue [NOT] LIKE pattern [ESCAPE escapeCharacter].
 */
public class LikePredicate extends WhereNode {

    private Selectable matchValue;
    private Selectable pattern;
    private Selectable escapeCharacter;

    public LikePredicate(Selectable matchValue, Selectable pattern, Selectable escapeCharacter) {
        this.matchValue = matchValue;
        this.pattern = pattern;
        this.escapeCharacter = escapeCharacter;
    }

    public Selectable getMatchValue() {
        return matchValue;
    }

    public void setMatchValue(Selectable matchValue) {
        this.matchValue = matchValue;
    }

    public Selectable getPattern() {
        return pattern;
    }

    public void setPattern(Selectable pattern) {
        this.pattern = pattern;
    }

    public Selectable getLeft() {
        return matchValue;
    }

    public void setLeft(Selectable s) {
        this.matchValue = s;
    }

    public Selectable getRight() {
        return pattern;
    }

    public void setRight(Selectable s) {
        this.pattern = s;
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
        return matchValue + (isNot() ? " NOT LIKE " : " LIKE ") + pattern
            + (escapeCharacter != null ? " ESCAPE " + escapeCharacter : "");
    }
}
