/*
 * Dispatches the updatePrincipalMapping XML call. The request element is read into a data object,
 * then SecurityWsApi.updatePrincipalMapping receives it together with the transaction context and
 * an empty response to fill. That response is finally serialized to the writer.
 */
package com.telrator.server.api.ws.security.pam;

import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.XmlApiOperation;
import com.telrator.server.api.ws.security.SecuritySchema;
import com.telrator.server.api.ws.security.pam.data.UpdatePrincipalMappingRequest;
import com.telrator.server.api.ws.security.pam.data.UpdatePrincipalMappingResponse;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.api.SecurityWsApi;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class UpdatePrincipalMappingOperation extends XmlApiOperation {


   @Override
   public BuiltInProcedureInfo getBuiltInProcedureInfo()
   {
    // Binds the two element names to the SecuritySchema request and response definitions; 3 is
    // passed through to createInfo like its siblings.
    return createInfo("updatePrincipalMapping", "updatePrincipalMappingResponse", SecuritySchema.UPDATE_PRINCIPAL_MAPPING, SecuritySchema.UPDATE_PRINCIPAL_MAPPING_RESPONSE, 3);
   }

   @Override
   public void invokeXml(Request req, TransactionContext tcontext, XmlReader reader, XmlWriter writer) throws XmlException
   {
    try
    {
      UpdatePrincipalMappingRequest request = new UpdatePrincipalMappingRequest();
      request.read(reader);

      UpdatePrincipalMappingResponse response = new UpdatePrincipalMappingResponse();

      // The response is populated as a side effect of this call rather than returned.
      SecurityWsApi.updatePrincipalMapping(tcontext, request, response);

      response.write(writer);
    }
    catch (Exception e)
    {
      // Rethrows any exception, wrapped, as the single XmlException type this method declares.
      throw new XmlException(e);
    }
   }
}
