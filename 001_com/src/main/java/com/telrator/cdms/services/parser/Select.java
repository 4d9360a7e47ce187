/*
 * Holds the parts of one SELECT query in mutable lists and nullable fields, which the parser fills
 * and later passes read and rewrite through indexed getters and setters. The select, FROM and
 * GROUP BY lists are live: getTableRefList and getGroupByList return the lists themselves, so
 * edits through them change this select. getSelectables and getNonJoinTableRefs build new arrays
 * instead. The timeseries accessors all read through the one stored analytical clause. toString
 * rebuilds SQL text in clause order, from the withToString prefix to the orderByToString suffix.
 */
package com.telrator.cdms.services.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * SELECT [DISTINCT] list FROM tables [WHERE] [timeseries clause] [GROUP BY] [HAVING]
 * [ORDER BY] [OFFSET/FETCH], with the options and optimizer hints given to it.
 */
public class Select extends QueryExpression {

    /**
     * The projection list in written order; the index taken by getSelectable, setSelectable and
     * removeSelectable(int) is a position in this list.
     */
    private List<Selectable> selectables = new ArrayList<Selectable>();
    private List<TableRef> tableRefs = new ArrayList<TableRef>();
    private WhereNode wherenode;
    private List<Selectable> groupBy = new ArrayList<Selectable>();
    private WhereNode havingnode;
    private boolean distinct;
    /**
     * Null when the query has no TIMESERIES clause; otherwise argument 0 is the slice length, its
     * partition-by items split the series and its first order-by item is the time expression.
     */
    private AnalyticalFunction timeseriesClause;
    /**
     * toString prints the TIMESERIES clause only when both this and timeseriesClause are set.
     */
    private String timeseriesIdentifier;
    private Map selectOptions;
    /**
     * hasOrderByOptions treats a null map and an empty map alike, as no options.
     */
    private Map orderByOptions;
    private OracleQueryHint oracleQueryHint;

    public Selectable[] getSelectables() {
        return selectables.toArray(new Selectable[selectables.size()]);
    }

    public int selectableSize() {
        return selectables.size();
    }

    public Selectable getSelectable(int j) {
        return selectables.get(j);
    }

    public void setSelectable(int j, Selectable s) {
        selectables.set(j, s);
    }

    public void addSelectable(Selectable s) {
        selectables.add(s);
    }

    public void addSelectable(int j, Selectable s) {
        selectables.add(j, s);
    }

    /**
     * Matches by identity (==), not equals, so an equal but distinct expression is kept; only the
     * first occurrence is removed, and an absent one is ignored.
     */
    public void removeSelectable(Selectable s) {
        for (int j = 0; j < selectables.size(); j++) {
            if (selectables.get(j) == s) {
                selectables.remove(j);
                return;
            }
        }
    }

    public void removeSelectable(int j) {
        selectables.remove(j);
    }

    /**
     * The live list, not a copy; adding to it is the same as addTableRef.
     */
    public List<TableRef> getTableRefList() {
        return tableRefs;
    }

    public int tableSize() {
        return tableRefs.size();
    }

    public TableRef getTableRef(int j) {
        return tableRefs.get(j);
    }

    public void setTableRef(int j, TableRef t) {
        tableRefs.set(j, t);
    }

    public void addTableRef(TableRef t) {
        tableRefs.add(t);
    }

    public void removeAllTableRef() {
        tableRefs.clear();
    }

    /**
     * The FROM items, joins replaced by the items they join.
     */
    public TableRef[] getNonJoinTableRefs() {
        // Each join is replaced in place by the items getNonjoinKids gives for it, so for FROM (a
        // JOIN b), c the result is those items of the join followed by c, in FROM order.
        List<TableRef> list = new ArrayList<TableRef>();
        for (TableRef t : tableRefs) {
            if (t instanceof JoinedTable) {
                for (TableRef k : ((JoinedTable) t).getNonjoinKids()) {
                    list.add(k);
                }
            } else {
                list.add(t);
            }
        }
        return list.toArray(new TableRef[list.size()]);
    }

    public WhereNode getWherenode() {
        return wherenode;
    }

    public void setWherenode(WhereNode wherenode) {
        this.wherenode = wherenode;
    }

    public boolean hasWherenode() {
        return wherenode != null;
    }

    public void clearWherenode() {
        wherenode = null;
    }

    /**
     * The live list; changes through it show up in hasGroupBy and toString.
     */
    public List<Selectable> getGroupByList() {
        return groupBy;
    }

    public boolean hasGroupBy() {
        return !groupBy.isEmpty();
    }

    public int getGroupBySize() {
        return groupBy.size();
    }

    public Selectable getGroupBySelectable(int j) {
        return groupBy.get(j);
    }

    public void setGroupBySelectable(int j, Selectable s) {
        groupBy.set(j, s);
    }

    public void addGroupBy(Selectable s) {
        groupBy.add(s);
    }

    public void removeGroupBy(int j) {
        groupBy.remove(j);
    }

    public WhereNode getHavingnode() {
        return havingnode;
    }

    public void setHavingnode(WhereNode havingnode) {
        this.havingnode = havingnode;
    }

    public boolean hasHavingnode() {
        return havingnode != null;
    }

