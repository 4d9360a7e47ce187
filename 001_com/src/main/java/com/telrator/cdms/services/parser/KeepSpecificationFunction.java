/*
 * Represents an aggregate call whose ordinary arguments sit in the inherited argument list, plus
 * an ordering clause stored as two parallel lists of order-by expressions and their optional
 * direction text. The same storage serves a KEEP clause, which also carries a FIRST or LAST rank,
 * and a WITHIN GROUP clause; the withinGroup flag selects between them. Cloning copies the
 * ordering deeply, and toString writes the clause back.
 */
package com.telrator.cdms.services.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * An aggregate whose arguments are followed by a KEEP (DENSE_RANK FIRST|LAST ORDER BY ...) or a
 * WITHIN GROUP (ORDER BY ...) clause. Its main arguments are the function arguments.
 */
public class KeepSpecificationFunction extends Function implements WithinGroup {

    /**
     * Entry j here pairs with entry j of keepOrderSpecification; addKeepOrderBy is what keeps the
     * two lists the same length.
     */
    protected List<Selectable> keepOrderBy = new ArrayList<Selectable>();
    protected List<String> keepOrderSpecification = new ArrayList<String>();
    private String keepRank;
    private boolean withinGroup;

    public KeepSpecificationFunction(String name) {
        super(name);
    }

    public Selectable[] getMainArguments() {
        return arguments.toArray(new Selectable[arguments.size()]);
    }

    public int getMainArgumentsSize() {
        return arguments.size();
    }

    public Selectable getMainArgument(int j) {
        return arguments.get(j);
    }

    public void addKeepOrderBy(Selectable s, String orderSpecification) {
        keepOrderBy.add(s);
        keepOrderSpecification.add(orderSpecification);
    }

    public int getKeepOrderBySize() {
        return keepOrderBy.size();
    }

    public Selectable getKeepOrderBySelectable(int j) {
        return keepOrderBy.get(j);
    }

    public String getKeepOrderSpecification(int j) {
        return keepOrderSpecification.get(j);
    }

    /**
     * FIRST or LAST of DENSE_RANK.
     */
    public String getKeepRank() {
        return keepRank;
    }

    public void setKeepRank(String keepRank) {
        this.keepRank = keepRank;
    }

    public void setWithinGroup(boolean withinGroup) {
        this.withinGroup = withinGroup;
    }

    public boolean hasWithinGroupClause() {
        return withinGroup;
    }

    /**
     * Reads the same list as getMainArgumentsSize, so the WITHIN GROUP arguments and the main
     * arguments are one and the same.
     */
    public int getWithinGroupMainArgumentsSize() {
        return arguments.size();
    }

    public Selectable getWithinGroupMainArg(int j) {
        return arguments.get(j);
    }

    public void addWithinGroupMainArg(Selectable s) {
        arguments.add(s);
    }

    public Selectable cloneSelectable() {
        // After the superclass clone, fresh lists are assigned, so ordering edits on the clone
        // leave the original untouched; each order-by expression is cloned as well.
        KeepSpecificationFunction k = (KeepSpecificationFunction) super.cloneSelectable();
        k.keepOrderBy = new ArrayList<Selectable>();
        for (Selectable s : keepOrderBy) {
            k.keepOrderBy.add(s.cloneSelectable());
        }
        k.keepOrderSpecification = new ArrayList<String>(keepOrderSpecification);
        return k;
    }

    public void accept(SelectableVisitor visitor) {
        visitor.traverseKeepSpecificationFunction(this);
    }

    protected String orderByToString(List<Selectable> list, List<String> specs) {
        StringBuilder sb = new StringBuilder("ORDER BY ");
        for (int j = 0; j < list.size(); j++) {
            if (j > 0) {
                sb.append(", ");
            }
            sb.append(list.get(j));
            // A null specification writes the bare expression, giving for example ORDER BY a DESC,
            // b.
            if (specs.get(j) != null) {
                sb.append(' ').append(specs.get(j));
            }
        }
        return sb.toString();
    }

    public String toString() {
        String s = super.toString();
        // With no ordering expressions neither clause is written, even when withinGroup or
        // keepRank is set.
        if (keepOrderBy.isEmpty()) {
            return s;
        }
        if (withinGroup) {
            return s + " WITHIN GROUP (" + orderByToString(keepOrderBy, keepOrderSpecification) + ")";
        }
        // For a function text f with rank FIRST and ordering d DESC, the result is f KEEP
        // (DENSE_RANK FIRST ORDER BY d DESC).
        return s + " KEEP (DENSE_RANK " + keepRank + " " + orderByToString(keepOrderBy, keepOrderSpecification) + ")";
    }
}
