/*
 * Handles the updateGeneralSettings XML procedure. It parses the request element into a data
 * object and hands that object, with an empty response, to SecurityWsApi.updateGeneralSettings
 * under the caller's transaction context. It then serializes whatever the API put into the
 * response.
 */
package com.telrator.server.api.ws.security.pam;

import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.XmlApiOperation;
import com.telrator.server.api.ws.security.SecuritySchema;
import com.telrator.server.api.ws.security.pam.data.UpdateGeneralSettingsRequest;
import com.telrator.server.api.ws.security.pam.data.UpdateGeneralSettingsResponse;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.api.SecurityWsApi;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class UpdateGeneralSettingsOperation extends XmlApiOperation {


  @Override
  public BuiltInProcedureInfo getBuiltInProcedureInfo()
  {
    // Pairs the procedure and response element names with their SecuritySchema entries; the
    // trailing 3 is passed to createInfo exactly as the sibling security operations pass it.
    return createInfo("updateGeneralSettings", "updateGeneralSettingsResponse", SecuritySchema.UPDATE_GENERAL_SETTINGS, SecuritySchema.UPDATE_GENERAL_SETTINGS_RESPONSE, 3);
  }

   @Override
   public void invokeXml(Request req, TransactionContext tcontext, XmlReader reader, XmlWriter writer) throws XmlException
   {
     try
     {

       UpdateGeneralSettingsRequest request = new UpdateGeneralSettingsRequest();
       request.read(reader);

       UpdateGeneralSettingsResponse response = new UpdateGeneralSettingsResponse();

       // The API fills the response in place, so the write below only reflects what this call set
       // before returning normally.
       SecurityWsApi.updateGeneralSettings(tcontext, request, response);

       response.write(writer);
     }
     catch (Exception e)
     {
       // Any failure, including an XmlException from reading, is rethrown wrapped in a fresh
       // XmlException, and nothing further is written here.
       throw new XmlException(e);
     }
   }
}
