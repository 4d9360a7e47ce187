/*
 * Reports the status and the full report of a data source reintrospection task, looked up by its
 * id. invokeInternal checks the number and base types of the arguments and outputs, requires both
 * inputs to be non-null, and parses the id as a long. It then asks DataSourceApi for the task's
 * result, passing isBlocking, and writes the status and report as strings. A missing result is
 * reported as INCOMPLETE with a null report.
 */
package com.telrator.server.api.procedure.resource;

import com.telrator.cdms.datasource.introspect.task.IntrospectResourcesResult;
import com.telrator.common.api.ApiException;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.api.AbstractBuiltInProcedure;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.api.core.OperationStatus;
import com.telrator.server.api.runtime.util.SystemDefinitions;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

/**
 * Explicit API: getDataSourceReintrospectReport.
 */
public class GetDataSourceReintrospectReportProcedure extends AbstractBuiltInProcedure
{
    @Override
    public String getPath() {
        return "/lib/resource/GetDataSourceReintrospectReport";
    }

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        final BuiltInProcedureInfo bpInfo = createInfo("GetDataSourceReintrospectReport", 3);
        // args[0] and args[1] are read in this order, and outValues[0] and outValues[1] receive
        // the status and the report.
        bpInfo.addParameter("reintrospectId", (byte) 1, ResourceDefinitions.TYPE_REINTROSPECT_ID);
        bpInfo.addParameter("isBlocking", (byte) 1, JdbcDataTypes.BOOLEAN);
        bpInfo.addParameter("status", (byte) 4, SystemDefinitions.TYPE_OPERATION_STATUS);
        bpInfo.addParameter("report", (byte) 4, ResourceDefinitions.TYPE_REINTROSPECT_REPORT);
        return bpInfo;
    }

    @Override
    public int invokeInternal(final Request request,
                              final TransactionContext tcontext,
                              final Value[] args,
                              final Value[] outValues) {
        // Expects a string id and a boolean in, two strings out
        if (args.length != 2
                || (args[0] != null && args[0].getBaseType() != 267)
                || (args[1] != null && args[1].getBaseType() != 259)
                || outValues.length != 2
                || outValues[0].getBaseType() != 267
                || outValues[1].getBaseType() != 267) {
            // Any mismatch in argument count or base types is reported as a server error, not as
            // an illegal argument.
            throw new ApiException("ServerError", 9901209);
        }
        if (args[0] == null || args[0].isNull()) {
            throw new ApiException("IllegalArgument", 9901210);
        }
        final String taskIdString = args[0].toString();
        long taskId = 0;
        try {
            // The id arrives as text and must parse as a long, so "42" becomes 42 and "abc" is
            // rejected with the text included in the error.
            taskId = Long.parseLong(taskIdString);
        } catch (final NumberFormatException e) {
            throw new ApiException("IllegalArgument", 9901071, new Object[] { taskIdString });
        }
        // isBlocking has no default; a null value is rejected with the same error code as a null
        // id.
        if (args[1] == null || args[1].isNull()) {
            throw new ApiException("IllegalArgument", 9901210);
        }
        final boolean isBlocking = args[1].getBoolean();
        final IntrospectResourcesResult result =
                DataSourceApi.getOldDataSourceReintrospectStatus(tcontext, taskId, isBlocking);
        OperationStatus status;
        String report;
        // A null result gives INCOMPLETE with a null report and is not treated as an error.
        if (result == null) {
            status = OperationStatus.INCOMPLETE;
            report = null;
        } else {
            status = result.getStatus().getStatus();
            // The full report is requested with false as its only argument.
            report = result.getStatus().getFullReport(false);
        }
        outValues[0].setString(status.toString());
        outValues[1].setString(report);
        return 0;
    }
}
