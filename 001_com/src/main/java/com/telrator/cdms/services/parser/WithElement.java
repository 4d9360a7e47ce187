/*
 * Holds one named subquery of a WITH clause: its name, an optional list of column objects and its
 * query expression, plus a numeric ID that stays -1 until set. Callers look up columns by name
 * through getColumn, and toString rebuilds the clause text from these parts.
 */
package com.telrator.cdms.services.parser;

import java.util.Iterator;
import java.util.List;

/**
 * name [(columns)] AS (query) of a WITH clause; used by name as a table in the query.
 */
public class WithElement extends ParsedObject {

    private final String name;
    private List columnList;
    private final QueryExpression expression;
    /**
     * Stays -1 until setUniqueID is called; nothing in this class assigns it otherwise.
     */
    private int uniqueID = -1;

    public WithElement(String name, List columnList, QueryExpression expression) {
        this.name = name;
        this.columnList = columnList;
        this.expression = expression;
    }

    public String getName() {
        return name;
    }

    public QueryExpression getExpression() {
        return expression;
    }

    /**
     * The columns of the element, as Column objects.
     */
    public List getColumnList() {
        return columnList;
    }

    public void setColumnList(List columnList) {
        this.columnList = columnList;
    }

    public boolean hasColumnList() {
        return columnList != null && !columnList.isEmpty();
    }

    /**
     * Compares names ignoring case and returns the first match, so with duplicate names the
     * earlier column wins; returns null when the list is absent or nothing matches, and each
     * element is cast to Column, so a list holding other types throws ClassCastException.
     */
    public Column getColumn(String columnName) {
        if (columnList == null) {
            return null;
        }
        for (Iterator it = columnList.iterator(); it.hasNext();) {
            Column c = (Column) it.next();
            if (c.getName().equalsIgnoreCase(columnName)) {
                return c;
            }
        }
        return null;
    }

    public int getUniqueID() {
        return uniqueID;
    }

    public void setUniqueID(int uniqueID) {
        this.uniqueID = uniqueID;
    }

    public void accept(AbstractASTVisitor visitor) {
        visitor.visit(this);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(name);
        if (hasColumnList()) {
            sb.append(" (");
            for (int j = 0; j < columnList.size(); j++) {
                sb.append(j > 0 ? ", " : "").append(((Column) columnList.get(j)).getName());
            }
            sb.append(')');
        }
        // For name t, columns a and b and a query q this yields "t (a, b) AS (q)"; with a null or
        // empty column list the parenthesized names after t are left out.
        return sb.append(" AS (").append(expression).append(')').toString();
    }
}
