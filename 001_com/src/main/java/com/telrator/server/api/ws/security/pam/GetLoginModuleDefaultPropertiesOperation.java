/*
 * Serves the XML call that returns a login module's default properties. invokeXml reads a
 * GetLoginModuleDefaultPropertiesRequest, passes it with the transaction context to SecurityWsApi,
 * and lets that call fill a fresh response. It then writes that response to the writer.
 */
package com.telrator.server.api.ws.security.pam;

import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.XmlApiOperation;
import com.telrator.server.api.ws.security.SecuritySchema;
import com.telrator.server.api.ws.security.pam.data.GetLoginModuleDefaultPropertiesRequest;
import com.telrator.server.api.ws.security.pam.data.GetLoginModuleDefaultPropertiesResponse;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.api.SecurityWsApi;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class GetLoginModuleDefaultPropertiesOperation extends XmlApiOperation {

    
    /**
     * Delegates to the inherited createInfo with the two operation names, the matching
     * SecuritySchema constants and the value 3.
     */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(
            "getLoginModuleDefaultProperties",
            "getLoginModuleDefaultPropertiesResponse",
            SecuritySchema.GET_LOGIN_MODULE_DEFAULT_PROPERTIES,
            SecuritySchema.GET_LOGIN_MODULE_DEFAULT_PROPERTIES_RESPONSE,
            3);
    }
    
    @Override
    public void invokeXml(Request req, TransactionContext tcontext,
            XmlReader reader, XmlWriter writer) throws XmlException {
        try {
            GetLoginModuleDefaultPropertiesRequest request = new GetLoginModuleDefaultPropertiesRequest();
            request.read(reader);
            
            GetLoginModuleDefaultPropertiesResponse response = new GetLoginModuleDefaultPropertiesResponse();
            
            // Reading must finish first, because this call uses the request's parsed content and
            // fills the response in place.
            SecurityWsApi.getLoginModuleDefaultProperties(tcontext, request, response);
            response.write(writer);
        }
        catch (Exception e) {
            // Any exception, checked or unchecked, leaves the method as XmlException, the only
            // type it declares.
            throw new XmlException(e);
        }
    }

}