    public boolean getDistinct() {
        return distinct;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public AnalyticalFunction getTimeseriesClause() {
        return timeseriesClause;
    }

    public void setTimeseriesClause(AnalyticalFunction timeseriesClause) {
        this.timeseriesClause = timeseriesClause;
    }

    public boolean hasTimeseriesClause() {
        return timeseriesClause != null;
    }

    public void clearTimeseriesClause() {
        timeseriesClause = null;
    }

    /**
     * The name under which the slice time of a timeseries select is projected.
     */
    public String getTimeseriesIdentifier() {
        return timeseriesIdentifier;
    }

    public void setTimeseriesIdentifier(String timeseriesIdentifier) {
        this.timeseriesIdentifier = timeseriesIdentifier;
    }

    /**
     * Both partition accessors are null-safe: no clause means no partition and a size of 0.
     */
    public boolean hasTimeseriesPartition() {
        return timeseriesClause != null && timeseriesClause.hasPartitionByClause();
    }

    public int getTimeseriesPartitionSize() {
        return timeseriesClause == null ? 0 : timeseriesClause.getPartitionBySize();
    }

    /**
     * Needs a timeseries clause; call only after hasTimeseriesClause returns true.
     */
    public Selectable getTimeseriesPartition(int j) {
        return timeseriesClause.getPartitionBySelectable(j);
    }

    /**
     * The time expression the slices are taken over.
     */
    public Selectable getTimeseriesOrder() {
        // Reads the first order-by item of the clause, so it needs a clause with at least one
        // ORDER BY item.
        return timeseriesClause.getOrderBySelectable(0);
    }

    /**
     * The length of a slice: the interval literal that is the clause's argument.
     */
    public IntervalLiteral getTimeseriesUnitExpression() {
        // A clause with no arguments yields null here, and instanceof is false for null, so both a
        // missing argument and a non-interval argument raise the error below.
        Selectable unit = timeseriesClause.argSize() > 0 ? timeseriesClause.getArgument(0) : null;
        if (!(unit instanceof IntervalLiteral)) {
            // The error reports the offending argument's position, or the clause's own position
            // when it has no argument.
            ParsedObject at = unit != null ? unit : timeseriesClause;
            throw new ParserRuntimeException(2930620, new Object[] {
                Integer.valueOf(at.getParsedLineNumber()), Integer.valueOf(at.getParsedColumnNumber())});
        }
        return (IntervalLiteral) unit;
    }

    public Map getSelectOptions() {
        return selectOptions;
    }

    public void setSelectOptions(Map selectOptions) {
        this.selectOptions = selectOptions;
    }

    public Map getOrderByOptions() {
        return orderByOptions;
    }

    public void setOrderByOptions(Map orderByOptions) {
        this.orderByOptions = orderByOptions;
    }

    public boolean hasOrderByOptions() {
        return orderByOptions != null && !orderByOptions.isEmpty();
    }

    public OracleQueryHint getOracleQueryHint() {
        return oracleQueryHint;
    }

    public void setOracleQueryHint(OracleQueryHint oracleQueryHint) {
        this.oracleQueryHint = oracleQueryHint;
    }

    public boolean hasOracleQueryHint() {
        return oracleQueryHint != null;
    }

    /**
     * The three accept overloads route this node to the method for selects on each kind of
     * visitor.
     */
    public void accept(QueryExpressionVisitor visitor) {
        visitor.visit(this);
    }

    public void accept(CommandVisitor visitor) {
        visitor.visitSelect(this);
    }

    public void accept(AbstractASTVisitor visitor) {
        visitor.visit(this);
    }

    public String toString() {
        // The withToString prefix comes before SELECT, and the hint goes before DISTINCT.
        StringBuilder sb = new StringBuilder(withToString()).append("SELECT ");
        if (oracleQueryHint != null) {
            sb.append(oracleQueryHint).append(' ');
        }
        if (distinct) {
            sb.append("DISTINCT ");
        }
        for (int j = 0; j < selectables.size(); j++) {
            Selectable s = selectables.get(j);
            // An alias follows its expression after a single space, with no AS, converted through
            // ParserUtil.convert.
            sb.append(j > 0 ? ", " : "").append(s).append(s.hasAlias() ? " " + ParserUtil.convert(s.getAlias()) : "");
        }
        if (!tableRefs.isEmpty()) {
            sb.append(" FROM ");
            for (int j = 0; j < tableRefs.size(); j++) {
                sb.append(j > 0 ? ", " : "").append(tableRefs.get(j));
            }
        }
        if (wherenode != null) {
            sb.append(" WHERE ").append(wherenode);
        }
        if (timeseriesClause != null && timeseriesIdentifier != null) {
            String window = timeseriesClause.toString();
            // The window part is cut from the clause's own text. Starting one past the found ")"
            // keeps " OVER (...)". If the text were "F(INTERVAL '1' HOUR) OVER (PARTITION BY a
            // ORDER BY t)", the output would be " TIMESERIES id AS INTERVAL '1' HOUR OVER
            // (PARTITION BY a ORDER BY t)". When ") OVER (" is absent, indexOf gives -1 and the
            // whole text is appended.
            sb.append(" TIMESERIES ").append(ParserUtil.convert(timeseriesIdentifier))
                .append(" AS ").append(timeseriesClause.getArgument(0))
                .append(window.substring(window.indexOf(") OVER (") + 1));
        }
        if (!groupBy.isEmpty()) {
            sb.append(" GROUP BY ");
            for (int j = 0; j < groupBy.size(); j++) {
                sb.append(j > 0 ? ", " : "").append(groupBy.get(j));
            }
        }
        if (havingnode != null) {
            sb.append(" HAVING ").append(havingnode);
        }
        // ORDER BY and any later clauses come from orderByToString, always last.
        return sb.append(orderByToString()).toString();
    }
}
