/*
 * Contract for DDL commands that append their SQL and table changes to a DDLInfo.
 */
package com.telrator.server.ddl.meta;

public interface DDLStatement {
    void collectInfo(DDLInfo ddlInfo);
}
