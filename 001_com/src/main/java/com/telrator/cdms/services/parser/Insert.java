/*
 * Holds an INSERT statement: the target table kept by IUDCommand, an optional column list, and one
 * of three sources, which are rows of VALUES, a query, or DEFAULT VALUES. Rows are built by
 * calling addColumnRowValue before the addValue calls for that row. toString chooses the source by
 * a fixed precedence.
 */
package com.telrator.cdms.services.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * INSERT INTO table [(columns)] VALUES (row), ... | query | DEFAULT VALUES.
 */
public class Insert extends IUDCommand {

    private final List<Column> columns = new ArrayList<Column>();
    /**
     * One inner list per VALUES row, in the order the rows were added.
     */
    private final List<List<Selectable>> values = new ArrayList<List<Selectable>>();
    private QueryExpression queryExpression;
    private boolean hasDefaultValuesClause;

    public Insert(Table table) {
        super(table);
    }

    public void addColumn(Column c) {
        columns.add(c);
    }

    public List<Column> getColumns() {
        return columns;
    }

    public boolean hasColumns() {
        return !columns.isEmpty();
    }

    /**
     * Starts a new row of VALUES; addValue adds to the last row.
     */
    public void addColumnRowValue() {
        values.add(new ArrayList<Selectable>());
    }

    public void addValue(Selectable s) {
        // Appends to the last row; calling it before any addColumnRowValue fails, because
        // values.get(-1) is out of bounds.
        values.get(values.size() - 1).add(s);
    }

    /**
     * The rows of VALUES, each a list of selectables.
     */
    public List<List<Selectable>> getValues() {
        return values;
    }

    public QueryExpression getQueryExpression() {
        return queryExpression;
    }

    public void setQueryExpression(QueryExpression queryExpression) {
        this.queryExpression = queryExpression;
    }

    public boolean hasQueryExpression() {
        return queryExpression != null;
    }

    public boolean isHasDefaultValuesClause() {
        return hasDefaultValuesClause;
    }

    public void setHasDefaultValuesClause(boolean b) {
        this.hasDefaultValuesClause = b;
    }

    public void accept(CommandVisitor visitor) {
        visitor.visitInsert(this);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("INSERT INTO ").append(getTable());
        if (hasColumns()) {
            sb.append(" (");
            for (int j = 0; j < columns.size(); j++) {
                sb.append(j > 0 ? ", " : "").append(columns.get(j).getName());
            }
            sb.append(')');
        }
        // DEFAULT VALUES is checked first, then the query, so VALUES rows print only when neither
        // is set, for example INSERT INTO t (a, b) VALUES (1, 2), (3, 4).
        if (hasDefaultValuesClause) {
            return sb.append(" DEFAULT VALUES").toString();
        }
        if (queryExpression != null) {
            return sb.append(' ').append(queryExpression).toString();
        }
        sb.append(" VALUES ");
        for (int r = 0; r < values.size(); r++) {
            sb.append(r > 0 ? ", " : "").append('(');
            List<Selectable> row = values.get(r);
            for (int j = 0; j < row.size(); j++) {
                sb.append(j > 0 ? ", " : "").append(row.get(j));
            }
            sb.append(')');
        }
        return sb.toString();
    }
}
