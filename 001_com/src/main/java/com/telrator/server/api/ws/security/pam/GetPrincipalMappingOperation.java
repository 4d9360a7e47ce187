/*
 * Handles the XML call that fetches one principal mapping. invokeXml reads the request from the
 * XmlReader and gives it, with the transaction context, to SecurityWsApi.getPrincipalMapping,
 * which fills a fresh response. It then writes that response to the XmlWriter.
 */
package com.telrator.server.api.ws.security.pam;

import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.XmlApiOperation;
import com.telrator.server.api.ws.security.SecuritySchema;
import com.telrator.server.api.ws.security.pam.data.GetPrincipalMappingRequest;
import com.telrator.server.api.ws.security.pam.data.GetPrincipalMappingResponse;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.api.SecurityWsApi;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class GetPrincipalMappingOperation extends XmlApiOperation {

    
    /**
     * Supplies the two operation names, their SecuritySchema constants and the value 3 to the
     * inherited createInfo.
     */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(
            "getPrincipalMapping",
            "getPrincipalMappingResponse",
            SecuritySchema.GET_PRINCIPAL_MAPPING,
            SecuritySchema.GET_PRINCIPAL_MAPPING_RESPONSE,
            3);
    }
    
    @Override
    public void invokeXml(Request req, TransactionContext tcontext,
            XmlReader reader, XmlWriter writer) throws XmlException {
        try {
            GetPrincipalMappingRequest request = new GetPrincipalMappingRequest();
            request.read(reader);
            
            GetPrincipalMappingResponse response = new GetPrincipalMappingResponse();
            
            SecurityWsApi.getPrincipalMapping(tcontext, request, response);
            // Written only if the API call completed without throwing, so a failure writes nothing
            // from this response.
            response.write(writer);
        }
        catch (Exception e) {
            // Wrapping every exception keeps the method within its declared throws XmlException.
            throw new XmlException(e);
        }
    }

}
