/*
 * Holds a CREATE SCHEMA statement: an optional catalog, the schema name, and the CREATE TABLE
 * statements nested in it. toString renders all of these back as one SQL string, in that order.
 */
package com.telrator.cdms.services.parser;

import java.util.List;

/**
 * CREATE [OR REPLACE] SCHEMA [catalog.]schema [CREATE TABLE ...]*.
 */
public class CreateSchema extends DdlStatement {

    private final String catalog;
    private final String schema;
    private final List<CreateTable> schemaElements;
    private boolean replace;

    public CreateSchema(String catalog, String schema, List<CreateTable> schemaElements) {
        this.catalog = catalog;
        this.schema = schema;
        this.schemaElements = schemaElements;
    }

    public String getCatalog() {
        return catalog;
    }

    public boolean hasCatalog() {
        return catalog != null;
    }

    public String getSchema() {
        return schema;
    }

    public List<CreateTable> getSchemaElements() {
        return schemaElements;
    }

    public boolean isReplace() {
        return replace;
    }

    public void setReplace(boolean replace) {
        this.replace = replace;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(replace ? "CREATE OR REPLACE SCHEMA " : "CREATE SCHEMA ")
            .append(catalog != null ? catalog + "." : "").append(schema);
        // Each nested table is appended after a space using its own toString; an empty list leaves
        // just the header.
        for (CreateTable t : schemaElements) {
            sb.append(' ').append(t);
        }
        return sb.toString();
    }
}
