/*
 * Represents a searched CASE as two parallel lists plus an optional ELSE result: one condition per
 * WHEN and one result per THEN. Clauses are added or replaced in pairs by index, so entry j of
 * both lists belongs to the same WHEN. setWhenSelectable swaps only the result and leaves the
 * lengths equal. Equality and hashing both go through the rendered SQL text with case ignored, so
 * two expressions built differently but printing the same are equal.
 */
package com.telrator.cdms.services.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * CASE WHEN condition THEN value ... [ELSE value] END. A simple CASE (CASE x WHEN v ...) is kept
 * with each WHEN as the condition x = v.
 */
public class CaseExpression extends Selectable {

    /**
     * Entry j pairs with entry j of whenSelectables; only the methods below change either list.
     */
    private List<WhereNode> whenNodes = new ArrayList<WhereNode>();
    private List<Selectable> whenSelectables = new ArrayList<Selectable>();
    private Selectable elseSelectable;

    public void addWhenClause(WhereNode when, Selectable then) {
        whenNodes.add(when);
        whenSelectables.add(then);
    }

    /**
     * Replaces both halves of branch j. Branch j must already exist, because List.set throws
     * IndexOutOfBoundsException otherwise.
     */
    public void setWhenClause(int j, WhereNode when, Selectable then) {
        whenNodes.set(j, when);
        whenSelectables.set(j, then);
    }

    public int whenClauseSize() {
        return whenNodes.size();
    }

    public WhereNode getWhenClauseWhereNode(int j) {
        return whenNodes.get(j);
    }

    public Selectable getWhenClauseSelectable(int j) {
        return whenSelectables.get(j);
    }

    public void setWhenSelectable(int j, Selectable s) {
        whenSelectables.set(j, s);
    }

    public Selectable getElse() {
        return elseSelectable;
    }

    public void setElse(Selectable elseSelectable) {
        this.elseSelectable = elseSelectable;
    }

    public boolean hasElse() {
        return elseSelectable != null;
    }

    /**
     * The copy gets its own lists. The results and the ELSE are cloned one by one, while the
     * conditions go into a new list that holds the same node objects.
     */
    public Selectable cloneSelectable() {
        CaseExpression c = (CaseExpression) super.cloneSelectable();
        c.whenNodes = new ArrayList<WhereNode>(whenNodes);
        c.whenSelectables = new ArrayList<Selectable>();
        for (Selectable s : whenSelectables) {
            c.whenSelectables.add(s.cloneSelectable());
        }
        if (elseSelectable != null) {
            c.elseSelectable = elseSelectable.cloneSelectable();
        }
        return c;
    }

    public void accept(SelectableVisitor visitor) {
        visitor.visitCase(this);
    }

    public void accept(AbstractASTVisitor visitor) {
        visitor.visit(this);
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof CaseExpression)) {
            return false;
        }
        // Compares the rendered SQL with case ignored; hashCode upper-cases the same text so that
        // it agrees with this test.
        return toString().equalsIgnoreCase(o.toString());
    }

    public int hashCode() {
        return toString().toUpperCase().hashCode();
    }

    /**
     * With no branches and no ELSE the result is just 'CASE END'.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder("CASE");
        for (int j = 0; j < whenNodes.size(); j++) {
            sb.append(" WHEN ").append(whenNodes.get(j)).append(" THEN ").append(whenSelectables.get(j));
        }
        if (elseSelectable != null) {
            sb.append(" ELSE ").append(elseSelectable);
        }
        return sb.append(" END").toString();
    }
}
