/*
 * Appends a DROP INDEX statement for one index to a DDLInfo text buffer, optionally
 * schema-qualified and guarded by IF EXISTS.
 */
package com.telrator.server.ddl.meta;

import org.jetbrains.annotations.Nullable;

public class DropIndex implements DDLStatement {
    private final String    indexName;
    private final String    tableName;
    private final String    schema;
    private final boolean   useIfExists;

    public DropIndex(String indexName, String tableName) {
        this(indexName, tableName, false);
    }

    public DropIndex(String indexName, String tableName, boolean useIfExists) {
        this(null, indexName, tableName, useIfExists);
    }

    public DropIndex(@Nullable String schema, String indexName, String tableName, boolean useIfExists) {
        this.schema         = schema;
        this.tableName      = tableName;
        this.indexName      = indexName;
        this.useIfExists    = useIfExists;
    }

    @Override
    public void collectInfo(DDLInfo ddlInfo) {
        ddlInfo.getText()
                .append("DROP INDEX ")
                    .append(useIfExists ? " IF EXISTS " : "");
                    // A null or empty schema leaves the index name unqualified, while schema s and
                    // index i give s.i. The ON clause always names the table, and no table is
                    // recorded as deleted.
                    if (schema != null && schema.length() > 0) {
                        ddlInfo.getText().append(schema).append('.');
                    }
                    ddlInfo.getText()
                    .append(indexName)
                .append(" ON ")
                    .append(tableName)
                .append(";\n");
    }
}
