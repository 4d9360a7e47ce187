/*
 * Bridges parsed DDL statements to the query engine: getMetaInfo resolves the datasource metadata
 * a statement targets, getFakeQueryContext supplies a query execution context bound to a
 * transaction, and getPathString joins path segments. A caller with only a TransactionContext can
 * first build a context with getFakeQueryContext and then pass it to getMetaInfo, which hands that
 * same context to the QEDataSourceMetaInfo it returns.
 */
package com.telrator.server.ddl;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.services.parser.AlterTable;
import com.telrator.cdms.services.parser.CreateIndex;
import com.telrator.cdms.services.parser.CreateTable;
import com.telrator.cdms.services.parser.DdlStatement;
import com.telrator.cdms.services.parser.DropIndex;
import com.telrator.cdms.services.parser.DropTable;
import com.telrator.server.qe.QueryEngine;
import com.telrator.server.qe.QueryExecutionContext;
import com.telrator.server.qe.util.QEDataSourceMetaInfo;
import com.telrator.server.request.TransactionContext;

public class DDLUtil {

    public static QEDataSourceMetaInfo getMetaInfo(DdlStatement statement, QueryExecutionContext queryContext){

        // The -1 survives only if a getter itself returns a negative id, and the check after the
        // branch chain rejects any negative value.
        int dsMetaId = -1;

        if (statement instanceof CreateTable) {
            CreateTable stat = (CreateTable) statement;
            dsMetaId = stat.getDatasourceMetadataId();
        } else if (statement instanceof AlterTable) {
            AlterTable stat = (AlterTable) statement;
            dsMetaId = stat.getDatasourceMetadataId();
        } else if (statement instanceof DropTable) {
            DropTable stat = (DropTable) statement;
            dsMetaId = stat.getDatasourceMetadataId();
        } else if (statement instanceof CreateIndex) {
            CreateIndex stat = (CreateIndex) statement;
            // CreateIndex exposes the metadata object rather than its id, so the id is read from
            // that object.
            dsMetaId = stat.getDatasourceMetaData().getId();
        } else if (statement instanceof DropIndex) {
            DropIndex stat = (DropIndex) statement;
            dsMetaId = stat.getDatasourceMetadataId();
        } else {
            // Any other DdlStatement subtype is rejected with engine error code 1900250 and the
            // statement text.
            throw new DDLEngineException(1900250, statement.toString());
        }
        if (dsMetaId < 0) {
            throw new IllegalStateException("Could not find data source meta info for statement " + statement);
        }
        return new QEDataSourceMetaInfo(dsMetaId, queryContext);
    }

    public static QueryExecutionContext getFakeQueryContext(TransactionContext tcontext) {
        QueryExecutionContext ctx = QueryEngine.createQueryExecutionContext();
        ctx.setTransactionContext(tcontext);
        return ctx;
    }
    public static String getPathString(String[] path) {

        StringBuilder buf = new StringBuilder();
        // Segments are joined with '/' and get no leading or trailing slash, so {"a","b","c"}
        // gives "a/b/c" and a single segment is returned unchanged.
        for (int i = 0; i < path.length; i++) {
            if (i != 0) {
                buf.append("/");
            }
            buf.append(path[i]);
        }
        return buf.toString();
    }
}
