package com.telrator.cdms.services.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * left join right [ON condition]. The join type is the text of the join: INNER, LEFT OUTER,
 * RIGHT OUTER, FULL OUTER, CROSS, or one of these followed by PROCEDURE when the right side is a
 * procedure whose arguments may refer to the left side.
 */
public class JoinedTable extends TableRef {

    private TableRef left;
    private TableRef right;
    private String joinType;
    private WhereNode searchCondition;

    public JoinedTable(TableRef left, String joinType, TableRef right, WhereNode searchCondition) {
        this.left = left;
        this.joinType = joinType;
        this.right = right;
        this.searchCondition = searchCondition;
    }

    public TableRef getLeft() {
        return left;
    }

    public void setLeft(TableRef left) {
        this.left = left;
    }

    public TableRef getRight() {
        return right;
    }

    public void setRight(TableRef right) {
        this.right = right;
    }

    public String getJoinType() {
        return joinType;
    }

    public void setJoinType(String joinType) {
        this.joinType = joinType;
    }

    public boolean isProcedureJoin() {
        return joinType != null && joinType.endsWith("PROCEDURE");
    }

    public WhereNode getSearchCondition() {
        return searchCondition;
    }

    public void setSearchCondition(WhereNode searchCondition) {
        this.searchCondition = searchCondition;
    }

    public boolean hasSearchCondition() {
        return searchCondition != null;
    }

    /**
     * This join and every join nested in it, outermost first.
     */
    public JoinedTable[] getJoinedTableKids() {
        List<JoinedTable> list = new ArrayList<JoinedTable>();
        collect(this, list, null);
        return list.toArray(new JoinedTable[list.size()]);
    }

    /**
     * The tables, derived tables and procedures that the join tree joins, left to right.
     */
    public TableRef[] getNonjoinKids() {
        List<TableRef> list = new ArrayList<TableRef>();
        collect(this, null, list);
        return list.toArray(new TableRef[list.size()]);
    }

    private static void collect(TableRef t, List<JoinedTable> joins, List<TableRef> leaves) {
        if (t instanceof JoinedTable) {
            JoinedTable jt = (JoinedTable) t;
            if (joins != null) {
                joins.add(jt);
            }
            collect(jt.left, joins, leaves);
            collect(jt.right, joins, leaves);
        } else if (leaves != null) {
            leaves.add(t);
        }
    }

    public String getName() {
        return null;
    }

    public void accept(TableRefVisitor visitor) {
        visitor.traverseJoinedTable(this);
    }

    public void accept(AbstractASTVisitor visitor) {
        visitor.visit(this);
    }

    public String toString() {
        return left + " " + joinType + " JOIN " + (right instanceof JoinedTable ? "(" + right + ")" : right) + (searchCondition != null ? " ON " + searchCondition : "");
    }
}
