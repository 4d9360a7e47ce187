/*
 * Built-in procedure that maps a resource path and a type string to a cache key from
 * CacheApi.createCacheKey and returns it as an integer output. The key is computed from the
 * current transaction's session and repository connection together with the parsed path and type.
 */
package com.telrator.server.api.procedure.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.api.AbstractBuiltInProcedure;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.CacheApi;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

public class CreateResourceCacheKeyProcedure
extends AbstractBuiltInProcedure {

	@Override
	public String getPath() {
		return "/lib/resource/CreateResourceCacheKey";
	}

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		final BuiltInProcedureInfo bpInfo = createInfo("CreateResourceCacheKey", 3);

		bpInfo.addParameter("path", (byte) 1, ResourceDefinitions.TYPE_RESOURCE_PATH);
		bpInfo.addParameter("type", (byte) 1, ResourceDefinitions.TYPE_RESOURCE_TYPE);
		bpInfo.addParameter("cacheKey", (byte) 4, JdbcDataTypes.INTEGER);

		return bpInfo;
	}

	@Override
	public int invokeInternal(final Request request, final TransactionContext tcontext, final Value[] args, final Value[] outValues) {
		// First check arguments
		if (args.length != 2 || args[0].getBaseType() != 267 || args[1].getBaseType() != 267 || outValues.length != 1 || outValues[0].getBaseType() != 265) {
			// Two inputs of base type 267 and one output of base type 265 are required, matching
			// the INTEGER cacheKey declared above; other shapes fail before the repository
			// connection is fetched.
			throwBadArgumentTypeException();
		}

		// The connection and the session passed to the cache call both come from this same
		// transaction context.
		final RepositoryConnection repoConn = tcontext.getRepositoryConnection();
		final Path path =ConvertApi.convertPathString( (args[0]).toString() );
		final String typeString =(args[1]).toString();
		final short type =ConvertApi.convertTypeStringToMetadataType(typeString);

		outValues[0].setInteger(CacheApi.createCacheKey(tcontext.getSession(), repoConn, path, type), true);

		return 0;
	}
}
