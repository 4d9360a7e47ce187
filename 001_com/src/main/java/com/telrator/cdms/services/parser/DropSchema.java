/*
 * Holds DROP SCHEMA with an optional catalog and a schema metadata id that stays -1 until set.
 */
package com.telrator.cdms.services.parser;

/**
 * DROP SCHEMA [IF EXISTS] [catalog.]schema [CASCADE | RESTRICT].
 */
public class DropSchema extends DropStatement {

    private final String catalog;
    private final String schema;
    /**
     * Remains -1 until a caller sets it, so -1 marks an id not yet assigned.
     */
    private int schemaMetadataId = -1;

    public DropSchema(String catalog, String schema) {
        this.catalog = catalog;
        this.schema = schema;
    }

    public String getCatalog() {
        return catalog;
    }

    public boolean hasCatalog() {
        // A null catalog means the schema was named alone.
        return catalog != null;
    }

    public String getSchema() {
        return schema;
    }

    public int getSchemaMetadataId() {
        return schemaMetadataId;
    }

    public void setSchemaMetadataId(int schemaMetadataId) {
        this.schemaMetadataId = schemaMetadataId;
    }

    public String toString() {
        // With catalog c and schema s and no flags this prints "DROP SCHEMA c.s"; without a
        // catalog, "DROP SCHEMA s".
        return "DROP SCHEMA " + (isIfExists() ? "IF EXISTS " : "") + (catalog != null ? catalog + "." : "") + schema + optionsToString();
    }
}
