/*
 * Starts a reintrospection of the data source at a given path and returns its numeric id as a
 * string in the single output. A wrong argument or output shape throws ServerError 9901209
 * directly, rather than going through throwBadArgumentTypeException as the sibling procedures do.
 * A missing or NULL path throws IllegalArgument 9901210.
 */
package com.telrator.server.api.procedure.resource;

import com.telrator.common.api.ApiException;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.AbstractBuiltInProcedure;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

public class ReintrospectDataSourceProcedure extends AbstractBuiltInProcedure {
  @Override
  public String getPath() {
    return "/lib/resource/ReintrospectDataSource"; //$NON-NLS-1$
  }

  @Override
  public BuiltInProcedureInfo getBuiltInProcedureInfo() {
    final BuiltInProcedureInfo bpInfo = createInfo("ReintrospectDataSource", 3);

    bpInfo.addParameter("path", (byte) 1, ResourceDefinitions.TYPE_RESOURCE_PATH);

    bpInfo.addParameter("reintrospectId", (byte) 4, ResourceDefinitions.TYPE_REINTROSPECT_ID);

    return bpInfo;
  }

  @Override
  public int invokeInternal(final Request request, final TransactionContext tcontext, final Value[] args, final Value[] outValues) {
    // A null args[0] passes this test, because its base type is checked only when it is non-null;
    // the next check then reports it as IllegalArgument rather than ServerError.
    if ((args.length != 1 || (args[0] != null && args[0].getBaseType() != 267))
        || (outValues.length != 1 || outValues[0].getBaseType() != 267)) {
      throw new ApiException("ServerError", 9901209); //$NON-NLS-1$
    }
    if (args[0] == null || args[0].isNull()) {
      throw new ApiException("IllegalArgument", 9901210); //$NON-NLS-1$
    }

    final Path path = ConvertApi.convertPathString(args[0].toString());

    // this is used to start an old-style reintrospection
    final long id = DataSourceApi.startOldDataSourceReintrospect(tcontext, path);

    // The long id becomes its decimal text through string concatenation, so 42 is written as "42".
    outValues[0].setString("" + id); //$NON-NLS-1$

    return 0;
  }
}
