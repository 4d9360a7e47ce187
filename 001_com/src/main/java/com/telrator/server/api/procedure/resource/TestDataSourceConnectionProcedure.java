/*
 * Exposes a built-in procedure that tests the connection of the data source at a given resource
 * path and reports a status string and any messages. getBuiltInProcedureInfo declares one input
 * and two outputs. invokeInternal checks the value arrays against that shape, converts the path
 * and calls DataSourceApi.testDataSourceConnection, which fills a message list as it runs. The
 * boolean it returns becomes the status output, and the collected messages are joined into the
 * second output.
 */
package com.telrator.server.api.procedure.resource;

import com.telrator.common.api.ApiException;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.AbstractBuiltInProcedure;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.api.runtime.util.SystemDefinitions;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.List;

/**
 * the testDataSourceConnection operation.
 */
public class TestDataSourceConnectionProcedure extends AbstractBuiltInProcedure {

    @Override
    public String getPath() {
        return "/lib/resource/TestDataSourceConnection";
    }

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {

        BuiltInProcedureInfo bpInfo = createInfo("TestDataSourceConnection", 3);

        // The declaration order fixes the array indexes used in invokeInternal: path is args[0],
        // status is outValues[0] and messages is outValues[1].
        bpInfo.addParameter("path",             (byte) DatabaseMetaData.procedureColumnIn,      ResourceDefinitions.TYPE_RESOURCE_PATH);
        bpInfo.addParameter("status",       (byte) DatabaseMetaData.procedureColumnOut,     SystemDefinitions.TYPE_OPERATION_STATUS);
        bpInfo.addParameter("messages",     (byte) DatabaseMetaData.procedureColumnOut,     SystemDefinitions.TYPE_MESSAGE_VALUE);

        return bpInfo;
    }

    @Override
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) {

        // check arguments
        if(args.length != 1 || (args[0] != null && args[0].getBaseType() != 267)
                || outValues.length != 2 || (outValues[0].getBaseType() != 267)
                || (outValues[1].getBaseType() != 267))
            throw new ApiException("ServerError", 9901209);

        // A null reference and a Value holding SQL NULL are both rejected here. The earlier type
        // check lets a null args[0] through, so it is reported as an illegal argument rather than
        // as a server error.
        if(args[0] == null || args[0].isNull())
            throw new ApiException("IllegalArgument", 9901210);

        // convert the arguments
        Path path = ConvertApi.convertPathString(args[0].toString());

        // call DataSourceApi
        RepositoryConnection repoConn = tcontext.getRepositoryConnection();
        List messageList = new ArrayList();
        // The list is filled as a side effect of the call; only the returned boolean decides the
        // status.
        boolean status = DataSourceApi.testDataSourceConnection(repoConn, path, messageList);
        String statusString = ConvertApi.convertSuccessStatusBooleanToString(status);

        // set up outputs

        // status
        outValues[0].setString(statusString);

        // messages
        if (messageList.size() > 0) {
            // Messages are joined with a newline between entries and none at the end, so the
            // entries "a" and "b" yield "a\nb".
            StringBuffer messages = new StringBuffer(messageList.get(0).toString());
            for(int i=1; i < messageList.size(); i++)
                messages.append('\n').append(messageList.get(i).toString());
            
            outValues[1].setString(messages.toString());
        }
        else {
            // set NULL as the value is an empty array.
            outValues[1].setNull();
        }

        return 0;
    }

}
