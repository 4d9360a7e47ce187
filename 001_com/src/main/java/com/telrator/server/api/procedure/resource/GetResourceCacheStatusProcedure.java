/*
 * Exposes a built-in procedure that reports the cache status of one resource. It declares three
 * inputs (path, type, cacheKey) and three string outputs. invokeInternal checks the argument and
 * output arrays by count and base type, converts the path and type strings with ConvertApi, and
 * asks CacheApi for a status record. When a record comes back, its status, bucket and message
 * fields are copied into the three outputs in that order; when CacheApi returns null, the outputs
 * are left as the caller supplied them.
 */
package com.telrator.server.api.procedure.resource;

import com.telrator.common.api.ApiException;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.api.AbstractBuiltInProcedure;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.CacheApi;
import com.telrator.server.cache.CacheManager;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

public class GetResourceCacheStatusProcedure extends AbstractBuiltInProcedure {
  @Override
  public String getPath() {
    return "/lib/resource/GetResourceCacheStatus"; //$NON-NLS-1$
  }

  @Override
  public BuiltInProcedureInfo getBuiltInProcedureInfo() {
    final BuiltInProcedureInfo bpInfo = createInfo("GetResourceCacheStatus", 3);

    bpInfo.addParameter("path",     (byte) 1, ResourceDefinitions.TYPE_RESOURCE_PATH, (byte) 2);
    bpInfo.addParameter("type",     (byte) 1, ResourceDefinitions.TYPE_RESOURCE_TYPE, (byte) 2);
    // The three parameters added with 1 here and the three added with 4 below match the counts
    // that invokeInternal checks for args and outValues, so adding or reordering one means
    // updating those index checks as well.
    bpInfo.addParameter("cacheKey", (byte) 1, JdbcDataTypes.INTEGER, (byte) 2);

    bpInfo.addParameter("status",   (byte) 4, JdbcDataTypes.VARCHAR, (byte) 2);
    bpInfo.addParameter("bucket",   (byte) 4, JdbcDataTypes.VARCHAR);
    bpInfo.addParameter("message",  (byte) 4, JdbcDataTypes.VARCHAR);

    return bpInfo;
  }

  @Override
  public int invokeInternal(final Request request, final TransactionContext tcontext, final Value[] args, final Value[] outValues) {
    // Any wrong count or base type code (267 for path, type and all three outputs, 265 for
    // cacheKey) throws before anything is read, so the fixed indexes 0 to 2 used later are in
    // range.
    if (((args.length != 3) || (args[0].getBaseType() != 267) || (args[1].getBaseType() != 267) || (args[2].getBaseType() != 265)) ||
        ((outValues.length != 3) || (outValues[0].getBaseType() != 267) || (outValues[1].getBaseType() != 267) || (outValues[2].getBaseType() != 267))) {
      throwBadArgumentTypeException();
    }

    final Path path = ConvertApi.convertPathString(args[0].toString());
    final String typeString = args[1].toString();
    final short type = ConvertApi.convertTypeStringToMetadataType(typeString);
    // cacheKey is the only input checked for NULL here; a NULL key raises IllegalArgument naming
    // the parameter instead of reaching getInteger.
    if (args[2].isNull()) {
      throw new ApiException("IllegalArgument", 9906320, new Object[]{"cacheKey"}); //$NON-NLS-1$ //$NON-NLS-2$
    }
    final int cacheKey = args[2].getInteger();
    final CacheManager.CacheStatusInfo csi = CacheApi.getResourceCacheStatus(tcontext, path, type, cacheKey);
    // No status record means success with empty outputs, not an error.
    if (csi == null) {
      return 0;
    }
    outValues[0].setString(csi.status);
    outValues[1].setString(csi.bucket);
    outValues[2].setString(csi.message);

    return 0;
  }
}
