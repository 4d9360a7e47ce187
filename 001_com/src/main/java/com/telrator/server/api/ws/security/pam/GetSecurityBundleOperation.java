/*
 * Serves the XML call that returns one security bundle. invokeXml decodes a
 * GetSecurityBundleRequest and passes it, with the transaction context, to
 * SecurityWsApi.getSecurityBundle, which fills an empty response. That response is then written
 * out.
 */
package com.telrator.server.api.ws.security.pam;

import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.XmlApiOperation;
import com.telrator.server.api.ws.security.SecuritySchema;
import com.telrator.server.api.ws.security.pam.data.GetSecurityBundleRequest;
import com.telrator.server.api.ws.security.pam.data.GetSecurityBundleResponse;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.api.SecurityWsApi;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class GetSecurityBundleOperation extends XmlApiOperation {

    
    /**
     * Builds this operation's registration via the inherited createInfo from two names, their
     * SecuritySchema constants and the value 3.
     */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(
            "getSecurityBundle",
            "getSecurityBundleResponse",
            SecuritySchema.GET_SECURITY_BUNDLE,
            SecuritySchema.GET_SECURITY_BUNDLE_RESPONSE,
            3);
    }
    
    @Override
    public void invokeXml(Request req, TransactionContext tcontext,
            XmlReader reader, XmlWriter writer) throws XmlException {
        try {
            GetSecurityBundleRequest request = new GetSecurityBundleRequest();
            request.read(reader);
            
            GetSecurityBundleResponse response = new GetSecurityBundleResponse();
            
            // Fills the response in place; if it throws, the write below is skipped.
            SecurityWsApi.getSecurityBundle(tcontext, request, response);
            response.write(writer);
        }
        catch (Exception e) {
            // Any exception, including one already of type XmlException, comes back wrapped in a
            // new XmlException.
            throw new XmlException(e);
        }
    }

}
