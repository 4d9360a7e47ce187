/*
 * Builds the plain-text report after a re-introspection from the three sets filled by
 * BaseReportHandler. With all three sets empty it returns the no-change message. With only
 * customized entries it puts that message in front of the customized list. Otherwise it writes
 * each non-empty section in the order changes, customized, errors.
 */
package com.telrator.cdms.datasource.util.report;

import com.telrator.cdms.datasource.DataSourceException;

import java.util.Collection;
import java.util.Iterator;

public class ReintrospectReportHandler extends BaseReportHandler
{
    /**
     * Used both as the whole report when nothing was logged and as the heading of the
     * customized-only report.
     */
    public static String REINTROSPECT_NO_CHANGE_MESSAGE = "No changes found during re-introspection";

    public String generateReport() throws DataSourceException
    {
        if (this.changes.isEmpty() && this.errors.isEmpty() && this.customized.isEmpty()) {
            return REINTROSPECT_NO_CHANGE_MESSAGE;
        }

        if (this.changes.isEmpty() && this.errors.isEmpty() && !this.customized.isEmpty()) {
            StringBuffer report = new StringBuffer(REINTROSPECT_NO_CHANGE_MESSAGE);
            report.append("\n\nBut re-introspection found customized objects:\n");
            writeReportDetails(report, this.customized);
            return report.toString();
        }

        // Reached when changes or errors hold something. The customized and error headings begin
        // with a newline, so they are set off from any section before them.
        StringBuffer report = new StringBuffer();

        if(!this.changes.isEmpty()) {
            report.append("Re-introspection found metadata object changes:\n");
            writeReportDetails(report, this.changes);
        }

        if(!this.customized.isEmpty()) {
            report.append("\nRe-introspection found customized objects:\n");
            writeReportDetails(report, this.customized);
        }

        if (!this.errors.isEmpty()) {
            report.append("\nRe-introspection encountered the following ");
            report.append("errors:\n");
            writeReportDetails(report, this.errors);
        }

        return report.toString();
    }

    /**
     * Writes one line per entry, indented six spaces, as "path: type changeType (detail)". The
     * parenthesised part is left out when detail is null. Example: path "db/T", type "Table",
     * change "New", detail null gives "      db/T: Table New".
     */
    private void writeReportDetails(StringBuffer report, Collection details)
    {
        Iterator it = details.iterator();
        while (it.hasNext()) {
            ReportDetail detail = (ReportDetail) it.next();
            report.append("      ");
            report.append(detail.getResourcePath());
            report.append(": ");
            report.append(detail.getResourceType());
            report.append(" ");
            report.append(detail.getChangeType());
            if (detail.getDetail() != null) {
                report.append(" (");
                report.append(detail.getDetail());
                report.append(")");
            }
            report.append("\n");
        }
    }
}
