/*
 * Holds what every query kind shares: the WITH list and its RECURSIVE flag, the ORDER BY list, the
 * offset and fetch row counts, and the view and procedure expansion settings that are read while
 * resolving. Subclasses supply the projections and the visitor dispatch. The two protected helpers
 * render the WITH prefix and the ORDER BY and pagination suffix for a subclass's text form.
 */
package com.telrator.cdms.services.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * A query: a select, or a set operation (UNION, EXCEPT, INTERSECT) of two queries; either may
 * have a WITH list, an ORDER BY and OFFSET/FETCH.
 */
public abstract class QueryExpression extends Command {

    public boolean resolved;
    private List withList = new ArrayList();
    private boolean recursiveWith;
    /**
     * A flat list that alternates item and specification: entry 2j is the j-th item and entry 2j+1
     * is its specification, which may be null. addOrderBy keeps the pairs aligned, so any direct
     * edit through the iterator must add or remove two entries at a time.
     */
    protected List orderBy = new ArrayList();
    private Selectable offsetPagination;
    private Selectable fetchPagination;
    private int expandViewSetting;
    private boolean expandProcedures = true;

    public boolean isResolved() {
        return resolved;
    }

    public String viewConstructable() {
        return null;
    }

    /**
     * Each call to selectableSize asks the subclass for this array again.
     */
    public abstract Selectable[] getSelectables();

    public int selectableSize() {
        return getSelectables().length;
    }

    public List getWithList() {
        return withList;
    }

    public void addWith(WithElement with) {
        withList.add(with);
    }

    public boolean hasWith() {
        return !withList.isEmpty();
    }

    /**
     * Stores the caller's list itself, so later addWith calls also add to that list.
     */
    public void setWithList(List withList) {
        this.withList = withList;
    }

    /**
     * Replaces the list with a fresh one instead of clearing it, so a list handed out by
     * getWithList or passed to setWithList keeps its elements.
     */
    public void clearWith() {
        withList = new ArrayList();
    }

    public boolean isRecursiveWith() {
        return recursiveWith;
    }

    public void setRecursiveWith(boolean recursiveWith) {
        this.recursiveWith = recursiveWith;
    }

    public void addOrderBy(Selectable s, String orderSpecification) {
        orderBy.add(s);
        orderBy.add(orderSpecification);
    }

    public boolean hasOrderBy() {
        return !orderBy.isEmpty();
    }

    /**
     * Each item takes two entries, so three items give a list of six entries and a size of three.
     */
    public int getOrderBySize() {
        return orderBy.size() / 2;
    }

    public Selectable getOrderBySelectable(int j) {
        return (Selectable) orderBy.get(2 * j);
    }

    public void setOrderBySelectable(int j, Selectable s) {
        orderBy.set(2 * j, s);
    }

    /**
     * ASC or DESC (with NULLS FIRST|LAST) of an ORDER BY item, or null.
     */
    public String getOrderByOrderSpecification(int j) {
        return (String) orderBy.get(2 * j + 1);
    }

    /**
     * The ORDER BY list: each item followed by its order specification.
     */
    public java.util.ListIterator getOrderByListIterator() {
        return orderBy.listIterator();
    }

    public void removeOrderBy() {
        orderBy.clear();
    }

    public Selectable getOffsetPagination() {
        return offsetPagination;
    }

    public void setOffsetPagination(Selectable offsetPagination) {
        this.offsetPagination = offsetPagination;
    }

    public boolean hasOffsetPagination() {
        return offsetPagination != null;
    }

    public Selectable getFetchPagination() {
        return fetchPagination;
    }

    public void setFetchPagination(Selectable fetchPagination) {
        this.fetchPagination = fetchPagination;
    }

    public boolean hasFetchPagination() {
        return fetchPagination != null;
    }

    /**
     * How views are expanded while resolving: 0 not at all, 1 into their queries.
     */
    public int getExpandViewSetting() {
        return expandViewSetting;
    }

    public void setExpandViewSetting(int expandViewSetting) {
        this.expandViewSetting = expandViewSetting;
    }

    public boolean isExpandProcedures() {
        return expandProcedures;
    }

    public void setExpandProcedures(boolean expandProcedures) {
        this.expandProcedures = expandProcedures;
    }

    public abstract void accept(QueryExpressionVisitor visitor);

    protected String withToString() {
        if (!hasWith()) {
            return "";
        }
        // Elements are separated by ", " and the prefix ends with a space; elements a and b give
        // "WITH a, b ", so the query text can follow directly.
        StringBuilder sb = new StringBuilder(recursiveWith ? "WITH RECURSIVE " : "WITH ");
        for (int j = 0; j < withList.size(); j++) {
            sb.append(j > 0 ? ", " : "").append(withList.get(j));
        }
        return sb.append(' ').toString();
    }

    /**
     * Builds the text that follows the query body, each part led by a space. ORDER BY lists each
     * item, with its specification only when that is not null. An empty list, no offset and no
     * fetch give an empty string.
     */
    protected String orderByToString() {
        StringBuilder sb = new StringBuilder();
        if (hasOrderBy()) {
            sb.append(" ORDER BY ");
            for (int j = 0; j < getOrderBySize(); j++) {
                sb.append(j > 0 ? ", " : "").append(getOrderBySelectable(j));
                if (getOrderByOrderSpecification(j) != null) {
                    sb.append(' ').append(getOrderByOrderSpecification(j));
                }
            }
        }
        // Pagination is written even without ORDER BY; an offset of 10 and a fetch of 5 give "
        // OFFSET 10 ROWS FETCH FIRST 5 ROWS ONLY".
        if (offsetPagination != null) {
            sb.append(" OFFSET ").append(offsetPagination).append(" ROWS");
        }
        if (fetchPagination != null) {
            sb.append(" FETCH FIRST ").append(fetchPagination).append(" ROWS ONLY");
        }
        return sb.toString();
    }
}
