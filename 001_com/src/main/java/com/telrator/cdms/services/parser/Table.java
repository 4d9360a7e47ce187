package com.telrator.cdms.services.parser;

import com.telrator.data.Value;

/**
 * A table or view named in a FROM clause, a WITH element used as a table, or a cursor variable
 * of a procedure used as a table.
 */
public class Table extends TableRef {

    private WithElement with;
    private VariableSelectable cursor;
    private Value tableCursorValue;
    private int cardinality = -1;
    private boolean selectParent;
    private boolean unionParent;
    private String[] sourceSlashedName;
    private int sourceid = -1;

    public Table(String[] slashedName) {
        setSlashedName(slashedName);
    }

    public Table(String catalog, String schema, String name) {
        setCatalog(catalog);
        setSchema(schema);
        setName(name);
    }

    public WithElement getWith() {
        return with;
    }

    public void setWith(WithElement with) {
        this.with = with;
    }

    public boolean isWithExpression() {
        return with != null;
    }

    public VariableSelectable getCursor() {
        return cursor;
    }

    public void setCursor(VariableSelectable cursor) {
        this.cursor = cursor;
    }

    public boolean isCursor() {
        return cursor != null;
    }

    public Value getTableCursorValue() {
        return tableCursorValue;
    }

    public void setTableCursorValue(Value tableCursorValue) {
        this.tableCursorValue = tableCursorValue;
    }

    public int getCardinality() {
        return cardinality;
    }

    public void setCardinality(int cardinality) {
        this.cardinality = cardinality;
    }

    /**
     * True when the table is the whole FROM clause of a select, or of a side of a union.
     */
    public boolean isSelectParent() {
        return selectParent;
    }

    public void setSelectParent(boolean selectParent) {
        this.selectParent = selectParent;
    }

    public boolean isUnionParent() {
        return unionParent;
    }

    public void setUnionParent(boolean unionParent) {
        this.unionParent = unionParent;
    }

    /**
     * For the table of a cached view: the path and id of the view it holds the data of.
     */
    public void setSourceSlashedName(String[] sourceSlashedName) {
        this.sourceSlashedName = sourceSlashedName;
    }

    public String[] getSourceSlashedName() {
        return sourceSlashedName;
    }

    public void setSourceid(int sourceid) {
        this.sourceid = sourceid;
    }

    public int getSourceid() {
        return sourceid;
    }

    public void accept(TableRefVisitor visitor) {
        visitor.visitTable(this);
    }

    public void accept(AbstractASTVisitor visitor) {
        visitor.visit(this);
    }
}
