/*
 * Exposes a built-in procedure that records the outcome of one cache key for a resource: a status
 * flag, a start time and an optional message. invokeInternal checks the count and base types of
 * all six inputs in a single test, requires a start time, converts path, type and timestamp, and
 * passes everything to CacheApi.updateCacheKeyStatus. The six parameters declared in
 * getBuiltInProcedureInfo map to args[0] through args[5] in that order.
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

public class UpdateResourceCacheKeyStatusProcedure extends AbstractBuiltInProcedure {

    @Override
    public String getPath() {
        return "/lib/resource/UpdateResourceCacheKeyStatus";
    }

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {

        BuiltInProcedureInfo bpInfo = createInfo("UpdateResourceCacheKeyStatus", 3);

        bpInfo.addParameter("path",     (byte) DatabaseMetaData.procedureColumnIn,      ResourceDefinitions.TYPE_RESOURCE_PATH);
        bpInfo.addParameter("type",     (byte) DatabaseMetaData.procedureColumnIn,      ResourceDefinitions.TYPE_RESOURCE_TYPE);
        bpInfo.addParameter("cacheKey", (byte) DatabaseMetaData.procedureColumnIn,      JdbcDataTypes.INTEGER);
        bpInfo.addParameter("status",   (byte) DatabaseMetaData.procedureColumnIn,      JdbcDataTypes.BOOLEAN);
        bpInfo.addParameter("startTime",(byte) DatabaseMetaData.procedureColumnIn,      JdbcDataTypes.TIMESTAMP);
        bpInfo.addParameter("message",  (byte) DatabaseMetaData.procedureColumnIn,      JdbcDataTypes.VARCHAR);

        return bpInfo;
    }

    @Override
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) {
        // check arguments
        if(args.length != 6
                || args[0].getBaseType() != 267
                || args[1].getBaseType() != 267
                || args[2].getBaseType() != 265
                || args[3].getBaseType() != 259
                || args[4].getBaseType() != 262
                || args[5].getBaseType() != 267
                || outValues.length != 0)
            throwBadArgumentTypeException();

        // Of the inputs, only startTime is rejected when NULL here, because its value is read
        // through getTimestamp().getTime() below. The error names the parameter so the caller can
        // tell which input was missing.
        if (args[4].isNull())
        {
            throw new ApiException("IllegalArgument",
                                   9906320,
                                   new Object[]{"startTime"});
        }

        // get arguments
        Path path = ConvertApi.convertPathString(args[0].toString());
        String typeString = args[1].toString();
        short type = ConvertApi.convertTypeStringToMetadataType(typeString);
        int cacheKey = args[2].getInteger();
        boolean status = args[3].getBoolean();
        // The start time is passed on as the long from getTime() rather than as a timestamp
        // object.
        long startTime = args[4].getTimestamp().getTime();
        // A NULL message reaches CacheApi as a Java null rather than as text.
        String message = args[5].isNull() ? null : args[5].toString();

        // call CacheApi to set cache key status
        CacheApi.updateCacheKeyStatus(tcontext, path, type, cacheKey, status, startTime, message);

        return 0;
    }

}
