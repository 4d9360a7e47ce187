/*
 * Exposes updateLoginModule over XML. Parsing fills an UpdateLoginModuleRequest, and
 * SecurityWsApi.updateLoginModule does the work inside the caller's transaction context,
 * populating a response object. Serialization happens only after that call returns.
 */
package com.telrator.server.api.ws.security.pam;

import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.XmlApiOperation;
import com.telrator.server.api.ws.security.SecuritySchema;
import com.telrator.server.api.ws.security.pam.data.UpdateLoginModuleRequest;
import com.telrator.server.api.ws.security.pam.data.UpdateLoginModuleResponse;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.api.SecurityWsApi;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class UpdateLoginModuleOperation extends XmlApiOperation {


   @Override
   public BuiltInProcedureInfo getBuiltInProcedureInfo()
   {
     // Declares the request element, response element and their SecuritySchema types, with the
     // same final argument 3 used by the other pam operations.
     return createInfo("updateLoginModule", "updateLoginModuleResponse", SecuritySchema.UPDATE_LOGIN_MODULE, SecuritySchema.UPDATE_LOGIN_MODULE_RESPONSE, 3);
   }

   @Override
   public void invokeXml(Request req, TransactionContext tcontext, XmlReader reader, XmlWriter writer) throws XmlException
   {
     try
     {
       UpdateLoginModuleRequest request = new UpdateLoginModuleRequest();
       request.read(reader);

       UpdateLoginModuleResponse response = new UpdateLoginModuleResponse();

       // If this call throws, the response is never written by this method.
       SecurityWsApi.updateLoginModule(tcontext, request, response);

       response.write(writer);
     }
     catch (Exception e)
     {
       // Converts checked and unchecked failures alike into one XmlException that wraps the
       // original.
       throw new XmlException(e);
     }
   }
}
