/*
 * Serves the XML call that adds a principal mapping. The request is read from the XmlReader and
 * passed with the transaction context to SecurityWsApi.addPrincipalMapping, which fills an empty
 * response. That response is then written to the XmlWriter.
 */
package com.telrator.server.api.ws.security.pam;

import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.XmlApiOperation;
import com.telrator.server.api.ws.security.SecuritySchema;
import com.telrator.server.api.ws.security.pam.data.AddPrincipalMappingRequest;
import com.telrator.server.api.ws.security.pam.data.AddPrincipalMappingResponse;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.api.SecurityWsApi;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class AddPrincipalMappingOperation extends XmlApiOperation {

    
    /**
     * Builds this operation's registration through the inherited createInfo from two names, their
     * SecuritySchema constants and the value 3.
     */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(
            "addPrincipalMapping",
            "addPrincipalMappingResponse",
            SecuritySchema.ADD_PRINCIPAL_MAPPING,
            SecuritySchema.ADD_PRINCIPAL_MAPPING_RESPONSE,
            3);
    }

    @Override
    public void invokeXml(Request req, TransactionContext tcontext,
            XmlReader reader, XmlWriter writer) throws XmlException {
        try {
            AddPrincipalMappingRequest request = new AddPrincipalMappingRequest();
            request.read(reader);
            
            AddPrincipalMappingResponse response = new AddPrincipalMappingResponse();
            
            SecurityWsApi.addPrincipalMapping(tcontext, request, response);
            // Runs only after the API call returns without throwing, so a failed call writes
            // nothing from this response.
            response.write(writer);
        }
        catch (Exception e) {
            // Any checked or unchecked failure surfaces as the one exception type the signature
            // declares.
            throw new XmlException(e);
        }
    }

}
