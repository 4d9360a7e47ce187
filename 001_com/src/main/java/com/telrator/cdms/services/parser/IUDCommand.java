package com.telrator.cdms.services.parser;

/**
 * INSERT, UPDATE or DELETE of one table. When the table is a view, the view's resolved query is
 * kept as the composite view.
 */
public abstract class IUDCommand extends Command {

    public boolean resolved;
    private final Table table;
    private QueryExpression compositeView;

    protected IUDCommand(Table table) {
        this.table = table;
    }

    public Table getTable() {
        return table;
    }

    public boolean isResolved() {
        return resolved;
    }

    public QueryExpression getCompositeView() {
        return compositeView;
    }

    public void setCompositeView(QueryExpression compositeView) {
        this.compositeView = compositeView;
    }

    public boolean hasCompositeView() {
        return compositeView != null;
    }
}
