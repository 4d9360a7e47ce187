/*
 * Handles the XML call that removes a security bundle. The request is decoded from the reader and
 * passed with the transaction context to SecurityWsApi.removeSecurityBundle, which fills a new
 * response. That response is then serialized to the writer.
 */
package com.telrator.server.api.ws.security.pam;

import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.XmlApiOperation;
import com.telrator.server.api.ws.security.SecuritySchema;
import com.telrator.server.api.ws.security.pam.data.RemoveSecurityBundleRequest;
import com.telrator.server.api.ws.security.pam.data.RemoveSecurityBundleResponse;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.api.SecurityWsApi;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class RemoveSecurityBundleOperation extends XmlApiOperation {

    
    /**
     * Supplies two names, the matching SecuritySchema constants and the value 3 to the inherited
     * createInfo.
     */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(
            "removeSecurityBundle",
            "removeSecurityBundleResponse",
            SecuritySchema.REMOVE_SECURITY_BUNDLE,
            SecuritySchema.REMOVE_SECURITY_BUNDLE_RESPONSE,
            3);
    }
    
    @Override
    public void invokeXml(Request req, TransactionContext tcontext,
            XmlReader reader, XmlWriter writer) throws XmlException {
        try {
            RemoveSecurityBundleRequest request = new RemoveSecurityBundleRequest();
            request.read(reader);
            
            RemoveSecurityBundleResponse response = new RemoveSecurityBundleResponse();
            
            // Fills the response created above; if this throws, the write below does not run.
            SecurityWsApi.removeSecurityBundle(tcontext, request, response);
            response.write(writer);
        }
        catch (Exception e) {
            // Any failure, an XmlException from read or write included, leaves the method wrapped
            // in a new XmlException.
            throw new XmlException(e);
        }
    }

}
