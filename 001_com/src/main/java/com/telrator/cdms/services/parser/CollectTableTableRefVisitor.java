/*
 * Gathers each Table and StoredProcedure reached while visiting FROM items into one list, in visit
 * order.
 */
package com.telrator.cdms.services.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the tables and procedures of FROM items.
 */
public class CollectTableTableRefVisitor extends TableRefVisitor {

    /**
     * Package-visible and never cleared, so results pile up across visits.
     */
    List<TableRef> tables = new ArrayList<TableRef>();

    protected void visitTable(Table table) {
        tables.add(table);
    }

    protected void visitStoredProcedure(StoredProcedure storedProcedure) {
        tables.add(storedProcedure);
    }

    public TableRef[] getTables() {
        return tables.toArray(new TableRef[tables.size()]);
    }
}
