/*
 * Accumulates the SQL text of a batch of DDLStatement objects, together with repository paths for
 * the tables they create and drop. UseSource sets the current datasource first; statements then
 * append to getText and call addCreatedTable or addDeletedTable.
 */
package com.telrator.server.ddl.meta;

import java.util.ArrayList;

public class DDLInfo {

    private StringBuilder       ddlStatements   = new StringBuilder();
    private ArrayList<String>   createdTables   = new ArrayList<String>();
    private ArrayList<String>   deletedTables   = new ArrayList<String>();

    private String              currentDatasource;

    public StringBuilder getText() {
        return ddlStatements;
    }

    public ArrayList<String> getCreatedTables() {
        return createdTables;
    }

    /**
     * Each created path is returned three times: as recorded, lower-cased and upper-cased. A path
     * already in one case therefore appears more than once.
     */
    public ArrayList<String> getCreatedTablesAllCases() {
        final ArrayList<String> tables = new ArrayList<>();
        for (String tableName : createdTables) {
            tables.add(tableName);
            tables.add(tableName.toLowerCase());
            tables.add(tableName.toUpperCase());
        }
        return tables;
    }

    public ArrayList<String> getDeletedTables() {
        return deletedTables;
    }

    public DDLInfo setCurrentDatasource(final String currDs) {
        currentDatasource = currDs;
        return this;
    }

    /**
     * Dots become slashes and the current datasource is prefixed, so datasource ds and table
     * sch.tbl give ds/sch/tbl. setCurrentDatasource must be called before this.
     */
    public DDLInfo addCreatedTable(final String tableName) {
        createdTables.add(prependDS(tableName.replace(".", "/")));
        return this;
    }

    public DDLInfo addDeletedTable(final String tableName) {
        deletedTables.add(prependDS(tableName.replace(".", "/")));
        return this;
    }

    private String prependDS(final String resource) {
        return currentDatasource + "/" + resource;
    }

}
