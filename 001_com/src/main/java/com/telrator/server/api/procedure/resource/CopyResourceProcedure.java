/*
 * Built-in procedure that copies one resource into a target container under a new name. It reads
 * five string inputs, converts the source path, source type, target container path and copy mode
 * into repository forms, and passes them with the unconverted new name to ResourceApi.copy.
 */
package com.telrator.server.api.procedure.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.AbstractBuiltInProcedure;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

public class CopyResourceProcedure extends AbstractBuiltInProcedure {

	@Override
	public String getPath() {
		return "/lib/resource/CopyResource";
	}

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {

		BuiltInProcedureInfo bpInfo = createInfo("CopyResource", 3);

		// The order of these declarations fixes the order of args in invokeInternal, from args[0]
		// as path through args[4] as copyMode.
		bpInfo.addParameter("path",                (byte) 1, ResourceDefinitions.TYPE_RESOURCE_PATH);  // The source path.
		bpInfo.addParameter("type",                (byte) 1, ResourceDefinitions.TYPE_RESOURCE_TYPE); // The source type.
		bpInfo.addParameter("targetContainerPath", (byte) 1, ResourceDefinitions.TYPE_RESOURCE_PATH);
		bpInfo.addParameter("newName",             (byte) 1, ResourceDefinitions.TYPE_RESOURCE_NAME); // The name to give the target.
		bpInfo.addParameter("copyMode",            (byte) 1, ResourceDefinitions.TYPE_COPY_MODE);     // The conflict resolution mode.

		return bpInfo;
	}

	@Override
	public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) {

		// First check arguments
		if (args.length != 5 || args[0].getBaseType() != 267 || args[1].getBaseType() != 267
				|| args[2].getBaseType() != 267 || args[3].getBaseType() != 267 || args[4].getBaseType() != 267) {
	        // Reached unless all five inputs have base type 267; the output array is not inspected
	        // because no output is declared.
	        throwBadArgumentTypeException();
		}

		String path                     = (args[0]).toString();
		String type                     = (args[1]).toString();
		String targetContainerPathString= (args[2]).toString();
		String newName                  = (args[3]).toString();
		String copyMode                 = (args[4]).toString();

		Path sourcePath = ConvertApi.convertPathString( path );
		short sourceType = ConvertApi.convertTypeStringToMetadataType(type);
		Path targetContainerPath = ConvertApi.convertPathString( targetContainerPathString );
		// All conversions run before the copy, so an exception from any of them leaves nothing
		// copied by this call; newName is passed on as given.
		int mode = ConvertApi.convertCopyMode( copyMode );

		ResourceApi.copy(tcontext, sourcePath, sourceType, targetContainerPath, newName, mode);

		return 0;
	}
}
