/*
 * Renames a resource in place, given its path, type and a new name, through a built-in procedure
 * with no outputs. After checking for three args with code 267 and empty outValues, it builds a
 * Path from the path string and converts the type. It then calls ResourceApi.moveResource with the
 * path's parent as the target container and overwrite fixed at false, returning 0.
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

public class RenameResourceProcedure extends AbstractBuiltInProcedure {
  @Override
  public String getPath() {
    return "/lib/resource/RenameResource"; //$NON-NLS-1$
  }

  @Override
  public BuiltInProcedureInfo getBuiltInProcedureInfo() {
    final BuiltInProcedureInfo bpInfo = createInfo("RenameResource", 3);

    bpInfo.addParameter("path",    (byte) 1,  ResourceDefinitions.TYPE_RESOURCE_PATH);
    bpInfo.addParameter("type",    (byte) 1,  ResourceDefinitions.TYPE_RESOURCE_TYPE);
    bpInfo.addParameter("newName", (byte) 1,  ResourceDefinitions.TYPE_RESOURCE_NAME);

    return bpInfo;
  }

  @Override
  public int invokeInternal(final Request request, final TransactionContext tcontext, final Value[] args, final Value[] outValues) {
    if (((args.length != 3) || (args[0].getBaseType() != 267) || (args[1].getBaseType() != 267) || (args[2].getBaseType() != 267))
        || (outValues.length != 0)) {
      throwBadArgumentTypeException();
    }

    final String pathString    = args[0].toString();
    final String typeString    = args[1].toString();
    final String nameString    = args[2].toString();

    final Path path = new Path(pathString);

    final short type = ConvertApi.convertTypeStringToMetadataType(typeString);

    // Targeting path.getParentPath() keeps the resource in its own container, so only the name
    // changes. Unlike MoveResourceProcedure, the caller cannot request overwrite here, because
    // false is always passed.
    ResourceApi.moveResource(tcontext, path, type, path.getParentPath(), nameString, false);

    return 0;
  }
}
