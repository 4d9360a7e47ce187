/*
 * Refreshes a resource's cache through the CacheApi.refreshResourceCache overload that takes a
 * true flag and an optional polling interval. invokeInternal checks for three args (codes 267,
 * 267, 265) and no outputs. It then converts path and type with ConvertApi, maps the interval to a
 * nullable Long, and returns 0 after the call.
 */
package com.telrator.server.api.procedure.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.api.AbstractBuiltInProcedure;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.CacheApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

public class RefreshResourceCacheSynchronouslyProcedure extends AbstractBuiltInProcedure {
  @Override
  public String getPath() {
    return "/lib/resource/RefreshResourceCacheSynchronously"; //$NON-NLS-1$
  }

  @Override
  public BuiltInProcedureInfo getBuiltInProcedureInfo() {
    final BuiltInProcedureInfo bpInfo = createInfo("RefreshResourceCacheSynchronously", 3);

    bpInfo.addParameter("path",            (byte) 1, ResourceDefinitions.TYPE_RESOURCE_PATH);
    bpInfo.addParameter("type",            (byte) 1, ResourceDefinitions.TYPE_RESOURCE_TYPE);
    // Declared as INTEGER, but read with getLong below and passed on as a Long.
    bpInfo.addParameter("pollingInterval", (byte) 1, JdbcDataTypes.INTEGER);

    return bpInfo;
  }

  @Override
  public int invokeInternal(final Request request, final TransactionContext tcontext, final Value[] args, final Value[] outValues) {
    if (((args.length != 3) || (args[0].getBaseType() != 267) || (args[1].getBaseType() != 267) || (args[2].getBaseType() != 265)) || (outValues.length != 0)) {
      throwBadArgumentTypeException();
    }

    final Path path = ConvertApi.convertPathString(args[0].toString());
    final short type = ConvertApi.convertTypeStringToMetadataType(args[1].toString());
    // A NULL interval is passed on as a Java null, not defaulted here; otherwise the value is
    // boxed, so an input of 500 becomes Long 500.
    final Long pollingInterval = args[2].isNull() ? null : Long.valueOf(args[2].getLong());

    CacheApi.refreshResourceCache(tcontext, path, type, true, pollingInterval);

    return 0;
  }
}
