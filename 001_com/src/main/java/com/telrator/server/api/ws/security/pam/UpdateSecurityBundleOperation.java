/*
 * Carries out updateSecurityBundle over XML. An UpdateSecurityBundleRequest is read from the
 * reader, and SecurityWsApi.updateSecurityBundle processes it within the given transaction context
 * while filling an UpdateSecurityBundleResponse. The filled response is then written out.
 */
package com.telrator.server.api.ws.security.pam;

import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.XmlApiOperation;
import com.telrator.server.api.ws.security.SecuritySchema;
import com.telrator.server.api.ws.security.pam.data.UpdateSecurityBundleRequest;
import com.telrator.server.api.ws.security.pam.data.UpdateSecurityBundleResponse;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.api.SecurityWsApi;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class UpdateSecurityBundleOperation extends XmlApiOperation
{

  @Override
  public BuiltInProcedureInfo getBuiltInProcedureInfo()
  {
    // Associates the operation name and response name with their SecuritySchema entries; the last
    // argument 3 matches the value the other pam operations use.
    return createInfo("updateSecurityBundle", "updateSecurityBundleResponse", SecuritySchema.UPDATE_SECURITY_BUNDLE, SecuritySchema.UPDATE_SECURITY_BUNDLE_RESPONSE, 3);
  }

  @Override
  public void invokeXml(Request req, TransactionContext tcontext, XmlReader reader, XmlWriter writer) throws XmlException
  {
    try
    {
      UpdateSecurityBundleRequest updateSecurityBundleRequest = new UpdateSecurityBundleRequest();
      updateSecurityBundleRequest.read(reader);

      UpdateSecurityBundleResponse updateResponse = new UpdateSecurityBundleResponse();

      // Order matters: the request must be fully read before this call, and the response is
      // written only after it completes.
      SecurityWsApi.updateSecurityBundle(tcontext, updateSecurityBundleRequest, updateResponse);

      updateResponse.write(writer);
    }
    catch (Exception e)
    {
      // All exceptions leave as a wrapped XmlException, so callers need handle only that one type.
      throw new XmlException(e);
    }
  }

}
