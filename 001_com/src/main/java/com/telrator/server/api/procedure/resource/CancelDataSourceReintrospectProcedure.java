/*
 * Built-in procedure that takes a reintrospection task id as text, parses it to a long, asks
 * DataSourceApi to cancel that task and writes the resulting operation status as a string into its
 * single output. A null result from the cancel call is reported as INCOMPLETE.
 */
package com.telrator.server.api.procedure.resource;

import com.telrator.cdms.datasource.introspect.task.IntrospectResourcesResult;
import com.telrator.common.api.ApiException;
import com.telrator.data.Value;
import com.telrator.server.api.AbstractBuiltInProcedure;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.api.core.OperationStatus;
import com.telrator.server.api.runtime.util.SystemDefinitions;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

public class CancelDataSourceReintrospectProcedure extends AbstractBuiltInProcedure {

	@Override
	public String getPath() {
		return "/lib/resource/CancelDataSourceReintrospect";
	}

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {

		// Parameter kind 1 is read from args and kind 4 is written to outValues, which matches the
		// one-in, one-out shape that invokeInternal checks.
		BuiltInProcedureInfo bpInfo = createInfo("CancelDataSourceReintrospect", 3);

		bpInfo.addParameter("reintrospectId", (byte) 1, ResourceDefinitions.TYPE_REINTROSPECT_ID);
		bpInfo.addParameter("status",         (byte) 4, SystemDefinitions.TYPE_OPERATION_STATUS);

		return bpInfo;
	}

	@Override
	public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) {

		// First check arguments
		if (args.length != 1 || (args[0] != null && args[0].getBaseType() != 267) || outValues.length != 1 || outValues[0].getBaseType() != 267) {
			throw new ApiException("ServerError", 9901209);
		}
		// A null id passes the shape test above and is rejected here as IllegalArgument, so any
		// shape or type error has already been raised as ServerError first.
		if (args[0] == null || args[0].isNull()) {
			throw new ApiException("IllegalArgument", 9901210);
		}

		String taskIdString = (args[0]).toString();
		long taskId = 0;
		try {
			// The id travels as text: "42" parses to 42L, while "abc" or a number beyond the long
			// range fails and is reported with the offending string.
			taskId = Long.parseLong(taskIdString);
		}
		catch (NumberFormatException nfe) {
			throw new ApiException("IllegalArgument", 9901071, new Object[] { taskIdString });
		}

		IntrospectResourcesResult result = DataSourceApi.cancelOldDataSourceReintrospect(tcontext, taskId);

		OperationStatus status;
		if (result == null) {
			status = OperationStatus.INCOMPLETE;
		}
		else {
			status = result.getStatus().getStatus();
		}

		outValues[0].setString(status.toString());

		return 0;
	}
}
