/*
 * Moves a resource into a target container under a new name, with a flag for overwriting, through
 * a built-in procedure with five inputs and no outputs. After one combined count and base type
 * check (267 for the four strings, 259 for overwrite), the path and target container strings are
 * wrapped in Path objects and the type string is converted to a metadata type. All of these go to
 * ResourceApi.moveResource with the caller's transaction context. RenameResourceProcedure reuses
 * the same ResourceApi call.
 */
package com.telrator.server.api.procedure.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.api.AbstractBuiltInProcedure;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

public class MoveResourceProcedure extends AbstractBuiltInProcedure {
  @Override
  public String getPath() {
    return "/lib/resource/MoveResource"; //$NON-NLS-1$
  }

  @Override
  public BuiltInProcedureInfo getBuiltInProcedureInfo() {
    final BuiltInProcedureInfo bpInfo = createInfo("MoveResource", 3);

    bpInfo.addParameter("path",                (byte) 1,  ResourceDefinitions.TYPE_RESOURCE_PATH);
    bpInfo.addParameter("type",                (byte) 1,  ResourceDefinitions.TYPE_RESOURCE_TYPE);

    bpInfo.addParameter("targetContainerPath", (byte) 1,  ResourceDefinitions.TYPE_RESOURCE_PATH);
    bpInfo.addParameter("newName",             (byte) 1,  ResourceDefinitions.TYPE_RESOURCE_NAME);
    bpInfo.addParameter("overwrite",           (byte) 1,  JdbcDataTypes.BOOLEAN);

    return bpInfo;
  }

  @Override
  public int invokeInternal(final Request request, final TransactionContext tcontext, final Value[] args, final Value[] outValues) {
    // Because it is a single condition, a wrong count or any wrong type code throws before any
    // argument is read; outValues must be empty.
    if (( (args.length != 5) || (args[0].getBaseType() != 267) || (args[1].getBaseType() != 267)
       || (args[2].getBaseType() != 267) || (args[3].getBaseType() != 267) || (args[4].getBaseType() != 259)
       || (outValues.length != 0) ) ) {
      throwBadArgumentTypeException();
    }

    final String pathString            = args[0].toString();
    final String typeString            = args[1].toString();
    final String targetContainerPath   = args[2].toString();
    final String nameString            = args[3].toString();
    // overwrite is read directly with getBoolean; no NULL default is applied here.
    final boolean overwrite            = args[4].getBoolean();

    // Both paths use the Path constructor, whereas the cache and existence procedures convert
    // theirs with ConvertApi.convertPathString.
    final Path path = new Path(pathString);
    final Path targetPath = new Path(targetContainerPath);

    final short type = ConvertApi.convertTypeStringToMetadataType(typeString);

    ResourceApi.moveResource(tcontext, path, type, targetPath, nameString, overwrite);

    return 0;
  }
}
