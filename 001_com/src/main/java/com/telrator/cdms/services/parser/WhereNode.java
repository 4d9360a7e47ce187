package com.telrator.cdms.services.parser;

/**
 * A condition: AND/OR of conditions, or a predicate.
 */
public abstract class WhereNode extends ParsedObject {

    private boolean not;

    public boolean isNot() {
        return not;
    }

    public void setNot() {
        this.not = !this.not;
    }

    public void setNot(boolean not) {
        this.not = not;
    }

    public abstract void accept(WhereNodeVisitor visitor);

    /**
     * Copies the place in the text and the negation of this condition onto the one that stands
     * for it.
     */
    public void clone(WhereNode target) {
        target.setParsedPosition(this);
        target.not = not;
    }

    protected String notPrefix() {
        return not ? "NOT " : "";
    }
}
