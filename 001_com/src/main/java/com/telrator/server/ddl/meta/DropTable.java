/*
 * Appends a DROP TABLE statement to a DDLInfo and records the table as deleted. UseSource.execute
 * reads that record when introspecting.
 */
package com.telrator.server.ddl.meta;

public class DropTable implements DDLStatement {

    private final String    name;
    private final boolean   useIfExists;

    public DropTable(String name) {
        this(name, false);
    }

    public DropTable(String name, boolean useIfExists) {
        this.name           = name;
        this.useIfExists    = useIfExists;
    }

    @Override
    public void collectInfo(DDLInfo ddlInfo) {
        ddlInfo.getText().append("DROP TABLE ").append(useIfExists ? " IF EXISTS " : "").append(name).append(";\n");
        ddlInfo.addDeletedTable(name);
    }

}
