/*
 * Runs a batch of DDL statements against one datasource. collectInfo writes a USE SOURCE line and
 * then lets each nested statement append its SQL under that datasource. execute removes repository
 * resources for dropped tables, runs the combined SQL as one composite DDL call, then reports
 * created tables for introspection. The datasource must be set on the DDLInfo before nested
 * statements run, since they prefix the table paths they record with it.
 */
package com.telrator.server.ddl.meta;

import com.telrator.common.repository.Path;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.ddl.DDLEngine;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.request.TransactionContext;

import java.util.List;

/**
 * This class implements the USE SOURCE command.
 */
public class UseSource implements DDLStatement {
    private final Path dsPath;
    private final DDLStatement[] ddlStmts;
    public UseSource(String dsPath, DDLStatement... ddlStmts) {
        this.dsPath     = new Path(dsPath);
        this.ddlStmts   = ddlStmts;
    }

    @Override
    public void collectInfo(DDLInfo ddlInfo) {
        final StringBuilder text = ddlInfo.getText();
        text.append("USE SOURCE ");
        // Each path part is quoted and preceded by a slash, so parts a and b give USE SOURCE
        // /"a"/"b";
        for (int i=0; i<dsPath.getNumParts(); i++) {
            text.append("/\"").append(dsPath.getPart(i)).append("\"");
        }
        text.append(";\n");
        ddlInfo.setCurrentDatasource(dsPath.toString());
        if (ddlStmts != null && ddlStmts.length > 0) {
            for (DDLStatement ddlStmt : ddlStmts) ddlStmt.collectInfo(ddlInfo);
        }
    }

    public void execute(TransactionContext tcontext, boolean introspect) {

        final DDLInfo ddlInfo = new DDLInfo();
        collectInfo(ddlInfo);
        // remove the repository resources of dropped tables before running the DDL
        final List<String> deletedTablePaths = ddlInfo.getDeletedTables();
        RepositoryConnection repoConn    = null;
        // Dropped tables lose their repository resources only when introspect is true, and this
        // happens before the SQL runs.
        if (introspect && deletedTablePaths != null && ! deletedTablePaths.isEmpty()) {
            repoConn = tcontext.getWritableRepositoryConnection();
            // delete all the tables in the list
            for (String deletedTablePath : ddlInfo.getDeletedTables()) {
                final Resource r = repoConn.getResource(new Path(deletedTablePath), (short) 2);
                if (r != null) r.delete();
            }
        }
        final String sqlText = ddlInfo.getText().toString();
        // then we call executeCompositeDDL
        DDLEngine.executeCompositeDDL(tcontext, sqlText);

        // finally we have to list all the tables and call 'introspectTableChanges'.
        final List<String> createdTablePathsStrings = ddlInfo.getCreatedTables();

        // This call runs whether or not introspect is set, and it receives only the created
        // tables; deleted paths are not passed here.
        DataSourceApi.introspectTableChanges(tcontext, dsPath.toString(), createdTablePathsStrings);
    }
}
