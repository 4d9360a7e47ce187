/*
 * Holds a two-sided comparison with an operator string and optional ALL or SOME/ANY quantifier
 * flags. For a quantified subquery comparison it also records the type the subquery column is
 * compared as. Subclasses reuse the left and right slots for other predicates.
 */
package com.telrator.cdms.services.parser;

import com.telrator.data.DataType;

/**
 * A comparison: left op right, where op is one of = <> < <= > >=. With ALL or SOME/ANY the
 * right side is a subquery.
 */
public class LeafWhereNode extends WhereNode {

    private DataType subqueryTargetDataType;

    private Selectable left;
    private Selectable right;
    private String op;
    private boolean all;
    private boolean someAny;

    /**
     * Leaves every field unset; the sides and operator are set afterwards, as NullPredicate does
     * for its operator.
     */
    public LeafWhereNode() {
    }

    public LeafWhereNode(Selectable left, String op, Selectable right) {
        this.left = left;
        this.op = op;
        this.right = right;
    }

    public Selectable getLeft() {
        return left;
    }

    public void setLeft(Selectable left) {
        this.left = left;
    }

    public Selectable getRight() {
        return right;
    }

    public void setRight(Selectable right) {
        this.right = right;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public boolean isALL() {
        return all;
    }

    public void setALL(boolean all) {
        this.all = all;
    }

    public boolean isSomeAny() {
        return someAny;
    }

    public void setSomeAny(boolean someAny) {
        this.someAny = someAny;
    }

    /**
     * The type the subquery's column is compared as.
     */
    public DataType getSubqueryTargetDataType() {
        return subqueryTargetDataType;
    }

    public void setSubqueryTargetDataType(DataType subqueryTargetDataType) {
        this.subqueryTargetDataType = subqueryTargetDataType;
    }

    public void accept(WhereNodeVisitor visitor) {
        visitor.visitLeafWhereNode(this);
    }

    public void accept(AbstractASTVisitor visitor) {
        visitor.visit(this);
    }

    public String toString() {
        // When both flags are set, ALL wins; the SOME/ANY flag always prints as ANY, for example a
        // > ANY followed by the subquery text.
        return notPrefix() + left + " " + op + (all ? " ALL" : someAny ? " ANY" : "") + " " + right;
    }
}
