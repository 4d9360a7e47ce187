/*
 * Runs the updateLoginModuleList procedure. The incoming XML is read into an
 * UpdateLoginModuleListRequest, and SecurityWsApi.updateLoginModuleList applies it within the
 * transaction context while filling a new response object. That response is written to the output.
 */
package com.telrator.server.api.ws.security.pam;

import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.XmlApiOperation;
import com.telrator.server.api.ws.security.SecuritySchema;
import com.telrator.server.api.ws.security.pam.data.UpdateLoginModuleListRequest;
import com.telrator.server.api.ws.security.pam.data.UpdateLoginModuleListResponse;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.api.SecurityWsApi;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class UpdateLoginModuleListOperation extends XmlApiOperation {


  @Override
  public BuiltInProcedureInfo getBuiltInProcedureInfo()
  {
    // Links the operation name and its response name to the matching SecuritySchema definitions; 3
    // is forwarded unchanged to createInfo.
    return createInfo("updateLoginModuleList", "updateLoginModuleListResponse", SecuritySchema.UPDATE_LOGIN_MODULE_LIST,
        SecuritySchema.UPDATE_LOGIN_MODULE_LIST_RESPONSE, 3);
  }

  @Override
  public void invokeXml(Request req, TransactionContext tcontext, XmlReader reader, XmlWriter writer)
      throws XmlException
  {
    try
    {
      UpdateLoginModuleListRequest request = new UpdateLoginModuleListRequest();
      request.read(reader);

      UpdateLoginModuleListResponse response = new UpdateLoginModuleListResponse();

      // Reading must finish before this call, because the API receives the already parsed request
      // rather than the reader.
      SecurityWsApi.updateLoginModuleList(tcontext, request, response);

      response.write(writer);
    }
    catch (Exception e)
    {
      // Wraps every exception type in XmlException, so a failed read and a failed update look
      // alike to the caller.
      throw new XmlException(e);
    }
  }

}
