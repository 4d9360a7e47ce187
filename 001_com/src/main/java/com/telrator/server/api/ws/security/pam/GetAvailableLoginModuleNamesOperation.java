/*
 * Answers the XML call for the available login module names. invokeXml decodes a
 * GetAvailableLoginModuleNamesRequest from the reader and passes it, with the transaction context,
 * to SecurityWsApi. That call fills an empty response, which is then serialized to the writer.
 */
package com.telrator.server.api.ws.security.pam;

import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.XmlApiOperation;
import com.telrator.server.api.ws.security.SecuritySchema;
import com.telrator.server.api.ws.security.pam.data.GetAvailableLoginModuleNamesRequest;
import com.telrator.server.api.ws.security.pam.data.GetAvailableLoginModuleNamesResponse;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.api.SecurityWsApi;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class GetAvailableLoginModuleNamesOperation extends XmlApiOperation {

    
    /**
     * Registration data comes from the inherited createInfo, given two names, the matching
     * SecuritySchema constants and the value 3.
     */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(
            "getAvailableLoginModuleNames",
            "getAvailableLoginModuleNamesResponse",
            SecuritySchema.GET_AVAILABLE_LOGIN_MODULE_NAMES,
            SecuritySchema.GET_AVAILABLE_LOGIN_MODULE_NAMES_RESPONSE,
            3);
    }
    
    @Override
    public void invokeXml(Request req, TransactionContext tcontext,
            XmlReader reader, XmlWriter writer) throws XmlException {
        try {
            GetAvailableLoginModuleNamesRequest request = new GetAvailableLoginModuleNamesRequest();
            request.read(reader);
            
            GetAvailableLoginModuleNamesResponse response = new GetAvailableLoginModuleNamesResponse();
            
            // The response starts empty; its content comes from this call, before anything is
            // written.
            SecurityWsApi.getAvailableLoginModuleNames(tcontext, request, response);
            response.write(writer);
        }
        catch (Exception e) {
            // Wraps every exception, XmlException included, so callers only ever see XmlException
            // from this method.
            throw new XmlException(e);
        }
    }

}
