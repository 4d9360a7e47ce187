/*
 * Built-in procedure that turns a path string and a type string into repository forms and passes
 * them, with the transaction context, to CacheApi.clearResourceCache. It returns no outputs.
 */
package com.telrator.server.api.procedure.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.AbstractBuiltInProcedure;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.CacheApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

public class ClearResourceCacheProcedure
extends AbstractBuiltInProcedure {

	@Override
	public String getPath() {
		return "/lib/resource/ClearResourceCache";
	}

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		final BuiltInProcedureInfo bpInfo = createInfo("ClearResourceCache", 3);

		bpInfo.addParameter("path", (byte) 1, ResourceDefinitions.TYPE_RESOURCE_PATH);
		bpInfo.addParameter("type", (byte) 1, ResourceDefinitions.TYPE_RESOURCE_TYPE);

		return bpInfo;
	}

	@Override
	public int invokeInternal(final Request request, final TransactionContext tcontext, final Value[] args, final Value[] outValues) {
		// First check arguments
		if (args.length != 2 || args[0].getBaseType() != 267 || args[1].getBaseType() != 267 || outValues.length != 0) {
			// Anything other than two inputs of base type 267 and an empty output array is
			// rejected through the shared bad-argument helper before any conversion runs.
			throwBadArgumentTypeException();
		}

		final Path path =ConvertApi.convertPathString( (args[0]).toString() );
		// The type string is mapped to the short metadata type code that the cache call takes
		// alongside the parsed path.
		final short type = ConvertApi.convertTypeStringToMetadataType( (args[1]).toString() );

		CacheApi.clearResourceCache(tcontext, path, type);

		return 0;
	}
}
