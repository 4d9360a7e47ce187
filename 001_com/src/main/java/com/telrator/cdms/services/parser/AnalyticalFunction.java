/*
 * Models a window function call on top of the argument and KEEP handling of its parent class. It
 * adds PARTITION BY expressions, ORDER BY expressions with their direction text, and an optional
 * frame made of a unit, two bounds and an exclusion. Builders fill these parts through add and set
 * calls, visitors reach the selectable parts by index, cloneSelectable copies them, and toString
 * renders the OVER clause.
 */
package com.telrator.cdms.services.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * A function applied over a window: f(args) OVER (PARTITION BY ... ORDER BY ... frame). A
 * select's timeseries clause is kept in the same form.
 */
public class AnalyticalFunction extends KeepSpecificationFunction {

    private List<Selectable> partitionBy = new ArrayList<Selectable>();
    /**
     * orderBy and orderSpecification are parallel lists: entry j of one belongs to entry j of the
     * other.
     */
    private List<Selectable> orderBy = new ArrayList<Selectable>();
    private List<String> orderSpecification = new ArrayList<String>();
    /**
     * The frame counts as present only when this unit is set; toString then reads both bound
     * literals without a null check, so setWindowFrame must supply them together with the unit.
     */
    private Literal windowFrameUnit;
    private Literal windowFrameStartLiteral;
    /**
     * Optional value expression that goes with the start keyword; it is null when the keyword
     * alone is the bound.
     */
    private Selectable windowFrameStartSelectable;
    private Literal windowFrameEndLiteral;
    private Selectable windowFrameEndSelectable;
    private String windowFrameExclusion;

    public AnalyticalFunction(String name) {
        super(name);
    }

    public boolean isAnalytical() {
        return true;
    }

    public boolean hasKeepSpecification() {
        // True only when there are KEEP ORDER BY items and no WITHIN GROUP clause.
        return !keepOrderBy.isEmpty() && !hasWithinGroupClause();
    }

    public void addPartitionBy(Selectable s) {
        partitionBy.add(s);
    }

    public boolean hasPartitionByClause() {
        return !partitionBy.isEmpty();
    }

    public int getPartitionBySize() {
        return partitionBy.size();
    }

    public Selectable getPartitionBySelectable(int j) {
        return partitionBy.get(j);
    }

    /**
     * Replaces one expression in place; the list size does not change.
     */
    public void setPartitionBySelectable(int j, Selectable s) {
        partitionBy.set(j, s);
    }

    /**
     * Always appends to both lists together, so index j stays matched with its direction text.
     */
    public void addOrderBy(Selectable s, String specification) {
        orderBy.add(s);
        orderSpecification.add(specification);
    }

    public boolean hasOrderByClause() {
        return !orderBy.isEmpty();
    }

    public int getOrderBySize() {
        return orderBy.size();
    }

    public Selectable getOrderBySelectable(int j) {
        return orderBy.get(j);
    }

    /**
     * Swaps only the expression; the direction text at j is left as it was.
     */
    public void setOrderBySelectable(int j, Selectable s) {
        orderBy.set(j, s);
    }

    public String getOrderSpecification(int j) {
        return orderSpecification.get(j);
    }

    /**
     * Sets the frame: unit ROWS or RANGE, each bound a keyword literal (UNBOUNDED PRECEDING,
     * CURRENT ROW, PRECEDING, FOLLOWING) with an optional value expression.
     */
    public void setWindowFrame(Literal unit, Literal startLiteral, Selectable start, Literal endLiteral, Selectable end) {
        this.windowFrameUnit = unit;
        this.windowFrameStartLiteral = startLiteral;
        this.windowFrameStartSelectable = start;
        this.windowFrameEndLiteral = endLiteral;
        this.windowFrameEndSelectable = end;
    }

    public boolean hasWindowingClause() {
        return windowFrameUnit != null;
    }

    public Literal getWindowFrameUnit() {
        return windowFrameUnit;
    }

    public Literal getWindowFrameStartLiteral() {
        return windowFrameStartLiteral;
    }

    public Selectable getWindowFrameStartSelectable() {
        return windowFrameStartSelectable;
    }

    public boolean hasWindowFrameStartSelectable() {
        return windowFrameStartSelectable != null;
    }

    public Literal getWindowFrameEndLiteral() {
        return windowFrameEndLiteral;
    }

    public Selectable getWindowFrameEndSelectable() {
        return windowFrameEndSelectable;
    }

    public boolean hasWindowFrameEndSelectable() {
        return windowFrameEndSelectable != null;
    }

    public String getWindowFrameExclusion() {
        return windowFrameExclusion;
    }

    public void setWindowFrameExclusion(String windowFrameExclusion) {
        this.windowFrameExclusion = windowFrameExclusion;
    }

    public boolean hasWindowFrameExclusion() {
        return windowFrameExclusion != null;
    }

    public Selectable cloneSelectable() {
        // Fresh lists follow the parent copy so that the clone and the original never share a
        // list. Partition and order expressions are cloned one by one, and the direction strings
        // are copied as they are.
        AnalyticalFunction a = (AnalyticalFunction) super.cloneSelectable();
        a.partitionBy = new ArrayList<Selectable>();
        for (Selectable s : partitionBy) {
            a.partitionBy.add(s.cloneSelectable());
        }
        a.orderBy = new ArrayList<Selectable>();
        for (Selectable s : orderBy) {
            a.orderBy.add(s.cloneSelectable());
        }
        a.orderSpecification = new ArrayList<String>(orderSpecification);
        return a;
    }

    public void accept(SelectableVisitor visitor) {
        visitor.traverseAnalyticalFunction(this);
    }

    public void accept(AbstractASTVisitor visitor) {
        visitor.visit(this);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString()).append(" OVER (");
        if (hasPartitionByClause()) {
            sb.append("PARTITION BY ");
            for (int j = 0; j < partitionBy.size(); j++) {
                sb.append(j > 0 ? ", " : "").append(partitionBy.get(j));
            }
            sb.append(' ');
        }
        if (hasOrderByClause()) {
            sb.append(orderByToString(orderBy, orderSpecification));
        }
        if (hasWindowingClause()) {
            // Renders the unit, then BETWEEN, an optional start expression and the start keyword,
            // then AND, an optional end expression and the end keyword, and finally EXCLUDE text
            // when it is set.
            sb.append(' ').append(windowFrameUnit.getIafValue()).append(" BETWEEN ");
            if (windowFrameStartSelectable != null) {
                sb.append(windowFrameStartSelectable).append(' ');
            }
            sb.append(windowFrameStartLiteral.getIafValue()).append(" AND ");
            if (windowFrameEndSelectable != null) {
                sb.append(windowFrameEndSelectable).append(' ');
            }
            sb.append(windowFrameEndLiteral.getIafValue());
            if (windowFrameExclusion != null) {
                sb.append(" EXCLUDE ").append(windowFrameExclusion);
            }
        }
        // Trims the stray spaces left by the appends. With only a partition p and super.toString
        // giving f(x), the builder holds f(x) OVER (PARTITION BY p ) and the replace makes it f(x)
        // OVER (PARTITION BY p); a frame with no partition or order would leave ( ROWS, which
        // becomes (ROWS.
        return sb.append(')').toString().replace("( ", "(").replace(" )", ")");
    }
}
