/*
 * Reports whether a resource exists, given a path, a type and an optional version, and writes the
 * answer into its single boolean output. invokeInternal checks the shape of args and outValues,
 * converts path and type with ConvertApi, and queries ResourceApi.resourceExists through the
 * transaction's repository connection. It returns 0.
 */
package com.telrator.server.api.procedure.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.api.AbstractBuiltInProcedure;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

public class ResourceExistsProcedure extends AbstractBuiltInProcedure {
  @Override
  public String getPath() {
    return "/lib/resource/ResourceExists"; //$NON-NLS-1$
  }

  @Override
  public BuiltInProcedureInfo getBuiltInProcedureInfo() {
    final BuiltInProcedureInfo bpInfo = createInfo("ResourceExists", 3);

    bpInfo.addParameter("path",    (byte) 1,  ResourceDefinitions.TYPE_RESOURCE_PATH);
    bpInfo.addParameter("type",    (byte) 1,  ResourceDefinitions.TYPE_RESOURCE_TYPE);
    bpInfo.addParameter("version", (byte) 1,  ResourceDefinitions.TYPE_RESOURCE_VERSION);

    bpInfo.addParameter("exists",    (byte) 4, JdbcDataTypes.BOOLEAN);

    return bpInfo;
  }

  @Override
  public int invokeInternal(final Request request, final TransactionContext tcontext, final Value[] args, final Value[] outValues) {
    // args may hold two or three entries, because version is optional; its base type is checked
    // only when present, so callers that omit it still pass. The output must be exactly one value
    // with code 259.
    if (((args.length != 2 && args.length != 3)
        || args[0].getBaseType() != 267
        || (args[1].getBaseType() != 267)
        || (args.length == 3 && args[2].getBaseType() != 267)
        || (outValues.length != 1) || (outValues[0].getBaseType() != 259))) {
      throwBadArgumentTypeException();
    }
    // This uses getRepositoryConnection, not the writable connection that
    // LoadResourceCacheStatusProcedure requests; here ResourceApi is only queried.
    final RepositoryConnection repoConn = tcontext.getRepositoryConnection();
    final Path path = ConvertApi.convertPathString(args[0].toString());
    final String typeString = args[1].toString();
    final short type = ConvertApi.convertTypeStringToMetadataType(typeString);

    // The boolean result is written directly, so the output is always set to true or false, never
    // left NULL, once validation passes.
    outValues[0].setBoolean(ResourceApi.resourceExists(repoConn, path, type));
    return 0;
  }
}
