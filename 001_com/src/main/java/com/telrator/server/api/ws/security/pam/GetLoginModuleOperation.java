/*
 * Answers the XML call for a single login module. invokeXml reads a GetLoginModuleRequest and
 * hands it, with the transaction context, to SecurityWsApi.getLoginModule, which fills a new
 * response. That response is then serialized to the writer.
 */
package com.telrator.server.api.ws.security.pam;

import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.XmlApiOperation;
import com.telrator.server.api.ws.security.SecuritySchema;
import com.telrator.server.api.ws.security.pam.data.GetLoginModuleRequest;
import com.telrator.server.api.ws.security.pam.data.GetLoginModuleResponse;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.api.SecurityWsApi;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class GetLoginModuleOperation extends XmlApiOperation {

    
    /**
     * Passes this operation's two names, its SecuritySchema constants and the value 3 to the
     * inherited createInfo.
     */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(
            "getLoginModule",
            "getLoginModuleResponse",
            SecuritySchema.GET_LOGIN_MODULE,
            SecuritySchema.GET_LOGIN_MODULE_RESPONSE,
            3);
    }
    
    @Override
    public void invokeXml(Request req, TransactionContext tcontext,
            XmlReader reader, XmlWriter writer) throws XmlException {
        try {
            GetLoginModuleRequest request = new GetLoginModuleRequest();
            request.read(reader);
            
            GetLoginModuleResponse response = new GetLoginModuleResponse();
            
            // The order matters: the request is parsed before this call, and the response is
            // written only after it.
            SecurityWsApi.getLoginModule(tcontext, request, response);
            response.write(writer);
        }
        catch (Exception e) {
            // Any exception from those steps leaves as XmlException, keeping the declared
            // signature.
            throw new XmlException(e);
        }
    }

}
