/*
 * Models a value tested for membership in either a written list or a subquery; the constructor
 * used decides which of the two is set, and the other stays null. Resolution can replace the
 * tested value or single list entries in place, visitors reach the node through the two accept
 * methods, and toString rebuilds the SQL text.
 */
package com.telrator.cdms.services.parser;

import com.telrator.data.DataType;

import java.util.ArrayList;
import java.util.List;

/**
 * value [NOT] IN (list) or value [NOT] IN (subquery).
 */
public class InPredicate extends WhereNode {

    /**
     * Stays null until setSubqueryTargetDataType is called; it concerns only the subquery form.
     */
    private DataType subqueryTargetDataType;

    private Selectable value;
    private List<Selectable> valueList;
    private QueryExpression subquery;

    public InPredicate(Selectable value, QueryExpression subquery) {
        this.value = value;
        this.subquery = subquery;
    }

    public InPredicate(Selectable value, List<Selectable> valueList) {
        this.value = value;
        // The list is copied, so later edits through setValueListAt or removeValueListAt leave the
        // caller's list unchanged.
        this.valueList = new ArrayList<Selectable>(valueList);
    }

    public Selectable getValue() {
        return value;
    }

    public void setValue(Selectable value) {
        this.value = value;
    }

    public boolean hasSubquery() {
        return subquery != null;
    }

    public QueryExpression getSubquery() {
        return subquery;
    }

    /**
     * The values of the list, or null when the IN has a subquery.
     */
    public Selectable[] getValueList() {
        return valueList == null ? null : valueList.toArray(new Selectable[valueList.size()]);
    }

    public int valueCount() {
        return valueList == null ? 0 : valueList.size();
    }

    /**
     * Only for the list form, since valueList is null when a subquery was given; j must lie in
     * 0..valueCount()-1.
     */
    public void setValueListAt(int j, Selectable s) {
        valueList.set(j, s);
    }

    public void removeValueListAt(int j) {
        valueList.remove(j);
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
        visitor.visitInPredicate(this);
    }

    public void accept(AbstractASTVisitor visitor) {
        visitor.visit(this);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder().append(value).append(isNot() ? " NOT IN (" : " IN (");
        if (subquery != null) {
            sb.append(subquery);
        } else {
            // Entries are joined with ", ", so a list of a and b prints as x IN (a, b).
            for (int j = 0; j < valueList.size(); j++) {
                sb.append(j > 0 ? ", " : "").append(valueList.get(j));
            }
        }
        return sb.append(')').toString();
    }
}
