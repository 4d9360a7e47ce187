/*
 * Tests every configured data source connection through DataSourceApi and reports the outcome as
 * two outputs. The boolean result becomes a status string through ConvertApi. The messages the
 * test collected are joined into one newline-separated string, or the output is set to null when
 * there are none.
 */
package com.telrator.server.api.procedure.resource;

import com.telrator.common.api.ApiException;
import com.telrator.common.api.ConvertApi;
import com.telrator.data.Value;
import com.telrator.server.api.AbstractBuiltInProcedure;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.api.runtime.util.SystemDefinitions;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

import java.util.ArrayList;
import java.util.List;

/**
 * This procedure tests the connections for all of the data sources in the configuration.
 */
public class TestAllDataSourceConnectionsProcedure
    extends AbstractBuiltInProcedure {

  @Override
  public String getPath() {
    return "/lib/resource/TestAllDataSourceConnections";
  }

  @Override
  public BuiltInProcedureInfo getBuiltInProcedureInfo() {
    BuiltInProcedureInfo bpInfo = createInfo("TestAllDataSourceConnections", 3);
    bpInfo.addParameter("status",   (byte) 4, SystemDefinitions.TYPE_OPERATION_STATUS);
    bpInfo.addParameter("messages", (byte) 4, SystemDefinitions.TYPE_MESSAGE_VALUE);
    return bpInfo;
  }

  @Override
  public int invokeInternal(Request request, TransactionContext tcontext,
                            Value[] args, Value[] outValues) {
    // Any input, or any output shape other than two slots of the expected base type, is reported
    // as a server error.
    if (args.length != 0 ||
        outValues.length != 2 ||
        outValues[0].getBaseType() != 267 ||
        outValues[1].getBaseType() != 267) {
      throw new ApiException("ServerError", 9901209);
    }

    List messageList = new ArrayList();
    // The test call fills the message list; each entry is later turned into text with toString.
    boolean status = DataSourceApi.testAllDataSourceConnections(tcontext, messageList);

    String statusString = ConvertApi.convertSuccessStatusBooleanToString(status);
    outValues[0].setString(statusString);

    if (messageList.size() > 0) {
      // Entries are joined with newlines and no trailing one, so two messages A and B give "A\nB".
      StringBuffer messages = new StringBuffer(messageList.get(0).toString());
      for (int i = 1; i < messageList.size(); i++) {
        messages.append('\n');
        messages.append(messageList.get(i).toString());
      }
      outValues[1].setString(messages.toString());
    }
    else {
      outValues[1].setNull();
    }

    return 0;
  }
}
