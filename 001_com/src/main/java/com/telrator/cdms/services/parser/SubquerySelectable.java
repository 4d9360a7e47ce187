/*
 * Wraps a query expression so it can stand as a single value, and carries an opaque physical plan
 * slot. Unless a type is set on it, it takes its data type from the query's only column.
 */
package com.telrator.cdms.services.parser;

import com.telrator.data.DataType;

/**
 * A scalar subquery used as a value.
 */
public class SubquerySelectable extends Selectable {

    private QueryExpression query;
    private Object subQueryPhysicalPlan;

    public SubquerySelectable(QueryExpression query) {
        this.query = query;
    }

    public QueryExpression getQuery() {
        return query;
    }

    public void setQuery(QueryExpression query) {
        this.query = query;
    }

    /**
     * The type of the one column the subquery projects.
     */
    public DataType getDataType() {
        // An explicitly set type wins; with none set, a query of exactly one column lends that
        // column's type, and a query of any other width returns null.
        if (dataType == null && query.selectableSize() == 1) {
            return query.getSelectables()[0].getDataType();
        }
        return dataType;
    }

    public Object getSubQueryPhysicalPlan() {
        return subQueryPhysicalPlan;
    }

    public void setSubQueryPhysicalPlan(Object plan) {
        this.subQueryPhysicalPlan = plan;
    }

    public void accept(SelectableVisitor visitor) {
        visitor.visitScalarSubquery(this);
    }

    public void accept(AbstractASTVisitor visitor) {
        visitor.visit(this);
    }

    public String toString() {
        return "(" + query + ")";
    }
}
