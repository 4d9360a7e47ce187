package com.telrator.cdms.services.parser;

/**
 * Collects the columns used in the conditions it visits (not in their subqueries).
 */
public class CollectColumnsWhereNodeVisitor extends SelectableVisitor.DefaultWhereNodeVisitor {

    private final CollectColumnsSelectableVisitor collector;

    public CollectColumnsWhereNodeVisitor() {
        this(new CollectColumnsSelectableVisitor());
    }

    private CollectColumnsWhereNodeVisitor(CollectColumnsSelectableVisitor collector) {
        super(collector, null);
        this.collector = collector;
        collector.setWhereVisitor(this);
    }

    public Column[] getColumns() {
        return collector.getColumns();
    }
}
