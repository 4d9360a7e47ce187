/*
 * Produces the introspection summary: counts of changed catalogs, schemas, tables, columns,
 * procedures and parameters, followed by a list of errors. Counting matches the display names
 * produced by getResourceTypeString, so entries of other types, such as Index, Foreign Key or
 * Folder, are not counted. Customized entries do not appear in this report.
 */
package com.telrator.cdms.datasource.util.report;

import com.telrator.cdms.datasource.DataSourceException;

import java.util.Iterator;

public class RelationalReportHandler extends BaseReportHandler
{
    /**
     * Ends every line of the report.
     */
    static String LINE_DIVIDER = "\n";

    public String generateReport() throws DataSourceException
    {
        StringBuffer buf = new StringBuffer();

        // Counts come from the changes set, where each distinct record is counted once.
        int catCnt = 0, schCnt = 0, tabCnt = 0, colCnt = 0, procCnt = 0, paramCnt = 0;

        buf.append("Summary: ").append(LINE_DIVIDER);

        if (!changes.isEmpty()) {
            Iterator it = changes.iterator();
            while (it.hasNext()) {
                ReportDetail detail = (ReportDetail) it.next();
                String resourceType = detail.getResourceType();
                if ("Catalog".equals(resourceType)) {
                    ++catCnt;
                } else if ("Schema".equals(resourceType)) {
                    ++schCnt;
                } else if ("Table".equals(resourceType)) {
                    ++tabCnt;
                } else if ("Column".equals(resourceType)) {
                    ++colCnt;
                } else if ("Procedure".equals(resourceType)) {
                    ++procCnt;
                } else if ("Parameter".equals(resourceType)) {
                    ++paramCnt;
                }
            }

            if (catCnt > 0) {
                buf.append("Found ").append(catCnt).append(" catalogs").append(LINE_DIVIDER);
            }
            if (schCnt > 0) {
                buf.append("Found ").append(schCnt).append(" schemas").append(LINE_DIVIDER);
            }
            // The column count is printed only inside the table line, so columns logged without
            // any table produce no line; parameters and procedures work the same way. Example: 2
            // table and 9 column entries give "Found 2 tables (9 columns)".
            if (tabCnt > 0) {
                buf.append("Found ").append(tabCnt).append(" tables (").append(colCnt).append(" columns)").append(LINE_DIVIDER);
            }
            if (procCnt > 0) {
                buf.append("Found ").append(procCnt).append(" procedures (").append(paramCnt).append(" parameters)").append(LINE_DIVIDER);
            }
        }

        if (errors.size() > 0) {
            buf.append("<br>Introspection encountered the following ");
            buf.append("errors:").append(LINE_DIVIDER);
            Iterator it = errors.iterator();
            while (it.hasNext()) {
                ReportDetail detail = (ReportDetail) it.next();
                // Unlike the re-introspection format, the change type is not printed here, and a
                // null detail appears as "(null)" through StringBuffer.append.
                buf.append("       ");
                buf.append(detail.getResourcePath());
                buf.append(": ");
                buf.append(detail.getResourceType());
                buf.append(" (");
                buf.append(detail.getDetail());
                buf.append(")");
                buf.append(LINE_DIVIDER);
            }
        }

        return buf.toString();
    }
}
