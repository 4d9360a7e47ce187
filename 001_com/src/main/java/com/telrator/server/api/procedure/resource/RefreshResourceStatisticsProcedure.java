/*
 * Refreshes statistics for a resource given by path and type, with a flag that selects blocking.
 * invokeInternal checks for three args (codes 267, 267, 259) and no outputs, converts path and
 * type with ConvertApi, and reads the flag with a default of false. It then calls
 * StatisticsApi.refreshResourceStatistics with the transaction context and returns 0.
 */
package com.telrator.server.api.procedure.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.api.AbstractBuiltInProcedure;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.StatisticsApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

public class RefreshResourceStatisticsProcedure extends AbstractBuiltInProcedure {
  @Override
  public String getPath() {
    return "/lib/resource/RefreshResourceStatistics"; //$NON-NLS-1$
  }

  @Override
  public BuiltInProcedureInfo getBuiltInProcedureInfo() {
    final BuiltInProcedureInfo bpInfo = createInfo("RefreshResourceStatistics", 3);

    bpInfo.addParameter("path", (byte) 1, ResourceDefinitions.TYPE_RESOURCE_PATH);
    bpInfo.addParameter("type", (byte) 1, ResourceDefinitions.TYPE_RESOURCE_TYPE);
    bpInfo.addParameter("isBlocking", (byte) 1, JdbcDataTypes.BOOLEAN);

    return bpInfo;
  }

  @Override
  public int invokeInternal(final Request request, final TransactionContext tcontext, final Value[] args, final Value[] outValues) {
    if (((args.length != 3) || (args[0].getBaseType() != 267) || (args[1].getBaseType() != 267) || (args[2].getBaseType() != 259)) || (outValues.length != 0)) {
      throwBadArgumentTypeException();
    }
    final Path path = ConvertApi.convertPathString(args[0].toString());
    final short type = ConvertApi.convertTypeStringToMetadataType(args[1].toString());
    // The flag starts as false, so a NULL third argument still produces a call. Only a non-NULL
    // value overrides it: TRUE passes true, while NULL or FALSE pass false.
    boolean isBlocking = false;
    if (args[2] != null && !args[2].isNull()) {
        isBlocking = args[2].getBoolean();
    }
    StatisticsApi.refreshResourceStatistics(tcontext, path, type, isBlocking);

    return 0;
  }
}
