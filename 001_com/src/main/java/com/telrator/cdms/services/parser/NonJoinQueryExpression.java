/*
 * Combines two query expressions with a set operator and an ALL flag, and keeps the combined
 * output columns in a list filled through addSelectable and cleared through clearSelectables.
 * getCompatibleType works out one shared type for a pair of columns. toString wraps both sides in
 * parentheses and adds the WITH prefix and ORDER BY suffix written by the base class.
 */
package com.telrator.cdms.services.parser;

import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;

import java.util.ArrayList;
import java.util.List;

/**
 * left UNION|EXCEPT|INTERSECT [ALL] right. Once resolved its columns are SetSelectables named
 * after the left side's columns.
 */
public class NonJoinQueryExpression extends QueryExpression {

    /**
     * A column of a set operation.
     */
    public static class SetSelectable extends Selectable {
        private final String name;
        /**
         * False until setValidName(true) is called.
         */
        private boolean validName;

        public SetSelectable(String name, DataType dataType) {
            this.name = name;
            this.dataType = dataType;
        }

        public String getName() {
            return name;
        }

        /**
         * True when the name comes from an alias or a column rather than from an expression.
         */
        public boolean isValidName() {
            return validName;
        }

        public void setValidName(boolean validName) {
            this.validName = validName;
        }

        public void accept(SelectableVisitor visitor) {
            // Dispatches to the visitor's visitOther method.
            visitor.visitOther(this);
        }

        public String toString() {
            return name;
        }
    }

    private QueryExpression left;
    private QueryExpression right;
    private final String type;
    private final boolean all;
    /**
     * Package-private, so code in this package can reach the list directly, while getSelectables
     * returns an array copy.
     */
    List<Selectable> selectables = new ArrayList<Selectable>();

    public NonJoinQueryExpression(QueryExpression left, String type, boolean all, QueryExpression right) {
        this.left = left;
        this.type = type;
        this.all = all;
        this.right = right;
    }

    /**
     * The type both columns can be given, or null when they cannot be combined.
     */
    public static DataType getCompatibleType(Selectable s1, Selectable s2) {
        DataType d1 = s1.getDataType();
        DataType d2 = s2.getDataType();
        // A side without a type takes the other side's type, and when both are null the result is
        // null; only two known types go to the comparator.
        if (d1 == null) {
            return d2;
        }
        if (d2 == null) {
            return d1;
        }
        return DataTypeComparator.getCompatibleType(d1, d2);
    }

    public QueryExpression getLeft() {
        return left;
    }

    public void setLeft(QueryExpression left) {
        this.left = left;
    }

    public QueryExpression getRight() {
        return right;
    }

    public void setRight(QueryExpression right) {
        this.right = right;
    }

    /**
     * UNION, EXCEPT or INTERSECT.
     */
    public String getType() {
        return type;
    }

    public boolean isAll() {
        return all;
    }

    public Selectable[] getSelectables() {
        return selectables.toArray(new Selectable[selectables.size()]);
    }

    public Selectable getSelectable(int j) {
        return selectables.get(j);
    }

    public void addSelectable(Selectable s) {
        selectables.add(s);
    }

    public void clearSelectables() {
        selectables.clear();
    }

    public void accept(QueryExpressionVisitor visitor) {
        visitor.visit(this);
    }

    public void accept(CommandVisitor visitor) {
        visitor.visitNonJoinQueryExpression(this);
    }

    public void accept(AbstractASTVisitor visitor) {
        visitor.visit(this);
    }

    public String toString() {
        // Both sides are parenthesized so nested set operations keep their grouping, for example
        // (q1) UNION ALL (q2).
        return withToString() + "(" + left + ") " + type + (all ? " ALL" : "") + " (" + right + ")" + orderByToString();
    }
}
