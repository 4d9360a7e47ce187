/*
 * Exposes a built-in procedure that turns caching on or off for one resource, identified by its
 * path and type. invokeInternal checks the argument count, then nulls, then base types, converts
 * the path and type string, and passes them with the flag to CacheApi.setCacheEnabled. It takes no
 * outputs.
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
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

import java.sql.DatabaseMetaData;

public class UpdateResourceCacheEnabledProcedure extends AbstractBuiltInProcedure {

    @Override
    public String getPath() {
        return "/lib/resource/UpdateResourceCacheEnabled";
    }

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {

        BuiltInProcedureInfo bpInfo = createInfo("UpdateResourceCacheEnabled", 3);

        bpInfo.addParameter("path",     (byte) DatabaseMetaData.procedureColumnIn,      ResourceDefinitions.TYPE_RESOURCE_PATH);
        bpInfo.addParameter("type",     (byte) DatabaseMetaData.procedureColumnIn,      ResourceDefinitions.TYPE_RESOURCE_TYPE);
        bpInfo.addParameter("enabled",  (byte) DatabaseMetaData.procedureColumnIn,      JdbcDataTypes.BOOLEAN);
        return bpInfo;
    }

    @Override
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) {

        // check arguments
        if(args.length != 3 || outValues.length != 0)
            throwBadArgumentTypeException();
        // Null references are tested before the base-type check, because that check calls a method
        // on each argument; a missing value gets IllegalArgument with code 9901210.
        if (args[0] == null
                || args[1] == null
                || args[2] == null)
            throw new ApiException("IllegalArgument", 9901210);
        // Path and type must have base type 267 and the flag must have base type 259, in the order
        // the parameters are declared above.
        if (args[0].getBaseType() != 267
                || args[1].getBaseType() != 267
                || args[2].getBaseType() != 259)
            throwBadArgumentTypeException();

        // get arguments
        Path path = ConvertApi.convertPathString(args[0].toString());
        // The type string is mapped to a short metadata type by ConvertApi, the same conversion
        // the enabled-flag procedure uses.
        short type = ConvertApi.convertTypeStringToMetadataType(args[1].toString());
        boolean enabled = args[2].getBoolean();

        // call CacheApi to set cache enabled flag
        CacheApi.setCacheEnabled(tcontext, path, type, enabled);

        // Zero is the only value returned; problems are reported by throwing rather than through
        // the return code.
        return 0;
    }

}
