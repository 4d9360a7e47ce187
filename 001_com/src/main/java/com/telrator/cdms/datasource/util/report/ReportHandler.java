/*
 * Contract implemented by BaseReportHandler and its report subclasses. It records changes against
 * metadata objects or path/type pairs, renders them with generateReport, and receives a status
 * object and a data source path.
 */
package com.telrator.cdms.datasource.util.report;

import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.introspect.IntrospectionStatus;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.PathTypeSubtype;
import com.telrator.server.repository.Metadata;

public interface ReportHandler
{
    void logChange(Metadata meta, String changeType, String detail) throws DataSourceException;
    void logChange(PathTypeSubtype pathTypeSubtype, String changeType, String detail);

    String generateReport() throws DataSourceException;

    void setIntrospectionStatus(IntrospectionStatus status);
    void setDataSourcePath(Path dsPath);
}
