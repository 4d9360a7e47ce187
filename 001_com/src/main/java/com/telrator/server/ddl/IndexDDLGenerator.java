/*
 * Renders parsed CREATE INDEX and DROP INDEX statements as SQL text for the target datasource.
 * Dialect flags come from the metadata held by the AbstractDDLGenerator base, and names are quoted
 * through its helpers. Each method builds one statement string and returns it without executing
 * anything. Output varies by dialect: Teradata moves the ON clause after the column list, and DROP
 * INDEX takes one of three shapes depending on the source.
 */
package com.telrator.server.ddl;

import com.telrator.cdms.services.parser.Column;
import com.telrator.cdms.services.parser.CreateIndex;
import com.telrator.cdms.services.parser.DropIndex;
import com.telrator.server.qe.QueryExecutionContext;
import com.telrator.server.qe.util.QEDataSourceMetaInfo;

import java.util.Iterator;

public class IndexDDLGenerator extends AbstractDDLGenerator {

    public IndexDDLGenerator(QEDataSourceMetaInfo metaInfo, QueryExecutionContext queryContext) {
        super(metaInfo, queryContext);
    }

    /**
     * generateCreateIndexDDL() -- generate CREATE INDEX DDL statement for certain datasource.
     * @param ci  the CreateIndex statement
     * @return DDL statement in string format.
     */
    public String generateCreateIndexDDL(CreateIndex ci){
        StringBuilder b = new StringBuilder();
        b.append("CREATE ");
        if(ci.isReplace()) b.append("OR REPLACE ");
        if(ci.isUnique()) b.append("UNIQUE ");
        b.append("INDEX ");
        b.append(getDelimitedCompoundIdentifier(ci.getName()));

        if(!getMetaInfo().isTeradata()) { // teradata puts ON <table> after the column list
            b.append(" ON ");
            b.append(getTableSql(ci.getTable()));
        }
        b.append('(');
        // The column list is read in pairs: each pass takes a Column and then its sort clause,
        // which may be null, so the list must hold an even number of elements. For a non-Teradata
        // source with column a sorted ASC and column b with a null sort clause, the output ends in
        // "(a ASC, b)".
        for(Iterator i = ci.getColumns().iterator(); i.hasNext();) {
            Column c = (Column) i.next();
            b.append(getDelimitedIdentifierForColumn(c.getName()));
            Object o = i.next();
            if(!getMetaInfo().isTeradata() && o != null) { // teradata can't handle index column sort clauses
                b.append(' ');
                b.append(o);
            }
            if(i.hasNext()) b.append(", ");
        }
        b.append(')');

        if(getMetaInfo().isTeradata()) {
            b.append(" ON ");
            b.append(getTableSql(ci.getTable()));
        }

        return b.toString();
    }

    /**
     * generateDropIndexDDL () -- Drop index statement
     */
    public String generateDropIndexDDL(DropIndex di) {

        final StringBuilder buf = new StringBuilder();
        buf.append("DROP INDEX ");

        final QEDataSourceMetaInfo qeDataSourceMetaInfo = getMetaInfo();

        // IF EXISTS is emitted only when the statement asks for it and the source supports it.
        // Otherwise the clause is dropped without any error.
        if (di.isIfExists() && qeDataSourceMetaInfo.supportsDropIndexIfExists()) {
            buf.append(" IF EXISTS ");
        }

        // Sources using table.index syntax return early here, so they never get the ON, CASCADE or
        // RESTRICT clauses below.
        if (qeDataSourceMetaInfo.dropIndexSyntaxTblDotIdx()) {
            return buf.append(getTableSqlForIndex(di.getTable()))
                      .append(".")
                      .append(getDelimitedCompoundIdentifier(di.getName())).toString();
        }

        buf.append(getDelimitedCompoundIdentifier(di.getName()));

        // Oracle and DB2 take only the index name. Postgres and Greenplum skip ON but keep CASCADE
        // or RESTRICT. All other sources get both, with CASCADE winning when both flags are set.
        if (!(qeDataSourceMetaInfo.isOracle() || qeDataSourceMetaInfo.isDB2())) {

            if (!(qeDataSourceMetaInfo.isPostgres() || qeDataSourceMetaInfo.isGreenPlum())) {
                buf.append(" ON ");
                buf.append(getTableSqlForIndex(di.getTable()));
            }

            if (di.isCascade()) {
                buf.append(" CASCADE");
            } else if (di.isRestrict()) {
                buf.append(" RESTRICT");
            }
        }
        return buf.toString();
    }

}
