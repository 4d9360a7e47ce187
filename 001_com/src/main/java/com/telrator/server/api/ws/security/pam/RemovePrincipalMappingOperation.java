/*
 * Serves the XML call that removes a principal mapping. invokeXml reads the request from the
 * XmlReader and hands it, with the transaction context, to SecurityWsApi.removePrincipalMapping,
 * which fills an empty response. That response is then written to the XmlWriter.
 */
package com.telrator.server.api.ws.security.pam;

import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.XmlApiOperation;
import com.telrator.server.api.ws.security.SecuritySchema;
import com.telrator.server.api.ws.security.pam.data.RemovePrincipalMappingRequest;
import com.telrator.server.api.ws.security.pam.data.RemovePrincipalMappingResponse;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.api.SecurityWsApi;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class RemovePrincipalMappingOperation extends XmlApiOperation {

    
    /**
     * Registration comes from the inherited createInfo, given this operation's two names, its
     * SecuritySchema constants and the value 3.
     */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(
            "removePrincipalMapping",
            "removePrincipalMappingResponse",
            SecuritySchema.REMOVE_PRINCIPAL_MAPPING,
            SecuritySchema.REMOVE_PRINCIPAL_MAPPING_RESPONSE,
            3);
    }
    
    @Override
    public void invokeXml(Request req, TransactionContext tcontext,
            XmlReader reader, XmlWriter writer) throws XmlException {
        try {
            RemovePrincipalMappingRequest request = new RemovePrincipalMappingRequest();
            request.read(reader);
            
            RemovePrincipalMappingResponse response = new RemovePrincipalMappingResponse();
            
            // The request must already be parsed here; the response is written only once this call
            // returns without throwing.
            SecurityWsApi.removePrincipalMapping(tcontext, request, response);
            response.write(writer);
        }
        catch (Exception e) {
            // Checked and unchecked exceptions alike are wrapped, so callers see only XmlException
            // from this method.
            throw new XmlException(e);
        }
    }

}
