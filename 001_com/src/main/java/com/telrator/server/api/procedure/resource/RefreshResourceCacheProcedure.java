/*
 * Requests a refresh of the cache for a resource given by path and type strings. invokeInternal
 * accepts exactly two args with base type code 267 and no outputs, converts them with ConvertApi,
 * and hands them to CacheApi.refreshResourceCache with the transaction context, returning 0.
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

public class RefreshResourceCacheProcedure extends AbstractBuiltInProcedure {

  @Override
  public String getPath() {
    return "/lib/resource/RefreshResourceCache"; //$NON-NLS-1$
  }

  @Override
  public BuiltInProcedureInfo getBuiltInProcedureInfo() {
    final BuiltInProcedureInfo bpInfo = createInfo("RefreshResourceCache", 3);

    bpInfo.addParameter("path", (byte) 1, ResourceDefinitions.TYPE_RESOURCE_PATH);
    bpInfo.addParameter("type", (byte) 1, ResourceDefinitions.TYPE_RESOURCE_TYPE);

    return bpInfo;
  }

  @Override
  public int invokeInternal(final Request request, final TransactionContext tcontext, final Value[] args, final Value[] outValues) {
    if (((args.length != 2) || (args[0].getBaseType() != 267) || (args[1].getBaseType() != 267)) || (outValues.length != 0)) {
      throwBadArgumentTypeException();
    }
    final Path path = ConvertApi.convertPathString(args[0].toString());
    final short type = ConvertApi.convertTypeStringToMetadataType(args[1].toString());

    // This is the three-argument form; RefreshResourceCacheSynchronouslyProcedure calls the
    // five-argument form with true and a polling interval instead.
    CacheApi.refreshResourceCache(tcontext, path, type);

    return 0;
  }
}
