/*
 * Built-in procedure that parses a resource path string and a type string and asks StatisticsApi
 * to clear statistics for that resource within the current transaction context. It produces no
 * output values.
 */
package com.telrator.server.api.procedure.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.AbstractBuiltInProcedure;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.StatisticsApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

public class ClearResourceStatisticsProcedure extends AbstractBuiltInProcedure {

	@Override
	public String getPath() {
		return "/lib/resource/ClearResourceStatistics";
	}

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {

		BuiltInProcedureInfo bpInfo = createInfo("ClearResourceStatistics", 3);

		bpInfo.addParameter("path", (byte) 1, ResourceDefinitions.TYPE_RESOURCE_PATH);
		bpInfo.addParameter("type", (byte) 1, ResourceDefinitions.TYPE_RESOURCE_TYPE);

		return bpInfo;
	}

	@Override
	public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) {

		// First check arguments
		if (args.length != 2 || args[0].getBaseType() != 267 || args[1].getBaseType() != 267
				|| outValues.length != 0) {
	        // Two inputs of base type 267 and zero outputs are required; any other shape goes here
	        // before conversion.
	        throwBadArgumentTypeException();
		}

		Path path =ConvertApi.convertPathString( (args[0]).toString() );
		short type = ConvertApi.convertTypeStringToMetadataType( (args[1]).toString() );
		
		// Returns 0 only after the clear call returns; exceptions from the conversions or from the
		// API propagate to the caller, since nothing here catches them.
		StatisticsApi.clearResourceStatistics(tcontext, path, type);

		return 0;
	}
}
