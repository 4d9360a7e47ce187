/*
 * Declares and runs a built-in procedure that loads the cache status for a resource given by path
 * and type strings. invokeInternal requires exactly two args and no outputs, rejects null entries
 * with an IllegalArgument error, and checks that both have base type code 267. It then converts
 * both strings and passes them, with a writable repository connection from the transaction
 * context, to CacheApi.loadCacheStatus, returning 0.
 */
package com.telrator.server.api.procedure.resource;

import com.telrator.common.api.ApiException;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.AbstractBuiltInProcedure;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.CacheApi;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

public class LoadResourceCacheStatusProcedure extends AbstractBuiltInProcedure {
  @Override
  public String getPath() {
    return "/lib/resource/LoadResourceCacheStatus"; //$NON-NLS-1$
  }

  @Override
  public BuiltInProcedureInfo getBuiltInProcedureInfo() {
    final BuiltInProcedureInfo bpInfo = createInfo("LoadResourceCacheStatus", 3);

    bpInfo.addParameter("path", (byte) 1, ResourceDefinitions.TYPE_RESOURCE_PATH);
    bpInfo.addParameter("type", (byte) 1, ResourceDefinitions.TYPE_RESOURCE_TYPE);

    return bpInfo;
  }

  @Override
  public int invokeInternal(final Request request, final TransactionContext tcontext, final Value[] args, final Value[] outValues) {
    if (((args.length != 2) || (outValues.length != 0))) {
      throwBadArgumentTypeException();
    }
    // This check comes after the length check, so indexes 0 and 1 exist, and before getBaseType,
    // so a missing entry gives error 9901210 rather than a NullPointerException.
    if (args[0] == null || args[1] == null) {
      throw new ApiException("IllegalArgument", 9901210); //$NON-NLS-1$
    }
    if (args[0].getBaseType() != 267 || args[1].getBaseType() != 267) {
      throwBadArgumentTypeException();
    }
    // The writable connection is fetched before the conversions, so it is requested even when a
    // path or type string then fails to convert.
    final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
    final Path path = ConvertApi.convertPathString(args[0].toString());
    final short type = ConvertApi.convertTypeStringToMetadataType(args[1].toString());

    CacheApi.loadCacheStatus(repoConn, path, type);

    return 0;
  }
}
